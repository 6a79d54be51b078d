/*
 * HandlerThread that sets a given thread priority before its looper starts.
 */
package cn.com.telnotor.fastmedia.sdk.util;

import android.os.HandlerThread;

public final class PriorityHandlerThread extends HandlerThread {  
    private final int priority;  
  
    public PriorityHandlerThread(String name, int priority) {  
        super(name);  
        this.priority = priority;  
    }  
  
    @Override  
    public void run() {  
        // setThreadPriority changes the calling thread, so it must run here rather than in the
        // constructor.
        android.os.Process.setThreadPriority(priority);  
        super.run();  
    }  
}
