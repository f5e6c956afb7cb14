/*
 * Runs the install, pairing and rotation flows over Bluetooth LE and the hub server. Every flow
 * starts with an install scan that resets and then fills the shared static bestScan and minRssi. A
 * timer then runs for SCAN_MILLIS in TICK_MILLIS steps and acts on the pick. Only one flow should
 * scan at a time, since starting another resets the previous flow's pick. installInCar adds a
 * server ownership check, a device-info read and a pairing, in that order, and leaves the new car
 * in installedInCar. Failures go to ResultCallback, with null for every detail a failure does not
 * use.
 */
package app.document;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.CountDownTimer;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import app.ble.CarPairing;
import app.ble.DeviceInfoReader;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Entry points of the install flows. Each one scans for 8 seconds, keeping the strongest result in
 * bestScan (its RSSI in minRssi), and then hands it to the timer of its flow, which reports
 * through the callbacks given here.
 */
public abstract class InstallationHelper {

    /**
     * With 100 ms ticks, the progress listener of a flow gets roughly 80 updates over these 8
     * seconds.
     */
    private static final long SCAN_MILLIS = 8000;
    private static final long TICK_MILLIS = 100;

    /** The strongest result of the running or last install scan, and its RSSI. */
    public static ScanResult bestScan;
    public static int minRssi;
    /** The car that installInCar built for the unit it paired last (ProgressUtils releases it). */
    public static InCar installedInCar;

    public interface SensorCallback {
        void onSensorFound(String bda, int tirePosition, Sensor sensor);
    }

    public interface ProgressListener {
        void onProgress(int progress, int total);
    }

    /**
     * A failure: the message, then up to five details (car id, BDA, owner, name, position). For a
     * unit that another account owns, installInCar passes the owner's email first.
     */
    public interface ResultCallback {
        void onResult(String message, String value1, String value2, String value3, String value4, String value5);
    }

    public interface BooleanCallback {
        void onResult(Boolean isPending, String tireData);
    }

    public interface InstallCallback {
        /**
         * checkSensors holds the reordered ids of the unit's filled tire slots, while
         * sensorFrontTire and sensorRearTire are the unit's id strings exactly as read.
         */
        void onInstalled(String docId, InCar newInCar, ArrayList checkSensors, String sensorFrontTire, String sensorRearTire);
    }

    public interface SensorListCallback {
        /**
         * validSensors keeps the input order, minus the sensors dropped by the check.
         */
        void onSensorsChecked(ArrayList validSensors);
    }

    public interface TypeCallback {
        void onType(int responseCode, String type);
    }

    /** Starts the install scan: for the device mac, or for every device when mac is null. */
    private static void scanNearest(String mac) {
        // Cleared first so a timer's onFinish never sees a result left over from an earlier flow.
        bestScan = null;
        // Any real RSSI beats -127, although the first result is taken anyway because bestScan is
        // null.
        minRssi = -127;
        BleUtils.scanForDevice(mac, new BleUtils.ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                // Keeps the strongest signal. RSSI is negative, so -55 replaces -70, and a tie
                // keeps the earlier result.
                if (bestScan == null || result.getRssi() > minRssi) {
                    bestScan = result;
                    minRssi = result.getRssi();
                }
            }

            // Scan failure and denied permission are ignored here, so the flow's timer simply
            // finishes with bestScan null.
            @Override
            public void onScanFailed() {
            }

            @Override
            public void onPermissionDenied() {
            }
        });
    }

    /**
     * Installs a sensor at position of the car, replacing sensor (the one there before); the new
     * sensor takes key.
     */
    public static void installSensor(Activity activity, String carId, int position, String inCarAddress, String key, Sensor sensor, SensorCallback sensorCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        scanNearest(null);
        // scanNearest runs before the timer starts, so the timer never works from the previous
        // flow's pick.
        new SensorInstallTimer(SCAN_MILLIS, TICK_MILLIS, progressListener, resultCallback, carId, InCar.getInstance(carId).getIncarType(), activity, position, key, sensor, sensorCallback).start();
    }

    /**
     * Installs a new sensor at position of the car, which takes key; sensors holds the car's
     * sensors by position.
     */
    public static void installSensors(Activity activity, String carId, int position, Map sensors, String inCarAddress, String key, SensorCallback sensorCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        scanNearest(null);
        new SensorInstallTimer2(SCAN_MILLIS, TICK_MILLIS, progressListener, InCar.getInstance(carId).getIncarType(), resultCallback, activity, carId, position, key, sensorCallback).start();
    }

    /** Installs a spare-tire sensor; data is the encoded pressure limits written to it. */
    public static void scanSpareTire(Activity activity, String inCarId, String name, int position, String sensorType, String key, byte[] data, SensorCallback sensorCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        scanNearest(null);
        new InstallScanTimer(SCAN_MILLIS, TICK_MILLIS, progressListener, activity, resultCallback, inCarId, name, position, key, sensorCallback, sensorType, data).start();
    }

    /** Connects to the car's in-car unit and writes its settings, or releases it when installing is true. */
    public static void scanAndSyncInCar(Activity activity, InCar inCar, boolean installing, BooleanCallback booleanCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        // Only the unit's own address is scanned for, so bestScan ends up as that unit or null.
        scanNearest(inCar.getBda());
        new InCarInstallTimer(SCAN_MILLIS, TICK_MILLIS, progressListener, inCar, activity, installing, resultCallback, booleanCallback).start();
    }

    /** Scans for the sensor bda before releasing it with its secret key. */
    public static void scanSensorByPreamble(Context context, String bda, String secretKey, Sensor sensor, SensorCallback sensorCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        // bda goes to SensorScanTimer rather than to the scan, so bestScan may be any nearby
        // device.
        scanNearest(null);
        new SensorScanTimer(SCAN_MILLIS, TICK_MILLIS, progressListener, bda, context, sensor, secretKey, sensorCallback, resultCallback).start();
    }

    /** Scans for the spare sensor bda and writes its pressure limits (packed) to it. */
    public static void scanSensorWithData(Activity activity, String inCarId, String bda, String secretKey, String sensorType, long pressureLimits, Sensor sensor, SensorCallback sensorCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        byte[] limits = new byte[8];
        // Packs the long low byte first, so 0x0A0B becomes {0x0B, 0x0A, 0, 0, 0, 0, 0, 0}. The
        // cast keeps the low 8 bits of each shift.
        for (int i = 0; i < 8; i++) limits[i] = (byte) (pressureLimits >> (8 * i));
        scanNearest(null);
        new ScanTimer(SCAN_MILLIS, TICK_MILLIS, progressListener, activity, bda, inCarId, sensorType, limits, secretKey, sensor, sensorCallback, resultCallback).start();
    }

    /** Scans for the sensor bda at position and pairs it, with signal plus or not. */
    public static void scanNearestSensor(Activity activity, String bda, int position, Sensor sensor, boolean signalPlus, SensorCallback sensorCallback, ProgressListener progressListener, ResultCallback resultCallback) {
        scanNearest(null);
        // As with the other flows, the scan is not limited to bda; position and signalPlus go to
        // PairingTimer.
        new PairingTimer(SCAN_MILLIS, TICK_MILLIS, progressListener, bda, activity, sensor, position, signalPlus, sensorCallback, resultCallback).start();
    }

    /**
     * Finds which sensor of the car now sits at position: the strongest one of the car's sensors
     * not in rotatedSensors, reported with its former position.
     */
    public static void scanSensor(Activity activity, final InCar inCar, final int position, final ArrayList<String> rotatedSensors, final SensorCallback sensorCallback, final ProgressListener progressListener, final ResultCallback resultCallback) {
        // Resets the shared pick itself instead of calling scanNearest, because this scan needs
        // its own filter.
        bestScan = null;
        minRssi = -127;
        BleUtils.scanForDevice(null, new BleUtils.ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                // Addresses are compared without colons, the form in which the car's sensor map
                // and rotatedSensors are matched here.
                String bda = result.getDevice().getAddress().replace(":", "");
                // Only sensors of this car that are not yet placed in the rotation count, and the
                // strongest of them wins as in scanNearest. Any other device is ignored, however
                // close.
                if (inCar.getSensors().containsValue(bda) && !rotatedSensors.contains(bda) && (bestScan == null || result.getRssi() > minRssi)) {
                    bestScan = result;
                    minRssi = result.getRssi();
                }
            }

            @Override
            public void onScanFailed() {
            }

            @Override
            public void onPermissionDenied() {
            }
        });
        new CountDownTimer(SCAN_MILLIS, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Reports elapsed time: with 6000 ms left, the call is onProgress(2000, 8000).
                if (progressListener != null) progressListener.onProgress((int) (SCAN_MILLIS - millisUntilFinished), (int) SCAN_MILLIS);
            }

            @Override
            public void onFinish() {
                BleUtils.stopScan();
                if (bestScan != null) {
                    String bda = bestScan.getDevice().getAddress().replace(":", "");
                    Sensor sensor = Sensor.getInstance(bda);
                    // The reported position comes from the stored sensor record; the position
                    // argument is only used in the failure message.
                    sensorCallback.onSensorFound(bda, sensor.getTirePosition(), sensor);
                } else {
                    // When no matching sensor was seen, the message names the searched position
                    // through Sensor.getLabel with false.
                    resultCallback.onResult(String.format(FoboApplication.instance.getString(R.string.sensor_cannot_be_found), Sensor.getLabel(position, false)), null, null, null, null, null);
                }
            }
        }.start();
    }

    /**
     * Finds the nearest in-car unit, asks the server whether another account owns it (then reports
     * err_inCarFoundOwnedByUser with the owner's email), reads its firmware and hardware, pairs it
     * and reads the tire ids it holds. The new car takes the unit's address as its id and airpair,
     * and the in-car type of its firmware; checkSensors lists the sensors the unit names.
     */
    public static void installInCar(final Activity activity, final InstallCallback installCallback, final ProgressListener progressListener, final ResultCallback resultCallback) {
        scanNearest(null);
        new CountDownTimer(SCAN_MILLIS, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (progressListener != null) progressListener.onProgress((int) (SCAN_MILLIS - millisUntilFinished), (int) SCAN_MILLIS);
            }

            @Override
            public void onFinish() {
                BleUtils.stopScan();
                // Rejects a weak signal as well as none: the best RSSI must be at least -50, so
                // -60 fails with the same message as an empty scan.
                if (bestScan == null || minRssi < -50) {
                    resultCallback.onResult(FoboApplication.instance.getString(R.string.sensor_check_no_sensors_no_install), null, null, null, null, null);
                    return;
                }
                final BluetoothDevice device = bestScan.getDevice();
                // The colon-free address becomes the document id and is also the bda sent in the
                // ownership check.
                final String docId = device.getAddress().replace(":", "");
                // The token is read from preferences on each call, and an empty default is sent
                // when none is stored.
                String url = FoboApplication.hubUrl + "/v1/check-install?token=" + FoboApplication.instance.getStringPreference("APP_TOKEN", "") + "&search=0&bda=" + docId;
                ApiClient.prepareWithContext(activity);
                ApiClient.sendGet(activity, url, new JSONObject(), response -> {
                    String owner = response.optString("owner", "");
                    // Blocks only when the unit is installed and has a non-empty owner that
                    // differs from this user, compared without case. An installed unit with no
                    // owner, or one of this user's own units, goes on to pairing.
                    if (response.optBoolean("installed") && !owner.isEmpty() && !owner.equalsIgnoreCase(UserPrefs.getEmail())) {
                        resultCallback.onResult(FoboApplication.instance.getString(R.string.err_inCarFoundOwnedByUser), owner, null, null, null, null);
                    } else {
                        readAndPair(activity, device, docId, installCallback, resultCallback);
                    }
                }, (VolleyError error) -> resultCallback.onResult(FoboApplication.instance.getString(R.string.network_error), null, null, null, null, null), null);
            }
        }.start();
    }

    /** Reads the unit's firmware and hardware, then pairs it and reads its tire ids. */
    private static void readAndPair(final Activity activity, final BluetoothDevice device, final String docId, final InstallCallback installCallback, final ResultCallback resultCallback) {
        // Array slots let the anonymous listener fill firmware [0] and hardware [1]. They stay
        // empty if a read never arrives, and parseIncarType then gives FT2.
        final String[] info = {"", ""};
        DeviceInfoReader.readDeviceInfo(activity, device, new DeviceInfoReader.DeviceInfoListener() {
            @Override
            public void onHardwareRead(String hardware) {
                info[1] = hardware;
            }

            @Override
            public void onFirmwareRead(String firmware) {
                info[0] = firmware;
            }

            @Override
            public void onConnectionResult(boolean success) {
                // the reader disconnects once both are read; the pairing takes the next connection
                if (!success) pair(activity, device, docId, info[0], info[1], installCallback, resultCallback);
            }

            @Override
            public void onFailure() {
                // A read failure ends the flow here, and pairing is not tried.
                resultCallback.onResult(FoboApplication.instance.getString(R.string.gatt_error), null, null, null, null, null);
            }
        });
    }

    private static void pair(final Activity activity, BluetoothDevice device, final String docId, final String firmware, final String hardware, final InstallCallback installCallback, final ResultCallback resultCallback) {
        // Only tire ids, an existing connection and errors are acted on; the other pairing events
        // are ignored.
        CarPairing.connect(activity, device, "", docId, new CarPairing.PairingListener() {
            @Override
            public void setConnected(boolean connected) {
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onNotificationsEnabled() {
            }

            @Override
            public void onAlreadyConnected() {
                // An existing connection to the unit ends the install with the same message as a
                // failed scan.
                resultCallback.onResult(FoboApplication.instance.getString(R.string.sensor_check_no_sensors_no_install), null, null, null, null, null);
            }

            @Override
            public void onTireIdsRead(String front, String rear) {
                ArrayList<String> checkSensors = new ArrayList<>();
                for (String wheels : new String[]{front, rear}) {
                    // Each id string holds up to two 12-character ids, at offsets 0 and 14, and
                    // the loop stops at i = 28 or when fewer than 12 characters remain. A
                    // 26-character string yields two ids, a 12-character one yields one, and a
                    // shorter one yields none.
                    for (int i = 0; i + 12 <= wheels.length() && i <= 14; i += 14) {
                        // A slot that starts with twelve F characters is skipped. Each other id is
                        // reordered in 2-character groups by rearrangeString before it is listed.
                        if (!wheels.startsWith("FFFFFFFFFFFF", i)) checkSensors.add(rearrangeString(wheels.substring(i, i + 12), 0, 12, 2));
                    }
                }
                InCar newInCar = new InCar();
                // Id, BDA and airpair all take the colon-free unit address.
                newInCar.setId(docId);
                newInCar.setBda(docId);
                newInCar.setAirpair(docId);
                newInCar.setFirmware(firmware);
                newInCar.setHardware(hardware);
                // The in-car type follows from the firmware read before pairing.
                newInCar.setIncarType(parseIncarType(firmware));
                newInCar.setOwner(UserPrefs.getEmail());
                // Timestamps are Unix seconds, from milliseconds divided by 1000.
                newInCar.setCreatedTimestamp(new Date().getTime() / 1000);
                newInCar.setLastSeenTimestamp(new Date().getTime() / 1000);
                // Set before the callback, so code run from onInstalled already finds the new car
                // here.
                installedInCar = newInCar;
                installCallback.onInstalled(docId, newInCar, checkSensors, front, rear);
            }

            @Override
            public void onPaired() {
            }

            @Override
            public void onError(String message) {
                // Pairing errors pass CarPairing's own message through unchanged.
                resultCallback.onResult(message, null, null, null, null, null);
            }
        });
    }

    /** Keeps the sensors that no other account holds: not installed, or already this user's. */
    public static void checkValidSensors(final ArrayList sensors, final SensorListCallback callback) {
        // Starts the chain at index 0 with an empty result list, so an empty input calls back at
        // once with an empty list.
        checkValidSensors(sensors, 0, new ArrayList(), callback);
    }

    private static void checkValidSensors(final ArrayList sensors, final int index, final ArrayList valid, final SensorListCallback callback) {
        // Checks one sensor at a time: each answer starts the next index, and the callback fires
        // only after every index is done.
        if (index >= sensors.size()) {
            callback.onSensorsChecked(valid);
            return;
        }
        final String bda = (String) sensors.get(index);
        DocumentHelper.checkInstall(bda, "", 1, new DocumentHelper.BooleanCallback() {
            @Override
            public void onResult(boolean installed) {
                // A sensor installed on some account is still kept when it is in this user's local
                // sensor list.
                if (!installed || Sensor.getSensorList().containsKey(bda)) valid.add(bda);
                checkValidSensors(sensors, index + 1, valid, callback);
            }

            @Override
            public void onFailure(String error) {
                // A failed, cancelled or offline check drops that sensor but lets the rest be
                // checked.
                checkValidSensors(sensors, index + 1, valid, callback);
            }

            @Override
            public void onCancel() {
                checkValidSensors(sensors, index + 1, valid, callback);
            }

            @Override
            public void onNoInternetConnection() {
                checkValidSensors(sensors, index + 1, valid, callback);
            }
        });
    }

    /** Asks the server for the type of the sensor bda: onType(200, type), or the HTTP code and null. */
    public static void fetchSensorType(Context context, String bda, final TypeCallback callback) {
        String url = FoboApplication.hubUrl + "/v1/sensor-type?token=" + FoboApplication.instance.getStringPreference("APP_TOKEN", "") + "&bda=" + bda;
        ApiClient.prepareWithContext(context);
        // A 200 reply without a type field gives null. Status 0 means the failure came with no
        // HTTP response, as with no connection.
        ApiClient.sendGet(context, url, new JSONObject(), response -> callback.onType(200, response.optString("type", null)),
                (VolleyError error) -> callback.onType(error.networkResponse != null ? error.networkResponse.statusCode : 0, null), null);
    }

    /** A new sensor record of the user for the car at tirePosition, seen now. */
    public static Sensor createSensor(String inCarId, String bda, int tirePosition, boolean isSpare) {
        Sensor sensor = new Sensor();
        sensor.setBda(bda);
        sensor.setIncarId(inCarId);
        // Seconds since the epoch, like the car timestamps set in pair.
        sensor.setCreatedTimestamp(new Date().getTime() / 1000);
        sensor.setLastSeenTimestamp(new Date().getTime() / 1000);
        sensor.setStatus(1);
        sensor.setOwner(UserPrefs.getEmail());
        sensor.setIsSpare(isSpare);
        sensor.setTirePosition(tirePosition);
        sensor.setTireId(0);
        return sensor;
    }

    /** Reverses the groups of step characters between start and end, e.g. an address's byte order. */
    public static String rearrangeString(String value, int start, int end, int step) {
        // Delegates to CipherHelper.reverseByteOrder with the same arguments; pair calls it with
        // start 0, end 12 and step 2.
        return CipherHelper.reverseByteOrder(value, start, end, step);
    }

    /** "AABBCCDDEEFF" (or already with colons) as "AA:BB:CC:DD:EE:FF". */
    public static String formatMacAddress(String bda) {
        // Colons are removed and letters are upper-cased first, so input with or without colons
        // gives the same output.
        String hex = bda.replace(":", "").toUpperCase();
        StringBuilder mac = new StringBuilder();
        // An odd length leaves a single character at the end, so "ABC" gives "AB:C".
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) mac.append(':');
            mac.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return mac.toString();
    }

    /** The in-car type of a firmware version: FT, FT+ or P2, else FT2. */
    public static String parseIncarType(String firmware) {
        // Tested in order and by substring, so the first match wins; a firmware containing none of
        // them gives FT2.
        if (firmware.contains("FTR_SSR_R01")) return "FT";
        if (firmware.contains("FTR_SSR_R02")) return "FT+";
        if (firmware.contains("FTR_SSR_R03")) return "P2";
        return "FT2";
    }

    /** The printable ASCII characters of the bytes, e.g. a firmware name without its padding. */
    public static String bytesToPrintableString(byte[] bytes) {
        // Decodes each byte as US-ASCII and drops everything outside space to tilde, so zero
        // padding and control characters disappear.
        return new String(bytes, StandardCharsets.US_ASCII).replaceAll("[^\\x20-\\x7E]", "");
    }

    /** The battery and temperature limit written to an in-car unit. */
    public static byte[] buildThresholdPayload() {
        // Always the same single byte.
        return new byte[]{0x01};
    }
}
