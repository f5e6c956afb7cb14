/*
 * Relays sync progress from SensorApi2 to the loading dialog. progress and max are final, so the
 * anonymous runnable can capture them and pass them unchanged to
 * DialogManager.updateLoadingProgress on the flow's UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import my.com.valletra.fobotire2.helpers.SensorApi2;

class DisableSignalPlusProgressCallback implements SensorApi2.ProgressListener {

    final DisableSignalPlusSensorRunnable sensorRunnable;

    DisableSignalPlusProgressCallback(DisableSignalPlusSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void onProgress(final int progress, final int max) {
        sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.updateLoadingProgress(progress, max);
            }
        });
    }
}
