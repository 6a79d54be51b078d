/*
 * These Robolectric tests cover the player's shared singletons and static settings: the NAL queue
 * and packet pool, MediaDecoder's start-up and key-frame gate, the Stats counters and formatting,
 * and the network lookups. NalQueue, PacketPool, Stats and PlayerConfig keep their state from one
 * test to the next, so setUp puts them back before each test. The decoder tests collect the what
 * codes the decoder sends to its Handler.Callback and compare them in order. The network test
 * drives Robolectric's connectivity and Wi-Fi shadows.
 */
package cn.com.telnotor.fastmedia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler.Callback;
import android.telephony.TelephonyManager;
import android.view.Surface;

import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;
import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.util.NetType;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The buffers, the decoder's key-frame gate, the statistics and the network info. */
@RunWith(RobolectricTestRunner.class)
public class DecodingRulesTest {
	@Before
	public void setUp() {
		// Every later assertion counts from zero, so the shared counters and both singleton
		// buffers are emptied first; bufferThresholdMs is pinned at 1000 because the capacity
		// assertions depend on it.
		Stats.reset();
		NalQueue.getInstance().clear();
		PacketPool.getInstance().clear();
		PlayerConfig.bufferThresholdMs = 1000;
	}

	/**
	 * Builds a 104-byte unit of the given NAL type at timestamp ts; type 7 turns on the fourth
	 * constructor flag and type 5 the sixth.
	 */
	private static NalUnit nal(int type, long ts) {
		return new NalUnit(ByteBuffer.allocate(104), 104, 1, type == 7, ts, type == 5, type);
	}

	@Test
	public void queuesCountTheirContentAndCapacityFollowsTheNewestTimestamp() {
		NalQueue nals = NalQueue.getInstance();
		nals.add(nal(5, 1000));
		// With bufferThresholdMs at 1000, a newest timestamp of 1000 is still within capacity and
		// 1001 is over it.
		assertFalse(nals.isOverCapacity());
		nals.add(nal(1, 1001));
		assertTrue(nals.isOverCapacity());
		// Polling drops the count to one and marks one unit used, yet the total bytes and the
		// maximum timestamp still include the polled unit.
		nals.poll();
		assertEquals(1, nals.size());
		assertEquals(1, Stats.H264NalAllUsedNum);
		assertEquals(200, nals.getTotalBytes());
		assertEquals(1001, nals.getMaxTimestamp());
		nals.clear();
		// clear also resets what isOverCapacity looks at, not only the contents.
		assertFalse(nals.isOverCapacity());
		PacketPool packets = PacketPool.getInstance();
		// getTotalSize adds each tag's dataSize, and still reports 10 + 20 = 30 after one tag is
		// polled.
		for (int size : new int[] {10, 20}) {
			FlvTag tag = new FlvTag(ByteBuffer.allocate(size));
			tag.dataSize = size;
			packets.add(tag);
		}
		packets.poll();
		assertEquals(1, packets.size());
		assertEquals(30, packets.getTotalSize());
	}

	@Test
	public void decoderSkipsFramesBeforeTheFirstIdrAndRefusesUnknownCodecs() {
		List<Integer> codes = new ArrayList<>();
		Callback callback = msg -> codes.add(msg.what);
		MediaDecoder decoder = new MediaDecoder(callback);
		Surface surface = new Surface(new SurfaceTexture(0));
		// The low nibble of this FLV video byte is the codec id, 3 here; only 0x17, with the AVC
		// id 7, is accepted below, and this refusal reaches the callback as 31.
		PlayerConfig.videoConfig = 0x13;
		assertFalse(decoder.initVideo(surface, nal(7, 0), nal(8, 0)));
		assertEquals(List.of(31), codes);
		PlayerConfig.videoConfig = 0x17;
		assertTrue(decoder.initVideo(surface, nal(7, 0), nal(8, 0)));
		// more skipped frames than the codec has input buffers
		for (int i = 0; i < 12; i++) {
			// A return of 0 means the frame was skipped; none of these slices comes after an IDR.
			assertEquals(0, decoder.queueVideoNal(nal(1, 0)));
		}
		// The first IDR opens the gate, and from then on ordinary slices are queued too.
		assertTrue(decoder.queueVideoNal(nal(5, 40)) > 0);
		assertTrue(decoder.queueVideoNal(nal(1, 80)) > 0);
		decoder.release();
	}

	@Test
	public void decodersThatFailToStartAreReported() {
		List<Integer> codes = new ArrayList<>();
		MediaDecoder decoder = new MediaDecoder(msg -> codes.add(msg.what));
		ShadowMediaCodec.CodecConfig.Codec failing = new ShadowMediaCodec.CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {
			}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				throw new IllegalStateException("configure failed");
			}
		};
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, failing));
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512, failing));
		PlayerConfig.videoConfig = 0x17;
		PlayerConfig.audioConfig = 0xAF;
		assertFalse(decoder.initVideo(new Surface(new SurfaceTexture(0)), nal(7, 0), nal(8, 0)));
		decoder.initAudio();
		// The video failure reports 32 and the audio failure 34, in call order; initAudio returns
		// nothing to check.
		assertEquals(List.of(32, 34), codes);
	}

	@Test
	public void statsFormatSpeedsStallsAndClampedFirstPacketTimes() {
		for (long kilobytes : new long[] {1, 3, 0, 2, 4}) {
			Stats.put(kilobytes * 1024);
		}
		// The expected entries are differences of successive values in kilobytes, 3 − 1 = 2, 0 − 3
		// = −3 and 2 − 0 = 2, so a falling count shows as a negative entry.
		assertEquals("2|-3|2|", Stats.formatSpeed());
		Stats.reset();
		for (int i = 1; i <= 20; i++) {
			Stats.put(i * 1024);
		}
		// Twenty steps of 1 KB leave only fourteen entries, so older ones are dropped.
		assertEquals("1|".repeat(14), Stats.formatSpeed());
		Stats.startTime = System.currentTimeMillis() - 10000;
		Stats.stuckDuration = 500;
		// 500 ms stalled out of 10 000 ms since start gives 5.00 percent, with two decimals.
		assertEquals("5.00", Stats.getStuckPercent());
		Stats.FirstTcpPacketTimeStamp = Stats.startTime + 250;
		// First-packet times are offsets from startTime, 250 ms here.
		assertEquals(250, Stats.getFirstTcpPacketTime());
		// The first video frame time was never set after reset, and it comes out as 0.
		assertEquals(0, Stats.getFirstVideoFrameTime());
	}

	/** A connected network with the type name a device gives it. */
	private static NetworkInfo network(int type, int subtype, String typeName) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
				NetworkInfo.State.CONNECTED);
		// The type name is written straight into the NetworkInfo field, so the code under test
		// sees the string a device reports.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	@Test
	public void netTypeFollowsTheActiveNetworkAndWifiGivesTheLocalIp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE"));
		// An LTE subtype on a mobile network maps to NetType.LTE, and with no active network at
		// all the result is NONET.
		assertEquals(NetType.LTE, Stats.getNetType(app));
		connectivity.setActiveNetworkInfo(null);
		assertEquals(NetType.NONET, NetType.detect(app));
		connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0, "WIFI"));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		WifiManager wifi = app.getSystemService(WifiManager.class);
		shadowOf(wifi).setConnectionInfo(info);
		// Wi-Fi is switched off first; getLocalIp is expected to switch it back on and still
		// return the connection's address.
		wifi.setWifiEnabled(false);
		assertEquals("192.168.1.23", Stats.getLocalIp(app));
		assertTrue(wifi.isWifiEnabled());
	}
}
