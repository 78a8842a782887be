/*
 * Runs as the reader thread started by ModemReceiver.openRecorder, filling pooled byte buffers
 * from the AudioRecord and passing them to the receiver's deposit. It loops while the receiver's
 * reading flag holds. A fatal read error instead recycles the buffer, releases the recorder and
 * ends the thread. On exit, if a stop is in progress, it releases the recorder and notifies
 * readLock so the waiting stopRecording can return.
 */
package com.telnonex.modem;

import android.media.AudioRecord;

import java.nio.ByteBuffer;

class ReceiveLoop extends Thread
{
    final ModemReceiver receiver;

    ReceiveLoop(ModemReceiver owner)
    {
        this.receiver = owner;
    }

    @Override
    public void run()
    {
        // The thread sets reading itself, so stopRecording waits only once this thread is running.
        this.receiver.reading = true;
        receive:
        while (this.receiver.reading)
        {
            ByteBuffer buffer = this.receiver.audioBuffers.take();
            int capacity = buffer.capacity();
            int offset = 0;
            int status = 0;
            // read until the buffer is full or the recorder reports an error
            while (true)
            {
                // Starting status at 0 lets the first pass read. Other negative codes still
                // deposit the partial buffer and move on to the next; only ERROR_INVALID_OPERATION
                // and ERROR_BAD_VALUE end the thread.
                if ((status < 0) || (offset >= capacity))
                {
                	if ((status != AudioRecord.ERROR_INVALID_OPERATION) &&
                        (status != AudioRecord.ERROR_BAD_VALUE))
                    {
                        // Position and limit both sit at the byte count, so the consumer's flip
                        // exposes exactly the bytes read; the outer loop then re-checks reading.
                        buffer.limit(offset);
                        buffer.position(offset);
                        this.receiver.deposit(buffer);
                        continue receive;
                    }
                    this.receiver.audioBuffers.recycle(buffer);
                    this.receiver.releaseRecorder();
                    break;
                }
                try
                {
                    if (this.receiver.recorder != null)
                    {
                        // Reads may be short: with 8192 capacity and 3584-byte reads, the offset
                        // goes 3584, 7168, and then a 1024-byte read fills the buffer.
                        status = this.receiver.recorder.read(buffer.array(), offset, capacity - offset);
                    }
                    else
                    {
                        // A released recorder counts as an invalid operation, which ends the
                        // thread on the next check.
                        status = AudioRecord.ERROR_INVALID_OPERATION;
                    }
                    if (status >= 0)
                    {
                        offset += status;
                    }
                }
                catch (Exception e)
                {
                    this.receiver.audioBuffers.recycle(buffer);
                    this.receiver.releaseRecorder();
                    break;
                }
                catch (Throwable e)
                {
                    if ((status != AudioRecord.ERROR_INVALID_OPERATION) &&
                        (status != AudioRecord.ERROR_BAD_VALUE))
                    {
                        buffer.limit(offset);
                        buffer.position(offset);
                        this.receiver.deposit(buffer);
                        throw e;
                    }
                    this.receiver.audioBuffers.recycle(buffer);
                    this.receiver.releaseRecorder();
                    break;
                }
            }
            // Reached only after a fatal break out of the inner loop, so the thread ends.
            break;
        }
        this.receiver.clearState();
        // A still-set stopRequested means stopRecording is blocked on readLock, waiting for this
        // notify.
        if (this.receiver.stopRequested)
        {
            this.receiver.releaseRecorder();
            synchronized (this.receiver.readLock)
            {
                this.receiver.readLock.notify();
            }
        }
    }
}
