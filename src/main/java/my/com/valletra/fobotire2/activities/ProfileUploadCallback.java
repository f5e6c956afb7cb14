/*
 * Routes the photo upload result by HTTP status to a runnable posted on the activity's UI thread.
 * A 200 saves the returned path, while 400, 500 and 502 delete the local photo and show a dialog
 * that ends the wizard; any other code posts nothing.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ImageUploader;

class ProfileUploadCallback implements ImageUploader.UploadCallback {
    final InstallIncarActivity activity;
    final String imageName;

    ProfileUploadCallback(InstallIncarActivity activity, String imageName) {
        this.activity = activity;
        this.imageName = imageName;
    }

    public void onResult(int responseCode, final String message, String imagePath) {
        switch (responseCode) {
            case 200: {
                activity.runOnUiThread(new ProfileUrlSaver(this, imagePath));
                break;
            }

            case 400: {
                activity.runOnUiThread(new UploadBadRequestRunnable(this, message));
                break;
            }

            case 500: {
                activity.runOnUiThread(new UploadServerErrorRunnable(this));
                break;
            }

            case 502: {
                activity.runOnUiThread(new UploadGatewayErrorRunnable(this));
                break;
            }
        }
    }
}
