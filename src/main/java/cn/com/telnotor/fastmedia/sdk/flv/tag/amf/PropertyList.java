/*
 * Ordered list of Property entries that backs AMF objects and ECMA arrays, with map-like put and
 * get done by linear search. Insertion order is kept, except that replacing a key moves it to the
 * end. The numeric getters coerce stored values and fall back to 0 instead of throwing.
 */
package cn.com.telnotor.fastmedia.sdk.flv.tag.amf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <li>有序的属性列表，用于对象、数组保存。支持顺序读取。</li>
 * 
 */
class PropertyList implements Serializable, Iterable<Property> {
	/**
	 * Holds Property objects, typed only by casts.
	 */
	private final ArrayList entries;

	public PropertyList() {
		super();
		entries = new ArrayList();
	}

	public PropertyList(int size) {
		super();
		entries = new ArrayList(size);
	}

	/**
	 * Sets a property value with the given name.
	 *
	 * @param name
	 *            Property name
	 * @param value
	 *            Property value
	 * @return Previous value
	 */
	public Object put(String name, Object value) {
		// Removes the first entry with an equal key and appends the new pair, so put a, put b, put
		// a leaves b before a. Returns the old value or null. The break right after remove keeps
		// the iterator from being used on the changed list.
		Object ret = null;
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Property entry = (Property) it.next();
			String key = entry.getKey();
			if (null != key && key.equals(name)) {
				ret = entry.getValue();
				entries.remove(entry);
				break;
			}
		}
		entries.add(new Property(name, value));
		return ret;
	}

	/**
	 * The first matching key wins; def is returned when none matches.
	 */
	public Object get(String key, Object def) {
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Property entry = (Property) it.next();
			String k = entry.getKey();
			if (null != k && k.equals(key)) {
				return entry.getValue();
			}
		}

		return def;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AMFArray {");
		int i = 0;
		for (Iterator iterator = entries.iterator(); iterator.hasNext(); ++i) {
			Property e = (Property) iterator.next();

			if (i > 0) {
				sb.append(", ");
			}
			sb.append(e.getKey());
			sb.append(":");
			Object v = e.getValue();
			if (null == v) {
				sb.append("null");
			} else if (v instanceof String) {
				sb.append("\"").append(v).append("\"");
			} else if (v instanceof Object[]) {
				sb.append(Arrays.toString((Object[]) v));
			} else {
				sb.append(v);
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * A missing key returns the default 0, a Long, directly. Other non-numbers are parsed from
	 * their text, so "25" gives 25.0, while true or a stored null fall back to 0.
	 */
	private Number getNumber(String key) {
		long defaultValue = 0;
		Object value = get(key, defaultValue);
		if (value instanceof Number) {
			return (Number) value;
		}
		System.err.println(String.format(
				"value[%s] of key[%s] is not boolean Number", value, key));
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch (Exception e) {
			// 如果转换失败，不再往上抛异常了。
		}
		return defaultValue;
	}

	public double getDouble(String key) {
		return getNumber(key).doubleValue();
	}

	public int getInt(String key) {
		// intValue truncates, so 29.97 gives 29.
		return getNumber(key).intValue();
	}

	@Override
	public Iterator iterator() {
		return entries.iterator();
	}

	public int size() {
		return entries.size();
	}

}
