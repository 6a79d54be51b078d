package cn.com.telnotor.fastmedia.sdk.player;

import android.os.Message;

import cn.com.telnotor.fastmedia.sdk.util.ErrorCodes;

class StateErrorRunnable implements Runnable {

    final PlayerHandler handler;

    final Message message;

    StateErrorRunnable(PlayerHandler handler, Message msg) {
        this.handler = handler;
        this.message = msg;
    }

    /**
     * Code and text come from the handled message; posted only when a listener was set, and
     * skipped when the listener was cleared before this ran.
     */
    public void run() {
		if (handler.player.listener != null) {
			handler.player.listener.onError(handler.player, message.what,(String) ErrorCodes.messages.get(message.what));
		}
    	
    }
}
