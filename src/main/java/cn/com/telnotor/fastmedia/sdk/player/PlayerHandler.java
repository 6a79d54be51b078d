/*
 * Runs the player's control logic on a Looper, where each message code starts, stops, retries or
 * reconfigures the playback pipeline and its worker threads, whose references live on
 * FWLivePlayer. Listener callbacks are posted to this handler as runnables, and each one rechecks
 * the listener when it runs. Preparing (13) starts the network reader, the one-second stats timer
 * and the monitor, and stopping (17) tears everything down in a fixed order. The shared
 * FWLivePlayer.playerState decides whether errors lead to a retry and which pause or resume steps
 * apply.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.flv.tag.meta.MetadataTag;
import cn.com.telnotor.fastmedia.sdk.net.StreamReaderThread;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import java.util.Timer;

class PlayerHandler extends Handler {

	final FWLivePlayer player;
	private Timer statsTimer;
	private StatsTimerTask statsTimerTask;

	public PlayerHandler(FWLivePlayer player, Looper looper) {
		super(looper);
		this.player = player;
	} 

	@Override
	public void handleMessage(final Message msg) {
		// Any exception thrown while handling a message is caught below, reported as an unknown
		// error, and leaves the state ERROR.
		try {
			switch (msg.what) {
			case 23: //开始播放超时
					Log.d(FWLivePlayer.TAG, "MSG_MAXBEGIN_RESTART");
					retryPlayback();
				break;
			case 22: //卡顿超时
			case 33:
				retryPlayback();
				break;
			case 1:
			case 3:
				// Errors that arrive while stopping or stopped are only logged, so the teardown
				// itself does not set off another retry.
				if(FWLivePlayer.playerState != PlayerState.STOPED && FWLivePlayer.playerState != PlayerState.STOPING){
					retryPlayback();					
					if (player.listener != null) {
						// Posted only when a listener is set; the error text comes from
						// ErrorCodes by message code.
						post(new ErrorRunnable(this,msg));
					}
				}else{
					Log.d(FWLivePlayer.TAG, "stoped ingore Exception");
				}
				break;
				
			case 2:
			case 31:
			case 32:
			case 34:
				// These codes stop playback and report the error with no retry, leaving the state
				// ERROR.
				player.stop();
				if (player.listener != null) {
					post(new StateErrorRunnable(this,msg));
				}
				FWLivePlayer.playerState = PlayerState.ERROR;
				break;

			case 20: //元数据就绪
				// msg.obj must be a MetadataTag; any other object fails the cast and falls to the
				// catch below.
				MetadataTag metadata = (MetadataTag) msg.obj;
				player.videoWidth = metadata.getWidth();
				player.videoHeight = metadata.getHeight();
				player.duration = (int) metadata.getDuration();
				player.sink.setVideoSize(metadata);
				player.metadata = metadata;
				post(new VideoSizeRunnable(this));
				//剩下的在onVideoSizeChanged中处理
				break;
			case 17: //停止播放
				stopPlayback();
				break;

			case 13: //准备播放
				// This start time is the base for MonitorThread's start timeout and for the rates
				// computed by message 10.
				Stats.startTime = System.currentTimeMillis();
				FWLivePlayer.playerState = PlayerState.CONNECTING;
				startAccessNetworkThread();
				startStatsTimer();
				startMonitorThread();
				break;

			case 14: //音视频均已就绪，通知用户
				post(new PreparedRunnable(this));
				break;
				
			case 19: //初始化视频解码器
				// Without a surface nothing is done, and video init happens only if message 19
				// arrives again with a surface set. Decoding starts only when initVideo reports
				// success.
				if(player.surface != null){
					Log.d(FWLivePlayer.TAG, "init video codec on got msg...");
					boolean done = player.sink.initVideo(player.surface,PlayerConfig.sps,PlayerConfig.pps);
					if (done) {
						startDecodeThread();
					}
				}else{
					Log.d(FWLivePlayer.TAG, "Wait next check for init video codec...");	
				}
				break;
				
			case 15: //初始化播放线程
				startVideoRenderThread();
				startAudioRenderThread();
				break;
			case 12: //设置音量
				// msg.obj must be a boxed Float.
				float gain = (float) msg.obj;
				player.sink.setVolume(gain);
				break;
			case 18: //设置静音
				boolean mute = msg.arg1 == 1;
				player.sink.setMute(mute);
				break;
			case 10: //播放信息统计更新	
				// Each rate is a count divided by 1024, over the seconds elapsed since message 13
				// set Stats.startTime.
				Stats.MediaNetworkRate = (player.getReadCount()/1024)
						/ (((System.currentTimeMillis() - Stats.startTime) / 1000) * 1.0f);
				
				Stats.AudioNetworkRate = (PacketPool.getInstance().getTotalSize()/1024)
						/ (((System.currentTimeMillis() - Stats.startTime) / 1000) * 1.0f);
				
				Stats.VideoNetworkRate = (NalQueue.getInstance().getTotalBytes()/1024)
						/ (((System.currentTimeMillis() - Stats.startTime) / 1000) * 1.0f);
				
				player.currentPosition = player.sink.getAudioPositionMs();
				
				Stats.put(player.getReadCount());
				break;
			case 11: //播放器释放
				Log.d(FWLivePlayer.TAG, "release state = " + FWLivePlayer.playerState);
				// The listener is cleared first, so runnables already posted skip their callbacks.
				// Pending work on player.handler is then removed.
				player.listener = null;
				player.handler.removeCallbacksAndMessages(null);
				if (player.handlerThread != null) {
					player.handlerThread.quit();
				}
				FWLivePlayer.playerState = PlayerState.READY;
				break;
			case 40: //恢复播放
				
				Log.d(FWLivePlayer.TAG, "---- MSG_PLAY_RESUME ---");
				// Undoes the background clean thread started by message 41. Video is rebuilt only
				// while playing or rebuffering with a surface set again, in this order: sink
				// video, then the decode thread, then the render thread, 10 ms apart.
				stopBackgroundCleanThread();

				if(FWLivePlayer.playerState == PlayerState.PLAYING || FWLivePlayer.playerState == PlayerState.REBUFFERING){
					
					Log.d(FWLivePlayer.TAG, "---- in playing ---");
					
						
						if(player.surface != null){
							Log.d(FWLivePlayer.TAG, "---- resume configVideoCodec");
					
							player.sink.resumeVideo(player.surface);
						
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
						
								e.printStackTrace();
							}
							startDecodeThread();
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							startVideoRenderThread();
						}
						
					
				}
				
				
				break;
			case 41: //暂停播放
				if(FWLivePlayer.playerState == PlayerState.READY || FWLivePlayer.playerState == PlayerState.STOPED || FWLivePlayer.playerState == PlayerState.STOPED){
				//---do nothing
				}else{
					// Decode and render threads stop before sink video, 50 ms apart. The surface
					// is released and nulled, so message 40 needs a new one, and the clean thread
					// runs until resume or stop.
					stopDecodeThread();
					stopVideoRenderThread();
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
				
						e.printStackTrace();
					}
					player.sink.stopVideo();
					player.surface.release();
					player.surface = null;
					startBackgroundCleanThread();
				}
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		} catch (Exception e) {
			// Posts UnknownErrorRunnable, which reports code -1, only when a listener is set.
			e.printStackTrace();
			if(player.listener != null){
				post(new UnknownErrorRunnable(this));
			}
			FWLivePlayer.playerState = PlayerState.ERROR;
		}
	}
	

	/**
	 * Each retry stops and prepares again while reconnectCount is under maxRetryCount. With the
	 * default of 10, counts 0 through 9 retry and the call at count 10 only stops. Nothing here
	 * resets the count.
	 */
	private void retryPlayback() {
			if (player.reconnectCount < PlayerConfig.maxRetryCount) {
				player.reconnectCount++;
				player.stop();
				player.sendPrepare();
			} else {
				player.stop();
			}
	}

	private void stopPlayback() {
		
			Log.d(FWLivePlayer.TAG, "get stop state = " + FWLivePlayer.playerState);
			// A second stop request during teardown returns at once. Setting STOPING before any
			// step also makes messages 1 and 3 ignore errors raised by the teardown.
			if(FWLivePlayer.playerState == PlayerState.STOPING){
				return ;
			}
			FWLivePlayer.playerState = PlayerState.STOPING;
			PlayerConfig.sps = null;
			PlayerConfig.pps = null;
			
			// Network input and the monitor stop first, so no new data or timeout codes arrive.
			// Decode and audio stop next, then render, then the sink is released, after pauses of
			// 50, 50 and 100 ms.
			interruptAccessNetworkThread();
			
			stopMonitorThread();  //监控线程立即停止
			
			stopDecodeThread();
			
			stopAudioRenderThread();
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			
			stopVideoRenderThread();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			player.sink.release();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			stopBackgroundCleanThread();
			// Shared buffers and stats are cleared only after every worker is interrupted, and
			// STOPED is set last.
			PacketPool.getInstance().clear(); //释放各帧的内存
			NalQueue.getInstance().clear(); //释放所有数据帧内存
			Stats.reset();
			cancelStatsTimer();
			FWLivePlayer.playerState = PlayerState.STOPED;
		
	}

	private void cancelStatsTimer() {
		if (statsTimerTask != null) {
			statsTimerTask.cancel();
			statsTimerTask = null;
		}
		if (statsTimer != null) {
			statsTimer.purge();
			statsTimer.cancel();
			statsTimer = null;
		}
	}

	private void startStatsTimer() {
		// Cancelling first keeps at most one timer alive; the new task fires every second after a
		// one-second delay.
		cancelStatsTimer();
		statsTimer = new Timer();
		statsTimerTask = new StatsTimerTask(this);
		statsTimer.schedule(statsTimerTask, 1000L, 1000L);
	}

	private void startAccessNetworkThread() {
		// Unlike the other helpers, this always replaces the reader, with its byte count reset.
		if (player.reader != null) {
			player.reader.interrupt();
			player.reader = null;
		}
		player.flvReader.reset();
		player.reader = new StreamReaderThread(player.flvReader, player.dataSource, player);
		player.reader.setName("AccessNetworkThread");
		player.reader.start();
	}

	private void interruptAccessNetworkThread() {
		if (player.reader != null) {
			player.reader.interrupt();
			player.reader = null;
		}
	}

	private void startDecodeThread() {
		// Start helpers do nothing while a thread is recorded, and stop helpers interrupt and null
		// it, so a start after a stop always creates a new thread.
		if (player.decodeThread == null) {
			player.decodeThread = new VideoFeeder(this.player.sink);
			player.decodeThread.setName("DecodeThread");
			player.decodeThread.start();
		}
	}


	private void stopDecodeThread() {
		if (player.decodeThread != null) {
			player.decodeThread.interrupt();
			player.decodeThread = null;
		}
	}
	
	private void startVideoRenderThread() {
		if (player.videoRenderThread == null) {
			player.videoRenderThread = new VideoRenderThread(player.sink);
			player.videoRenderThread.setName("VideoRenderThread");
			player.videoRenderThread.start();
		}
	}


	private void stopVideoRenderThread() {
		if (player.videoRenderThread != null) {
			player.videoRenderThread.interrupt();
			player.videoRenderThread = null;
		}
	}

	private void startAudioRenderThread() {
		if (player.audioThread == null) {
			player.audioThread = new AudioFeeder(
					player.sink);
			player.audioThread.setName("AudioRenderThread");
			player.audioThread.start();
		}
	}

	private void stopAudioRenderThread() {
		if (player.audioThread != null) {
			player.audioThread.interrupt();
			player.audioThread = null;
		}
	}
	
	private void startMonitorThread(){
		if (player.monitorThread == null) {
			// The player is passed as the Callback for codes 14, 22 and 23, which match cases
			// handled above.
			player.monitorThread = new MonitorThread(player.sink,player);
			player.monitorThread.setName("MonitorThread");
			player.monitorThread.start();
		}
	}
	
	private void stopMonitorThread(){
		if (player.monitorThread != null) {
			player.monitorThread.interrupt();
			player.monitorThread = null;
		}
	}
	
	private void startBackgroundCleanThread(){
		if (player.backgroundCleanThread == null) {
			player.backgroundCleanThread = new VideoFrameDropper(player.sink);
			player.backgroundCleanThread.setName("BackgroundCleanNalThread");
			player.backgroundCleanThread.start();
		}
	}
	
	private void stopBackgroundCleanThread(){
		if (player.backgroundCleanThread != null) {
			player.backgroundCleanThread.interrupt();
			player.backgroundCleanThread = null;
		}
	}
}
