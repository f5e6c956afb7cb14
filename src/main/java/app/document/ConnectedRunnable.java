/*
 * Runs on the UI thread when the pairing connection opens: logs it, switches the loading dialog to
 * the connected message, and sets pairing progress to 20 of 100 when a listener is present.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class ConnectedRunnable implements Runnable {
    final PairingGattCallback gattCallback;

    ConnectedRunnable(PairingGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "SensorPlusSignalGattCallBack: onConnected");
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.dialog_loading_connected));
        if (gattCallback.checkCallback.timer.listener != null)
            gattCallback.checkCallback.timer.listener.onProgress(20, 100);
    }
}
