/*
 * Maps SensorInstaller events for the P2 path onto the timer's progress listener and result
 * callback. Progress goes to 40 when notification is enabled, 60 on air pairing and 80 on owned by
 * user, and InstallInfoRunnable later sends 100; each step is skipped when no progress listener is
 * set. Failure, connection and completion are posted to the current activity's UI thread.
 * Completion hands firmware, hardware, secret key and the signal value to InstallInfoRunnable.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;

import app.ble.SensorInstaller;
import app.document.SensorInstallTimer2.ConnectedLogAltRunnable;

class InstallProgressListener implements SensorInstaller.InstallCallback {

        final FirmwareCheckCallback firmwareCheck;
        /**
         * Kept so that failure reports can include the airpair read before installing.
         */
        final String airpair;

        InstallProgressListener(FirmwareCheckCallback firmwareCheck, String airpair) {
            this.firmwareCheck = firmwareCheck;
            this.airpair = airpair;
        }

        @Override
        public void onFailure(final String message) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ShowInstallMessageRunnable(this, message));
        }

        @Override
        public void onOwnedByUser() {
            if (firmwareCheck.bluetoothCheck.timer.progressListener != null) {
                firmwareCheck.bluetoothCheck.timer.progressListener.onProgress(80, 100);
            }
        }

        @Override
        public void onNotificationEnabled() {
            if (firmwareCheck.bluetoothCheck.timer.progressListener != null) {
                firmwareCheck.bluetoothCheck.timer.progressListener.onProgress(40, 100);
            }
        }

        @Override
        public void onConnected() {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ConnectedLogAltRunnable(this));
        }

        @Override
        public void onAirPaired() {
            if (firmwareCheck.bluetoothCheck.timer.progressListener != null) {
                firmwareCheck.bluetoothCheck.timer.progressListener.onProgress(60, 100);
            }
        }

        @Override
        public void onInstallDone(final String firmware, final String hardware, final String secretKey, final int signalPlus) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new InstallInfoRunnable(this, firmware, hardware, secretKey, signalPlus));
        }
    }
