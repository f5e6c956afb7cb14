/*
 * Shows the outcome of a sensor sync on the UI thread and picks the dialog from the message text.
 */
package app.pager;

import app.document.BleUtils;
import app.document.DialogManager;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class SyncResultRunnable implements Runnable {
    final SyncResultCallback outer;
    final String message;
    SyncResultRunnable(SyncResultCallback outer, String message) {
        this.outer = outer;
        this.message = message;
    }
    @Override
    public void run() {
        // An empty message carries no detail, so the generic error text is shown instead and the
        // scan stops.
        if (!message.isEmpty()) {
            // This is a plain substring test. A message such as "Sensor could not be found" offers
            // a retry; any other text is shown once and ends the flow.
            if (message.contains("could not be found")) {
                // The scan keeps running while the retry dialog is open. RetryOkListener runs the
                // sync again and RetryCancelListener stops the scan.
                DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                        FoboApplication.instance.getString(R.string.dialog_alert_title),
                        message,
                        FoboApplication.instance.getString(R.string.sync_retry_button),
                        FoboApplication.instance.getString(R.string.app_cancel_button),
                        new RetryOkListener(this),
                        new RetryCancelListener(this)
                );
            } else {
                // The message text is shown unchanged under the alert title.
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                        FoboApplication.instance.getString(R.string.dialog_alert_title),
                        message,
                        null
                );
                BleUtils.stopScan();
            }
        } else {
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.dialog_alert_title),
                    FoboApplication.instance.getString(R.string.general_go_wrong_text2),
                    null
            );
            BleUtils.stopScan();
        }
    }
}
