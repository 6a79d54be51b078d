/*
 * Events a player reports to its listener: prepared, a video size change, and errors with a code
 * and a message.
 */
package cn.com.telnotor.fastmedia.sdk.player;

public interface FWLivePlayerCallback {
	public void onPrepared(FWLivePlayer mp);
	public void onVideoSizeChanged(FWLivePlayer mp, int width, int height);
	public void onError(FWLivePlayer mp, int code, String error);
}
