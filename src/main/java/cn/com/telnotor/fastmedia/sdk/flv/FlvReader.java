/*
 * Reads an FLV byte stream: it checks the 9-byte file header and its audio and video flags, then
 * loops reading an 11-byte tag header, the tag body and the 4-byte size field after it, passing
 * each tag to dispatchTag. The loop ends when the stream ends, a read fails or the thread is
 * interrupted. Script tags are decoded with AmfDecoder into a MetadataTag and posted to the
 * callback. Video tags go to TagHandler and audio tags into PacketPool, and both update the shared
 * PlayerConfig and Stats fields. Failures are reported as numeric codes through ErrorNotifier, and
 * the callback is held weakly so the reader does not keep it alive.
 */
package cn.com.telnotor.fastmedia.sdk.flv;

import android.os.Handler.Callback;
import android.util.Log;

import cn.com.telnotor.fastmedia.sdk.MediaDecoder;
import cn.com.telnotor.fastmedia.sdk.buffer.PacketPool;
import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.AmfDecoder;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.AmfObject;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.EcmaArray;
import cn.com.telnotor.fastmedia.sdk.flv.tag.meta.MetadataTag;
import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.util.ErrorNotifier;
import cn.com.telnotor.fastmedia.sdk.util.Stats;
import cn.com.telnotor.fastmedia.sdk.util.TagHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlvReader {
	private final static String TAG = FlvReader.class.getSimpleName();

	/**
	 * Count of stream bytes consumed for the current stream, including header and size fields;
	 * readStream sets it after the header and adds to it for each tag.
	 */
	private long bytesRead;
	private boolean hasVideo;
	private boolean hasAudio;
	private WeakReference callbackRef;
	
	MediaDecoder decoder;

	public FlvReader(Callback callback, MediaDecoder decoder) {
		callbackRef = new WeakReference<Callback>(callback);
		this.decoder = decoder;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	/**
	 * Blocks on input for the whole stream. stop is only read, never changed, so if it is true on
	 * entry the header is read and no tag is dispatched.
	 */
	public void readStream(DataInputStream input, boolean stop) {
		if (input == null) {
			// Null input reports code 1 and returns without reading anything.
			ErrorNotifier.sendMessage(callbackRef, 1);
			return;
		}

		boolean finishedReadFile = false;
		// read header
		try {
			// Scratch buffer for the header; big-endian order makes getInt(5) read the header size
			// the way FLV stores it.
			ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
			byteBuffer.order(ByteOrder.BIG_ENDIAN);

			// The first 9 bytes are "FLV", a version byte, a flags byte and a 4-byte header size.
			input.readFully(byteBuffer.array(), 0, 9);
			
			Stats.FirstTcpPacketTimeStamp = System.currentTimeMillis();
			
			if (!isFlvHeader(byteBuffer.array())) {
				Log.w(TAG, "Not FLV file.");
				throw new IOException("Not FLV file.");
			}

			// get header size.
			int headerSize = byteBuffer.getInt(5);
			// Bit 0 of the flags byte marks video and bit 2 marks audio, so flags 0x05 sets both.
			hasVideo = (byteBuffer.array()[4] & 0x1) != 0;
			hasAudio = (byteBuffer.array()[4] & 0x4) != 0;

			// A size below 9 is rejected as not FLV, and a larger size means extra header bytes
			// that are read and discarded.
			if (headerSize < 9) {
				Log.w(TAG, "illegal header size.");
				throw new IOException("Not FLV file.");
			} else if (headerSize > 9) {
				// skip header
				input.readFully(byteBuffer.array(), 0, headerSize - 9);
			}
			// Consumes the 4-byte size field that comes before the first tag; its value is not
			// used.
			ByteBuffer tagBuffer = ByteBuffer.allocate(4);
			input.readFully(tagBuffer.array(), 0, 4);

			// For example, headerSize 9 gives 13.
			bytesRead = headerSize + 4;
			Log.d(TAG, "video: " + hasVideo + " audio:" + hasAudio);
		} catch (IOException e) {
			e.printStackTrace();
			// Any header failure reports code 2 and closes the stream.
			ErrorNotifier.sendMessage(callbackRef, 2);
			closeStream(input);
			return;
		}

		// The player stops a reader by interrupting its thread, after stop was passed in.
		while (!finishedReadFile && !(stop || Thread.currentThread().isInterrupted())) {
			try {
				// Tag header layout: byte 0 is the type, bytes 1-3 the body size, bytes 4-6 the
				// low 24 timestamp bits, byte 7 the upper 8 bits, and bytes 8-10 a stream id that
				// is ignored.
				ByteBuffer frameHeader = ByteBuffer.allocate(11);
				input.readFully(frameHeader.array(), 0, 11);
				bytesRead += 11;
				int frameType = frameHeader.array()[0] & 0xFF;
				// getInt(0) takes bytes 0-3 and the mask keeps bytes 1-3, so 08 00 01 2C gives
				// 300.
				int bodySize = frameHeader.getInt(0) & 0xFFFFFF;
				// For example, bytes 4-6 of 00 00 10 and byte 7 of 01 give 0x01000010.
				int timeStamp = frameHeader.getInt(3) & 0xFFFFFF | (frameHeader.array()[7] & 0xFF) << 24;

				FlvTag tag = new FlvTag(ByteBuffer.allocate(bodySize + 40));
				// The body fills the front of the buffer; the buffer position stays at 0.
				input.readFully(tag.data.array(), 0, bodySize);
				bytesRead += bodySize;

				tag.tagType = frameType;
				tag.timestamp = timeStamp;
				tag.dataSize = bodySize;
				// The first body byte holds the audio format, rate, size and channel bits, or the
				// video frame type and codec id, which FlvTag decodes.
				tag.codec = tag.data.array()[0] & 0xff;

				// 8: audio, 9: video
				if (Stats.FirstAudioPacketTimeStamp == 0 && frameType == 8) {
					Stats.FirstAudioPacketTimeStamp = System.currentTimeMillis();
				}
				if (Stats.FirstVideoPacketTimeStamp == 0 && frameType == 9) {
					Stats.FirstVideoPacketTimeStamp = System.currentTimeMillis();
				}

				// Each body is followed by a 4-byte field that should equal 11 plus the body size;
				// a mismatch is only logged.
				ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
				bytesRead += 4;
				sizeBuffer.order(ByteOrder.BIG_ENDIAN);
				input.readFully(sizeBuffer.array(), 0, 4);
				int tagSize = sizeBuffer.getInt();

				if (bodySize + 11 != tagSize) {
					Log.w(TAG, "--- tag size is not equal to header size.");
				}

				// Checked again so that a tag finished after an interrupt is not dispatched.
				if (!(stop || Thread.currentThread().isInterrupted()))
					dispatchTag(tag);

			} catch (IOException e) {
				e.printStackTrace();
				// Any read error ends the loop, including end of stream, which readFully reports
				// as EOFException. Code 3 is sent only when not stopping, so a requested stop
				// closes without an error.
				finishedReadFile = true;
				if (!(stop || Thread.currentThread().isInterrupted()))
					ErrorNotifier.sendMessage(callbackRef, 3);
				closeStream(input);
			}
		}
	}

	/**
	 * Routes by tag type: 18 is script data, 9 video and 8 audio; any other type is dropped.
	 */
	private void dispatchTag(FlvTag tag) {
		ByteBuffer body = tag.data;
		int tagType = tag.tagType;
		if (tagType == 18) {
			// script data (metadata); other script tags, such as cue points, are skipped
			try {
				MetadataTag metaTag = parseMetadata(body);
				// Sends code 20 with the MetadataTag, which is null when the second value is
				// neither an EcmaArray nor an AmfObject.
				ErrorNotifier.sendMessage(callbackRef, 20, metaTag);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "skip script tag: " + e.getMessage());
			}
		} else if (tagType == 9) {
			Stats.currentLoadedVideoFlvTags++;
			// get video codec
			PlayerConfig.videoConfig = tag.codec;
			TagHandler.parseVideoTag(tag);
			// Once PlayerConfig holds both sps and pps, code 19 is sent with the tag for every
			// video tag until the decoder reports video ready.
			if (!decoder.isVideoReady()  && PlayerConfig.sps != null && PlayerConfig.pps != null) {
				ErrorNotifier.sendMessage(callbackRef, 19, tag);
			}
		} else if (tagType == 8) {
			Stats.currentLoadedAudioFlvTags++;
			PlayerConfig.audioConfig = tag.codec;
			// The tag is pooled before audio is initialised, so the first audio packet is queued
			// too.
			PacketPool.getInstance().add(tag);
			if (!decoder.isAudioReady()) {
				decoder.initAudio();
			}
		}
	}

	/**
	 * Throws IllegalArgumentException unless the data decodes to at least two values and the first
	 * is the string "onMetaData".
	 */
	public MetadataTag parseMetadata(ByteBuffer buffer) {
		AmfDecoder amfDecoder = new AmfDecoder();
		Object[] metadata = amfDecoder.decodeAll(buffer);
		if (metadata.length >= 2 && "onMetaData".equals(metadata[0])) {
			if (metadata[1] instanceof EcmaArray) {
				return new MetadataTag((EcmaArray) metadata[1]);
			} else if (metadata[1] instanceof AmfObject) {
				return new MetadataTag((AmfObject) metadata[1]);
			} else
				return null;
		} else {
			throw new IllegalArgumentException("Illegal MetadataTag.");
		}
	}

	public void closeStream(DataInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Close failures are printed, not rethrown.
				e.printStackTrace();
			}
			stream = null;
		}
	}

	private boolean isFlvHeader(byte[] header) {
		// The version byte must be below 0x10.
		return (header[0] == 'F' && header[1] == 'L' && header[2] == 'V' && (header[3] & 0xFF) < 0x10);
	}

	/**
	 * Zeroes the counter; readStream also overwrites it once a header has been read.
	 */
	public void reset() {
		bytesRead = 0;
	}

}
