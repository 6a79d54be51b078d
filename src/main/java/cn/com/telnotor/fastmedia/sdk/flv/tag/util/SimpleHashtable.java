package cn.com.telnotor.fastmedia.sdk.flv.tag.util;

public class SimpleHashtable {
	/* The hash table data. */
	private transient HashEntry buckets[];

	/**
	 * <p>
	 * The load factor for the hashtable.
	 * </p>
	 * 
	 */
	private float loadFactor;

	/* Rehashes the table when count exceeds this threshold. */
	private int threshold;

	public SimpleHashtable() {
		this(20, 0.75f);
	}

	/**
	 * Rejects a negative capacity or a non-positive load factor. A capacity of 0 becomes 1. The
	 * default of 20 at 0.75 gives a threshold of 15, truncated toward zero.
	 */
	public SimpleHashtable(int initialCapacity, float loadFactor) {
		super();
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal Capacity: "
					+ initialCapacity);
		}
		if (loadFactor <= 0) {
			throw new IllegalArgumentException("Illegal Load: " + loadFactor);
		}

		if (initialCapacity == 0) {
			initialCapacity = 1;
		}
		this.loadFactor = loadFactor;
		buckets = new HashEntry[initialCapacity];
		threshold = (int) (initialCapacity * loadFactor);

	}
}
