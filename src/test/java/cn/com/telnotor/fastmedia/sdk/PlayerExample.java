/*
 * Drives one FWLivePlayer through ten seconds of playback and prints its state and statistics, so
 * a real stream can be watched rather than asserted on. The callback starts playback as soon as
 * the player is prepared. Every 100 ms the loop reports state changes, and every second it prints
 * buffer, position and network figures. At seconds 3, 5 and 6 it exercises the volume calls, then
 * removes and restores the surface, and finally it stops, waits for STOPED and releases.
 */
package cn.com.telnotor.fastmedia.sdk;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;

import cn.com.telnotor.fastmedia.sdk.player.FWLivePlayer;
import cn.com.telnotor.fastmedia.sdk.player.FWLivePlayerCallback;
import cn.com.telnotor.fastmedia.sdk.player.PlayerState;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The library's example: what an app does with FWLivePlayer, playing the HTTP-FLV stream at
 * $STREAM_URL. The device's part is stood in for under Robolectric: its audio output by
 * {@link PacedAudioTrack}, and its decoders by the two registered below, a pass-through H.264
 * decoder and an AAC decoder that turns each access unit into 1024 stereo 16-bit frames of silence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerExample.PacedAudioTrack.class)
public class PlayerExample {
	/**
	 * Stands in for the device's audio output: the playback head moves with the wall clock at the
	 * track's sample rate while the track plays, stands still while it is paused, and never passes
	 * the frames written.
	 */
	@Implements(AudioTrack.class)
	public static class PacedAudioTrack extends ShadowAudioTrack {
		@RealObject
		private AudioTrack track;
		/**
		 * Frames are accumulated as a double so fractions of a frame between calls are not lost;
		 * playingSince is -1 while the track is not playing.
		 */
		private double frames;
		private long playingSince = -1;

		@Implementation
		protected void play() {
			super.play();
			// Brings frames up to date before the clock restarts, so calling play while already
			// playing neither loses nor double-counts elapsed time.
			getPlaybackHeadPosition();
			playingSince = System.nanoTime();
		}

		@Implementation
		protected void pause() {
			// Banks the time played up to the pause before the clock is stopped.
			getPlaybackHeadPosition();
			playingSince = -1;
			Shadow.directlyOn(track, AudioTrack.class, "pause");
		}

		@Implementation
		protected int getPlaybackHeadPosition() {
			if (playingSince >= 0) {
				long now = System.nanoTime();
				// For example, 0.5 s at 44100 Hz adds 22050 frames.
				frames += (now - playingSince) / 1e9 * track.getSampleRate();
				playingSince = now;
			}
			// The cap is what the parent shadow reports, so a track that is not being fed stops
			// advancing.
			frames = Math.min(frames, super.getPlaybackHeadPosition());
			return (int) frames;
		}
	}

	/** The device's AAC decoder stand-in; also used by the tests that need the audio clock. */
	public static void addSilentAacDecoder() {
		// Input buffers hold 8192 bytes, and each output is 4096 zero bytes, which is 1024 frames
		// × 2 channels × 2 bytes.
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 4096,
				(in, out) -> out.put(new byte[4096])));
	}

	@Test
	public void play() throws Exception {
		addSilentAacDecoder();
		// Frames of a real stream outgrow the default codec's 512-byte buffers.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				(in, out) -> out.put(in)));
		FWLivePlayer player = new FWLivePlayer();
		player.setFWLivePlayerListener(new FWLivePlayerCallback() {
			public void onPrepared(FWLivePlayer mp) {
				System.out.println("onPrepared");
				// Playback begins only because onPrepared calls start.
				mp.start();
			}

			public void onVideoSizeChanged(FWLivePlayer mp, int width, int height) {
				System.out.println("onVideoSizeChanged " + width + "x" + height);
			}

			public void onError(FWLivePlayer mp, int code, String error) {
				System.out.println("onError " + code + " " + error);
			}
		});
		// The surface is handed over before setDataSource, as the player tests also do.
		player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		// STREAM_URL must be set, because the example has no stream of its own.
		player.setDataSource(System.getenv("STREAM_URL"));
		player.prepareAsync();
		PlayerState shown = null;
		for (int tick = 1; tick <= 100; tick++) {
			Thread.sleep(100);
			// playerState is static, so it is read from the class.
			if (FWLivePlayer.playerState != shown) {
				System.out.println("state " + (shown = FWLivePlayer.playerState));
			}
			// Only every tenth tick, once a second, prints the full line.
			if (tick % 10 != 0) {
				continue;
			}
			int second = tick / 10;
			System.out.println(FWLivePlayer.playerState + " read " + player.getReadCount()
					+ " audio " + player.getAudioBufferedSize() + " video " + player.getVideoBufferedSize()
					+ " buffered " + player.getBufferedTime() + "ms position " + player.getCurrentPosition()
					+ "ms rendered " + Stats.H264CurrentPictures_all + " dropped " + Stats.H264CurrentPictures_dropped
					+ " fps " + Stats.fps + " rate " + Stats.getFormatMediaNetworkRate() + "KB/s speeds "
					+ Stats.formatSpeed() + " stalls " + Stats.stuckTimes);
			if (second == 3) {
				// Exercises mute, unmute and setVolume while audio is playing.
				player.mute();
				player.unmute();
				player.setVolume(0.5f);
			} else if (second == 5) {
				// Takes the surface away at second 5 and gives a fresh one back at second 6, so
				// the log shows how playback gets through the gap.
				player.onSurfaceTextureDestroyed(null);
			} else if (second == 6) {
				player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
			}
		}
		System.out.print(player.getMetadata());
		player.stop();
		// stop returns before the state reaches STOPED, and release waits until it has.
		while (FWLivePlayer.playerState != PlayerState.STOPED) {
			Thread.sleep(50);
		}
		System.out.println(FWLivePlayer.playerState);
		player.release();
	}
}
