/*
 * These end-to-end tests serve FLV through FlvSource and drive FWLivePlayer the way an app would,
 * watching listener events, the static playerState and the player's package-visible fields.
 * playerState, PlayerConfig, the queues and Stats are shared statics, so setUp resets each of them
 * and registers the silent AAC decoder before every test. Decoding and networking run on the
 * player's own threads, so tests poll with await. tearDown stops the player, ends the served
 * response and waits for the stop to finish before releasing the handler thread.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.com.telnotor.fastmedia.sdk.FlvSource;
import cn.com.telnotor.fastmedia.sdk.PlayerExample;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the player does, through FWLivePlayer as an app drives it, against a served FLV stream. */
@RunWith(RobolectricTestRunner.class)
public class FWLivePlayerTest {
	/**
	 * A copy-on-write list, because listener events arrive on the player's threads while the test
	 * reads them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private FWLivePlayer player;
	private FlvSource source;

	@Before
	public void setUp() {
		FWLivePlayer.playerState = PlayerState.READY;
		// fastOpen and backgroundPlaying are on and the timeouts are 10 seconds, so only tests
		// that lower them see timeouts or retries.
		PlayerConfig.fastOpen = PlayerConfig.backgroundPlaying = true;
		PlayerConfig.bufferThresholdMs = 1000;
		PlayerConfig.stuckTimeoutMs = PlayerConfig.pollTimeoutMs = PlayerConfig.beginTimeoutMs = 10000;
		// The retry assertions subtract from this count of 10.
		PlayerConfig.maxRetryCount = 10;
		PlayerConfig.volume = 1f;
		PlayerConfig.sps = PlayerConfig.pps = null;
		NalQueue.getInstance().clear();
		PacketPool.getInstance().clear();
		Stats.reset();
		PlayerExample.addSilentAacDecoder();
		player = new FWLivePlayer();
		player.setFWLivePlayerListener(new FWLivePlayerCallback() {
			public void onPrepared(FWLivePlayer mp) {
				events.add("prepared");
				mp.start();
			}

			public void onVideoSizeChanged(FWLivePlayer mp, int width, int height) {
				events.add("size " + width + "x" + height);
			}

			public void onError(FWLivePlayer mp, int code, String error) {
				events.add("error " + code + " " + error);
			}
		});
		// Every test starts with a 320×240 surface already available.
		player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
	}

	@After
	public void tearDown() throws Exception {
		player.stop();
		if (source != null) {
			// ends the response, so a read blocked in the JDK's HttpURLConnection lets the stop go on
			source.close();
		}
		// Release must wait until the stop has finished, that is, the state is no longer STOPING
		// and no message 17 is pending on the handler.
		await(() -> FWLivePlayer.playerState != PlayerState.STOPING && !player.handler.hasMessages(17));
		player.release();
		// A bounded join keeps a stuck thread from hanging the suite.
		player.handlerThread.join(5000);
	}

	private void play(List<byte[]> chunks) throws Exception {
		// Kept in a field so tearDown can close it.
		source = new FlvSource(chunks);
		player.setDataSource(source.url());
		player.prepareAsync();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails after 10 seconds instead of hanging, and rechecks the condition every 5 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static void awaitState(PlayerState state) throws InterruptedException {
		await(() -> FWLivePlayer.playerState == state);
	}

	private AudioTrack track() {
		// Reads the sink's private AudioTrack field, which stays null until the sink creates the
		// track.
		return ReflectionHelpers.getField(player.sink, "audioTrack");
	}

	@Test
	public void playsVideoAndAudio() throws Exception {
		play(FlvSource.live(3000));
		awaitState(PlayerState.PLAYING);
		// The size arrives before prepared, and no error arrives.
		assertEquals(List.of("size 320x240", "prepared"), events);
		// Both a rendered picture and an audio position past 0 must show up.
		await(() -> Stats.H264CurrentPictures_all > 0 && player.sink.getAudioPositionMs() > 0);
	}

	@Test
	public void metadataHoldsTheScriptTagValues() throws Exception {
		play(FlvSource.live(500));
		await(() -> events.contains("size 320x240"));
		// 60 and 25 come from the metadata(320, 240, 60, 25) call in live().
		assertEquals(60, player.getDuration());
		assertEquals(25, player.getMetadata().getDouble("framerate"), 0);
		// toString writes one key = value pair per line, each ended by CR LF.
		assertTrue(player.getMetadata().toString().contains("height = 240.0\r\n"));
	}

	@Test
	public void stopClearsBuffersAndReleaseQuitsTheHandlerThread() throws Exception {
		play(FlvSource.live(3000));
		awaitState(PlayerState.PLAYING);
		player.stop();
		awaitState(PlayerState.STOPED);
		// stop empties both buffers, resets the rendered-picture count and drops the stored SPS.
		assertEquals(0, player.getVideoBufferedSize() + player.getAudioBufferedSize() + Stats.H264CurrentPictures_all);
		assertNull(PlayerConfig.sps);
		// A second stop on a stopped player leaves no message 17 queued.
		player.stop();
		assertFalse(player.handler.hasMessages(17));
		player.release();
		player.handlerThread.join(5000);
		assertFalse(player.handlerThread.isAlive());
	}

	@Test
	public void volumeAndChannelsReachTheAudioTrack() throws Exception {
		// A volume set before playback must still reach the track once the track exists.
		player.setVolume(0.5f);
		List<byte[]> mono = FlvSource.live(3000);
		for (byte[] chunk : mono) {
			if (chunk[0] == 8) {
				// Byte 11 is the audio tag's first body byte, and 0xAE differs from 0xAF only in
				// the low bit, the FLV mono/stereo flag.
				chunk[11] = (byte) 0xAE;
			}
		}
		play(mono);
		await(() -> track() != null);
		assertEquals(AudioFormat.CHANNEL_OUT_MONO, track().getChannelConfiguration());
		await(() -> volume() == 0.5f);
		player.mute();
		await(() -> volume() == 0f);
		player.unmute();
		// unmute restores 1, not the 0.5 set earlier.
		await(() -> volume() == 1f);
	}

	private float volume() {
		return ReflectionHelpers.getField(track(), "mLeftVolume");
	}

	@Test
	public void backgroundPlayingPausesDecodingAndResumesOnTheNewSurface() throws Exception {
		List<byte[]> inputs = new CopyOnWriteArrayList<>();
		// Copies each input buffer's bytes without consuming them, then passes the input through
		// as output.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
			byte[] bytes = new byte[in.remaining()];
			in.duplicate().get(bytes);
			inputs.add(bytes);
			out.put(in);
		}));
		play(FlvSource.live(4000));
		awaitState(PlayerState.PLAYING);
		player.onSurfaceTextureDestroyed(null);
		// With background playing on, the player keeps running without a surface: the decode
		// thread is gone and backgroundCleanThread runs in its place.
		await(() -> player.surface == null && player.backgroundCleanThread != null && player.backgroundCleanThread.isAlive());
		assertNull(player.decodeThread);
		// Inputs from before are dropped so that the first two captured belong to the new decoder.
		inputs.clear();
		player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		await(() -> player.decodeThread != null && inputs.size() >= 2);
		assertNull(player.backgroundCleanThread);
		assertArrayEquals(annexB(FlvSource.SPS), inputs.get(0));
		// The new decoder is fed SPS and then PPS, in Annex B form, before any frame.
		assertArrayEquals(annexB(FlvSource.PPS), inputs.get(1));
	}

	private static byte[] annexB(byte[] nal) {
		// Puts the four-byte start code 00 00 00 01 in front of the raw unit.
		return ByteBuffer.allocate(4 + nal.length).putInt(1).put(nal).array();
	}

	@Test
	public void withoutBackgroundPlayingALostSurfaceStopsAndTheNextPreparesAgain() throws Exception {
		player.setEnableBackgroundPlaying(false);
		play(FlvSource.live(4000));
		await(() -> events.contains("prepared"));
		// With background playing off, a lost surface stops the player.
		player.onSurfaceTextureDestroyed(null);
		awaitState(PlayerState.STOPED);
		player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		// The new surface starts a fresh prepare, so prepared is seen twice.
		await(() -> Collections.frequency(events, "prepared") == 2);
	}

	@Test
	public void anErrorForAListenerClearedMeanwhileIsDropped() throws Exception {
		CountDownLatch held = new CountDownLatch(1), ran = new CountDownLatch(1);
		// Blocks the handler thread so the error message queues up behind this runnable.
		player.handler.post(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		// Code 2 is the one reported for a body that is not FLV.
		player.handleMessage(Message.obtain(null, 2));
		// The listener is gone before the queued error is handled.
		player.setFWLivePlayerListener(null);
		held.countDown();
		// The handler runs messages in order, so by the time this runs the queued error has been
		// handled too.
		player.handler.post(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		// The error found no listener, was dropped and threw nothing.
		assertEquals(List.of(), events);
	}

	@Test
	public void reconnectsUntilTheRetriesRunOut() throws Exception {
		int port;
		// Binding and closing a socket gives a port that was free a moment ago, so connecting to
		// it is expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Two retries after the first attempt make three failures in all.
		player.setRetryTime(2);
		player.setDataSource("http://127.0.0.1:" + port + "/live.flv");
		player.prepareAsync();
		await(() -> events.size() == 3);
		assertEquals(Collections.nCopies(3, "error 1 IOException"), events);
		assertEquals(PlayerState.STOPED, FWLivePlayer.playerState);
		assertEquals(0, player.getRemainedReconnectTimes());
		assertEquals("150.00", player.getConnectFailPercent());
	}

	@Test
	public void aBodyThatIsNotFlvIsFatal() throws Exception {
		play(List.of("<html>no stream here</html>".getBytes()));
		await(() -> events.contains("error 2 not flv"));
		awaitState(PlayerState.STOPED);
		// There is a single request: a non-FLV body is not retried, so the count stays at 10.
		assertEquals(1, source.requests.get());
		assertEquals(10, player.getRemainedReconnectTimes());
	}

	@Test
	public void stallsRebufferWithAudioPausedResumeAtTheCacheTimeAndRetryWhenTooLong() throws Exception {
		// A cache time of 400 ms and a maximum stall of 500 ms make the stall below both rebuffer
		// and retry.
		player.setCacheTime(400);
		player.setMaxStuckDuration(500);
		player.setConnectTimeout(2000);
		// The data stops after 2.5 s while FlvSource keeps the connection open, so playback runs
		// dry.
		play(FlvSource.live(2500));
		// While the player is rebuffering, the audio track is paused.
		await(() -> FWLivePlayer.playerState == PlayerState.REBUFFERING
				&& track().getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
		awaitState(PlayerState.PLAYING);
		// The stall outlasts 500 ms, so the player reconnects, and the second request replays the
		// stream from its start.
		await(() -> source.requests.get() == 2);
		assertEquals(9, player.getRemainedReconnectTimes());
		// The stall is handled by retrying and is not reported as a data error.
		assertFalse(events.contains("error 3 data invalid"));
	}

	@Test
	public void noStartWithinTheBeginTimeoutRetries() throws Exception {
		player.setMaxBeginTimeout(300);
		player.setConnectTimeout(1000);
		// Only the header and metadata are served, with no audio or video, so playback cannot
		// start within 300 ms.
		play(FlvSource.live(0).subList(0, 2));
		await(() -> source.requests.get() == 2);
		// One retry out of 10 has been used.
		assertEquals(9, player.getRemainedReconnectTimes());
	}

	@Test
	public void statisticsFollowTheBytesServed() throws Exception {
		play(FlvSource.live(480));
		// The read count reaches exactly the bytes served, the FLV header included.
		await(() -> player.getReadCount() == source.size);
		// 480 is the newest tag timestamp in live(480): video runs from 0 to 480 in 40 ms steps,
		// and audio stops at 460.
		assertEquals(480, player.getBufferedTime());
		await(() -> Stats.MediaNetworkRate > 0);
		// The expected rate is the served bytes divided by 1024 with integer division, that is,
		// whole kilobytes.
		assertEquals(source.size / 1024, Stats.MediaNetworkRate, 0);
		await(() -> !Stats.formatSpeed().isEmpty());
		assertEquals("0|", Stats.formatSpeed());
		assertTrue(Stats.getFirstTcpPacketTime() <= Stats.getFirstVideoPacketTime());
		// live() puts the video sequence header before the audio one, so the first-packet times
		// follow that order.
		assertTrue(Stats.getFirstVideoPacketTime() <= Stats.getFirstAudioPacketTime());
		assertTrue(player.getPlayDuration() >= 2000);
	}

	@Test
	public void ringingStopsPlaybackAndIdlePreparesAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Phone state changes affect playback only after this registration.
		player.registerPhoneListener(app);
		play(FlvSource.live(3000));
		await(() -> events.contains("prepared"));
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A ringing call stops the player.
		awaitState(PlayerState.STOPED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Back at idle, the player prepares again on its own.
		await(() -> Collections.frequency(events, "prepared") == 2);
	}
}
