/*
 * Delivers an error code, and optionally an attached object, to a weakly held Handler.Callback by
 * calling handleMessage directly on the caller's thread.
 */
package cn.com.telnotor.fastmedia.sdk.util;

import android.os.Handler.Callback;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ErrorNotifier {
  public static void sendMessage(WeakReference<? extends Callback> ref,
      int errorCode) {
    // Nothing is delivered when no reference is given or the callback has already been collected.
    if (ref != null && ref.get() != null) {
      Message message = Message.obtain();
      message.what = errorCode;
      ref.get().handleMessage(message);
    }
  }

  public static void sendMessage(WeakReference<? extends Callback> ref,
      int errorCode, Object obj) {
    if (ref != null && ref.get() != null) {
      Message message = Message.obtain();
      message.what = errorCode;
      message.obj = obj;
      ref.get().handleMessage(message);
    }
  }
}
