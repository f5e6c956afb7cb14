/*
 * Rolls the screen back after a failed car save. It closes the loading dialog, starts scanning
 * again, stores a car for repost and triggers a repost check, then refreshes the spare-tire list
 * and shows a toast.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ToastHelper;

import app.pager.NewSpareTireFragment;

import my.com.valletra.fobotire2.R;

/**
 * UI-thread handler for DeleteSensorCallback.onError, reached when saving the updated car
 * document fails.
 */
class ResetAfterFailureRunnable implements Runnable {
    final DeleteSensorCallback deleteSensorCallback;

    ResetAfterFailureRunnable(DeleteSensorCallback deleteSensorCallback) {
        this.deleteSensorCallback = deleteSensorCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        // The car queued here is the activity's inCar field, not the updated instance that
        // DeleteSensorDataRunnable passed to the save.
        CacheMemoryHelper.storeInCarRepost(deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.inCar);
        DocumentHelper.checkRepostData();
        NewSpareTireFragment.refreshList();
        ToastHelper.showToast(deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity, deleteSensorCallback.deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_wrong_operation_y), false);
    }
}
