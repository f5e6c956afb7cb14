/*
 * Walks a view tree and calls dispatchCallbacks on the TagCallbackList tagged on each view,
 * attaching an empty list where there is none yet. It can also set a Boolean flag tag on a view.
 * Trees are flattened into lists first and then visited in order.
 */
package app.viewtag;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ViewTagHelper {
    /**
     * The list lives under cacheTagResId and the Boolean under flagTagResId; the keys must differ
     * or setTagFlag would replace the list.
     */
    private static final int cacheTagKey = ResourceIds.cacheTagResId;
    private static final int flagTagKey = ResourceIds.flagTagResId;

    public static final void clearViewTree(View view) {
        Iterator iterator = allViews(view).iterator();
        while (iterator.hasNext()) {
            getOrCreateTag((View) iterator.next()).dispatchCallbacks();
        }
    }

    /**
     * Unlike clearViewTree, the group itself is skipped and only its descendants are visited.
     */
    public static final void clearGroupTree(ViewGroup viewGroup) {
        Iterator iterator = descendants(viewGroup).iterator();
        while (iterator.hasNext()) {
            getOrCreateTag((View) iterator.next()).dispatchCallbacks();
        }
    }

    /**
     * The view itself and every view below it, depth first.
     */
    private static List<View> allViews(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) views.addAll(descendants((ViewGroup) view));
        return views;
    }

    /**
     * allViews and descendants call each other. For A with children B (holding C) and D,
     * allViews(A) is [A, B, C, D] and descendants(A) is [B, C, D].
     */
    private static List<View> descendants(ViewGroup viewGroup) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) views.addAll(allViews(viewGroup.getChildAt(i)));
        return views;
    }

    /**
     * Because the list is created on first lookup, every visited view ends up carrying one.
     */
    private static final TagCallbackList getOrCreateTag(View view) {
        TagCallbackList tagCallbackList = (TagCallbackList) view.getTag(cacheTagKey);
        if (tagCallbackList == null) {
            tagCallbackList = new TagCallbackList();
            view.setTag(cacheTagKey, tagCallbackList);
        }
        return tagCallbackList;
    }

    public static final void setTagFlag(View view, boolean flag) {
        view.setTag(flagTagKey, Boolean.valueOf(flag));
    }
}
