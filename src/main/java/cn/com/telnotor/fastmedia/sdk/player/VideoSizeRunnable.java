/*
 * Posted after message 20 stores videoWidth and videoHeight; reports them through
 * onVideoSizeChanged unless the listener was cleared.
 */
package cn.com.telnotor.fastmedia.sdk.player;

class VideoSizeRunnable implements Runnable {

    final PlayerHandler handler;

    VideoSizeRunnable(PlayerHandler handler) {
        this.handler = handler;
    }

    public void run() {
    	if(handler.player.listener != null){
    		handler.player.listener.onVideoSizeChanged(handler.player, handler.player.videoWidth, handler.player.videoHeight);
    	}
    }
}
