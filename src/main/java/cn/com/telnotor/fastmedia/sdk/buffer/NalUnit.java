/*
 * Carries one NAL unit's bytes, size, timestamp and decoder flags.
 */
package cn.com.telnotor.fastmedia.sdk.buffer;

import java.nio.ByteBuffer;

public class NalUnit {
	public ByteBuffer buffer;
	public int packetType;
	public int nalType;

	public int size;
	public boolean codecConfig; 	//codec config data
	public long timestamp;
	public boolean keyFrame;
	public boolean iFrame = false;

	public NalUnit(ByteBuffer buffer, int size, int packetType, boolean codecConfig, long ts, boolean isKeyFrame, int nalType) {
		this.buffer = buffer;
		this.size = size;
		this.packetType = packetType;
		this.codecConfig = codecConfig;
		timestamp = ts;
		keyFrame = isKeyFrame;
		this.nalType = nalType;

		// iFrame is true only for type 5, which ends MediaDecoder's initial frame skipping.
		iFrame = (nalType == 5);
	}
}
