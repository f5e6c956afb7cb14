/*
 * Forwards each installation progress report to the loading dialog as a progress and total pair.
 * It does not change any install state.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import app.document.InstallationHelper;

class InstallProgressCallback implements InstallationHelper.ProgressListener {
  final NewSensorVersionCallback sensorScanCallback;

  InstallProgressCallback(NewSensorVersionCallback installRequestCallback) {
    this.sensorScanCallback = installRequestCallback;
  }

  @Override
  public void onProgress(int progress, int total) {
    DialogManager.updateLoadingProgress(progress, total);
  }
}
