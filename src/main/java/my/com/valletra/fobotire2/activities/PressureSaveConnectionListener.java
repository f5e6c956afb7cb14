package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.utils.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import my.com.valletra.fobotire2.utils.SensorApi;

/**
 * Receives the result of the in-car update that follows a successful sensor save. Each outcome is
 * handed to the activity's UI thread.
 */
class PressureSaveConnectionListener implements SensorApi.ConnectionListener {
    final PressureSaveListener pressureSaveListener;

    PressureSaveConnectionListener(PressureSaveListener pressureSaveListener) {
        this.pressureSaveListener = pressureSaveListener;
    }

    @Override
    public void onSuccess(String message) {
        pressureSaveListener.clickListener.sensorActivity.runOnUiThread(new PressureSaveRunnable(PressureSaveConnectionListener.this));
    }

    @Override
    public void onError(String message) {
        // A server error and a missing connection post different runnables, a form one and a
        // form-retry one.
        pressureSaveListener.clickListener.sensorActivity.runOnUiThread(new PressureSaveFormRunnable(PressureSaveConnectionListener.this));
    }

    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismiss();
                    BluetoothHelper.pause();

                    ListRefreshHelper.clear();

                    if (BaseActivity.isMultiTire(FoboApplication.instance.getCurrentActivity())) {
                        MultiTireHelper.reset();
                    } else {
                        AlertHelper.reset();
                    }

                    ((BaseActivity) FoboApplication.instance.getCurrentActivity()).handleUnauthorized();
                }
            });
        }
    }

    @Override
    public void onNoInternetConnection() {
        pressureSaveListener.clickListener.sensorActivity.runOnUiThread(new PressureSaveFormRetryRunnable(PressureSaveConnectionListener.this));
    }
}
