/*
 * Receives the result of a DocumentHelper firmware download and moves each outcome onto the
 * activity's UI thread by posting a runnable. The error and no-connection runnables both fall back
 * to getLatestMlx900Firmware, while the success runnable looks for firmwareName.zip.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

class FirmwareDownloadListener implements DocumentHelper.FirmwareDownloadListener {
    final FoboBaseActivity activity;
    final String firmwareName;

    FirmwareDownloadListener(FoboBaseActivity activity, String firmwareName) {
        this.activity = activity;
        this.firmwareName = firmwareName;
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(new FirmwareDownloadErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new FirmwareNoInternetRunnable(this));
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new FirmwareDownloadSuccessRunnable(this));
    }
}
