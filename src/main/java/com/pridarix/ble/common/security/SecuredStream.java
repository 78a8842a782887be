package com.pridarix.ble.common.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES stream cipher for the secured band channel. Each instance is one direction of the link: an
 * AES-CTR keystream keyed with the session key and started at the 16-byte token. process() may be
 * called with chunks of any size; the keystream carries on from one call to the next, so both
 * ends stay in step as long as every byte is processed once, in order.
 */
public class SecuredStream {

    /** Operation codes for crypt(). */
    public static final int DECRYPT = 0;
    public static final int ENCRYPT = 1;

    /** Block chaining codes for crypt(). */
    public static final int MODE_ECB = 1;
    public static final int MODE_CBC = 2;

    private final Cipher cipher;

    public SecuredStream(byte[] key, byte[] token) {
        try {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(token));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot set up secured stream", e);
        }
    }

    /**
     * Encrypts or decrypts (the same operation in CTR) the next bytes of the stream.
     */
    public synchronized byte[] process(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] out = cipher.update(data);
        return out == null ? new byte[0] : out;
    }

    /**
     * One-shot AES over whole 16-byte blocks, without padding. mode is ENCRYPT or DECRYPT;
     * chaining is MODE_ECB or MODE_CBC (CBC uses iv). Returns null when the data or key is unusable.
     */
    public static byte[] crypt(byte[] data, byte[] key, byte[] iv, int mode, int chaining) {
        try {
            Cipher c;
            int opmode = mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            if (chaining == MODE_CBC) {
                c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(opmode, keySpec, new IvParameterSpec(iv));
            } else {
                c = Cipher.getInstance("AES/ECB/NoPadding");
                c.init(opmode, keySpec);
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
