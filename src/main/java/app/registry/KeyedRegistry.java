/*
 * Keeps one shared registry, created on the first getInstance call through a holder class, that
 * maps string keys to lists.
 */
package app.registry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class KeyedRegistry {

    private HashMap listeners;

    public KeyedRegistry() {
        listeners = new HashMap();
    }

    public static KeyedRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns without effect when the key is null or empty, or when no list is registered under
     * it.
     */
    public void dispatch(String key, String devAddress) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        List registeredList = (List) listeners.get(key);
        if (registeredList == null) {
            return;
        }
        if (registeredList.size() > 0) {
            Objects.requireNonNull(registeredList.get(0));
            throw null;
        }
    }

    private static abstract class InstanceHolder {
        private static KeyedRegistry INSTANCE = new KeyedRegistry();
    }
}
