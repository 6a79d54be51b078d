/*
 * Moves audio packets from PacketPool into the decoder on its own thread. Nothing is fed until
 * NalQueue first reports it is over capacity. At that point the feeder sets the shared player
 * state to PLAYING and stamps Stats.startPlayingTime, which also lets VideoFeeder past its
 * BUFFERING wait. Feeding pauses while the state is REBUFFERING.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

public class AudioFeeder extends InterruptibleThread {
	MediaDecoder decoder;

	public AudioFeeder(MediaDecoder decoder) {
		this.decoder = decoder;
	}

	public void run() {
		while (!stopped) {
			if (FWLivePlayer.playerState == PlayerState.REBUFFERING) {
				sleepQuietly(16);
				continue;
			}
			if (Stats.startPlayingTime == 0) {
				if (!NalQueue.getInstance().isOverCapacity()) {
					// not buffered enough.
					sleepQuietly(16);
					continue;
				}
				FWLivePlayer.playerState = PlayerState.PLAYING;
				Stats.startPlayingTime = System.currentTimeMillis();
			}
			FlvTag pkt = PacketPool.getInstance().poll();
			if (pkt == null) {
				sleepQuietly(16);
				continue;
			}
			// A result of -1 makes the same packet be retried every 20 ms until it is accepted or
			// the thread stops; a thrown exception drops the packet.
			try {
				int result = decoder.queueAudio(pkt);
				while (result == -1 && !stopped) {
					sleepQuietly(20);
					result = decoder.queueAudio(pkt);
				}
			} catch (Exception e) {
				// ignore...
			}
		}
	}
}
