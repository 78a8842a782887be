/*
 * Checks SecuredStream in two ways. Its process calls must keep one running position: a message
 * split as 19+19+15 bytes on one instance is read back as 4+49 bytes by a second instance built
 * from the same KEY and TOKEN. Its static crypt must reverse itself in CBC mode and return null
 * for a 5-byte input.
 */
package com.pridarix.ble.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pridarix.ble.common.security.SecuredStream;

import org.junit.Test;

import java.util.Arrays;

public class SecuredStreamTest {
    private static final byte[] KEY = new byte[16];
    private static final byte[] TOKEN = new byte[16];

    static {
        for (int i = 0; i < 16; i++) {
            KEY[i] = (byte) (i * 7);
            TOKEN[i] = (byte) (100 - i);
        }
    }

    @Test
    public void streamStaysInStepAcrossDifferentChunking() {
        byte[] message = new byte[53];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        SecuredStream sender = new SecuredStream(KEY, TOKEN);
        // the phone sends 19-byte packets, the reader takes a 4-byte header and then the body
        byte[] wire = new byte[message.length];
        // 53 bytes in 19-byte steps gives chunks of 19, 19 and 15 at offsets 0, 19 and 38, and
        // each result is copied back to its own offset in wire.
        for (int off = 0; off < message.length; off += 19) {
            int n = Math.min(19, message.length - off);
            System.arraycopy(sender.process(Arrays.copyOfRange(message, off, off + n)), 0, wire, off, n);
        }
        assertFalse(Arrays.equals(message, wire));

        SecuredStream receiver = new SecuredStream(KEY, TOKEN);
        byte[] header = receiver.process(Arrays.copyOfRange(wire, 0, 4));
        byte[] body = receiver.process(Arrays.copyOfRange(wire, 4, wire.length));
        assertArrayEquals(Arrays.copyOfRange(message, 0, 4), header);
        assertArrayEquals(Arrays.copyOfRange(message, 4, message.length), body);
    }

    @Test
    public void blockCryptRoundTripsAndRejectsPartialBlocks() {
        byte[] iv = new byte[16];
        byte[] block = "phone challenge!".getBytes();
        byte[] sealed = SecuredStream.crypt(block, KEY, iv, SecuredStream.ENCRYPT, SecuredStream.MODE_CBC);
        assertFalse(Arrays.equals(block, sealed));
        assertArrayEquals(block, SecuredStream.crypt(sealed, KEY, iv, SecuredStream.DECRYPT, SecuredStream.MODE_CBC));
        // A 16-byte block round-trips, while 5 bytes give null rather than any shorter or longer
        // output.
        assertNull(SecuredStream.crypt(new byte[5], KEY, iv, SecuredStream.ENCRYPT, SecuredStream.MODE_CBC));
    }
}
