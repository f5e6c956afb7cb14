package app.pager;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * Handles a sensor sync result. Only message is read; it is the text to show, and an empty one
 * means there is no detail.
 */
class SyncErrorHandler implements InstallationHelper.ResultCallback {

    final PagerListFragment fragment;
    final String vehicleId;
    final InCar vehicle;
    SyncErrorHandler(PagerListFragment fragment, String vehicleId, InCar vehicle) {
        this.fragment = fragment;
        this.vehicleId = vehicleId;
        this.vehicle = vehicle;
    }

    @Override
    public void onResult(String message, String value1, String value2, String value3, String value4, String value5) {
        // Dismissed first on every path, so the retry path has to show its own loading dialog.
        DialogManager.dismissLoadingDialog();
        if (!message.isEmpty()) {
            // Only a "could not be found" message offers a retry. This is a plain substring test,
            // so the wording of the message decides which dialog appears.
            if (message.contains("could not be found")) {
                DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                        FoboApplication.instance.getString(R.string.dialog_alert_title),
                        message,
                        FoboApplication.instance.getString(R.string.sync_retry_button),
                        FoboApplication.instance.getString(R.string.app_cancel_button),
                        new RetryClickListener(this),
                        new CancelClickListener(this)
                );
            } else {
                // Any other message is final: it is shown and scanning stops.
                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                        FoboApplication.instance.getString(R.string.dialog_alert_title),
                        message,
                        null
                );
                BleUtils.stopScan();
            }
        } else {
            // An empty message falls back to the generic error text.
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.dialog_alert_title),
                    FoboApplication.instance.getString(R.string.general_go_wrong_text2),
                    null
            );
            BleUtils.stopScan();
        }
    }
}
