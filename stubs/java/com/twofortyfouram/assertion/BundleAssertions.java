/*
 * Stand-in for the unserved com.twofortyfouram:android-assertion library: only the member that
 * the served Locale plug-in SDK calls on a plug-in's result bundle.
 */
package com.twofortyfouram.assertion;

import android.os.Bundle;

import java.io.Serializable;

public final class BundleAssertions {

    private BundleAssertions() {
    }

    public static void assertSerializable(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null && !(value instanceof Serializable) && !(value instanceof Bundle)) {
                throw new AssertionError(key + " is not serializable");
            }
        }
    }
}
