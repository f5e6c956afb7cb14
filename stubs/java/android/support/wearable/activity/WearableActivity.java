// Stand-in for WearableActivity of the old Android Wear support library
// (com.google.android.support:wearable, not served by Maven Central), with only the members the
// watch screens call. Ambient mode itself is switched by the watch's system, which is not part of
// this build, so the screens stay interactive; setAmbientEnabled records the request.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    private boolean ambientEnabled;

    /**
     * The library's version lets the system switch the screen to ambient and call onEnterAmbient.
     * Here nothing follows the call.
     */
    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }
}
