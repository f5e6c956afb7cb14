/*
 * Passes each installer progress report, as a phase and a progress value, straight to the shared
 * loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import my.com.valletra.fobotire2.d.SensorInstaller;

class InstallProgressListener implements SensorInstaller.ProgressListener {
    InstallProgressListener(InstallStatusListener installStatusListener) {
    }

    @Override
    public void onProgress(int phase, int progress) {
        DialogManager.updateLoadingProgress(phase, progress);
    }
}
