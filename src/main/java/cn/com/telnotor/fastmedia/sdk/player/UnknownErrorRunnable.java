package cn.com.telnotor.fastmedia.sdk.player;

class UnknownErrorRunnable implements Runnable {

    final PlayerHandler handler;

    UnknownErrorRunnable(PlayerHandler handler) {
        this.handler = handler;
    }

    /**
     * Reports failures outside known codes as -1.
     */
    public void run() {
    	handler.player.listener.onError(handler.player, -1,"UNKNOWN ERROR");
    }
}
