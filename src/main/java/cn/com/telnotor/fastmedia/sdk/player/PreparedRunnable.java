/*
 * Posted for message 14 to call onPrepared; skipped if release cleared the listener first.
 */
package cn.com.telnotor.fastmedia.sdk.player;

class PreparedRunnable implements Runnable {

    final PlayerHandler handler;

    PreparedRunnable(PlayerHandler handler) {
        this.handler = handler;
    }

    public void run() {
    	if (handler.player.listener != null) {
			handler.player.listener.onPrepared(handler.player);
		}
    }
}
