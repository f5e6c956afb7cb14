/*
 * Ends a successful direct release one second after ReleaseDirectSuccessRunnable. It closes the
 * loading dialog, restarts BLE scanning, refreshes alerts and the fragment, and shows the release
 * toast.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.ToastHelper;

class ReleaseDirectToastRunnable implements Runnable {
    final ReleaseDirectSuccessRunnable successRunnable;

    ReleaseDirectToastRunnable(ReleaseDirectSuccessRunnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();

        AlertUtils.refresh();

        successRunnable.rotateListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        // The toast comes last, after the refresh has run on top of the deletes made in
        // ReleaseDirectSuccessRunnable.
        ToastHelper.showToast(successRunnable.rotateListener.connectionListener.clickListener.sensorActivity, successRunnable.rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.toast_make_text_release_spare_tire), false);
    }
}
