/*
 * Returns the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters, or null if the
 * algorithm or encoding is not available.
 */
package com.calbelio.decorationmate.commons.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String plain) {
        byte[] raw = null;
        String hex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            raw = digest.digest(plain.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return hex;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return hex;
        }

        StringBuilder sb = new StringBuilder(raw.length * 2);
        for (byte b : raw) {
            // Masking gives a value from 0 to 255, so a negative byte such as -1 becomes ff and
            // not a sign-extended ffffffff.
            int i = b & 0xFF;
            // Pads single-digit values so every byte takes two characters, for example 0x0a
            // becomes "0a".
            if (i < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(i));
        }
        hex = sb.toString();
        return hex;
    }
}
