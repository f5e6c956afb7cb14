/*
 * Stand-in for the unserved com.twofortyfouram:android-spackle library: only the member that
 * the served Locale plug-in SDK calls to tell whether a plug-in's result changed.
 */
package com.twofortyfouram.spackle.bundle;

import android.os.Bundle;

import java.util.Objects;

public final class BundleComparer {

    private BundleComparer() {
    }

    public static boolean areBundlesEqual(Bundle a, Bundle b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object x = a.get(key);
            Object y = b.get(key);
            if (x instanceof Bundle && y instanceof Bundle) {
                if (!areBundlesEqual((Bundle) x, (Bundle) y)) {
                    return false;
                }
            } else if (!Objects.equals(x, y)) {
                return false;
            }
        }
        return true;
    }
}
