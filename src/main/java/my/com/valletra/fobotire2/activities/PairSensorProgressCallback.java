/*
 * Forwards install progress from SensorApi2 to the loading dialog. Each update hops onto the UI
 * thread of whichever activity is current when it arrives.
 */
package my.com.valletra.fobotire2.activities;

import android.app.Activity;
import my.com.valletra.fobotire2.FoboApplication;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.SensorApi2;

class PairSensorProgressCallback implements SensorApi2.ProgressListener {
    PairSensorProgressCallback(PairSensorRequestRunnable requestRunnable) {}

    @Override
    public void onProgress(int current, int total) {
        // Progress is dropped when no activity is in front. The constructor argument is
        // ignored.
        Activity activity = FoboApplication.instance.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // current and total pass through unchanged, so the bar uses whatever scale SensorApi2
        // reports rather than the fixed 100 used during sync.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(current, total);
            }
        });
    }
}
