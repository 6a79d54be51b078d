/*
 * These Robolectric tests follow the parsing path from raw bytes to buffered units: AMF0 values,
 * the onMetaData script tag, AVC sequence headers and NAL-unit tags through TagHandler,
 * FlvReader's stream errors and tag handling, and UnsignedReader's widening reads. Inputs are
 * built byte by byte or with FlvSource's builders, so each offset a test changes is a field of the
 * FLV or AVC layout. setUp clears the shared queues, the statistics and the static parameter sets
 * before each test.
 */
package cn.com.telnotor.fastmedia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler.Callback;

import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.flv.FlvReader;
import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.AmfDecoder;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.AmfObject;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.EcmaArray;
import cn.com.telnotor.fastmedia.sdk.flv.tag.meta.MetadataTag;
import cn.com.telnotor.fastmedia.sdk.flv.tag.util.UnsignedReader;
import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.util.Stats;
import cn.com.telnotor.fastmedia.sdk.util.TagHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FLV, AMF0 and AVC parsing rules. */
@RunWith(RobolectricTestRunner.class)
public class FlvParsingTest {
	private final List<Object> messages = new ArrayList<>();
	/**
	 * Records a message's obj when there is one and otherwise its what code, so metadata objects
	 * and numeric codes share one ordered list.
	 */
	private final Callback callback = msg -> messages.add(msg.obj != null ? msg.obj : msg.what);

	@Before
	public void setUp() {
		Stats.reset();
		NalQueue.getInstance().clear();
		PacketPool.getInstance().clear();
		// TagHandler stores parameter sets in these statics, so clearing them keeps one test's
		// sequence header from reaching the next.
		PlayerConfig.sps = PlayerConfig.pps = null;
	}

	@Test
	public void amfDecoderReadsEachTypeAndStopsAtAnUnsupportedOne() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The markers follow AMF0: 0 number, 1 boolean, 2 string, 3 object, 5 null, 8 ECMA array,
		// 10 strict array, 11 date, 12 long string; writeUTF supplies the two-byte length an AMF0
		// string needs for ASCII.
		out.writeByte(0);
		out.writeDouble(1.5);
		out.write(new byte[] {1, 1, 2});
		out.writeUTF("s");
		out.writeByte(3);
		out.writeUTF("a");
		// The object's one property is a = 2.0, and it is closed by an empty key and end marker 9
		// in the next write.
		out.writeByte(0);
		out.writeDouble(2);
		// After the object end, 5 is a null, and 8 opens an ECMA array whose four-byte count is 1.
		out.write(new byte[] {0, 0, 9, 5, 8, 0, 0, 0, 1});
		out.writeUTF("k");
		out.writeByte(2);
		out.writeUTF("v");
		// These bytes end the ECMA array, give a strict array of two booleans, true and false, and
		// open a date with 11.
		out.write(new byte[] {0, 0, 9, 10, 0, 0, 0, 2, 1, 1, 1, 0, 11});
		out.writeDouble(86400000);
		// A date carries a two-byte time-zone field after its milliseconds.
		out.writeShort(0);
		// A long string has a four-byte length, here 4.
		out.write(new byte[] {12, 0, 0, 0, 4});
		out.writeBytes("long");
		// Marker 6 ends decoding, so exactly nine values come back.
		out.write(new byte[] {6, 0});
		ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
		Object[] values = new AmfDecoder().decodeAll(buffer);
		assertEquals(9, values.length);
		assertEquals(1.5, values[0]);
		assertEquals(true, values[1]);
		assertEquals("s", values[2]);
		assertEquals(2, ((AmfObject) values[3]).getInt("a"));
		assertNull(values[4]);
		assertEquals("v", ((EcmaArray) values[5]).get("k", null));
		assertArrayEquals(new Object[] {true, false}, (Object[]) values[6]);
		assertEquals(new Timestamp(86400000), values[7]);
		assertEquals("long", values[8]);
		// decodeAll leaves the caller's buffer position where it was.
		assertEquals(0, buffer.position());
	}

	@Test
	public void parseMetadataAcceptsOnlyOnMetaData() {
		FlvReader reader = new FlvReader(callback, new MediaDecoder(callback));
		MetadataTag tag = reader.parseMetadata(ByteBuffer.wrap(FlvSource.metadata(640, 360, 0, 30)));
		assertEquals(360, tag.getHeight());
		byte[] other = FlvSource.metadata(640, 360, 0, 30);
		// Offset 4 is the second character of the name, after its marker and two-byte length, so
		// the name becomes oXMetaData and is refused.
		other[4] = 'X';
		assertThrows(IllegalArgumentException.class, () -> reader.parseMetadata(ByteBuffer.wrap(other)));
	}

	private static FlvTag videoTag(int ts, byte[] body) {
		FlvTag tag = new FlvTag(ByteBuffer.wrap(body));
		tag.timestamp = ts;
		tag.dataSize = body.length;
		// The codec byte is the first byte of the tag body, as in a real video tag.
		tag.codec = body[0] & 0xff;
		return tag;
	}

	private static byte[] annexB(ByteBuffer nal) {
		// Copies up to the limit and assumes the unit's array starts at offset 0.
		return Arrays.copyOf(nal.array(), nal.limit());
	}

	@Test
	public void tagHandlerGivesAnnexBParameterSetsAndTimedSlices() {
		TagHandler.parseVideoTag(videoTag(0, FlvSource.avcConfig()));
		// Parameter sets come back with a four-byte 00 00 00 01 start code in front of the raw
		// SPS.
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, 0x11}, annexB(PlayerConfig.sps.buffer));
		assertArrayEquals(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, annexB(PlayerConfig.pps.buffer));
		assertTrue(PlayerConfig.sps.codecConfig);
		TagHandler.parseVideoTag(videoTag(1000, FlvSource.avc(0, 5)));
		TagHandler.parseVideoTag(videoTag(1040, FlvSource.avc(40, 1, 6)));
		NalUnit idr = NalQueue.getInstance().poll();
		NalUnit slice = NalQueue.getInstance().poll();
		assertTrue(idr.iFrame && idr.keyFrame && !slice.iFrame);
		// The expected times fit tag timestamp plus composition time minus the first tag's 1000:
		// 1000 + 0 − 1000 = 0, and 1040 + 40 − 1000 = 80.
		assertEquals(0, idr.timestamp);
		assertEquals(80, slice.timestamp);
		// 104 bytes is the four-byte start code plus the 100-byte unit.
		assertEquals(104, slice.size);
		// The type 6 unit in the second tag is counted as invalid and never queued, so the queue
		// is empty after two polls.
		assertEquals(1, Stats.H264NalAllInvaildNum);
		assertNull(NalQueue.getInstance().poll());
	}

	@Test
	public void tagHandlerRefusesTruncatedAndOversizedLengths() {
		// This is the offset of the PPS count byte: 11 bytes of tag header and record prefix, 2 of
		// SPS length and 5 of SPS, so 13 + 5 = 18.
		int pps = 13 + FlvSource.SPS.length;
		byte[] spsEmpty = FlvSource.avcConfig(), spsOversized = FlvSource.avcConfig(), ppsOversized = FlvSource.avcConfig();
		// Byte 12 is the low byte of the SPS length: 0 gives an empty SPS, and 100 runs past the
		// body.
		spsEmpty[12] = 0;
		spsOversized[12] = 100;
		// pps + 2 is the low byte of the PPS length.
		ppsOversized[pps + 2] = 100;
		byte[] nalOversized = FlvSource.avc(0, 5);
		// Setting byte 7 turns the unit length 100 into 0x164 = 356, more than the 100 bytes that
		// follow.
		nalOversized[7] = 1;
		// The two cut copies end inside a length field: the PPS length after 20 bytes, and the
		// unit length after 8.
		for (byte[] body : List.of(spsEmpty, spsOversized, Arrays.copyOf(FlvSource.avcConfig(), pps + 2),
				ppsOversized, Arrays.copyOf(FlvSource.avc(0, 5), 8), nalOversized)) {
			try {
				TagHandler.parseVideoTag(videoTag(0, body));
				// AssertionError is an Error, not an Exception, so an accepted body gets past the
				// catch and fails the test.
				throw new AssertionError("accepted " + Arrays.toString(body));
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
			}
		}
	}

	/**
	 * Joins the chunks into one stream and runs a fresh reader over it, passing false as
	 * readStream's second argument.
	 */
	private void read(byte[]... chunks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] chunk : chunks) {
			bytes.write(chunk);
		}
		new FlvReader(callback, new MediaDecoder(callback))
				.readStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
	}

	@Test
	public void flvReaderReportsEachStreamError() throws IOException {
		// A null stream is reported as 1.
		new FlvReader(callback, new MediaDecoder(callback)).readStream(null, false);
		byte[] badSignature = FlvSource.header(), smallHeader = FlvSource.header();
		badSignature[2] = 'X';
		// Byte 8 is the low byte of the header's data offset, and 8 is smaller than the 9-byte
		// header.
		smallHeader[8] = 8;
		read(badSignature);
		read(smallHeader);
		// The tag is cut after 16 bytes, so its 11-byte header is whole but only 5 of its 20 body
		// bytes arrive; both header faults report 2 and the short tag reports 3.
		read(FlvSource.header(), Arrays.copyOf(FlvSource.tag(8, 0, new byte[20]), 16));
		assertEquals(List.of(1, 2, 2, 3), messages);
		messages.clear();
		read(FlvSource.header(), FlvSource.tag(18, 0, FlvSource.metadata(640, 360, 0, 30)));
		assertEquals(640, ((MetadataTag) messages.get(0)).getWidth());
		// A valid onMetaData tag is delivered as its MetadataTag, and the end of the stream still
		// reports 3.
		assertEquals(3, messages.get(1));
	}

	@Test
	public void flvReaderSkipsOtherScriptTagsReadsExtendedTimestampsAndStopsOnInterrupt() throws IOException {
		byte[] cuePoint = FlvSource.metadata(640, 360, 0, 30);
		cuePoint[4] = 'X';
		// The renamed script tag is skipped with no message, and the timestamp 0x1234567 needs the
		// extended timestamp byte.
		read(FlvSource.header(), FlvSource.tag(18, 0, cuePoint), FlvSource.tag(8, 0x1234567, new byte[] {(byte) 0xAF, 1, 0}));
		// The reader joins the 24-bit field and the extended byte back into the full timestamp.
		assertEquals(0x1234567, PacketPool.getInstance().poll().timestamp);
		assertEquals(List.of(3), messages);
		// the player stops a reader by interrupting its thread
		Thread.currentThread().interrupt();
		try {
			read(FlvSource.header(), FlvSource.tag(18, 0, FlvSource.metadata(640, 360, 0, 30)));
		} finally {
			// Clears the flag so it does not reach later tests that run on this thread.
			Thread.interrupted();
		}
		// With the thread interrupted, the reader sends nothing, not even the metadata or the
		// end-of-stream code.
		assertEquals(List.of(3), messages);
	}

	@Test
	public void unsignedReaderWidensAndRefusesUInt64PastLong() {
		ByteBuffer in = ByteBuffer.wrap(new byte[] {-1, -1, -1, -1, 1, 2, -128, 0, 0, 0, 1, 0, 0, 0, 2, -128, 0, 0, 0, 0, 0, 0, 0});
		// Four 0xFF bytes widen to 2^32 − 1 instead of −1.
		assertEquals(4294967295L, UnsignedReader.readUInt32(in));
		assertEquals(258, UnsignedReader.readUInt16(in));
		assertEquals(128, UnsignedReader.readUInt8(in));
		// The value is big-endian, with 1 in the upper word and 2 in the lower.
		assertEquals((1L << 32) + 2, UnsignedReader.readUInt64(in));
		// The next eight bytes start with 0x80, which is past Long.MAX_VALUE, and must throw.
		assertThrows(RuntimeException.class, () -> UnsignedReader.readUInt64(in));
	}
}
