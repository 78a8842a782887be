/*
 * Recycles fixed-size byte buffers in native byte order through a ring queue. take hands out a
 * pooled buffer, or builds a new one when the pool is empty. recycle clears a buffer and requeues
 * it only if its capacity matches the current size. allocate with a new size discards the old pool
 * and pre-fills a fresh one.
 */
package com.telnonex.modem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.telnonex.support.Logger;
import com.telnonex.support.RingQueue;

class BufferPool {
	
	private static final Logger log = Logger.forClass(BufferPool.class);

	private RingQueue pool;	
	private int bufferSize;
	
	BufferPool(int count, int size) {
		allocate(count, size);
	}
	
	synchronized ByteBuffer take() {		
		return pool.hasItems() ? (ByteBuffer)pool.dequeue() : newBuffer();
	}
	
	synchronized void recycle(ByteBuffer buf) {	
		if(buf != null) {
			// Buffers made before a size change are dropped here rather than mixed into the pool.
			if(bufferSize == buf.capacity()) {
				buf.clear();
				pool.enqueue(buf);		
			}
		}
	}
	
	void allocate(int count, int size) {
		// A call with the current size does nothing, even if count differs.
		if(bufferSize != size) {
			bufferSize = size;
			pool = new RingQueue(false, count);
			for(int i = 0; i < count; i++) {
				pool.enqueue(newBuffer());
			}
		}
	}
	
	private ByteBuffer newBuffer() {
		ByteBuffer b = ByteBuffer.wrap(new byte[bufferSize]);
		b.order(ByteOrder.nativeOrder());
		return b;
	}

}
