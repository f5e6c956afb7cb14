/*
 * Holds one global mutable boolean switch, false until code sets it.
 */
package app.document;

public abstract class FlagHolder {
    public static boolean enabled = false;
}
