/*
 * Does the confirm button's work once it is on the UI thread. It closes the confirm dialog, shows
 * a processing dialog for the sensor install, resets the Bluetooth helper state, and then starts
 * uploadNewSpareTire with every value the ConfirmSaveClickListener captured. The loading dialog
 * opened here is closed later by SpareTireInstallRunnable or by the save callbacks in the
 * activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class ConfirmSaveRunnable implements Runnable {
    final ConfirmSaveClickListener clickListener;
    ConfirmSaveRunnable(ConfirmSaveClickListener cl) { clickListener = cl; }

    @Override
    public void run() {
        DialogManager.dismissDialog();
        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), clickListener.activity.getString(R.string.msg_processing), clickListener.activity.getString(R.string.msg_install_sensor));
        BleUtils.reset();

        clickListener.activity.uploadNewSpareTire(clickListener.inCarId, clickListener.sensorName, clickListener.minThreshold, clickListener.recThreshold, clickListener.maxThreshold, clickListener.inCarType, clickListener.tirePosition, clickListener.tireLabel, clickListener.positionName, clickListener.encodedLimits, clickListener.tempOnAlert, clickListener.tempOffAlert, clickListener.spareTirePressures);
    }
}
