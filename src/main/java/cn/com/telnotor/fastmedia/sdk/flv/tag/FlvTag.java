/*
 * Holds one FLV tag's header fields and body, which FlvReader fills directly. The codec field
 * holds the body's first byte. The static helpers decode that byte into audio format, rate and
 * channel count, or into video frame type and codec id, and map known codec ids to MIME types.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag;

import java.nio.ByteBuffer;

public class FlvTag {
	public int tagType;
	public int timestamp;
	public int dataSize;
	public int codec;
	public ByteBuffer data;

	public FlvTag(ByteBuffer data) {
		super();
		this.data = data;
	}

	/**
	 * The high nibble is the sound format, so 0xAF gives 10.
	 */
	public int getAudioCodec() {
		return codec >> 4;
	}

	public int getVideoCodec() {
		return codec & 0xf;
	}

	/**
	 * A high nibble of 1 marks a keyframe, as in 0x17.
	 */
	public boolean isVideoKeyframe() {
		return (codec >> 4 & 0xf) == 1;
	}

	public static int getAudioCodecId(int codec) {
		return (codec >> 4);
	}

	/**
	 * Bits 2-3 choose the rate, so (0xAF >> 2) & 3 = 3 gives 44100.
	 */
	public static int getAudioFreq(int codec) {
		int Freq = 44100;
		switch ((codec >> 2) & 0x3) {
		case 0:
			Freq = 5512;
			break;
		case 1:
			Freq = 11025;
			break;
		case 2:
			Freq = 22050;
			break;
		case 3:
			Freq = 44100;
			break;

		}
		return Freq;
	}

	public static int getAudioChannels(int codec) {
		// Bit 0 set means stereo, so 0xAF gives 2 channels.
		return 1 + (codec & 0x1);
	}

	public static int getVideoCodecId(int codec) {
		return codec & 0xf;
	}

	public static boolean isKeyframeCodec(int codec) {
		return (codec >> 4 & 0xf) == 1;
	}

	/**
	 * Ids without a case return null; 0x17 & 0xf = 7 gives video/avc.
	 */
	public static String getVideoMimeType(int codecID) {
		String mimeType = null;
		switch (codecID) {
		case 2:
			mimeType = "video/3gpp";
			break;
		case 4:
			mimeType = "video/vp6";
			break;
		case 7:
			mimeType = "video/avc";
			break;
		default:
		}
		return mimeType;
	}

	/**
	 * Returns null for other ids; for example, 0xAF >> 4 = 10 gives audio/mp4a-latm.
	 */
	public static String getAudioMimeType(int codecID) {
		String mimeType = null;
		switch (codecID) {
		case 2:
			mimeType = "audio/mpeg";
			break;
		case 10:
			mimeType = "audio/mp4a-latm";
			break;
		default:
		}
		return mimeType;
	}

	@Override
	public String toString() {
		return "FlvTag [tagType=" + tagType + ", timestamp=" + timestamp + ", dataSize=" + dataSize + ", codec=" + codec + ", data=" + data + ", getAudioCodec()="
				+ getAudioCodecId(codec) + ", getAudioFreq()=" + getAudioFreq(codec) + ", getAudioChannels()=" + getAudioChannels(codec) + ", getVideoCodec()="
				+ getVideoCodecId(codec) + ", isVideoKeyframe()=" + isKeyframeCodec(codec) + "]";
	}

}
