/*
 * Encrypts and decrypts strings with an AES-256 key kept in the Android keystore under a
 * caller-chosen alias. ensureKey must run first for an alias, because encrypt and decrypt only
 * load the key and return an empty string when it is missing. encrypt lets the CBC cipher choose
 * the IV, puts it in front of the ciphertext and Base64-encodes the result; decrypt reads back
 * exactly that layout, so the two must change together. Cipher and key-generation errors surface
 * as RuntimeException, while the keystore lookups swallow errors and report the key as absent.
 */
package app.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class KeyStoreCipher {

    /**
     * Creates the key only when the alias is absent, so repeated calls keep the same key and
     * earlier ciphertext stays readable. Because hasKey reports false on any keystore error, a
     * failing keystore leads into createKey, which then throws.
     */
    public static void ensureKey(Context context, String keyAlias) {

        if (!hasKey(keyAlias)) {
            createKey(keyAlias, false);
        }
    }

    /**
     * Generates a 256-bit AES key inside the keystore, limited to CBC with PKCS7 padding for
     * encrypt and decrypt. createCipher asks for the same transformation, and cipher.init would
     * reject the key if the two differed. With userAuth true, each use would need user
     * authentication; the only caller here passes false.
     */
    private static void createKey(String keyAlias, boolean userAuth) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.
                    getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setUserAuthenticationRequired(userAuth)
                            .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(Context context, String keyAlias, String data) {
        try {
            // Retrieve the key from keystore
            SecretKey key = loadKey(keyAlias);
            // A missing key gives an empty string, which is the same result as decrypting an
            // encrypted empty string.
            if (key == null) {
                return "";
            }

            // Retrieve cipher instance
            Cipher cipher = createCipher();

            // Take out the raw data with iv in the front 16 bytes
            byte[] ivAndData = Base64.getDecoder()
                    .decode(data.getBytes(StandardCharsets.UTF_8));

            // The layout is 16 IV bytes (the AES block size) followed by the ciphertext, as
            // written by encrypt. For example, 48 decoded bytes give a 16-byte IV and 32
            // ciphertext bytes. Input that decodes to fewer than 16 bytes makes the array size
            // negative, and that failure is wrapped in a RuntimeException.
            byte[] iv = new byte[16],
                    rawData = new byte[ivAndData.length - 16];
            for (int i = 0; i < ivAndData.length; i++) {
                if (i < 16) {
                    iv[i] = ivAndData[i];
                } else {
                    rawData[i - 16] = ivAndData[i];
                }
            }

            // Initialize the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // Decrypt the raw data, in byte array
            byte[] decryptedRaw = cipher.doFinal(rawData);

            // Turn the decrypted bytes into a string
            return new String(decryptedRaw);
        } catch (Exception e) {
            // A wrong key, altered data or malformed Base64 all end here, so callers see only a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(Context context, String keyAlias, String data) {
        try {
            // As in decrypt, a missing key returns an empty string rather than throwing.
            SecretKey key = loadKey(keyAlias);
            if (key == null) {
                return "";
            }

            // Retrieve cipher instance
            Cipher cipher = createCipher();

            // Initialize the cipher for encryption
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Encrypt the raw data, in byte array
            byte[] encryptedRaw = cipher.doFinal(data
                    .getBytes(StandardCharsets.UTF_8));

            // Retrieve iv from the cipher instance
            // We need the iv value to initialize cipher when perform decryption
            byte[] iv = cipher
                    .getParameters()
                    .getParameterSpec(IvParameterSpec.class)
                    .getIV();

            // Put the iv and encrypted data together to be stored
            byte[] ivAndRaw = new byte[iv.length + encryptedRaw.length];
            // No IV was passed to init, so the cipher generated one, and it must be stored for
            // decrypt. For example, a 5-byte UTF-8 plaintext pads to one 16-byte block; with the
            // 16-byte IV the array is 32 bytes and the Base64 text is 44 characters.
            for (int j = 0; j < ivAndRaw.length; j++) {
                if (j < iv.length) {
                    ivAndRaw[j] = iv[j];
                } else {
                    ivAndRaw[j] = encryptedRaw[j - iv.length];
                }
            }
            // Turn the data into base64
            String b64Data = Base64.getEncoder()
                    .encodeToString(ivAndRaw);

            // The basic encoder adds no line breaks, which matches the basic decoder used in
            // decrypt, since that decoder rejects them.
            return b64Data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds "AES/CBC/PKCS7Padding", which must match the block mode and padding given to the key
     * in createKey.
     */
    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(
                String.format("%s/%s/%s",
                        KeyProperties.KEY_ALGORITHM_AES,
                        KeyProperties.BLOCK_MODE_CBC,
                        KeyProperties.ENCRYPTION_PADDING_PKCS7));
    }

    /**
     * Returns null when the alias is absent, when it holds a non-secret entry, and on any keystore
     * failure; callers treat all three as no key. load(null) opens the Android keystore, which
     * takes no stream or password.
     */
    private static SecretKey loadKey(String keyAlias) {
        try {
            KeyStore keyStore = KeyStore
                    .getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
            if (entry == null) {
                return null;
            }
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return null;
            }
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * containsAlias is true for any entry type, so an alias holding a non-secret entry counts as
     * present here even though loadKey returns null for it.
     */
    private static boolean hasKey(String keyAlias) {
        try {
            KeyStore keyStore = KeyStore
                    .getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(keyAlias);
        } catch (Exception e) {
            return false;
        }
    }
}
