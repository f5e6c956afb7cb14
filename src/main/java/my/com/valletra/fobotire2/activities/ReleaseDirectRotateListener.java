package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.utils.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import my.com.valletra.fobotire2.utils.MultiTireHelper;
import my.com.valletra.fobotire2.utils.SensorApi;
import my.com.valletra.fobotire2.models.InCar;

/**
 * Receives the result of a direct release, for car types other than FT, FT+ and P2. Every outcome
 * except sign-out is posted to the activity's UI thread.
 */
class ReleaseDirectRotateListener implements SensorApi.RotateListener {
    final ReleaseSpareConnectionListener connectionListener;
    final InCar inCar;

    ReleaseDirectRotateListener(ReleaseSpareConnectionListener connectionListener, InCar inCar) {
        this.connectionListener = connectionListener;
        this.inCar = inCar;
    }

    @Override
    public void onUnauthorized() {
        // Nothing runs if no activity is current. That activity must be a BaseActivity.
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
                        // This is the utils AlertHelper. The failure and toast runnables call the
                        // helpers one.
                        AlertHelper.reset();
                    }

                    ((BaseActivity) FoboApplication.instance.getCurrentActivity()).handleUnauthorized();
                }
            });
        }
    }

    @Override
    public void onError(String message) {
        // In-car edits are left unsaved. Only the success runnable writes them.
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
