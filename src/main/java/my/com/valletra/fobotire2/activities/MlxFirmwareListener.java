/*
 * Receives the result of an Mlx firmware download and posts a runnable for each outcome to the
 * activity's UI thread. isFinalStep is carried to those runnables, which use it to choose between
 * getLatestMlx1400Firmware and giveRate; on success it is also passed to unzipFirmware.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

class MlxFirmwareListener implements DocumentHelper.FirmwareDownloadListener {
    final FoboBaseActivity activity;
    final String firmwareName;
    final boolean isFinalStep;

    MlxFirmwareListener(FoboBaseActivity activity, String firmwareName, boolean isFinalStep) {
        this.activity = activity;
        this.firmwareName = firmwareName;
        this.isFinalStep = isFinalStep;
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(new MlxFirmwareErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new MlxFirmwareNoInternetRunnable(this));
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(new MlxFirmwareSuccessRunnable(this));
    }
}
