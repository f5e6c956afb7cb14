/*
 * Posted to the UI thread when SensorInstaller reports failure. It forwards the installer's
 * message to the timer's result callback with the airpair and mac, leaving the owner, vehicle and
 * position null.
 */
package app.document;

class ShowInstallMessageRunnable implements Runnable {

        private final InstallProgressListener installProgress;
        private final String message;

        ShowInstallMessageRunnable(InstallProgressListener installProgress, String message) {
            this.installProgress = installProgress;
            this.message = message;
        }

        @Override
        public void run() {
            installProgress.firmwareCheck.bluetoothCheck.timer.callback.onResult(message, installProgress.airpair, installProgress.firmwareCheck.bluetoothCheck.mac, null, null, null);
        }
    }
