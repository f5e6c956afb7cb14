package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

/**
 * Handles a server message after the car update. Unlike the other failure paths, it restores no
 * local sensor or car state. It only calls DocumentHelper.cancel and returns the alert view to the
 * selected position.
 */
class ServerErrorRunnable implements Runnable {

    final ConnectionCallback connectionCallback;

    ServerErrorRunnable(ConnectionCallback sensorSaveCallback) {
        this.connectionCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.cancel();
        BleUtils.startScan();
        AlertUtils.reset();
        connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertUtils.select(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.position);
    }
}
