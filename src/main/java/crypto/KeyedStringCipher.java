/*
 * Encrypts and decrypts strings with TripleDes, using the key and IV passed to the constructor.
 * Any exception is printed and turned into an empty string, so callers cannot tell a failure from
 * an empty result.
 */
package crypto;

import app.crypto.TripleDes;

import android.content.Context;

public class KeyedStringCipher implements StringCipher {

    private Context context;
    private String key;
    private String iv;

    public KeyedStringCipher(Context context, String key, String iv) {
        this.context = context;
        this.key = key;
        this.iv = iv;
    }

    @Override
    public String encrypt(String clear) {

        try {
            return TripleDes.encrypt(clear, key, iv);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This empty string is also what a failed encryption returns.
        return "";

    }

    @Override
    public String decrypt(String encrypted) {

        try {
            return TripleDes.decrypt(encrypted, key, iv);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";

    }
}
