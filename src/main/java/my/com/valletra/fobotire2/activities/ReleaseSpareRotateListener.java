/*
 * Receives the server reply to a scan-path release and hands success, error and no connection each
 * to a runnable on the sensor activity's UI thread. It holds the edited in-car for
 * ReleaseSuccessRunnable to cache.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.BleUtils;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.models.InCar;

class ReleaseSpareRotateListener implements DocumentHelper.RotateListener {
    final ReleaseSpareInstallListener installListener;
    final InCar inCar;

    ReleaseSpareRotateListener(ReleaseSpareInstallListener installListener, InCar inCar) {
        this.installListener = installListener;
        this.inCar = inCar;
    }

    @Override
    public void onSuccess() {
        installListener.connectionListener.clickListener.sensorActivity.runOnUiThread(new ReleaseSuccessRunnable(ReleaseSpareRotateListener.this));
    }

    @Override
    public void onError(String message) {
        installListener.connectionListener.clickListener.sensorActivity.runOnUiThread(new ReleaseFailedRunnable(ReleaseSpareRotateListener.this));
    }

    /**
     * Unlike the other unauthorized handlers here, this one neither dismisses the loading dialog
     * nor resets alert state. It only stops scanning, clears the list refresh and calls
     * handleUnauthorized on the current activity, if there is one.
     */
    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BleUtils.stopScan();

                    ListRefreshHelper.clear();

                    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).handleUnauthorized();
                }
            });
        }
    }

    @Override
    public void onNoInternetConnection() {
        installListener.connectionListener.clickListener.sensorActivity.runOnUiThread(new ReleaseNoInternetRunnable(ReleaseSpareRotateListener.this));
    }
}
