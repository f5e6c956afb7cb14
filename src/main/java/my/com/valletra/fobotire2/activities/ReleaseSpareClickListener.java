/*
 * Handles the confirm button of the release-spare dialog. It shows a loading dialog and starts a
 * connection check, whose result drives the rest of the release in ReleaseSpareConnectionListener.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.PermissionHelper;

class ReleaseSpareClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity sensorActivity;
    /**
     * Every later listener in the release chain reads sensorId and inCarId through this object.
     */
    final String sensorId;
    final String inCarId;

    ReleaseSpareClickListener(NewSensorActivity sensorActivity, String sensorId, String inCarId) {
        this.sensorActivity = sensorActivity;
        this.sensorId = sensorId;
        this.inCarId = inCarId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showLoadingDialog(sensorActivity, sensorActivity.getString(R.string.loading), sensorActivity.getString(R.string.please_wait));

        // The loading dialog shown here is the first thing dismissed in onResult.
        PermissionHelper.checkConnection(sensorActivity, new ReleaseSpareConnectionListener(ReleaseSpareClickListener.this));
    }
}
