/*
 * Forwards installation progress counts directly to the loading dialog while several sensors are
 * installed, for example current 2 of total 4.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import app.document.InstallationHelper;

class NewSensorProgressListener implements InstallationHelper.ProgressListener {
    final NewSensorVersionCallback outer;

    NewSensorProgressListener(NewSensorVersionCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onProgress(int current, int total) {
        DialogManager.updateLoadingProgress(current, total);
    }
}
