package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import app.document.InstallationHelper;

/**
 * Called when the preamble scan ends with a result. It closes the loading dialog and passes the
 * listener's car and sensor ids, together with the scanned sensor and car details, to
 * showSpareTireReleaseDialog.
 */
class ResultCallback implements InstallationHelper.ResultCallback {
    final ReleaseCheckCallback releaseCheckCallback;

    ResultCallback(ReleaseCheckCallback releaseCheckCallback) {
        this.releaseCheckCallback = releaseCheckCallback;
    }

    @Override
    public void onResult(String sensorId, String sensorName, String carId, String carName, String owner, String reg) {
        DialogManager.dismissLoadingDialog();
        releaseCheckCallback.releaseClickListener.activity.showSpareTireReleaseDialog(true, releaseCheckCallback.releaseClickListener.carId, releaseCheckCallback.releaseClickListener.sensorId, sensorId, sensorName, carId, carName);
    }
}
