/*
 * Names two view-tag resource ids that ViewTagHelper uses as its tag keys.
 */
package app.viewtag;

import my.com.valletra.fobotire2.R;

public abstract class ResourceIds {
    public static final int cacheTagResId = R.id.pooling_container_listener_holder_tag;
    public static final int flagTagResId = R.id.is_pooling_container_tag;
}
