/*
 * Receives the server reply to the direct release that ReleaseSpareConnectionListener starts for
 * cars that skip the sensor scan. It carries the edited in-car so that
 * ReleaseDirectSuccessRunnable can cache it once the server accepts. Success, error and no
 * connection are each posted to their own runnable on the sensor activity's UI thread. An
 * unauthorized reply instead clears scan and alert state on the current activity.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.models.InCar;

class ReleaseDirectRotateListener implements DocumentHelper.RotateListener {
    final ReleaseSpareConnectionListener connectionListener;
    /**
     * The in-car with the sensor already removed from its spare tires and its version raised. It
     * is not cached unless the release succeeds.
     */
    final InCar inCar;

    ReleaseDirectRotateListener(ReleaseSpareConnectionListener connectionListener, InCar inCar) {
        this.connectionListener = connectionListener;
        this.inCar = inCar;
    }

    @Override
    public void onUnauthorized() {
        // Skipped entirely when no activity is current. The cast below assumes that activity is a
        // FoboBaseActivity.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.stopScan();

                    ListRefreshHelper.clear();

                    if (BaseActivity.isMultiTire(FoboApplication.instance.getCurrentActivity())) {
                        MultiTireHelper.reset();
                    } else {
                        AlertUtils.reset();
                    }

                    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).handleUnauthorized();
                }
            });
        }
    }

    @Override
    public void onError(String message) {
        // Error and no connection differ only in the message their runnables show.
        connectionListener.clickListener.sensorActivity.runOnUiThread(new ReleaseDirectFailedRunnable(ReleaseDirectRotateListener.this));
    }

    @Override
    public void onNoInternetConnection() {
        connectionListener.clickListener.sensorActivity.runOnUiThread(new ReleaseDirectNoInternetRunnable(ReleaseDirectRotateListener.this));
    }

    @Override
    public void onSuccess() {
        connectionListener.clickListener.sensorActivity.runOnUiThread(new ReleaseDirectSuccessRunnable(ReleaseDirectRotateListener.this));
    }
}
