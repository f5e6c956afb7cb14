/*
 * Forwards sensor-scan progress to the loading dialog. Each update is posted to the sensor
 * activity's UI thread, so the dialog is only touched there.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.SensorApi2;

class ReleaseSpareProgressListener implements SensorApi2.ProgressListener {
    final ReleaseSpareConnectionListener connectionListener;

    ReleaseSpareProgressListener(ReleaseSpareConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void onProgress(final int progress, final int totalProgress) {
        connectionListener.clickListener.sensorActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(progress, totalProgress);
            }
        });
    }
}
