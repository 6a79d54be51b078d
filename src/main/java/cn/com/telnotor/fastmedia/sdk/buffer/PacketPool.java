/*
 * Holds a process-wide FIFO of FLV tags plus a running total of their dataSize, created lazily
 * through the same double-checked singleton as NalQueue.
 */
package cn.com.telnotor.fastmedia.sdk.buffer;

import cn.com.telnotor.fastmedia.sdk.flv.tag.FlvTag;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PacketPool {
	private static volatile PacketPool INSTANCE = null;
	
	private final ConcurrentLinkedQueue<FlvTag> packets;
	
	private long totalSize;
	
	private PacketPool() {
		packets = new ConcurrentLinkedQueue<FlvTag>();
	}
	
	public static PacketPool getInstance() {
		if (INSTANCE == null) {
			synchronized (PacketPool.class) {
				if(INSTANCE == null)
					INSTANCE = new PacketPool();
			}
		}
		
		return INSTANCE;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public synchronized int size() {
		return packets.size();
	}
	
	public synchronized void clear() {
		packets.clear();
		totalSize = 0;
	}
	
	public synchronized FlvTag poll() {
		return packets.poll();
	}
	
	/**
	 * The total grows with each tag, but poll never lowers it; only clear resets it to zero.
	 */
	public synchronized void add(FlvTag packet) {
		packets.add(packet);
		totalSize += packet.dataSize;
	}
}
