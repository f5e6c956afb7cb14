package app.viewtag;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.Z_2;
import androidx.core.view.a0_2;

import java.util.Iterator;

public abstract class ViewTagHelper {
    /**
     * The list lives under flagTagResId and the Boolean under cacheTagResId; the keys must differ
     * or setTagFlag would replace the list.
     */
    private static final int cacheTagKey = ResourceIds.flagTagResId;
    private static final int flagTagKey = ResourceIds.cacheTagResId;

    public static final void clearViewTree(View view) {
        Iterator iterator = a0_2.a(view).iterator();
        while (iterator.hasNext()) {
            getOrCreateTag((View) iterator.next()).dispatchCallbacks();
        }
    }

    public static final void clearGroupTree(ViewGroup viewGroup) {
        Iterator iterator = Z_2.a(viewGroup).iterator();
        while (iterator.hasNext()) {
            getOrCreateTag((View) iterator.next()).dispatchCallbacks();
        }
    }

    /**
     * Creates and attaches a list on first use, so repeated calls on one view share it.
     */
    private static final TagCallbackList getOrCreateTag(View view) {
        TagCallbackList tagCallbackList = (TagCallbackList) view.getTag(cacheTagKey);
        if (tagCallbackList == null) {
            tagCallbackList = new TagCallbackList();
            view.setTag(cacheTagKey, tagCallbackList);
        }
        return tagCallbackList;
    }

    public static final void setTagFlag(View view, boolean bl) {
        view.setTag(flagTagKey, Boolean.valueOf(bl));
    }
}
