package app.registry;

import android.support.v4.media.session.b_2;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

public class KeyedRegistry {

    private HashMap listeners;

    public KeyedRegistry() {
        listeners = new HashMap();
    }

    /**
     * The holder class defers creating the instance until the first getInstance call.
     */
    public static KeyedRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * An empty key, or a key with no registered list, returns without effect.
     */
    public void dispatch(String key, String devAddress) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        List mRegList = (List) listeners.get(key);
        if (mRegList == null) {
            return;
        }
        if (mRegList.size() > 0) {
            b_2.a(mRegList.get(0));
            throw null;
        }
    }

    private static abstract class InstanceHolder {
        private static KeyedRegistry INSTANCE = new KeyedRegistry();
    }
}
