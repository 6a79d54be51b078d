/*
 * Reads values from FLV metadata held in one of two AMF containers, an ECMA array or an AMF
 * object, chosen by which constructor was used. The getters go through getInt or getDouble, which
 * check the ECMA array first and fall back to zero when neither container is set.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.meta;

import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.AmfObject;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.EcmaArray;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.Property;

public class MediaMetadata {
	/**
	 * Shared zero-length arrays, so callers can return an empty result without allocating a new
	 * one.
	 */
	public static final double[] EMPTY_DOUBLES = new double[0];
	public static final long[] EMPTY_LONGS = new long[0];

	private AmfObject mapSource;
	private EcmaArray source;

	public MediaMetadata(EcmaArray source) {
		this.source = source;
	}

	public MediaMetadata(AmfObject mapSource) {
		this.mapSource = mapSource;
	}

	public int getWidth() {
		return getInt("width");
	}

	public int getHeight() {
		return getInt("height");
	}

	public double getDuration() {
		return getDouble("duration");
	}

	/**
	 * Delegates to whichever container is set; with neither, width, height and any other key read
	 * as 0.
	 */
	public int getInt(String key) {
		if (source != null) {
			return source.getInt(key);
		} else if (mapSource != null) {
			return mapSource.getInt(key);
		}
		return 0;
	}

	public double getDouble(String key) {
		if (source != null) {
			return source.getDouble(key);
		} else if (mapSource != null) {
			return mapSource.getDouble(key);
		}
		return 0d;
	}

	@Override
	public String toString() {
		// Produces one "key = value" line per property, each ended by CRLF; with no container the
		// result is an empty string.
		StringBuilder sb = new StringBuilder();
		if (source != null) {
			for (Property item : source) {
				sb.append(item.getKey()).append(" = ").append(item.getValue())
						.append("\r\n");
			}
		} else if (mapSource != null) {
			for (Property item : mapSource) {
				sb.append(item.getKey()).append(" = ").append(item.getValue())
						.append("\r\n");
			}
		}
		return sb.toString();
	}
}
