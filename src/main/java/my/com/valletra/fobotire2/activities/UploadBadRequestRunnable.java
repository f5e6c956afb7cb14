/*
 * Handles a 400 upload response on the UI thread: it extracts the server's error text, deletes the
 * local photo and its preference, and shows the text in a dialog whose button finishes the
 * activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class UploadBadRequestRunnable implements Runnable {
    final ProfileUploadCallback callback;
    final String message;

    UploadBadRequestRunnable(ProfileUploadCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        String[] temp = message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "").split(",");  // Keep only letters, digits, colons, commas, dots and spaces
        // The message needs a comma and then a colon in its second part: {"code":400,"error":"Bad
        // name"} is reduced to code:400,error:Bad name, so the text shown is Bad name.
        String[] error = temp[1].split(":");
        callback.activity.deleteProfileImageFile(callback.imageName);
        DialogManager.showInfoWarningDialog(callback.activity, callback.activity.getString(R.string.information), error[1], new UploadBadRequestDismissListener(this));
    }
}
