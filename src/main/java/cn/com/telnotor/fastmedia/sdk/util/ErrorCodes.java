/*
 * Static lookup table from integer error codes, autoboxed as keys, to short English messages
 * describing each failure.
 */
package cn.com.telnotor.fastmedia.sdk.util;

import java.util.HashMap;

public class ErrorCodes {
  public static final HashMap messages = new HashMap();
  static {
    messages.put(1, "IOException");
    messages.put(2, "not flv");
    messages.put(3, "data invalid");
    messages.put(31, "unsupport format");
    messages.put(32, "init video codec failed");
    messages.put(34, "init audio codec failed");
  }
}
