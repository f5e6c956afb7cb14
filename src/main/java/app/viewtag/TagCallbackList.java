package app.viewtag;

import android.support.v4.media.session.b_2;

import java.util.ArrayList;

import util.InstallationHelper;

final class TagCallbackList {
    private final ArrayList callbacks = new ArrayList();

    public TagCallbackList() {}

    public final void dispatchCallbacks() {
        // Only a non-negative last index reaches the callback; otherwise the call does nothing.
        int lastIndex = InstallationHelper.lastIndex(this.callbacks);
        if (-1 < lastIndex) {
            b_2.a(this.callbacks.get(lastIndex));
            throw null;
        }
    }
}
