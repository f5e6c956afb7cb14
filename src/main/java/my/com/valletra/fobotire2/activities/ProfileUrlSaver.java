/*
 * On upload success, stores the returned path as PROFILE_IMAGE_URL plus carId, then reads it back
 * and passes it to saveProfileImageFile, which renames the local file and advances the wizard.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;

class ProfileUrlSaver implements Runnable {
    final ProfileUploadCallback callback;
    final String url;

    ProfileUrlSaver(ProfileUploadCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + callback.activity.carId, url);
        callback.activity.saveProfileImageFile(callback.imageName, FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + callback.activity.carId, ""));
    }
}
