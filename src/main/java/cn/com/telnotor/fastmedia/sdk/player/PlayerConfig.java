/*
 * Process-wide static settings read by the playback threads: resume threshold, stall and start
 * timeouts, retry limit, and the SPS and PPS units passed to initVideo.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;

/**
 * @Description: 播放器配置参数
 */
public class PlayerConfig {
	public static volatile boolean fastOpen = true;
	public static volatile boolean backgroundPlaying = true;
	public static volatile int bufferThresholdMs = 1000; // 卡顿时缓冲超过该时长则恢复播放
	public static volatile int stuckTimeoutMs = 10000; //卡顿超过多久重启
	public static volatile int pollTimeoutMs = 10000;
	public static volatile int maxRetryCount = 10; // 最大 重连及 重启播放重试次数
	public static volatile int beginTimeoutMs = 10000; // 开始播放后超过该时长仍未开始播放，触发重启
	public static volatile float volume = 1.0f;
	/**
	 * Cleared by stopPlayback and read when message 19 initialises the video codec.
	 */
	public static volatile NalUnit sps = null; //视频SPS，用于对硬件解码器初始化
	public static volatile NalUnit pps = null; //视频PPS，用于对硬件解码器初始化
	public static int videoConfig;
	public static int audioConfig;
	public static int connectFailCount;
}
