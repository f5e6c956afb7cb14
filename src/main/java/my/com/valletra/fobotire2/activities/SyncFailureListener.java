/*
 * On a failed spare sync, closes the loading dialog and reopens the sync confirmation for the same
 * sensor label and BDA.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import my.com.valletra.fobotire2.d.SensorInstaller;

class SyncFailureListener implements SensorInstaller.FailureListener {
    final SyncClickListener syncClickListener;

    SyncFailureListener(SyncClickListener listener) {
        this.syncClickListener = listener;
    }

    @Override
    public void onFailed(String popupTitle, String errorSensorBda, String errorPosition, String errorPressure, String errorTimestamp, String errorBatteryVolts) {
        DialogManager.dismissLoadingDialog();
        // The installer's strings are forwarded as first, second, fifth, third, fourth, filling
        // the title and detail slots of the confirmation.
        syncClickListener.activity.showSpareTireSyncConfirm(true, syncClickListener.sensorLabel, syncClickListener.sensorBda, popupTitle, errorSensorBda, errorTimestamp, errorPosition, errorPressure);
    }
}
