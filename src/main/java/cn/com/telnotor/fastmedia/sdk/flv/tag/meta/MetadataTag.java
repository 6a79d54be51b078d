/*
 * Gives the metadata tag body a type of its own; both constructors only pass their container on to
 * MediaMetadata.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.meta;

import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.AmfObject;
import cn.com.telnotor.fastmedia.sdk.flv.tag.amf.EcmaArray;

/**
 * on Metadata tag body
 */
public class MetadataTag extends MediaMetadata {
	public MetadataTag(EcmaArray source) {
		super(source);
	}

	public MetadataTag(AmfObject mapSource) {
		super(mapSource);
	}
}
