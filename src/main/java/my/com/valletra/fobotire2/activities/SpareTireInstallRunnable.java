/*
 * Runs on the UI thread after a scan reports position data. It closes the loading dialog and calls
 * installSpareTireSensor with isSuccessCallback set to true, so that the dialog text is chosen by
 * tire position. The request values come from the SpareTireInstallCallback it was built with, and
 * the position and alert values come from its own fields.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class SpareTireInstallRunnable implements Runnable {
    final SpareTireInstallCallback installCallback;
    final String positionName, tirePosition, tireLabel, tempOnAlert, tempOffAlert, fallbackName;
    SpareTireInstallRunnable(SpareTireInstallCallback ic, String posName, String tirePos, String tireLbl, String tempOnAlert, String tempOffAlert, String fbName) {
        installCallback = ic; positionName = posName; tirePosition = tirePos; tireLabel = tireLbl; this.tempOnAlert = tempOnAlert; this.tempOffAlert = tempOffAlert; fallbackName = fbName;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // A null or empty positionName is replaced by fallbackName in the posIndex slot. The two
        // calls differ only in that one argument, so the dialog text always gets some position
        // name.
        if ((positionName != null) && (!positionName.equals(""))) {
            installCallback.activity.installSpareTireSensor(true, installCallback.inCarId, installCallback.sensorName, installCallback.minThreshold, installCallback.recThreshold, installCallback.maxThreshold, installCallback.inCarType, tirePosition, tireLabel, positionName, installCallback.encodedLimits, tempOnAlert, tempOffAlert, installCallback.spareTirePressures);
        } else {
            installCallback.activity.installSpareTireSensor(true, installCallback.inCarId, installCallback.sensorName, installCallback.minThreshold, installCallback.recThreshold, installCallback.maxThreshold, installCallback.inCarType, tirePosition, tireLabel, fallbackName, installCallback.encodedLimits, tempOnAlert, tempOffAlert, installCallback.spareTirePressures);
        }
    }
}
