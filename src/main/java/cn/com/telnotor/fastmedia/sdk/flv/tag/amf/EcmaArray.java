/*
 * An AMF ECMA array kept as an ordered PropertyList, built by AmfDecoder.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

/**
 * <li>用来表示一个数组，Array of key/property objects.</li>
 * <li>raw bytes semantics</li>
 * <ul>
 * <li>4 bytes: a count of the underlying elements</li>
 * <li>nBytes: sequence of zero or more key/property objects</li>
 * <li>3 bytes: zero-length UTF-8 string</li>
 * <li>1 byte: 0x09. the object-end marker</li>
 * </ul>
 */
public class EcmaArray extends PropertyList {
	/**
	 * size only sets the list's initial capacity; entries are added later with put.
	 */
	public EcmaArray(int size) {
		super(size);
	}
}
