/*
 * Moves video NAL units from NalQueue into the decoder on its own thread, in two modes. With fast
 * open enabled, the first units are fed as soon as they arrive, without waiting for buffering.
 * After that, or without fast open, it waits once for the queue to be over capacity. It then feeds
 * only while the player state is neither BUFFERING nor REBUFFERING and the decoder holds fewer
 * than 30 input buffers.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

public class VideoFeeder extends InterruptibleThread {
	private MediaDecoder sink;
	/**
	 * Turned off by the loop once fast open has run its course; nothing in this class turns it
	 * back on.
	 */
	volatile boolean enabled = true;

	public VideoFeeder(MediaDecoder sink) {
		this.sink = sink;
	}

	public void run() {
		int fastOpenCount = 0;
		while (!stopped) {
			if (enabled && PlayerConfig.fastOpen) {
				NalUnit nal = NalQueue.getInstance().peek();
				if (nal == null) {
					// empty buffer.
					sleepQuietly(16);
				} else {
					// fast open: feed the first units without waiting for the buffer
					if (++fastOpenCount == 10) {
						enabled = false;
						continue;
					}
					try {
						nal = NalQueue.getInstance().poll();
						if (nal != null) {
							int result = sink.queueVideoNal(nal);
							while (result == -1 && !stopped) {
								sleepQuietly(20);
								result = sink.queueVideoNal(nal);
							}
						} else {
							sleepQuietly(16);
						}
					} catch (Exception e) {
						// A unit that throws is dropped and the loop goes on.
						continue;
					}
				}
			} else {
				// bufferspendTime doubles as a flag: it stays zero until the queue first fills,
				// then holds the time from Stats.startTime to that moment, so this wait happens
				// only once.
				if (Stats.bufferspendTime == 0) {
					if (!NalQueue.getInstance().isOverCapacity()) {
						// not buffered enough.
						sleepQuietly(16);
						continue;
					}
					Stats.bufferspendTime = System.currentTimeMillis()
							- Stats.startTime;
				}
				if (FWLivePlayer.playerState == PlayerState.REBUFFERING
						|| FWLivePlayer.playerState == PlayerState.BUFFERING) {
					sleepQuietly(16);
					continue;
				}

				// Back-pressure: while the decoder already holds 30 or more input buffers, the
				// unit stays in the queue for a later pass.
				if (sink.getVideoInputBufferCount() >= 30) {
					sleepQuietly(16);
					continue;
				}

				NalUnit nal = NalQueue.getInstance().poll();
				try {
					if (nal != null) {
						int result = sink.queueVideoNal(nal);
						while (result == -1 && !stopped) {
							sleepQuietly(20);
							result = sink.queueVideoNal(nal);
						}
					} else {
						sleepQuietly(16);
					}
				} catch (Exception e) {
					// ignore...
				}
			}
		}
	}
}
