/*
 * Encrypts and decrypts strings with Triple DES in CBC mode, taking the key and IV as strings on
 * every call. encrypt turns UTF-8 plaintext into Base64 text and decrypt reverses it, so both
 * sides must use the same key and IV strings. Crypto failures reach the caller as checked
 * exceptions.
 */
package app.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class TripleDes {

    /**
     * Applies only to the plaintext; the key and IV strings are converted with the platform
     * default charset through getBytes().
     */
    private static String charset = "utf-8";

    public static String decrypt(String encrypted, String key, String iv) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A null or empty key or IV is rejected with a NullPointerException before any cipher
        // setup.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            throw new NullPointerException("u should init first");
        }
        // DESedeKeySpec needs at least 24 key bytes and uses only the first 24. A shorter key,
        // such as 16 ASCII characters, throws InvalidKeyException.
        DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
        SecretKey deskey = keyfactory.generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        // DESede in CBC mode needs an 8-byte IV, so the iv string must encode to exactly 8 bytes
        // or init throws InvalidAlgorithmParameterException.
        IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
        byte[] retByte = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        // Decodes the bytes as UTF-8 to mirror how encrypt turned the plaintext into bytes.
        return new String(retByte, charset);
    }

    public static String encrypt(String clear, String key, String iv) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            throw new NullPointerException("u should init first");
        }
        DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
        SecretKey deskey = keyfactory.generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
        byte[] encryptData = cipher.doFinal(clear.getBytes(charset));
        // Base64.DEFAULT wraps long output and ends it with a newline. For example, a 10-byte
        // plaintext pads to 16 bytes and encodes as 24 characters plus a line break.
        return Base64.encodeToString(encryptData, Base64.DEFAULT);
    }
}
