/*
 * Empties NalQueue from its head whenever units are present, so queued video is discarded rather
 * than decoded. An I-frame close to the decoder's audio position is held and checked again every
 * second; every other unit is removed.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import android.util.Log;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;

/**
 * Discards queued video NAL units, holding back recent key frames.
 */
public class VideoFrameDropper extends InterruptibleThread {
	private MediaDecoder clock;
	private static final String TAG = VideoFrameDropper.class.getSimpleName();

	public VideoFrameDropper(MediaDecoder clock) {
		this.clock = clock;
	}

	public void run() {
		NalUnit nal;
		while (!stopped) {
			nal = NalQueue.getInstance().peek();
			if (nal != null) {
				while ( !stopped && nal != null) {
					// An I-frame is held while the audio position is less than 3000 past its
					// timestamp. With audio at 10000, a frame at 8000 (2000 behind) is kept, and
					// one at 6500 (3500 behind) is dropped.
					if (nal.iFrame && this.clock.getAudioPositionMs() - nal.timestamp < 3000) {
						Log.d(TAG, "is I frame, don't give up ");
						sleepQuietly(1000);
					} else {
						NalQueue.getInstance().poll();
					}
					nal = NalQueue.getInstance().peek();
				}
			}
		}
	}
}
