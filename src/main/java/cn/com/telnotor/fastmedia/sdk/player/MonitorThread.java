/*
 * Watches playback every 100 ms, comparing the newest buffered NAL timestamp with the audio
 * position. When the buffer runs low it pauses audio, and it resumes audio once enough data has
 * built up. Stall time is added up in Stats, and codes go to the weakly held callback: 14 once
 * both audio and video are ready, 22 when total stall time passes stuckTimeoutMs, and 23 when
 * playback has not started within beginTimeoutMs. Codes 22 and 23 also end the loop.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import android.os.Handler.Callback;
import android.util.Log;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.util.ErrorNotifier;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import java.lang.ref.WeakReference;

public class MonitorThread extends InterruptibleThread{
	
	private MediaDecoder source;
	private long stuckStartTime ;
	private long stuckDurationBase = 0;
	private WeakReference callbackRef;
	private boolean stuckNotified = false;
	
	public MonitorThread(MediaDecoder source ,Callback callback){
		this.source = source;
		this.callbackRef = new WeakReference(callback);
	}

	@Override
	public void run() {
	        
	        while (!stopped) {
	        	long leftBufferTime = NalQueue.getInstance().getMaxTimestamp() - source.getAudioPositionMs();
	
	        	// For example, a newest timestamp of 5200 with audio at 5000 leaves 200 ms, which
	        	// is under 300, so a PLAYING player switches to REBUFFERING and audio is paused.
	        	if(leftBufferTime < 300 && FWLivePlayer.playerState == PlayerState.PLAYING){
	        		FWLivePlayer.playerState = PlayerState.REBUFFERING;
	        		Log.d(tag, "MonitorThread pause leftBufferTime = " + leftBufferTime + ", FWLivePlayer.playerState = "
							+ FWLivePlayer.playerState);
	        		source.pauseAudio();
	        		stuckStartTime = System.currentTimeMillis();
	        		Stats.stuckTimes++;
	        	}else if(leftBufferTime >= PlayerConfig.bufferThresholdMs && FWLivePlayer.playerState == PlayerState.REBUFFERING){
					Log.d(tag, "MonitorThread resume leftBufferTime = " + leftBufferTime);
	
	        		FWLivePlayer.playerState = PlayerState.PLAYING;
	        		source.resumeAudio();
	        		// Each stall adds its length to the running base: stalls of 1500 and 2000 ms
	        		// give totals of 1500 and then 3500.
	        		Stats.stuckDuration = stuckDurationBase + (System.currentTimeMillis() - stuckStartTime);
	        		stuckDurationBase = Stats.stuckDuration;
	        	}else if(source.isAudioReady() && source.isVideoReady() && !stuckNotified){
					stuckNotified = true;
					ErrorNotifier.sendMessage(callbackRef, 14);
				}
	        	//异常中止状态
	        	if(Stats.stuckDuration > PlayerConfig.stuckTimeoutMs){
					ErrorNotifier.sendMessage(callbackRef, 22);
	        		break;
	        	}
				if(Stats.startPlayingTime == 0 && System.currentTimeMillis() - Stats.startTime > PlayerConfig.beginTimeoutMs){
					ErrorNotifier.sendMessage(callbackRef, 23);
					break;
				}
	        	sleepQuietly(100);
	        	// While stalled, the total is refreshed on every pass, so the timeout check sees
	        	// it grow.
	        	if(FWLivePlayer.playerState == PlayerState.REBUFFERING){
	        		Stats.stuckDuration = stuckDurationBase + (System.currentTimeMillis() - stuckStartTime);
	        	}
	        }
	        
	}

}
