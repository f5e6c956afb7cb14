package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.SensorApi2;

class PairSensorProgressCallback implements SensorApi2.ProgressListener {
    PairSensorProgressCallback(PairSensorRequestRunnable requestRunnable) {}

    @Override
    public void onProgress(int current, int total) {
        // This assumes an activity is in front when progress arrives. The constructor argument is
        // ignored.
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(current, total);
            }
        });
    }
}
