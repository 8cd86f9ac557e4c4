/*
 * Computes SHA-1 digests of byte arrays, strings, streams and files, and formats them as lowercase
 * hex. The overloads funnel into each other: a file is opened as a buffered stream, and a string
 * becomes bytes for the byte-array hash. Both getHash methods that do the hashing return null when
 * the "SHA1" algorithm cannot be obtained. Read errors pass through as IOException. Two hex
 * encoders produce the same output: one masks and zero-pads each byte, and the other splits it
 * into two nibbles.
 */
package com.zalleria.powwow.android.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHash {
    
    private static final String ALGORITHM = "SHA1";
            
    public static byte[] getHash(byte[] content) {
        byte[] result = null;
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
            result = md.digest(content);
       } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
       }
        return result;
    } // getHash(byte[])
    /**
     * Reads the stream in 1024-byte chunks until end of stream and feeds only the bytes actually
     * read. The stream is left open, so the caller owns closing it.
     */
    public static byte[] getHash(InputStream stream) throws IOException {
        byte[] result = null;
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
            
            byte[] buffer = new byte[1024];
            int read = -1;
            while ((read = stream.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            } // while
            result = md.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    } // getHash(InputStream)
    /**
     * Closes the stream in finally even when hashing throws; an error from close itself is
     * ignored, while read errors still reach the caller.
     */
    public static byte[] getHash(File file) throws IOException {
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
            return getHash(stream);
        } finally {
            if (stream != null)
                try { stream.close(); } catch (IOException ie) {}
        }
    } // getHash(File)

    public static String getHashHexString(byte[] content)
    {
        byte[] sha = getHash(content);

        StringBuffer hex = new StringBuffer();
        int b;

        for (int i = 0; i < sha.length; i++)
        {
            // Masks to 0..255 because Java bytes are signed: byte -1 becomes 255, giving "ff". The
            // padding turns 0x0a into "0a" rather than "a".
            b = 0xFF & sha[i];

            if (b < 0x10) hex.append('0');

            hex.append(Integer.toString(b, 16));
        }

        return hex.toString();
    }

    /**
     * Uses the platform default charset, so the same text can hash differently across devices; the
     * charset overload fixes the encoding.
     */
    public static String getHashHexString(String source)
    {
        return getHashHexString(source.getBytes());
    }
    
    public static String getHashHexString(String source, String outputCharsetName)
            throws UnsupportedEncodingException
    {
        return getHashHexString(source.getBytes(outputCharsetName));
    }

    public static String getHashHexString(InputStream stream) throws IOException
    {
        byte[] sha = getHash(stream);

        StringBuffer result = new StringBuffer(sha.length * 2);
        int i, j, k;

        for (i = 0; i < sha.length; i++) {
            // Splits each byte into high and low nibbles: 0xA7 gives j=10 ("a") and k=7 ("7"), so
            // every byte yields exactly two characters.
            j = (sha[i] & 0xF0) >> 4;
            k = sha[i] & 0xF;

            result.append(Integer.toString(j, 16));
            result.append(Integer.toString(k, 16));
        }

        return result.toString();
    }
    
    public static String getHashHexString(File file) throws IOException {
        // Same encoding as the stream version; for SHA-1's 20 bytes the result is 40 characters.
        byte[] sha = getHash(file);
        StringBuffer result = new StringBuffer(sha.length * 2);
        int i, j, k;
        for (i = 0; i < sha.length; i++) {
            j = (sha[i] & 0xF0) >> 4;
            k = sha[i] & 0xF;
            result.append(Integer.toString(j, 16));
            result.append(Integer.toString(k, 16));
        } // for
        return result.toString();
    } // getHashHexString
}
