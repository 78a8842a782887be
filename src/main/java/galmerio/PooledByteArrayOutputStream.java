/*
 * ByteArrayOutputStream whose backing arrays are borrowed from and returned to a ByteArrayPool.
 * The constructor borrows the first buffer, each write grows the buffer first by swapping in a
 * larger pooled array, and close or finalize hand the current buffer back.
 */
package galmerio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Extension of {@link ByteArrayOutputStream} to provide
 * backing of the inner buffer with a {@link ByteArrayPool}.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
    private final ByteArrayPool pool;

    /** Takes the initial buffer, at least 256 bytes, from the pool. */
    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        this.buf = this.pool.getBuffer(Math.max(size, 256));
    }

    @Override
    public void close() throws IOException {
        this.pool.returnBuffer(this.buf);
        // The field is cleared after the array goes back to the pool, so the stream no longer
        // refers to it.
        this.buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        this.pool.returnBuffer(this.buf);
    }

    private void ensureCapacity(int moreLen) {
        if (count + moreLen > this.buf.length) {
            // Requests twice the needed size, so with count 200 and a 256-byte buffer, writing 100
            // bytes asks for 600; the first count bytes are copied before the old array is
            // returned. Growing here means the superclass never has to grow the buffer itself
            // during its write.
            final byte[] r = this.pool.getBuffer((this.count + moreLen) * 2);
            System.arraycopy(this.buf, 0, r, 0, this.count);
            this.pool.returnBuffer(this.buf);
            this.buf = r;
        }

    }

    @Override
    public synchronized void write(byte[] resource, int off, int len) {
        ensureCapacity(len);
        super.write(resource, off, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
