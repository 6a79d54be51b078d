/*
 * Drains decoded video from the sink about every 16 ms, and only polls every 20 ms while
 * REBUFFERING. drainVideo exceptions are swallowed, so the loop keeps running until stopped.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;

/**
 * @Description: 视频渲染线程
 */
public class VideoRenderThread extends InterruptibleThread{
	/**
	 * 视频解码输出源
	 */
	MediaDecoder source;
	
	
	
	public VideoRenderThread(MediaDecoder source) {
		super();
		this.source = source;
	}
	@Override
	public void run() {
		while (!stopped) {
			if (FWLivePlayer.playerState == PlayerState.REBUFFERING) {	
				sleepQuietly(20);
				continue;
			}
			try {
				this.source.drainVideo();
			} catch (Exception e) {
			}
			
			sleepQuietly(16);
		}

	}
	
}
