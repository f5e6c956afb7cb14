/*
 * Handles the no-connection outcome of the car save with the same steps as
 * ResetAfterFailureRunnable. It closes the loading dialog, restarts scanning, queues the
 * activity's car for repost and checks repost data, then refreshes the spare-tire list and shows a
 * toast.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ToastHelper;

import app.pager.NewSpareTireFragment;

import my.com.valletra.fobotire2.R;

class ResetAfterNoInternetRunnable implements Runnable {
    final DeleteSensorCallback deleteSensorCallback;

    ResetAfterNoInternetRunnable(DeleteSensorCallback deleteSensorCallback) {
        this.deleteSensorCallback = deleteSensorCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        CacheMemoryHelper.storeInCarRepost(deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.inCar);
        DocumentHelper.checkRepostData();
        NewSpareTireFragment.refreshList();
        // The toast text is the same wrong-operation resource as on the failure path, so the two
        // cases look alike to the user.
        ToastHelper.showToast(deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity, deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_wrong_operation_y), false);
    }
}
