/*
 * Runs on the UI thread when pairing reaches the signal-plus step. The loading message says
 * enabling or disabling according to the timer's signalPlus flag, and progress moves to 80 of 100
 * when a listener is set.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class SignalPlusRunnable implements Runnable {
    final PairingGattCallback gattCallback;

    SignalPlusRunnable(PairingGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "SensorPlusSignalGattCallBack: onEnableOrDisableSignalPlus");
        if (gattCallback.checkCallback.timer.signalPlus)
            DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.dialog_loading_enabling_signal_plus));
        else
            DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.dialog_loading_disabling_signal_plus));
        if (gattCallback.checkCallback.timer.listener != null)
            gattCallback.checkCallback.timer.listener.onProgress(80, 100);
    }
}
