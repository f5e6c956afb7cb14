/*
 * Receives the result of DocumentHelper.updateSensor for a sensor whose signal plus was just
 * switched on. Each of the four outcomes posts one runnable on the flow's activity. onFinished
 * posts EnableSignalPlusFailedRunnable, onError posts EnableSignalPlusFailureRunnable,
 * onNoInternetConnection posts the offline runnable and onSuccess posts the success runnable.
 * Unlike the disable listener, no outcome here looks up the application's current activity or
 * stops scanning.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.DocumentHelper;

class EnableSignalPlusListener implements DocumentHelper.RotateListener {

    final EnableSignalPlusUpdateRunnable updateRunnable;

    EnableSignalPlusListener(EnableSignalPlusUpdateRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }

    @Override
    public void onFinished() {
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new EnableSignalPlusFailedRunnable(this));
    }

    @Override
    public void onError(String s) {
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new EnableSignalPlusFailureRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        FoboApplication.instance.getString(R.string.error_internet);
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new EnableSignalPlusOfflineRunnable(this));
    }

    @Override
    public void onSuccess() {
        updateRunnable.syncCallback.sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new EnableSignalPlusSuccessRunnable(this));
    }
}
