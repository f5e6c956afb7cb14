/*
 * Logs the connected event, then posts an InCarConnectedRunnableAlt built around this object to
 * the current activity's UI thread; that runnable finds the progress listener through this
 * object's listener field.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;

class ConnectedUiRunnableAlt implements Runnable {
    final InstallationProgressListenerAlt installationProgressListenerAlt;

    ConnectedUiRunnableAlt(InstallationProgressListenerAlt installationProgressListenerAlt) {
        this.installationProgressListenerAlt = installationProgressListenerAlt;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "run: onConnected");
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new InCarConnectedRunnableAlt(this));
    }
}
