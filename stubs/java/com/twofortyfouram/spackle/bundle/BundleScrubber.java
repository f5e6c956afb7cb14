/*
 * Stand-in for the unserved com.twofortyfouram:android-spackle library: only the members that
 * the served Locale plug-in SDK calls on the Intent and Bundle that the host hands in.
 */
package com.twofortyfouram.spackle.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber {

    private BundleScrubber() {
    }

    /** Clears an Intent's extras that can't be read; true when it did. */
    public static boolean scrub(Intent intent) {
        return intent != null && scrub(intent.getExtras());
    }

    /** Clears a Bundle that can't be read (e.g. a class this process lacks); true when it did. */
    public static boolean scrub(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            bundle.containsKey(null);
            return false;
        } catch (RuntimeException e) {
            bundle.clear();
            return true;
        }
    }
}
