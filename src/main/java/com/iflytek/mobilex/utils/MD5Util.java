/*
 * Computes the MD5 of a file by streaming it in 8 KB chunks, so a large file is never held in
 * memory.
 */
package com.iflytek.mobilex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests
 */
public class MD5Util {

    /**
     * The lower-case hex MD5 of the file's content, or null when it can't be read
     */
    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte keep leading zeros: byte 0x05 gives 05, and the 16 bytes
                // give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            // Closes the stream on every path; in stays null if opening failed.
            StreamUtils.close(in);
        }
    }
}
