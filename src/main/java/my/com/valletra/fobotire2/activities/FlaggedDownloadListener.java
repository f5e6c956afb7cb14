/*
 * Passes the result of a Melexis firmware download to the activity's UI thread as one of three
 * tasks: a zip check on success, or a failure or no-internet task otherwise. Each task reads this
 * listener's fields to decide the next step.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

/**
 * Melexis firmware download listener, used for both the 1400-series (is900=false)
 * and the 900-series (is900=true) firmware.
 */
class FlaggedDownloadListener implements DocumentHelper.FirmwareDownloadListener {

    final String version;
    final OadActivity activity;
    final boolean is900;

    FlaggedDownloadListener(OadActivity activity, String version, boolean is900) {
        this.activity = activity;
        this.version  = version;
        this.is900    = is900;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new FlaggedZipCheckTask(this));
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(new FlaggedFailureTask(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new FlaggedNoInternetTask(this));
    }
}
