/*
 * Handles a 502 upload response: it deletes the local photo and its preference, closes the loading
 * dialog and shows a server-unavailable message whose button finishes the activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class UploadGatewayErrorRunnable implements Runnable {
    final ProfileUploadCallback callback;

    UploadGatewayErrorRunnable(ProfileUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.deleteProfileImageFile(callback.imageName);
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(callback.activity, callback.activity.getString(R.string.information), callback.activity.getString(R.string.err_server_not_available), new UploadGatewayErrorDismissListener(this));
    }
}
