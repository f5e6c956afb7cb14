/*
 * Runs on the UI thread to pass an installer failure message to the result callback, together with
 * the airpair held by the listener and the device bda; owner, car label and tire label stay null.
 */
package app.document;

class ErrorMessageRunnableAlt implements Runnable {
    final InstallationProgressListenerAlt installationProgressListenerAlt;
    final String message;

    ErrorMessageRunnableAlt(InstallationProgressListenerAlt installationProgressListenerAlt, String message) {
        this.installationProgressListenerAlt = installationProgressListenerAlt;
        this.message = message;
    }

    @Override
    public void run() {
        InstallationProgressListenerAlt installationProgressListenerAlt = this.installationProgressListenerAlt;
        PermissionResultCallback permissionResultCallback = installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback;
        // Message and airpair are final fields, so the report carries the values from the moment
        // of failure, not from when the UI thread runs it.
        permissionResultCallback.sensorInstallTimer.resultCallback.onResult(this.message, installationProgressListenerAlt.airpair, permissionResultCallback.bda, null, null, null);
    }
}
