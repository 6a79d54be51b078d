/*
 * Holds a process-wide FIFO of NAL units, guarding every counter update with the instance lock
 * while the underlying queue is itself concurrent. add and poll keep an element count, a byte
 * total, the largest timestamp seen and load/use counters in Stats in step, and clear resets all
 * of them together.
 */
package cn.com.telnotor.fastmedia.sdk.buffer;

import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class NalQueue {
	private static volatile NalQueue INSTANCE = null;

	private AtomicInteger count = new AtomicInteger(0);
	private long maxTimestamp = 0;
	private long lastPolledTimestamp = 0;


	private final ConcurrentLinkedQueue<NalUnit> nals;

	private long totalBytes;

	private NalQueue() {
		nals = new ConcurrentLinkedQueue<NalUnit>();
	}

	/**
	 * Double-checked locking; the volatile field makes the constructed instance visible to threads
	 * that skip the lock.
	 */
	public static NalQueue getInstance() {
		if (INSTANCE == null) {
			synchronized (NalQueue.class) {
				if (INSTANCE == null)
					INSTANCE = new NalQueue();
			}
		}

		return INSTANCE;
	}

	public long getTotalBytes() {
		return totalBytes;
	}



	/**
	 * Reads the separate counter instead of walking the linked queue.
	 */
	public synchronized int size() {
		return count.get();
	}


	public synchronized void clear() {
		nals.clear();
		count.set(0);
		lastPolledTimestamp = 0;
		maxTimestamp = 0;

		totalBytes = 0;
	}

	public synchronized NalUnit poll() {
		NalUnit item = nals.poll();
		if (item != null) {
			lastPolledTimestamp = item.timestamp;
			count.getAndDecrement();
			Stats.H264NalAllUsedNum = Stats.H264NalAllLoadNum - count.get();
		}

		return item;
	}

	public synchronized NalUnit peek() {
		return nals.peek();
	}

	/**
	 * The load counter rises before the add, and the byte total adds size minus 4 per unit. poll
	 * lowers neither totalBytes nor maxTimestamp, so both reset only in clear.
	 */
	public synchronized void add(NalUnit nal) {
		Stats.H264NalAllLoadNum ++;
		if (!nals.add(nal)) {
			return;
		}

		totalBytes += nal.size - 4;
		if (maxTimestamp < nal.timestamp)
			maxTimestamp = nal.timestamp;
		
		count.getAndIncrement();
	}

	/**
	 * Compares the largest timestamp ever queued with the threshold, so once passed it stays true
	 * until clear.
	 */
	public synchronized boolean isOverCapacity() {
		 return maxTimestamp > PlayerConfig.bufferThresholdMs;
	}

	public synchronized long getMaxTimestamp() {
		return maxTimestamp;
	}
}
