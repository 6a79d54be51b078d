/*
 * Converts the body of an FLV video tag carrying H.264 into NalUnits, each prefixed with the start
 * code 00 00 00 01. A sequence header replaces the SPS and PPS held in PlayerConfig. A NALU packet
 * queues its slices on NalQueue with timestamps relative to the first IDR recorded in Stats, and
 * counts other units as discarded. Bad lengths throw IOException unchecked through sneakyThrow.
 */
package cn.com.telnotor.fastmedia.sdk.util;

import android.util.Log;

import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;
import cn.com.telnotor.fastmedia.sdk.buffer.NalUnit;
import cn.com.telnotor.fastmedia.sdk.buffer.NalQueue;
import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TagHandler {
  private static final String TAG = TagHandler.class.getSimpleName();

  public static void parseVideoTag(FlvTag tag) {
    ByteBuffer data = tag.data;
    boolean isKeyFrame = tag.isVideoKeyframe();
    int dataSize = tag.dataSize;
    int ts = tag.timestamp;

    // codec id 7 is AVC (H.264)
    if (tag.getVideoCodec() == 7) {
      // Adds the 24-bit composition offset held in bytes 2 to 4 of the body.
      ts += data.getInt(1) & 0xffFFff;
      // Type 0 is a sequence header and 1 a NALU packet; other types are ignored.
      byte packetType = data.array()[1];
      int limit = Math.min(dataSize, data.array().length);
      if (packetType == 0) {
        boolean isHeader = true;
        // Offset 11 skips the 5-byte packet header and the first six bytes of the decoder
        // configuration record, landing on the first SPS length.
        int i = 11;
        short spsSize = data.getShort(i);
        Log.d(TAG, "spsSize = " + spsSize);
        // Lengths are signed shorts; a non-positive SPS length keeps an SPS already held and
        // returns, and without one it throws.
        if (spsSize > 0 || PlayerConfig.sps != null) {
          if (spsSize <= 0) {
            return;
          }
          if (spsSize > limit - (i + 2)) {
            throw sneakyThrow(new IOException("sps size is invalid"));
          }
          byte[] sps = new byte[spsSize + 4];
          System.arraycopy(data.array(), i + 2, sps, 4, spsSize);
          ByteBuffer buf = ByteBuffer.wrap(sps);
          // putInt writes the start code big-endian into the four spare leading bytes, so a
          // 25-byte SPS becomes a 29-byte unit.
          buf.putInt(1);
          buf.position(0);
          PlayerConfig.sps =
              new NalUnit(buf, sps.length, packetType, isHeader, 0,
                              isKeyFrame, 7);

          // skip the sps length field and the sps data
          i += 2 + spsSize;
          if (limit - i < 3) {
            throw sneakyThrow(new IOException("pps header is truncated"));
          }
          // The PPS count byte sits at i, so the PPS length follows at i + 1 and its data starts
          // at i + 3.
          short ppsSize = data.getShort(i + 1);
          Log.d(TAG, "ppsSize = " + ppsSize);
          if (ppsSize > 0 || PlayerConfig.pps != null) {
            if (ppsSize <= 0) {
              return;
            }
            if (ppsSize > limit - (i + 3)) {
              throw sneakyThrow(new IOException("pps size is invalid"));
            }
            byte[] pps = new byte[ppsSize + 4];
            System.arraycopy(data.array(), i + 3, pps, 4, ppsSize);
            buf = ByteBuffer.wrap(pps);
            buf.putInt(1);
            buf.position(0);
            PlayerConfig.pps = new NalUnit(buf, pps.length, packetType,
                isHeader, 0, isKeyFrame, 8);
          } else {
            throw sneakyThrow(new IOException("pps size is 0"));
          }

        } else {
          throw sneakyThrow(new IOException("sps size is 0"));
        }
      } else if (packetType == 1) {
        // Each unit is a 4-byte big-endian length followed by that many bytes, starting after the
        // 5-byte packet header.
        int offset = 5;
        while (offset < dataSize) {
          if (limit - offset < 5) {
            throw sneakyThrow(new IOException("nal header is truncated"));
          }
          int size = data.getInt(offset);
          if (size < 0 || size > limit - offset - 4) {
            throw sneakyThrow(new IOException("nal size is invalid"));
          }
          // The low five header bits give the NAL type; 5 (IDR) and 1 (non-IDR slice) are queued.
          int type = data.array()[offset + 4] & 0x1F;
          if (type == 5 || type == 1) {
            if (Stats.firstIdrTimestamp == -1 && type == 5) {
              Stats.firstIdrTimestamp = ts;
            }
            byte[] nalData = new byte[size + 4];
            System.arraycopy(data.array(), offset + 4, nalData, 4, size);
            ByteBuffer buf = ByteBuffer.wrap(nalData);
            buf.putInt(1);
            buf.position(0);

            // If the first IDR arrived at 2000, a slice at 2040 gets timestamp 40.
            NalUnit nalUnit = new NalUnit(buf, nalData.length, packetType,
                false, ts - Stats.firstIdrTimestamp, isKeyFrame, type);
            NalQueue.getInstance().add(nalUnit);
          } else {
            Stats.H264NalAllInvaildNum++;
          }
          offset += 4 + size;
        }
      }
    }
  }

  // big-endian
  public static int bytesToInt(byte[] bytes) {
    // Needs at least four bytes; {0, 0, 1, 2} gives 258.
    int value = 0;
    for (int i = 0; i < 4; i++) {
      value = value << 8 | bytes[i] & 0xFF;
    }
    return value;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Under erasure the cast is unchecked, so the exception is rethrown as is while callers infer
    // RuntimeException; the return type only lets them write throw.
    throw (T) thrown;
  }

}
