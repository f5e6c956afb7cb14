/*
 * Logs the connected event and posts an InCarConnectedRunnable wrapping this object to the current
 * activity's UI thread, where it reaches the progress listener through this object's field.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;

class ConnectedUiRunnable implements Runnable {
    final InstallationProgressListener installationProgressListener;

    ConnectedUiRunnable(InstallationProgressListener installationProgressListener) {
        this.installationProgressListener = installationProgressListener;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "run: onConnected");
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new InCarConnectedRunnable(this));
    }
}
