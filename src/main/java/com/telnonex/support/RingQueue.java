package com.telnonex.support;

/**
 * Implements a ring queue that, unless constructed to throw when full, does not throw
 * exceptions when it fills and no reader is currently doing a successful deque operation.
 * Instead, it grows dynamically.
 * TODO: Eliminate arraycopies if possible.
 */
public class RingQueue {

    /**
     * storage array
     */
    private Object[] items;
    /**
     * points to end of data on queue
     */
    private int tail;
    /**
     * point to start of data on queue
     */
    private int head;
    /**
     * if true, throws exception when a full queue is enqueued
     */
    private final boolean throwOnFull;

    /**
     * Empty means head == tail == -1. Otherwise head and tail are the first and last occupied
     * slots, inclusive.
     */
    public RingQueue(boolean throwIfFull, int size) {
        if (size <= 0) throw new IllegalArgumentException("Queue size must be positive");
        throwOnFull = throwIfFull;
        items = new Object[size];
        tail = -1;
        head = -1;
    }

    /**
     * When full, tail is not advanced here. grow() moves the data to index 0 and sets tail to the
     * old length, which is the first free slot.
     */
    public void enqueue(Object item) {
        int newTail = next(tail);
        if (newTail == head) {    // queue full
            if (throwOnFull) throw new IllegalStateException("Queue is full");
            grow();
        } else {
            tail = newTail;
        }
        items[tail] = item;
        if (head == (-1)) { //empty queue
            head = tail;
        }
    }

    /**
     * Copies the queue into a larger array starting at index 0 and points tail at the first free slot.
     */
    private void grow() {    // assumes queue is full
        int n = items.length;
        // Grows by 1.5x: size 4 becomes 8 - 2 = 6, and size 1 becomes 2 - 0 = 2.
        int newSize = (n << 1) - (n >> 1);
        Object[] newItem = new Object[newSize];
        // capture even if zero, for consistency
        int headToEnd = n - head;
        System.arraycopy(items, head, newItem, 0, headToEnd);
        System.arraycopy(items, 0, newItem, headToEnd, head);
        head = 0;
        tail = n;
        items = null;
        items = newItem;
    }

    private int next(int i) {
        int n = i + 1;
        if (n == items.length) n = 0;
        return n;
    }

    public boolean hasItems() {
        return head != (-1);
    }

    /**
     * @return first item on queue
     */
    public Object dequeue() {
        Object item;
        if (!this.hasItems()) {
            item = null;
        } else {
            item = items[head];
            if (head == tail) { //queue now empty
                head = tail = -1;
            } else {
                head = next(head);
            }
        }
        return item;
    }

    /**
     * Copies all queued items into dest and empties the queue.
     * @return number of items copied
     */
    public int drainTo(Object[] dest) {
        // dest must hold at least the queued count or arraycopy throws. Slots in items are not
        // nulled, so drained objects stay referenced until they are overwritten.
        int destEnd = 0;
        int itemEnd = items.length;

        if (head < 0 || tail < 0) { //nothing on queue
            return 0;
        } else if (head <= tail) {
            destEnd = tail - head + 1; //destEnd is actually number of elements
            System.arraycopy(items, head, dest, 0, tail - head + 1);
        } else { //head > tail -- must copy in two steps
            destEnd = tail + itemEnd - head + 1; //destEnd is actually number of elements
            int headToEnd = itemEnd - head;
            System.arraycopy(items, head, dest, 0, headToEnd);
            System.arraycopy(items, 0, dest, headToEnd, tail + 1);
        }
        head = tail = -1;
        return destEnd;
    }

    public void clear() {
        for (int i = items.length - 1; i >= 0; --i) {
            items[i] = null;
        }
        // The storage array is kept and the queue is marked empty, so it can be used again.
        head = tail = -1;
    }

}
