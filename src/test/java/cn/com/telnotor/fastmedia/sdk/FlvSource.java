/*
 * The static builders produce the FLV file header, tags, an onMetaData body and AVC bodies, and
 * live() strings them into a stream. The constructor serves such a list through a JDK HttpServer
 * whose handlers run on a cached pool. Every request replays the whole list from its own start
 * time and is counted in requests, so a reconnect begins the stream over. The closed latch parks
 * each handler after its last chunk, and close releases it before stopping the server and
 * interrupting the pool threads.
 */
package cn.com.telnotor.fastmedia.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: builds FLV bytes and serves them over HTTP on 127.0.0.1, each tag at its timestamp
 * like a live source, keeping the connection open afterwards until closed.
 */
public final class FlvSource implements Closeable {
	public static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, 0x11};
	public static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
	public final AtomicInteger requests = new AtomicInteger();
	/**
	 * Total bytes one request serves, to compare with the player's read count.
	 */
	public final int size;
	private final CountDownLatch closed = new CountDownLatch(1);
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;

	public FlvSource(List<byte[]> chunks) throws IOException {
		size = chunks.stream().mapToInt(c -> c.length).sum();
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			long start = System.currentTimeMillis();
			// A length of 0 sends the body chunked, with no length known up front.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (byte[] chunk : chunks) {
					// The file header starts with 'F' and the non-FLV body used in one test starts
					// with '<', so neither is delayed.
					boolean isTag = chunk[0] == 8 || chunk[0] == 9 || chunk[0] == 18;
					// Bytes 4 to 6 hold the 24-bit timestamp, and the shift drops the extended
					// byte; a tag at 480 ms on a request that began at t waits until t + 480.
					long wait = start + (isTag ? ByteBuffer.wrap(chunk).getInt(4) >>> 8 : 0) - System.currentTimeMillis();
					Thread.sleep(Math.max(0, wait));
					out.write(chunk);
					out.flush();
				}
				// Parks the handler so the connection stays open with no more data.
				closed.await();
			} catch (InterruptedException | IOException e) {
				// the player hung up, or the test ended
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.flv";
	}

	@Override
	public void close() {
		closed.countDown();
		server.stop(0);
		// Interrupts handlers that are still sleeping or parked, and the catch above absorbs that.
		executor.shutdownNow();
	}

	/** Header, metadata and sequence headers, then 25 fps video (an IDR each second) and AAC frames up to ms. */
	public static List<byte[]> live(int ms) {
		List<byte[]> stream = new ArrayList<>(List.of(header(), tag(18, 0, metadata(320, 240, 60, 25)),
				tag(9, 0, avcConfig()), tag(8, 0, new byte[] {(byte) 0xAF, 0, 0x12, 0x10})));
		// Taking the smaller of the two next timestamps keeps tags in time order, which the pacing
		// relies on, and the loop runs until both tracks pass ms.
		for (int video = 0, audio = 0; video <= ms || audio <= ms;) {
			if (video <= audio) {
				// Every 1000 ms, that is every 25th frame, the unit is an IDR of type 5.
				stream.add(tag(9, video, avc(0, video % 1000 == 0 ? 5 : 1)));
				video += 40;
			} else {
				byte[] aac = new byte[64];
				aac[0] = (byte) 0xAF;
				// A second body byte of 1 marks a raw AAC frame, unlike the sequence header above,
				// which has 0.
				aac[1] = 1;
				stream.add(tag(8, audio, aac));
				audio += 23;
			}
		}
		return stream;
	}

	public static byte[] header() {
		// FLV version 1, flags 5 for audio plus video, a data offset of 9, then the first
		// previous-tag size of 0.
		return new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
	}

	public static byte[] tag(int type, int ts, byte[] body) {
		// The first int packs the type into the top byte and the 24-bit body size below it. The
		// second int puts the low 24 timestamp bits first and the top 8 last, so 0x1234567 is
		// written 23 45 67 01. Three zero stream-id bytes follow, and the trailing size is 11
		// header bytes plus the body.
		return ByteBuffer.allocate(15 + body.length).putInt(type << 24 | body.length)
				.putInt(ts << 8 | ts >>> 24).put(new byte[3]).put(body).putInt(11 + body.length).array();
	}

	public static byte[] metadata(double width, double height, double duration, double framerate) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// The body is an AMF0 string holding the name, then an ECMA array, marker 8, with a
			// count of 4 and four number entries.
			out.writeByte(2);
			out.writeUTF("onMetaData");
			out.writeByte(8);
			out.writeInt(4);
			String[] keys = {"width", "height", "duration", "framerate"};
			double[] values = {width, height, duration, framerate};
			for (int i = 0; i < keys.length; i++) {
				out.writeUTF(keys[i]);
				out.writeByte(0);
				out.writeDouble(values[i]);
			}
			// An empty key and marker 9 close the array.
			out.write(new byte[] {0, 0, 9});
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return bytes.toByteArray();
	}

	/** An AVC sequence header: the configuration record with one SPS and one PPS. */
	public static byte[] avcConfig() {
		// The 16 fixed bytes are the five-byte video tag header with packet type 0; the record's
		// version, profile, compatibility and level bytes; 0xFF, whose low bits give four-byte
		// unit lengths; 0xE1 for one SPS with its two-byte length; and the PPS count with its
		// two-byte length.
		return ByteBuffer.allocate(16 + SPS.length + PPS.length).put(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1})
				.putShort((short) SPS.length).put(SPS).put((byte) 1).putShort((short) PPS.length).put(PPS).array();
	}

	/** An AVC NAL-unit tag body: one 100-byte unit of each given type, with composition time cts. */
	public static byte[] avc(int cts, int... nalTypes) {
		ByteBuffer body = ByteBuffer.allocate(5 + 104 * nalTypes.length);
		// The frame byte is 0x17 when the first unit is an IDR and 0x27 otherwise, the packet type
		// is 1, and cts is split into its upper 16 bits in the int and its low byte after, so 40
		// becomes 00 00 28.
		body.putInt((nalTypes[0] == 5 ? 0x17 : 0x27) << 24 | 1 << 16 | cts >> 8).put((byte) cts);
		for (int type : nalTypes) {
			// Each unit is 104 bytes: the length 100, a header byte with nal_ref_idc 3 and the
			// type, and 99 zero bytes.
			body.putInt(100).put((byte) (0x60 | type)).put(new byte[99]);
		}
		return body.array();
	}
}
