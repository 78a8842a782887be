/*
 * Implements the RC4 stream cipher. The constructor runs key scheduling to permute a 256-entry
 * table, and apply XORs each input byte with the generated keystream, so the same call both
 * encrypts and decrypts.
 */
package galmerio;

public class Rc4Cipher {

    private byte[] state;


    public Rc4Cipher(byte[] key) {
        byte b;
        int keyLen;
        int k;
        int x;
        int y;

        // Keys outside 1 to 256 bytes return before the table is built, leaving state null.
        if (key.length < 1 || key.length > 256) {
            return;
        }

        keyLen = key.length;

        /* initialize the state table as identity mapping f(i) = i */
        this.state = new byte[256];
        for (k = 0; k < 256; k++) {
            state[k] = (byte) k;
        }

        // Each step swaps entry x with the entry at the running sum of the table and key bytes,
        // with k cycling through the key.
        for (k = 0, x = 0, y = 0; x < 256; x++) {
            /* The status table is modified slightly by using the key. */
            y += state[x] + key[k];
            // Masking keeps y in 0..255, since Java bytes are signed.
            y = y & 0xff;
            b = state[x];
            state[x] = state[y];
            state[y] = b;

            k++;
            k = k % keyLen;
        }
    }

    public byte[] apply(byte[] data) {
        return xorStream(data);
    }

    private byte[] xorStream(byte[] message) {
        byte b;
        byte[] out;
        int msgLen;
        int kIdx;
        int mIdx;
        int penc;
        int ti;

        msgLen = message.length;
        out = new byte[msgLen];

        // The permuted table persists in the object across calls, while both indices restart at
        // zero on each call.
        mIdx = 0; // first index into the state table
        penc = 0; // pointer variable

        for (kIdx = 0; kIdx < msgLen; kIdx++) {
            mIdx++;
            mIdx = mIdx & 0xff;

            penc = penc + state[mIdx];
            penc = penc & 0xff;

            b = state[mIdx];
            state[mIdx] = state[penc];
            state[penc] = b;

            // The sum of the two swapped entries, masked to 0..255, picks the keystream byte.
            ti = state[mIdx] + state[penc];
            ti = ti & 0xff;

            out[kIdx] = (byte) (state[ti] ^ message[kIdx]);
        }
        return out;
    }

}
