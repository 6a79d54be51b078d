package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

/**
 * <li>用来表示一个对象，Set of key/property pairs.</li>
 */
public class AmfObject extends PropertyList {
}
