/*
 * Handles a failed sensor scan during a scan-path release. It closes the loading dialog and shows
 * the activity's spare-tire sync dialog with the scan's error details.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.SensorApi2;

class ReleaseSpareFailureListener implements SensorApi2.FailureListener {
    final ReleaseSpareConnectionListener connectionListener;

    ReleaseSpareFailureListener(ReleaseSpareConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void onFailure(String errorCode, String title, String errorMessage, String btnMessage, String btnAction, String url) {
        DialogManager.dismissLoadingDialog();

        // Passes true, the ids from the click listener, and the scan's error code, title, message
        // and button text.
        connectionListener.clickListener.sensorActivity.showSpareTireSyncDialog(true, connectionListener.clickListener.inCarId, connectionListener.clickListener.sensorId, errorCode, title, errorMessage, btnMessage);
    }
}
