/*
 * Decodes AMF0 script data from a ByteBuffer into Java values: numbers, booleans, Strings,
 * AmfObject and EcmaArray property lists, Object[] for strict arrays, Timestamp for dates, and
 * null. decodeAll reads top-level values until the buffer is used up. decodeValue dispatches on
 * each type byte and recurses through decodeProperties and decodeStrictArray for nested values.
 * Lengths and counts taken from the data are clamped to the bytes left. Errors inside lists are
 * caught so that the partial results are kept.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

import cn.com.telnotor.fastmedia.sdk.flv.tag.util.UnsignedReader;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AmfDecoder {

	/**
	 * Decoding stops at the first failure and returns the values decoded so far. The position is
	 * restored in finally, so the caller's buffer reads as untouched.
	 */
	public Object[] decodeAll(ByteBuffer buffer) {
		int position = buffer.position();

		final List avs = new LinkedList();
		try {
			while (buffer.remaining() > 0) {
				avs.add(decodeValue(buffer));
			}
		} catch (Exception e1) {
			System.err.println(e1.getMessage() + e1);
		} finally {
			buffer.position(position);
		}
		return avs.toArray();
	}

	/**
	 * Reads one type byte, then the value that follows it; an unknown byte throws
	 * UnsupportedTypeException, which the callers catch.
	 */
	private Object decodeValue(final ByteBuffer in) throws UnsupportedTypeException {
		Object decoded;

		final byte type = in.get();
		switch (type) {
		case AmfConstants.NULL:
			// skip.
			decoded = decodeNull(in);
			break;
		case AmfConstants.NUMBER:
			decoded = decodeNumber(in);
			break;
		case AmfConstants.BOOLEAN:
			decoded = decodeBoolean(in);
			break;
		case AmfConstants.STRING:
			decoded = decodeString(in);
			break;
		case AmfConstants.OBJECT:
			decoded = decodeObject(in);
			break;
		case AmfConstants.ECMAARRAY:
			decoded = decodeEcmaArray(in);
			break;
		case AmfConstants.OBJECTEND:
			decoded = AmfConstants.OBJECT_END;
			break;
		case AmfConstants.LONG_STRING:
			decoded = decodeLongString(in);
			break;
		case AmfConstants.DATE:
			decoded = decodeDate(in);
			break;
		case AmfConstants.STRICT_ARRAY:
			decoded = decodeStrictArray(in);
			break;
		default:
			throw new UnsupportedTypeException(type, in);
		}

		return decoded;
	}

	private EcmaArray decodeEcmaArray(ByteBuffer in) {
		// The declared count is clamped to the range from 0 to the bytes remaining before it is
		// used as the initial capacity, so a corrupt count such as 0x7FFFFFFF does not allocate a
		// huge list. Entries are read up to the end marker, not by count.
		final int size = in.getInt();
		final int capacity = Math.max(0, Math.min(size, in.remaining()));
		final EcmaArray array = (EcmaArray) decodeProperties(in,
				new EcmaArray(capacity), Integer.MAX_VALUE);

		if (array.size() != size)
			System.err
					.println(String.format(
							"except AMFArray.size is %d, but actually is %d",
							size, array.size()));
		return array;
	}

	private AmfObject decodeObject(ByteBuffer in) {
		return (AmfObject) decodeProperties(in, new AmfObject(),
				Integer.MAX_VALUE);
	}

	/**
	 * Each entry is a key string followed by a value. The end marker 00 00 09 reads as an empty
	 * key and then OBJECT_END, which stops the loop. Any exception ends decoding and returns the
	 * entries read so far.
	 */
	private PropertyList decodeProperties(ByteBuffer in,
			PropertyList list, int expectedSize) {
		String key = null;
		Object value = null;

		try {
			for (int i = 0; i < expectedSize && in.remaining() > 0; ++i) {
				key = null;
				value = null;

				key = decodeString(in);
				value = decodeValue(in);

				if (key.length() == 0 && AmfConstants.OBJECT_END == value) {
					break;
				}
				list.put(key, value);
				System.out.println(String.format("put %s, %s", key, value));
			}
		} catch (Exception e1) {
			System.err.println("decode property error = " + key + ",reason = "
					+ e1.getMessage() + e1);
		}

		return list;
	}

	private double decodeNumber(ByteBuffer in) {
		if (in.remaining() >= 8)
			return Double.longBitsToDouble(UnsignedReader.readUInt64(in));

		// fewer than 8 bytes left: consume the rest
		long _long = 0;
		// Leftover bytes are combined high byte first, so 01 02 gives 258.0.
		while (in.remaining() > 0) {
			_long = (_long << 8) + UnsignedReader.readUInt8(in);
		}
		return _long;
	}

	private boolean decodeBoolean(ByteBuffer in) {
		return 0 != in.get();
	}

	private String decodeString(ByteBuffer in) {
		// A 16-bit length, clamped to the bytes remaining so that a truncated string returns what
		// is there; the text is decoded with the platform default charset.
		final int length = UnsignedReader.readUInt16(in);
		if (length <= 0)
			return "";

		final byte[] bytes = new byte[Math.min(length, in.remaining())];
		in.get(bytes);
		return new String(bytes);
	}

	private Object decodeNull(ByteBuffer in) {
		return null;
	}

	private Object[] decodeStrictArray(ByteBuffer in) {
		// If a value fails, the exception is caught and the remaining slots stay null.
		final long size = UnsignedReader.readUInt32(in);
		// every value takes at least one byte, so the count is bounded by
		// the bytes left in the buffer
		final Object[] list = new Object[(int) Math.min(size, in.remaining())];

		try {
			for (int i = 0; i < list.length; ++i) {
				list[i] = decodeValue(in);
			}
		} catch (Exception e1) {
			System.out.println(e1.getMessage() + e1);
		}
		return list;
	}

	private String decodeLongString(ByteBuffer in) {
		// A signed 32-bit length; a negative value returns "".
		final int length = in.getInt();
		if (length < 0)
			return "";

		final byte[] bytes = new byte[Math.min(length, in.remaining())];
		in.get(bytes);
		return new String(bytes);
	}

	// A double with the milliseconds since 1970, followed by a 16-bit
	// signed time zone offset in minutes.
	private Timestamp decodeDate(ByteBuffer in) {
		final long ms = (long) in.getDouble();
		// For example, an offset of 480 minutes subtracts 28800 seconds.
		final long zoneOffset = in.getShort() * 60;
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.add(Calendar.SECOND, (int) -zoneOffset);
		return new Timestamp(cal.getTimeInMillis());
	}
}
