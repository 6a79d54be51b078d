package cn.com.telnotor.fastmedia.sdk.player;

class UnknownErrorRunnable implements Runnable {

    final PlayerHandler handler;

    UnknownErrorRunnable(PlayerHandler handler) {
        this.handler = handler;
    }

    /**
     * Reports failures outside known codes as -1. Skipped when the listener was cleared before this
     * ran.
     */
    public void run() {
    	if (handler.player.listener != null) {
    		handler.player.listener.onError(handler.player, -1,"UNKNOWN ERROR");
    	}
    }
}
