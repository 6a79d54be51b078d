package cn.com.telnotor.fastmedia.sdk.flv.tag.util;

import java.nio.ByteBuffer;

// Reads unsigned big-endian values, promoting them to wider signed types.

public final class UnsignedReader {
	private static SimpleHashtable table = new SimpleHashtable();

	/**
	 * Reads four bytes. A negative int gets 2^32 added, so 0xFFFFFFFF reads as 4294967295 instead
	 * of -1.
	 */
	public static long readUInt32(ByteBuffer input) {
		
		long result = input.getInt(); // signed, extended to long
		if (result < 0) {
			result += 0x100000000L;
		}
		return result;
	}

	/**
	 * Big-endian: bytes 0x01, 0x02 give 0x0102 = 258.
	 */
	public static int readUInt16(ByteBuffer input) {
		int result = 0;
		result = result + (toUnsigned(input.get()) << 8);
		result = result + toUnsigned(input.get());
		return result;
	}

	public static int readUInt8(ByteBuffer input) {
		return toUnsigned(input.get());
	}


	/*
	 * Converts signed into unsigned equivalent.
	 */
	public static int toUnsigned(byte x) {
		// Maps -1 to 255 and -128 to 128. Values 0..127 are unchanged.
		return x < 0 ? x + 256 : x;
	}

	/**
	 * Read from input
	 * 
	 * @param input
	 * @return
	 */
	public static long readUInt64(ByteBuffer input) {
		long result = 0;
		// always put the high bits first
		result += readUInt32(input) << 32;

		// A high word of 0x80000000 or more, shifted left 32, lands in the sign bit. Such values
		// are rejected after only the high four bytes are consumed.
		if (result < 0) {
			throw new RuntimeException(
					"I don't know how to deal with UInt64! long is not sufficient and I don't want to use BigInt");
		}
		result += readUInt32(input); // read lower part.
		return result;
	}

}
