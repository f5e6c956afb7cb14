/*
 * Dialog button that starts a spare-sensor release. It holds the activity, the chosen sensor id
 * and the car id that every later callback reads through it. It then shows a loading dialog and
 * asks ApiClient for a server version check, whose answer goes to ReleaseCheckCallback.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.DialogManager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;

class ReleaseClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final String sensorId;
    final String carId;

    ReleaseClickListener(NewSensorActivity activity, String sensorId, String carId) {
        this.activity = activity;
        this.sensorId = sensorId;
        this.carId = carId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showLoadingDialog(activity, activity.getString(R.string.msg_loading), activity.getString(R.string.msg_refreshing_data_wait));
        ApiClient.checkServerVersion(activity, new ReleaseCheckCallback(this));
    }
}
