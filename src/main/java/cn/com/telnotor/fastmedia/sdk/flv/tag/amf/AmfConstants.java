/*
 * Type marker bytes for AMF0 values as AmfDecoder.decodeValue reads them, and the end-of-object
 * marker.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

public final class AmfConstants {
	/** Double */
	public final static byte NUMBER = 0x00;

	/** Boolean */
	public final static byte BOOLEAN = 0x01;

	/** Short string */
	public final static byte STRING = 0x02;

	/** Object/Map */
	public final static byte OBJECT = 0x03;

	/** Null */
	public final static byte NULL = 0x05;

	/** ECMAArray */
	public final static byte ECMAARRAY = 0x08;

	/** End of Object/Map */
	public final static byte OBJECTEND = 0x09;

	/** StrictArray */
	public final static byte STRICT_ARRAY = 0x0a;

	/** Date */
	public final static byte DATE = 0x0b;

	/** Long string */
	public final static byte LONG_STRING = 0x0c;

	/** The end of objects marker */
	public static byte[] END_MARKER = new byte[] { 0x00, 0x00, 0x09 };

	/**
	 * decodeProperties compares with == against this instance, so the decoder must return exactly
	 * this object for the 0x09 marker.
	 */
	public static ObjectEnd OBJECT_END = ObjectEnd.getInstance();

}
