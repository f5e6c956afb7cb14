/*
 * Per-view callback list that ViewTagHelper stores as a view tag.
 */
package app.viewtag;

import java.util.ArrayList;
import java.util.Objects;

final class TagCallbackList {
    private final ArrayList callbacks = new ArrayList();

    public TagCallbackList() {}

    public final void dispatchCallbacks() {
        // With an empty list lastIndex is -1, and dispatchCallbacks returns without doing
        // anything.
        int lastIndex = this.callbacks.size() - 1;
        if (-1 < lastIndex) {
            Objects.requireNonNull(this.callbacks.get(lastIndex));
            throw null;
        }
    }
}
