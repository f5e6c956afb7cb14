/*
 * Stand-in for the unserved com.twofortyfouram:android-assertion library: only the member that
 * the served Locale plug-in SDK calls when TaskerActivity opens.
 */
package com.twofortyfouram.assertion;

public final class Assertions {

    private Assertions() {
    }

    public static void assertNotNull(Object object, String name) {
        if (object == null) {
            throw new AssertionError(name + " must not be null");
        }
    }
}
