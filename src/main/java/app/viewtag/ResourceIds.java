package app.viewtag;

/**
 * View.setTag(int, Object) rejects keys that are not app resource ids.
 */
public abstract class ResourceIds {
    public static final int cacheTagResId = 2131296761;
    public static final int flagTagResId = 2131297149;
}
