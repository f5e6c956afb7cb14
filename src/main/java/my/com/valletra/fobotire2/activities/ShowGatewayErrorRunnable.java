/*
 * Runs on a 502 reply: it closes the loading dialog and shows an info warning whose button
 * listener reloads the case logs, with no retry or file removal offered.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ShowGatewayErrorRunnable implements Runnable {

    final AttachmentUploadCallback callback;

    ShowGatewayErrorRunnable(AttachmentUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        DialogManager.showInfoWarningDialog(callback.activity, callback.activity.getString(R.string.text_error), callback.activity.getString(R.string.toast_gateway_error), new ReloadLogsListener(this));
    }

}
