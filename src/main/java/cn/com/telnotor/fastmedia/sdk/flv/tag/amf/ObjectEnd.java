/*
 * A private constructor and one static final field make every caller share the same marker object.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

/**
 * The AMF0 object-end marker (type 0x09). There is one instance, so decoders compare by identity.
 */
public final class ObjectEnd {
	private static final ObjectEnd INSTANCE = new ObjectEnd();

	private ObjectEnd() {
	}

	public static ObjectEnd getInstance() {
		return INSTANCE;
	}
}
