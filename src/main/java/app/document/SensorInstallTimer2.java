/*
 * Runs a second install flow for tire sensors. The countdown reports elapsed time, and onFinish
 * takes the strongest scan from the shared InstallationHelper.bestScan and hands its colon-free
 * address to a server version check. After that check, DirectInstallCallback handles the install
 * check result, GattCallback follows the SensorInstaller stages, SensorInfoRunnable builds the
 * record on the main thread and SensorSaveCallback finishes the save. bestScan is read again at
 * several of these steps, so each one uses whatever scan that field holds when it runs.
 */
package app.document;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Counts down the scan window, reports progress on each tick, and when time runs out passes the
 * strongest scan to the server check. Every outcome ends in callback or sensorCallback.
 * <p>
 * Second install flow. Nested classes reach the timer's fields through explicit back references
 * (check, then direct, then gatt, then the runnables). Known sensors are reported as installed.
 * New ones are installed over GATT and saved with the configured sensorType and key. Progress here
 * uses a 100 scale: 20, 40, 60, 80, then 100.
 */
class SensorInstallTimer2 extends CountDownTimer {

    /**
     * May be null, and each use is checked. Ticks use an 8000 total while the GATT stages use 100,
     * and each call passes its own total.
     */
    final InstallationHelper.ProgressListener progressListener;
    /**
     * Given to SensorInstaller, stored as the record's type, and compared with "FT+" for signal
     * plus.
     */
    final String sensorType;
    /**
     * Gets failures and the installed report, message first; slots that do not apply are null.
     */
    final InstallationHelper.ResultCallback callback;
    final Context context;
    /**
     * Used where the car id goes: the installer's third argument and the first argument of
     * createSensor.
     */
    final String address;
    /**
     * Tire position for the installer, the record, sensorCallback and the failure label.
     */
    final int position;
    /**
     * Stored as the saved record's key; it is not passed to SensorInstaller.
     */
    final String key;
    /**
     * Receives the saved record once it is cached.
     */
    final InstallationHelper.SensorCallback sensorCallback;

    SensorInstallTimer2(long millisInFuture, long countDownInterval, InstallationHelper.ProgressListener progressListener, String sensorType, InstallationHelper.ResultCallback callback, Context context, String address, int position, String key, InstallationHelper.SensorCallback sensorCallback) {
        super(millisInFuture, countDownInterval);
        this.progressListener = progressListener;
        this.sensorType = sensorType;
        this.callback = callback;
        this.context = context;
        this.address = address;
        this.position = position;
        this.key = key;
        this.sensorCallback = sensorCallback;
    }

    @Override
    public void onFinish() {
        // Scanning stops before the best result is read.
        BleUtils.stopScan();
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.checking_internet_connection));
        if (InstallationHelper.bestScan != null) {
            // Colons are removed, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; this is the mac
            // carried on through BluetoothCheckCallback.
            String mac = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
            Log.e("Install BDA", mac);
            // The flow continues in BluetoothCheckCallback, which gets this timer and the address.
            ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new BluetoothCheckCallback(this, mac));
        } else {
            // No scan was captured, so the unknown-install message names the tire position.
            callback.onResult(String.format(FoboApplication.instance.getString(R.string.error_unknown_install), Sensor.getLabel(position, false)), null, null, null, null, null);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (progressListener != null) {
            // E.g. with 2500 ms left this reports 5500 of 8000.
            progressListener.onProgress((int) (8000 - millisUntilFinished), 8000);
        }
    }

    /**
     * This posts to the UI thread twice before reporting 20/100.
     */
    static class ConnectedLogAltRunnable implements Runnable {
        /**
         * Its chain listener.firmwareCheck.bluetoothCheck.timer leads back to the timer whose
         * progressListener gets the 20.
         */
        private final InstallProgressListener listener;

        ConnectedLogAltRunnable(InstallProgressListener listener) {
            this.listener = listener;
        }
        @Override
        public void run() {
            Log.e("InstallationHelper", "run: onConnected");
            // When run on the main thread, this second post runs only after the current message
            // finishes, so the 20 is reported one message later.
            new Handler(Looper.getMainLooper()).post(new ProgressTwentyAltRunnable(this));
        }

        private class ProgressTwentyAltRunnable implements Runnable {
            private final ConnectedLogAltRunnable connected;

            ProgressTwentyAltRunnable(ConnectedLogAltRunnable connected) {
                this.connected = connected;
            }
            @Override
            public void run() {
                Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
                if (connected.listener.firmwareCheck.bluetoothCheck.timer.progressListener != null) {
                    connected.listener.firmwareCheck.bluetoothCheck.timer.progressListener.onProgress(20, 100);
                }
            }
        }
    }

    /**
     * Handles the install check for one device. Its bda is only searched for the "E0FB"
     * marker; check.mac is the device address used for lookups, the record and callbacks.
     */
    static class DirectInstallCallback implements DocumentHelper.BooleanCallback {
        private final BluetoothCheckCallback check;
        private final String bda;

        DirectInstallCallback(BluetoothCheckCallback check, String bda) {
            this.check = check;
            this.bda = bda;
        }

        @Override
        public void onResult(boolean isExist) {
            // A registered address is reported with car, owner and tire label when the local
            // sensor list has it, otherwise as failed with only the address.
            if (isExist) {
                if (Sensor.getSensorList().containsKey(check.mac)) {
                    Sensor sensor = Sensor.getInstance(check.mac);
                    InCar car = InCar.getInstance(sensor.getIncarId());
                    String name;
                    // An absent or empty car name falls back to the car id.
                    if (car != null && car.getName() != null && !car.getName().equals("")){
                        name = car.getName();
                    }else{
                        name = sensor.getIncarId();
                    }

                    check.timer.callback.onResult(FoboApplication.instance.getString(R.string.app__install__sensor_installed), sensor.getIncarId(), check.mac, sensor.getOwner(), name , Sensor.getTirePositionLabel(sensor.getTirePosition()));
                } else {
                    check.timer.callback.onResult(FoboApplication.instance.getString(R.string.app__install__failed), null, check.mac, null, null, null);
                }
            } else { // !isExist
                // Not registered: the airpair text is taken from the scan, then the GATT install
                // starts.
                String airpairBda = "";

                if (bda.contains("E0FB")) {
                    // The text position just after the marker, halved, is the byte offset; 16
                    // bytes from there become the string. E.g. marker at 20 gives 24 and bytes 12
                    // to 27. copyOfRange pads with zeros past the record's end, and the bytes are
                    // read with the platform default charset.
                    int index = bda.indexOf("E0FB") + 4;
                    byte[] airpairBytes = Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), index / 2, index / 2 + 16);
                    airpairBda = new String(airpairBytes);
                }

                // Compared with the other timer, the installer gets airpairBda second, false as
                // its flag, no scan data and a constant key. The same airpairBda is kept on
                // GattCallback so failure reports can carry it.
                new SensorInstaller(check.timer.context, airpairBda, check.timer.address, check.timer.sensorType, check.timer.position, false, null, "0000000000000000", InstallationHelper.bestScan.getDevice(), new GattCallback(this, airpairBda));
            }
        }

        class GattCallback implements SensorInstaller.InstallCallback {
            final DirectInstallCallback direct;

            /**
             * The airpair text, sent in the second slot of failure reports.
             */
            final String bda;

            GattCallback(DirectInstallCallback direct, String bda) {
                this.direct = direct;
                this.bda = bda;
            }

            @Override
            public void onFailure(String message) {
                // The failure message reaches callback on the main thread.
                new Handler(Looper.getMainLooper()).post(new ReportMessageRunnable(this, message));
            }

            @Override
            public void onNotificationEnabled() {
                if (direct.check.timer.progressListener != null) {
                    // The 40, 60 and 80 stages report on whatever thread SensorInstaller calls
                    // from; onConnected's 20 is posted to the main thread.
                    direct.check.timer.progressListener.onProgress(40, 100);
                }
            }

            @Override
            public void onAirPaired() {
                if (direct.check.timer.progressListener != null) {
                    direct.check.timer.progressListener.onProgress(60, 100);
                }
            }

            @Override
            public void onOwnedByUser() {
                if (direct.check.timer.progressListener != null) {
                    direct.check.timer.progressListener.onProgress(80, 100);
                }
            }

            @Override
            public void onConnected() {
                // Two posts happen before 20 is reported, as in ConnectedLogAltRunnable.
                new Handler(Looper.getMainLooper()).post(new ConnectedLogRunnable(this));
            }

            private class ReportMessageRunnable implements Runnable {
                private final GattCallback gatt;
                private final String message;

                ReportMessageRunnable(GattCallback gatt, String message) {
                    this.gatt = gatt;
                    this.message = message;
                }

                @Override
                public void run() {
                    // Reports the installer's message with the airpair text and the address.
                    gatt.direct.check.timer.callback.onResult(message, gatt.bda, gatt.direct.check.mac, null, null, null);
                }
            }

            private class ConnectedLogRunnable implements Runnable {
                private final GattCallback gatt;

                ConnectedLogRunnable(GattCallback gatt) {
                    this.gatt = gatt;
                }

                @Override
                public void run() {
                    Log.e("InstallationHelper", "run: onConnected");
                    new Handler(Looper.getMainLooper()).post(new ProgressTwentyRunnable(this));
                }

                private class ProgressTwentyRunnable implements Runnable {
                    private final ConnectedLogRunnable connected;

                    ProgressTwentyRunnable(ConnectedLogRunnable connected) {
                        this.connected = connected;
                    }

                    @Override
                    public void run() {
                        Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
                        if (connected.gatt.direct.check.timer.progressListener != null) {
                            connected.gatt.direct.check.timer.progressListener.onProgress(20, 100);
                        }
                    }
                }
            }

            @Override
            public void onInstallDone(final String firmware, final String hardware, final String secretKey, final int signal) {
                // The results are processed on the UI thread.
                new Handler(Looper.getMainLooper()).post(new SensorInfoRunnable(this, firmware, hardware, secretKey, signal));
            }

            private class SensorInfoRunnable implements Runnable {
                private final GattCallback gatt;
                private final String firmware;
                private final String hardware;
                private final String secretKey;
                private final int signal;

                SensorInfoRunnable(GattCallback gatt, String firmware, String hardware, String secretKey, int signal) {
                    this.gatt = gatt;
                    this.firmware = firmware;
                    this.hardware = hardware;
                    this.secretKey = secretKey;
                    this.signal = signal;
                }

                @Override
                public void run() {
                    Log.e("InstallationHelper", "run: onInstallationDone firmware = " + firmware + ", hardware = " + hardware);

                    // Same decoding as the other timer: byte 18 is temperature plus 50, and bytes
                    // 19 and 20 form a big-endian word with pressure in the low 10 bits and
                    // battery hundreds in the top 6. E.g. 0x50, 0x0C, 0x64 give 30, 100 and 300.
                    byte[] val = new byte[4];
                    byte[] bytes = InstallationHelper.bestScan.getScanRecord().getBytes();
                    System.arraycopy(bytes, 17, val, 0, 4);

                    int value = ((val[2] & 0xFF) * 256) + (val[3] & 0xFF);
                    int temperature = (val[1] & 0xFF) - 50;
                    int pressure = value & 0x3ff;
                    int battery = (value >> 10) * 100;
                    Log.e("InstallationHelper", "getInfo: temperature = " + temperature + ", battery = " + battery + ", pressure = " + pressure);

                    // address fills the car-id slot and mac the sensor address.
                    final Sensor sensor = InstallationHelper.createSensor(gatt.direct.check.timer.address, gatt.direct.check.mac, gatt.direct.check.timer.position, false);
                    // The type comes from sensorType here, unlike the other timer's fixed FT+.
                    sensor.setType(gatt.direct.check.timer.sensorType);
                    sensor.setKey(gatt.direct.check.timer.key);
                    String airpairBda = "";
                    // Recomputed as in onResult, from whatever bestScan holds now.
                    if (gatt.direct.bda.contains("E0FB")) {
                        int index = gatt.direct.bda.indexOf("E0FB") + 4;
                        byte[] airpairBytes = Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), index / 2, index / 2 + 16);
                        airpairBda = new String(airpairBytes);
                    }
                    sensor.setAirpair(airpairBda);
                    sensor.setTemperature(temperature);
                    // 701 and up, or 0 to 30, become 0; 700 and 31 stay.
                    if (pressure >= 701 || (pressure <= 30 && pressure >= 0)) {
                        pressure = 0;
                    }
                    sensor.setPressure(pressure);
                    sensor.setBattery(battery);
                    sensor.setIsRotating(0);
                    sensor.setAlertType(Sensor.checkAlertType(sensor));
                    sensor.setFirmware(firmware);
                    sensor.setHardware(hardware);
                    sensor.setSecretKey(secretKey);

                    if (gatt.direct.check.timer.sensorType.equals("FT+")) {
                        // Signal plus needs sensorType FT+ and a signal above 800.
                        sensor.setSignalPlus(signal > 800 ? true : false);
                    } else {
                        sensor.setSignalPlus(false);
                    }

                    if (gatt.direct.check.timer.progressListener != null) {
                        // Full progress is reported before the save result is known.
                        gatt.direct.check.timer.progressListener.onProgress(100, 100);  // 100% loading
                    }

                    // SensorSaveCallback gets this runnable and the record, so each outcome can
                    // reach the timer and the sensor.
                    DocumentHelper.saveSensorDocument(sensor, true, new SensorSaveCallback(this, sensor));
                }

                private class SensorSaveCallback implements DocumentHelper.ResultCallback {
                    private final SensorInfoRunnable info;
                    private final Sensor sensor;

                    SensorSaveCallback(SensorInfoRunnable info, Sensor sensor) {
                        this.info = info;
                        this.sensor = sensor;
                    }

                    @Override
                    public void onError(String message) {
                        // The save message is passed on with the address.
                        info.gatt.direct.check.timer.callback.onResult(message, null, info.gatt.direct.check.mac, null, null, null);
                    }

                    @Override
                    public void onUnauthorized() {
                        // With no current activity nothing happens and callback is not called.
                        if (FoboApplication.instance.getCurrentActivity() != null) {
                            new Handler(Looper.getMainLooper()).post(new NavigateHomeAfterSaveRunnable(this));
                        }
                    }

                    @Override
                    public void onNoInternetConnection() {
                        String message = FoboApplication.instance.getString(R.string.app__info__network_error);
                        info.gatt.direct.check.timer.callback.onResult(message, null, null, null, null, null);
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("InstallationHelper", "onSuccess: sensor added " + sensor.getBda());
                        // Order: cache, update BLE state for the address, recheck repost data,
                        // then sensorCallback.
                        CacheMemoryHelper.storeSensor(sensor);
                        BleUtils.updateSensor(sensor.getBda(), true);

                        DocumentHelper.checkRepostData();
                        info.gatt.direct.check.timer.sensorCallback.onSensorFound(
                                    sensor.getBda(), info.gatt.direct.check.timer.position, sensor);
                    }

                    private class NavigateHomeAfterSaveRunnable implements Runnable {
                        private final SensorSaveCallback saveCallback;

                        NavigateHomeAfterSaveRunnable(SensorSaveCallback saveCallback) {
                            this.saveCallback = saveCallback;
                        }

                        @Override
                        public void run() {
                            // BLE reset and GPS stop come before logout, all on the main thread.
                            BleUtils.reset();
                            MileageHelper.stopGps();
                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    }
                }

            }
        }

        private class NavigateHomeAfterFailRunnable implements Runnable {
            private final DirectInstallCallback direct;

            NavigateHomeAfterFailRunnable(DirectInstallCallback direct) {
                this.direct = direct;
            }

            @Override
            public void run() {
                BleUtils.reset();
                MileageHelper.stopGps();
                ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
            }
        }

        @Override
        public void onFailure(String message) {
            // The check's own message is passed on with no address.
            check.timer.callback.onResult(message, null, null, null, null, null);
        }

        @Override
        public void onNoInternetConnection() {
            String message = FoboApplication.instance.getString(R.string.app__info__network_error);
            check.timer.callback.onResult(message, null, null, null, null, null);
        }

        @Override
        public void onCancel() {
            // A cancelled check logs out on the main thread when an activity is current; otherwise
            // nothing is reported.
            if (FoboApplication.instance.getCurrentActivity() != null) {
                new Handler(Looper.getMainLooper()).post(new NavigateHomeAfterFailRunnable(this));
            }
        }
    }
}
