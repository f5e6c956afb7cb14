/*
 * Hashes a string's default-charset bytes with MD5 and returns the digest as 32 lowercase hex
 * characters.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Hasher {

    /**
     * Hashes a string into its corresponding md5 hash, as 32 hex characters
     */
    public static String md5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("md5")
                    .digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("没有md5这个算法！");
        }

        // BigInteger with signum 1 reads the digest as unsigned, but toString(16) drops leading
        // zeros. The loop pads back to 32 characters: a digest whose first byte is 0x0a gives 31
        // digits and gets one '0'.
        StringBuilder hex = new StringBuilder(new BigInteger(1, hash).toString(16));
        for (int i = hex.length(); i < 32; i++) {
            hex.insert(0, "0");
        }

        return hex.toString();
    }
}
