/*
 * Receives the result of uploading the car after a spare sensor was added and routes it to the UI
 * thread. Success moves on to finishing setup, and both error and no-connection undo the cached
 * car. An unauthorized reply resets the current screen's state and hands control to
 * session-expired handling.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.ListRefreshHelper;
import my.com.valletra.fobotire2.d.MultiTireHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.d.SingleTireHelper;
import my.com.valletra.fobotire2.models.InCar;

class PairSensorResultCallback implements DocumentHelper.ConnectionListener {
    final SpareTirePressureCallback pressureCallback;
    /**
     * spareTireId is the BDA of the newly installed spare, and inCar is the object cached just
     * before the upload.
     */
    final String spareTireId;
    final InCar inCar;

    PairSensorResultCallback(SpareTirePressureCallback pressureCallback, String spareTireId, InCar inCar) {
        this.pressureCallback = pressureCallback;
        this.spareTireId = spareTireId;
        this.inCar = inCar;
    }

    @Override
    public void onUnauthorized() {
        // If there is no current activity, nothing runs, not even dismissing the loading dialog.
        if (FoboApplication.instance.getCurrentActivity() != null) FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.dismissLoadingDialog();
                BleUtils.stopScan();
                ListRefreshHelper.refresh();

                // The layout of the current activity decides which tire helper is reset. That
                // activity must also be a FoboBaseActivity for the cast that follows, or a
                // ClassCastException is thrown.
                if (BaseActivity.usesMultiTireLayout(FoboApplication.instance.getCurrentActivity()))
                    MultiTireHelper.reset();
                else
                    SingleTireHelper.reset();

                ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).handleSessionExpired();
            }
        });
    }

    @Override
    public void onSuccess(String response) {
        pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.runOnUiThread(new PairSensorErrorMessageRunnable(PairSensorResultCallback.this));
    }

    @Override
    public void onError(String message) {
        pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.runOnUiThread(new PairSensorErrorRunnable(PairSensorResultCallback.this));
    }

    @Override
    public void onNoInternetConnection() {
        pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.runOnUiThread(new PairSensorNoInternetRunnable(PairSensorResultCallback.this));
    }
}
