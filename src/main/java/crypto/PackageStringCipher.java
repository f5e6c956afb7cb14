/*
 * Encrypts strings with a key from KeyStoreCipher, under an alias built from the app's package
 * name and a namespace. The constructor makes sure the key exists before encrypt and decrypt use
 * it. Every failure is only printed, and encrypt or decrypt then returns an empty string.
 */
package crypto;

import app.crypto.KeyStoreCipher;

import android.content.Context;

public class PackageStringCipher implements StringCipher
{
    private Context context;
    private String namespace;

    public PackageStringCipher(Context context) {
        // With no namespace the package name is used twice, so package a.b gets the alias a.b_a.b.
        this(context, context.getPackageName());
    }

    public PackageStringCipher(Context context, String namespace) {
        this.context = context;
        this.namespace = context.getPackageName() + "_" + namespace;
        // A failure here is only printed, so the object is still built, and later calls on that
        // alias fall back to the empty string.
        initStore(this.namespace);
    }

    private void initStore(String keyAlias) {

        try {
            KeyStoreCipher.ensureKey(context, keyAlias);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public String encrypt(String clear)
    {
        String encrypted = "";

        try {
            encrypted = KeyStoreCipher.encrypt(context, namespace, clear);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return encrypted;
    }

    @Override
    public String decrypt(String encrypted)
    {
        String clear = "";

        try {
            clear = KeyStoreCipher.decrypt(context, namespace, encrypted);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return clear;
    }
}
