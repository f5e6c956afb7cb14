/*
 * Ends the pressure save after the in-car update, or runs directly when there is no in-car.
 * Success, error and no connection are each handed to their own runnable on the sensor activity's
 * UI thread. An unauthorized reply instead stops scanning, resets list and alert state on whatever
 * activity is current, and passes control to its handleUnauthorized.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import app.document.DocumentHelper;

class PressureSaveConnectionListener implements DocumentHelper.ConnectionListener {
    final PressureSaveListener pressureSaveListener;

    PressureSaveConnectionListener(PressureSaveListener pressureSaveListener) {
        this.pressureSaveListener = pressureSaveListener;
    }

    @Override
    public void onSuccess(String message) {
        // Posted with runOnUiThread so that the follow-up always runs on the activity's main
        // thread, whatever thread the callback arrives on.
        pressureSaveListener.clickListener.sensorActivity.runOnUiThread(new PressureSaveRunnable(PressureSaveConnectionListener.this));
    }

    @Override
    public void onError(String message) {
        pressureSaveListener.clickListener.sensorActivity.runOnUiThread(new PressureSaveFormRunnable(PressureSaveConnectionListener.this));
    }

    @Override
    public void onUnauthorized() {
        // Uses the current activity rather than the sensor activity and does nothing when none is
        // current. The cast inside assumes that activity is a FoboBaseActivity.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.stopScan();

                    ListRefreshHelper.clear();

                    // Multi-tire layouts reset MultiTireHelper and all others reset AlertUtils, so
                    // only one of the two alert states is cleared.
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
    public void onNoInternetConnection() {
        // No connection gets its own retry runnable, separate from the error path.
        pressureSaveListener.clickListener.sensorActivity.runOnUiThread(new PressureSaveFormRetryRunnable(PressureSaveConnectionListener.this));
    }
}
