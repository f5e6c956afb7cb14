/*
 * Closes out a scan-path release one second after ReleaseSuccessRunnable. It closes the loading
 * dialog, restarts the BLE scanning that ReleaseSpareConnectionListener stopped, refreshes alerts
 * and the fragment, and shows the release toast.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.ToastHelper;

class ReleaseToastRunnable implements Runnable {
    final ReleaseSuccessRunnable successRunnable;

    ReleaseToastRunnable(ReleaseSuccessRunnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();

        AlertUtils.refresh();

        // The refresh runs after the deletes in ReleaseSuccessRunnable have completed.
        successRunnable.rotateListener.installListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ToastHelper.showToast(successRunnable.rotateListener.installListener.connectionListener.clickListener.sensorActivity, successRunnable.rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.toast_make_text_release_spare_tire), false);
    }
}
