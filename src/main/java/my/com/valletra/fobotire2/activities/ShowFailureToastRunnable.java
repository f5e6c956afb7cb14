package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.ToastHelper;

import app.pager.NewSpareTireFragment;

import my.com.valletra.fobotire2.R;

/**
 * UI-thread handler for DeleteSensorCallback.onProgress, which carries an error string. Unlike the
 * onError and no-connection paths, it does not queue the car for repost.
 */
class ShowFailureToastRunnable implements Runnable {
    final DeleteSensorCallback deleteSensorCallback;

    ShowFailureToastRunnable(DeleteSensorCallback deleteSensorCallback) {
        this.deleteSensorCallback = deleteSensorCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        NewSpareTireFragment.refreshList();
        ToastHelper.showToast(deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity, deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_wrong_operation_y), false);
    }
}
