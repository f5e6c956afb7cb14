/*
 * Provides the hex and byte-order conversions used to build BLE payloads, and the AES routines
 * around them. encrypt and decrypt share aes, which fills in a default key and mode and can hash
 * the key first. encryptGcm and decryptCtr use the server key and carry their nonce or counter
 * block at the front of the data. Failures are logged and reported through the return value rather
 * than thrown.
 */
package app.document;

import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.ble.BaseGattCallback;

/**
 * Hex and byte-order helpers and the AES ciphers of the airpair exchange and the server tokens.
 * The key material comes from the settings (ble.properties: cipher.device_key for a device,
 * cipher.server_key for the server), never from the code.
 */
public abstract class CipherHelper {

    private static final String TAG = "CipherHelper";

    /** The bytes of a hex string; a trailing odd character is ignored. */
    public static byte[] fromHex(String hex) {
        // E.g. "ABC" gives one byte, 0xAB; a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Reverses the order of the groups of step characters between start and end of hex, e.g.
     * ("AABB", 0, 4, 2) gives "BBAA". The characters outside that range stay as they are.
     */
    public static String reverseByteOrder(String hex, int start, int end, int step) {
        StringBuilder reversed = new StringBuilder(hex.substring(0, start));
        // Walks back from the last group before end; e.g. ("AABBCCDDEEFF", 0, 12, 2) gives
        // "FFEEDDCCBBAA".
        for (int i = end - step; i >= start; i -= step) {
            reversed.append(hex, i, i + step);
        }
        return reversed.append(hex.substring(end)).toString();
    }

    /**
     * AES-encrypts data. A null key takes the configured device key, and a digest ("sha256")
     * hashes the key first. A null transformation is "AES/ECB/NoPadding"; without padding the data
     * is zero-filled to whole blocks. Returns null when the cipher fails.
     */
    public static byte[] encrypt(byte[] key, String digest, String transformation, byte[] data) {
        return aes(Cipher.ENCRYPT_MODE, key, digest, transformation, data);
    }

    /** The reverse of encrypt, with the same arguments. Returns null when the cipher fails. */
    public static byte[] decrypt(byte[] key, String digest, String transformation, byte[] data) {
        return aes(Cipher.DECRYPT_MODE, key, digest, transformation, data);
    }

    private static byte[] aes(int mode, byte[] key, String digest, String transformation, byte[] data) {
        try {
            if (key == null) key = fromHex(BaseGattCallback.setting("cipher.device_key"));
            // "sha256" in any case becomes Java's "SHA-256", and other names go to MessageDigest
            // as given. A SHA-256 digest makes a 32-byte key, so AES-256.
            if (digest != null) key = MessageDigest.getInstance(digest.equalsIgnoreCase("sha256") ? "SHA-256" : digest).digest(key);
            if (transformation == null) transformation = "AES/ECB/NoPadding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            // Zero-filling to a multiple of 16 happens for decrypt too, e.g. 20 bytes become 32
            // with 12 zeros; other transformations get the data unchanged.
            if (transformation.endsWith("NoPadding")) data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure, including a key of the wrong length, becomes null.
            Log.e(TAG, "aes: " + e.getMessage());
            return null;
        }
    }

    /** AES-GCM with the server key: a random 12-byte nonce followed by the ciphertext and tag. */
    public static byte[] encryptGcm(byte[] data) {
        try {
            byte[] nonce = new byte[12];
            // A fresh random nonce on every call; it is put in front of the output so the receiver
            // can decrypt.
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(BaseGattCallback.setting("cipher.server_key")), "AES"), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data);
            // The result is 12 nonce bytes, then the ciphertext, as long as data, then the 16-byte
            // tag: 28 bytes more than data.
            byte[] result = Arrays.copyOf(nonce, nonce.length + sealed.length);
            System.arraycopy(sealed, 0, result, nonce.length, sealed.length);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "encryptGcm: " + e.getMessage());
            // Failures return an empty array, unlike the null from encrypt.
            return new byte[0];
        }
    }

    /** AES-CTR with the server key; the first 16 bytes of data are the counter block. */
    public static byte[] decryptCtr(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(BaseGattCallback.setting("cipher.server_key")), "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
            // Only the bytes after the counter block are decrypted; data shorter than 16 bytes
            // makes a negative length, which throws and returns the empty array.
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            Log.e(TAG, "decryptCtr: " + e.getMessage());
            return new byte[0];
        }
    }
}
