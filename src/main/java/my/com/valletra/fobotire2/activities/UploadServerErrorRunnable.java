/*
 * Handles a 500 upload response: it deletes the local photo and its preference, closes the loading
 * dialog and shows an upload-failed message whose button finishes the activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class UploadServerErrorRunnable implements Runnable {
    final ProfileUploadCallback callback;

    UploadServerErrorRunnable(ProfileUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.deleteProfileImageFile(callback.imageName);
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(callback.activity, callback.activity.getString(R.string.information), callback.activity.getString(R.string.install_incar_image_upload_fail), new UploadServerErrorDismissListener(this));
    }
}
