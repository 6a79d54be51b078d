/*
 * Reports an AMF type byte the decoder has no case for, with the buffer position just past it;
 * bytes from 0x80 up show as negative.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

import cn.com.telnotor.fastmedia.sdk.flv.error.FlvException;

import java.nio.ByteBuffer;

public class UnsupportedTypeException extends FlvException {

	public UnsupportedTypeException(final int type, final ByteBuffer in) {
		super("unsupported type[" + type + "] at [" + in.position() + "]");
	}
}
