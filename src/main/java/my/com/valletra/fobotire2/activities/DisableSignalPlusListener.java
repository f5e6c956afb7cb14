/*
 * Receives the result of DocumentHelper.updateSensor for a sensor whose signal plus was just
 * switched off, and turns each outcome into UI-thread work. Error, no connection and success each
 * post their own runnable through the flow's activity. onFinished instead acts on whatever
 * activity FoboApplication reports as current at that moment.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.helpers.ListRefreshHelper;
import app.document.DocumentHelper;

class DisableSignalPlusListener implements DocumentHelper.RotateListener {

    final DisableSignalPlusUpdateRunnable updateRunnable;

    DisableSignalPlusListener(DisableSignalPlusUpdateRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }

    @Override
    public void onFinished() {
        // Nothing runs when no activity is current. getCurrentActivity is called again inside run,
        // and the cast there needs that activity to be a FoboBaseActivity.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    // This path stops scanning, while the success, failed and offline runnables
                    // restart it.
                    BleUtils.stopScan();
                    ListRefreshHelper.refresh();
                    ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).refreshData();
                }
            });
        }
    }

    @Override
    public void onError(String s) {
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new DisableSignalPlusFailedRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new DisableSignalPlusOfflineRunnable(this));
    }

    @Override
    public void onSuccess() {
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new DisableSignalPlusSuccessRunnable(this));
    }
}
