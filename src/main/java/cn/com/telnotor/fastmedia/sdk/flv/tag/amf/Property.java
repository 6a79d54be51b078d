/*
 * Immutable key and value pair. PropertyList stores these in order and matches keys with equals,
 * skipping entries whose key is null. toString prints the value through its own toString.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

/**
 * Property entry represented as a single unit with a key and value. Provides
 * bare-bones functionality for dealing with entries.
 */
public class Property {
	/** Entry key. */
	private String key;
	/** Entry value. */
	private Object value;

	/**
	 * Property constructor.
	 * 
	 * @param key
	 *            Entry key
	 * @param value
	 *            Entry value
	 */
	public Property(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Entry {").append(key).append(":").append(value).append("}");
		return sb.toString();
	}
}
