/*
 * Encrypts and decrypts text strings; the implementations here return empty text on failure.
 */
package crypto;

public interface StringCipher
{
    String encrypt(String clear);
    String decrypt(String encrypted);
}
