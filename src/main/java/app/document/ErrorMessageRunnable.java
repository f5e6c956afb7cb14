/*
 * Runs on the UI thread to deliver an installer failure to the result callback, passing the
 * message, the listener's airpair and the device bda, with owner, car label and tire label left
 * null.
 */
package app.document;

class ErrorMessageRunnable implements Runnable {
    final InstallationProgressListener installationProgressListener;
    final String message;

    ErrorMessageRunnable(InstallationProgressListener installationProgressListener, String message) {
        this.installationProgressListener = installationProgressListener;
        this.message = message;
    }

    @Override
    public void run() {
        InstallationProgressListener installationProgressListener = this.installationProgressListener;
        PermissionResultCallback permissionResultCallback = installationProgressListener.sensorLookupCallback.permissionResultCallback;
        // The bda is read from the permission callback shared by the whole chain, so the report
        // names the device being installed.
        permissionResultCallback.sensorInstallTimer.resultCallback.onResult(this.message, installationProgressListener.airpair, permissionResultCallback.bda, null, null, null);
    }
}
