/*
 * Front end of a live FLV player. Its public control methods post message codes to PlayerHandler,
 * which handles them on a dedicated handler thread running at audio priority. The player owns the
 * pipeline: an FlvReader built around the same MediaDecoder, plus fields for the reader, feeder,
 * renderer, dropper and monitor threads. The configuration setters write static PlayerConfig
 * fields and playerState is static, so every instance shares both. The surface callbacks either
 * pause rendering or stop playback, depending on background playing.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.flv.FlvReader;
import cn.com.telnotor.fastmedia.sdk.flv.tag.meta.MetadataTag;
import cn.com.telnotor.fastmedia.sdk.net.StreamReaderThread;
import cn.com.telnotor.fastmedia.sdk.util.PriorityHandlerThread;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

public final class FWLivePlayer implements Callback {
	static final String TAG = FWLivePlayer.class.getSimpleName();
	FWLivePlayerCallback listener;

	/**
	 * Static and volatile because the reader and feeder threads read and write it directly,
	 * without going through the handler.
	 */
	public static volatile PlayerState playerState = PlayerState.READY;
	volatile Surface surface;
	MediaDecoder sink = new MediaDecoder(this);
	FlvReader flvReader = new FlvReader(this, sink);
	VideoFeeder decodeThread;
	AudioFeeder audioThread;
	MetadataTag metadata;
	VideoFrameDropper backgroundCleanThread;
	int videoWidth;
	int videoHeight;
	long currentPosition;
	int duration;
	int reconnectCount = 0;
	StreamReaderThread reader;
	VideoRenderThread videoRenderThread;
	PriorityHandlerThread handlerThread;
	PlayerHandler handler;
	MonitorThread monitorThread;
	/**
	 * Read by PhoneCallListener: if a call rings while the player is active, a fresh prepare
	 * follows once the line is idle again.
	 */
	PlayerState callState = PlayerState.READY; // state saved when a call rings
	String dataSource;
	TelephonyManager telephonyManager;
	PhoneCallListener phoneListener;

	public void setConnectTimeout(int timeout) {
		PlayerConfig.pollTimeoutMs = timeout;
	}

	public void setRetryTime(int retryTimes) {
		PlayerConfig.maxRetryCount = retryTimes;
		// Resets the counter so getRemainedReconnectTimes starts again at retryTimes.
		reconnectCount = 0;
	}

	public void setEnableFastOpen(boolean enable) {
		PlayerConfig.fastOpen = enable;
	}

	public void setEnableBackgroundPlaying(boolean enable) {
		PlayerConfig.backgroundPlaying = enable;
	}

	public void setCacheTime(int bufferMaxTimeSpan) {
		PlayerConfig.bufferThresholdMs = bufferMaxTimeSpan;
	}

	public void setMaxStuckDuration(int stuckDuration) {
		PlayerConfig.stuckTimeoutMs = stuckDuration;
	}

	public int getRemainedReconnectTimes() {
		return PlayerConfig.maxRetryCount - reconnectCount;
	}

	public String getConnectFailPercent() {
		// Failures divided by reconnect attempts, with zero attempts counted as one: 2 failures
		// over 4 reconnects gives 50, and 1 failure with no reconnects gives 100.
		float connectFailRate = PlayerConfig.connectFailCount
				/ (reconnectCount == 0 ? 1.0f : reconnectCount * 1.0f);
		return Stats.formatData(connectFailRate * 100f);
	}

	public void setMaxBeginTimeout(int timeout) {
		PlayerConfig.beginTimeoutMs = timeout;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public MetadataTag getMetadata() {
		return this.metadata;
	}

	public FWLivePlayer() {
		this.handlerThread = new PriorityHandlerThread("FWLivePlayer:PlayHandlerThread",
				Process.THREAD_PRIORITY_AUDIO);
		this.handlerThread.start();
		// The handler is bound to the handler thread's looper, so each posted message is handled
		// on that thread in the order it was posted.
		this.handler = new PlayerHandler(this, this.handlerThread.getLooper());
	}

	/**
	 * Background playing is not used on the device model compared here, so on that model both
	 * surface callbacks take their other branch.
	 */
	private boolean isNotHmNote1Lte() {
		return !("HM NOTE 1LTE".equals(Build.MODEL));
	}

	public void registerPhoneListener(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneCallListener listener = new PhoneCallListener(this);
		tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		telephonyManager = tm;
		phoneListener = listener;
	}

	public void setDataSource(String path) {
		this.dataSource = path;
	}

	private void setSurface(Surface surface) {
		// The previous surface is released before it is replaced, so the player holds at most one
		// surface.
		if (this.surface != null) {
			this.surface.release();
		}
		this.surface = surface;
	}

	public void prepareAsync() {
		// A public prepare restarts the failure count used by getConnectFailPercent; sendPrepare
		// alone, as used by surface and call recovery, keeps it.
		PlayerConfig.connectFailCount = 0;
		sendPrepare();
	}

	final void sendPrepare() {
		this.handler.sendEmptyMessage(13);
	}

	public void start() {
		this.handler.sendEmptyMessage(15);
	}

	public void mute() {
		// arg1 carries the flag: 1 for mute, 0 for unmute.
		this.handler.obtainMessage(18, 1, 0)
				.sendToTarget();
	}

	public void unmute() {
		this.handler.obtainMessage(18, 0, 0)
				.sendToTarget();
	}

	public void stop() {
		Log.d(TAG, "stop state = "+playerState);
		// Stop is ignored when playback is already stopping, already stopped or never started, so
		// repeated calls post no message.
		if (playerState == PlayerState.STOPING
				|| playerState == PlayerState.READY
				|| playerState == PlayerState.STOPED) {
			return;
		}		
		this.handler.sendEmptyMessage(17);
	}

	public void release() {
		if (phoneListener != null) {
			// The call listener is unregistered first, so a call event can no longer restart
			// playback once release is posted.
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		this.handler.sendEmptyMessage(11);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg != null) {
			// Hands a copy to the handler synchronously on the caller's thread; returning false
			// leaves the original message to the calling Handler's own handling.
			Message message = Message.obtain(msg);
			this.handler.handleMessage(message);
		}
		return false;
	}

	public void reusmeRender() {
		this.handler.sendEmptyMessage(40);
	}

	public void pauseRender() {
		if (playerState == PlayerState.PLAYING
				|| playerState == PlayerState.REBUFFERING
				|| playerState == PlayerState.BUFFERING) {
			this.handler.sendEmptyMessage(41);
		}
	}

	public long getReadCount() {
		long count = 0;
		if (this.reader != null) {
			count = this.reader.getBytesRead();
		}
		return count;
	}

	private boolean hasSurface() {
		return this.surface != null;
	}

	public boolean isPlaying() {
		// CONNECTING and both buffering states count as playing, so getPlayDuration measures from
		// Stats.startTime through those states as well.
		return (playerState == PlayerState.PLAYING
				|| playerState == PlayerState.REBUFFERING
				|| playerState == PlayerState.CONNECTING || playerState == PlayerState.BUFFERING);
	}

	public int getDuration() {
		return duration;
	}

	public long getCurrentPosition() {
		return this.currentPosition;
	}

	public void setVolume(float volume) {
		PlayerConfig.volume = volume;
		Message msg = new Message();
		msg.what = 12;
		msg.obj = volume;
		handler.sendMessage(msg );
	}

	public int getAudioBufferedSize() {
		return PacketPool.getInstance().size();
	}

	public int getVideoBufferedSize() {
		return NalQueue.getInstance().size();
	}

	public long getBufferedTime() {
		// How far buffered video runs ahead of audio, computed as the newest queued NAL timestamp
		// minus the audio clock; for example 12000 - 10500 gives 1500.
		return NalQueue.getInstance().getMaxTimestamp()
				- sink.getAudioPositionMs();
	}

	public long getPlayDuration() {
		return  isPlaying() ? System.currentTimeMillis() - Stats.startTime : 0;
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		Log.d(TAG, "onSurfaceTextureAvailable--------");
		// With background playing, a new texture resumes rendering into the running pipeline.
		// Otherwise, a texture that replaces an earlier surface triggers a fresh prepare, and the
		// first texture is only stored for a later prepare.
		if (PlayerConfig.backgroundPlaying && isNotHmNote1Lte()) {
			this.setSurface(new Surface(surface));
			reusmeRender();
		} else if (hasSurface()) {
			this.setSurface(new Surface(surface));
			sendPrepare();
		} else {
			this.setSurface(new Surface(surface));
		}
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureDestroyed--------");
		// Mirrors onSurfaceTextureAvailable: rendering pauses in background mode, and playback
		// stops otherwise.
		if (PlayerConfig.backgroundPlaying && isNotHmNote1Lte()) {
			pauseRender();
		} else {
			stop();
		}
		return true;
	}

	public void setFWLivePlayerListener(FWLivePlayerCallback callback) {
		this.listener = callback;
	}
}
