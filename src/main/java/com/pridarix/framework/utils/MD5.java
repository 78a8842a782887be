/*
 * Computes a file's MD5 as 32 lowercase hex digits and checks it against an expected hex string.
 * verify calls computeDigest, which streams the file in 8 KB chunks and can copy every byte into a
 * caller's buffer.
 */
package com.pridarix.framework.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private final static String ALGORITHM = "MD5";

    /**
     * Returns false for an empty expected string, a null file, or a digest that could not be
     * computed, logging each case.
     */
    public static boolean verify(String md5string, File uptFile){
        boolean rc = false;
        if ((TextUtils.isEmpty(md5string)) || (uptFile == null )){
        	JBLog.error("MD5", "MD5 string empty or updateFile null");
            return rc;
        }

        String calculatedDigest = computeDigest(uptFile);
        if (calculatedDigest == null) {
        	JBLog.error("MD5", "calculatedDigest null");
            return rc;
        }
        JBLog.verbose("MD5", "Calculated digest: " + calculatedDigest);
        JBLog.verbose("MD5", "Provided digest: " + md5string);

        // Case is ignored, so an uppercase expected value still matches the lowercase hex produced
        // here.
        rc = calculatedDigest.equalsIgnoreCase(md5string);
        return rc;
    }

    public static String computeDigest (File file) {
        return computeDigest(file, null);
    }

    /**
     * compute MD5 on a file and optionally write the stream to an output stream
     * @param file file to compute MD5 over
     * @param os optional output stream
     * @return the MD5 string
     */
    public static String computeDigest(File file, ByteArrayOutputStream os){

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
        	JBLog.error("MD5", "Exception while getting digest", e);
            return null;
        }
        // A file that cannot be opened yields null rather than an exception.
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
        	JBLog.error("MD5", "Exception while getting FileInputStream", e);
            return null;
        }
        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            while( (read = is.read(buffer)) > 0) {
                if (os != null) {
                    // Each chunk is written before it is hashed, so os ends up holding the whole
                    // file.
                    os.write(buffer, 0, read);
                }
                md.update(buffer, 0, read);
            }
            byte[] digest = md.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so %32s pads
            // with spaces that then become zeros. Example: a digest starting 0x0a gives 31 digits,
            // which are restored to 32 starting with 0a.
            BigInteger bi = new BigInteger(1, digest);
            return String.format("%32s", bi.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            // Read errors escape as an unchecked exception rather than null, so verify does not
            // turn them into false.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
                is = null;
            } catch (IOException e) {
            	JBLog.error("MD5", "Exception on closing MD5 input stream", e);
            }
        }
    }

}
