/*
 * Keeps the watched sensor and in-car addresses, runs the LE scan over them, and turns each
 * advertisement into a sensor reading or an in-car sighting. It also configures an in-car unit
 * over GATT and holds the hex and pressure-limit codecs. The address sets are loaded lazily from
 * the preferences and changed through update. refreshSensors persists them and, if the watch scan
 * is wanted, restarts it. Every scan goes through scan, which stops the previous one first, so
 * activeScan holds the single running platform callback.
 */
package app.document;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.ble.BaseGattCallback;
import app.ble.InCarSyncGattCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

/**
 * The Bluetooth LE scan and the set of watched sensor and in-car addresses (colon-free, e.g.
 * "AABBCCDDEEFF"). One scan runs at a time: the watch scan started by startScan, or a device scan
 * started by scanForDevice. The watched addresses are kept in the preferences.
 */
@SuppressLint("MissingPermission")
public abstract class BleUtils {

    private static final String TAG = "BleUtils";
    private static final String SENSOR_BDAS = "BLE_SENSOR_BDAS";
    private static final String INCAR_BDAS = "BLE_INCAR_BDAS";

    /** The service data UUID of a sensor's advertisement. */
    public static final UUID serviceUuid = BaseGattCallback.advertisedServiceUuid;

    /**
     * The live watched sets, null until first read; both hold addresses without colons.
     */
    private static Set<String> sensorBdas;
    private static Set<String> inCarBdas;
    /**
     * The platform callback of the one running scan, or null; stopScan needs this same object to
     * stop that scan.
     */
    private static android.bluetooth.le.ScanCallback activeScan;
    /**
     * True while the watch scan is wanted, even with nothing to watch; refreshSensors restarts the
     * scan only when it is set, and a device scan by scanForDevice clears it through stopScan.
     */
    private static boolean watching = false;

    /** Reports the results of scanForDevice. */
    public interface ScanCallback {
        void onDeviceFound(ScanResult result);

        void onScanFailed();

        void onPermissionDenied();
    }

    /** Reports the steps of connectInCarSensors. */
    public interface ConnectionCallback {
        /**
         * Ends the connection: failed is false when the unit took the settings, and tireData then
         * holds the tire data it reported; otherwise message tells why it failed.
         */
        void onResult(boolean failed, String message, String tireData);

        void onFinalizing();

        void onDiscovered();

        void onConnected();

        void onAuthenticated();

        void onFailed();
    }

    // ------------------------------------------------------------------ adapter and scan

    private static BluetoothAdapter getAdapter() {
        // Null when the device has no Bluetooth service; callers then treat Bluetooth as off.
        BluetoothManager manager = (BluetoothManager) FoboApplication.instance.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /** Warns that Bluetooth is needed, with the Bluetooth status notification. */
    public static void showWarning() {
        AlertUtils.createBluetoothNotification(FoboApplication.instance);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts the watch scan over the watched addresses. It runs only while Bluetooth and location
     * are on (FoboBaseActivity.isBluetoothOn and isLocationOn) and some address is watched.
     */
    public static void startScan() {
        if (!FoboBaseActivity.isBluetoothOn || !FoboBaseActivity.isLocationOn) return;
        List<ScanFilter> filters = new ArrayList<>();
        List<String> bdas = new ArrayList<>(getSensorBdas());
        bdas.addAll(getInCarBdas());
        for (String bda : bdas) {
            // Addresses that checkBluetoothAddress rejects after formatting get no filter, since
            // setDeviceAddress would throw on them.
            String mac = InstallationHelper.formatMacAddress(bda);
            if (BluetoothAdapter.checkBluetoothAddress(mac)) filters.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
        }
        // An empty filter list would match every device, so with nothing watched no scan runs at
        // all.
        if (filters.isEmpty()) {
            stopScan();
            // still wanted: refreshSensors starts it once an address is watched
            watching = true;
            return;
        }
        scan(filters, new ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                onWatchedDevice(result);
            }

            @Override
            public void onScanFailed() {
                watching = false;
            }

            @Override
            public void onPermissionDenied() {
                watching = false;
            }
        });
        // scan calls stopScan first, which clears watching, and leaves activeScan null on every
        // failure path; watching is therefore set from activeScan only after scan returns.
        watching = activeScan != null;
    }

    public static void stopScan() {
        watching = false;
        BluetoothAdapter adapter = getAdapter();
        // The platform stopScan takes the same callback object that started the scan.
        if (activeScan != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            try {
                adapter.getBluetoothLeScanner().stopScan(activeScan);
            } catch (Exception e) {
                Log.e(TAG, "stopScan: " + e.getMessage());
            }
        }
        // Cleared even when stopping threw, so a later stopScan does not try the same callback
        // again.
        activeScan = null;
    }

    /**
     * Scans for the device with this address (with or without colons), or for every device when
     * mac is null, until stopScan or the next scan.
     */
    public static void scanForDevice(String mac, ScanCallback callback) {
        List<ScanFilter> filters = new ArrayList<>();
        // A null mac leaves the filter list empty, which scans for every device.
        if (mac != null) filters.add(new ScanFilter.Builder().setDeviceAddress(InstallationHelper.formatMacAddress(mac)).build());
        scan(filters, callback);
    }

    private static void scan(List<ScanFilter> filters, final ScanCallback callback) {
        // Stopping first keeps to one scan at a time; a device scan therefore ends the watch scan
        // and clears watching.
        stopScan();
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            // Reported synchronously, before scan returns, when Bluetooth is off or has no LE
            // scanner.
            callback.onScanFailed();
            return;
        }
        android.bluetooth.le.ScanCallback scanCallback = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onDeviceFound(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are handed over one by one, so the callback sees the same calls
                // as for single results.
                for (ScanResult result : results) callback.onDeviceFound(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "onScanFailed: " + errorCode);
                // A failed scan is already stopped, so its callback is dropped.
                activeScan = null;
                callback.onScanFailed();
            }
        };
        try {
            scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            // Recorded only after startScan returned without throwing, so on SecurityException
            // activeScan stays null.
            activeScan = scanCallback;
        } catch (SecurityException e) {
            callback.onPermissionDenied();
        }
    }

    /** Stops the scan and closes any open in-car connection; the watched addresses stay. */
    public static void reset() {
        stopScan();
        InCarSyncGattCallback.closeActiveGatt();
    }

    /** Tears everything down at sign-out: the scan, the connections and the watched addresses. */
    public static void clearAll() {
        reset();
        // The live sets are emptied in place, and refreshSensors then stores the empty lists;
        // after reset watching is false, so no scan starts.
        getSensorBdas().clear();
        getInCarBdas().clear();
        refreshSensors();
    }

    // ------------------------------------------------------------------ watched addresses

    /** The watched sensor addresses, loaded from the preferences on first use. */
    public static Set<String> getSensorBdas() {
        // The returned set is the live one: changes made through it directly are stored only at
        // the next refreshSensors.
        if (sensorBdas == null) sensorBdas = load(SENSOR_BDAS);
        return sensorBdas;
    }

    private static Set<String> getInCarBdas() {
        if (inCarBdas == null) inCarBdas = load(INCAR_BDAS);
        return inCarBdas;
    }

    private static Set<String> load(String key) {
        Set<String> bdas = new LinkedHashSet<>();
        // The stored form is the addresses joined with commas; empty pieces are skipped, and the
        // LinkedHashSet keeps the stored order.
        for (String bda : FoboApplication.instance.getStringPreference(key, "").split(",")) {
            if (!bda.isEmpty()) bdas.add(bda);
        }
        return bdas;
    }

    /** Adds (add true) or removes a watched sensor address, then persists and notifies. */
    public static void updateSensor(String bda, boolean add) {
        updateSensors(Arrays.asList(bda), add);
    }

    /** Adds or removes a list of watched sensor addresses, then persists and notifies. */
    public static void updateSensors(Collection<String> bdas, boolean add) {
        update(getSensorBdas(), bdas, add);
    }

    /** Adds or removes a watched in-car address, then persists and notifies. */
    public static void updateInCar(String bda, boolean add) {
        update(getInCarBdas(), Arrays.asList(bda), add);
    }

    private static void update(Set<String> set, Collection<String> bdas, boolean add) {
        for (String bda : bdas) {
            // Null and empty addresses are skipped; colons are removed, so "AA:BB:CC:DD:EE:FF" and
            // "AABBCCDDEEFF" are one entry, and the set ignores duplicates.
            if (bda == null || bda.isEmpty()) continue;
            if (add) set.add(bda.replace(":", ""));
            else set.remove(bda.replace(":", ""));
        }
        refreshSensors();
    }

    /** Persists the watched addresses and restarts a running watch scan with them. */
    public static void refreshSensors() {
        FoboApplication.instance.putStringPreference(SENSOR_BDAS, String.join(",", getSensorBdas()));
        FoboApplication.instance.putStringPreference(INCAR_BDAS, String.join(",", getInCarBdas()));
        // A running scan keeps the filters it started with, so a restart is the only way it picks
        // up changed addresses.
        if (watching) startScan();
    }

    /**
     * Applies a watch-scan result: a watched sensor gets the reading of its advertisement (scan
     * record bytes 17..20: byte 18 is the temperature offset by 50, bytes 19..20 a big-endian value
     * whose low 10 bits are the pressure and upper bits the battery level in hundreds; a record
     * with F0FA at bytes 5..6 holds battery and temperature in bytes 17..18 and the rotating flag
     * and pressure in bytes 19..20, as InstallScanTimer reads it), the reading is logged, its alert
     * type set, its notification posted or cleared and "bluetoothSensor" broadcast; a watched
     * in-car unit gets its last-seen time.
     */
    private static void onWatchedDevice(ScanResult result) {
        // Addresses are compared without colons, as they are stored; now is in seconds.
        String bda = result.getDevice().getAddress().replace(":", "");
        long now = new Date().getTime() / 1000;
        // Only records of at least 21 bytes are read, so indexes up to 20 exist.
        if (getSensorBdas().contains(bda) && result.getScanRecord() != null && result.getScanRecord().getBytes().length >= 21) {
            byte[] bytes = result.getScanRecord().getBytes();
            // E.g. bytes 0C 64 give value 3172. In the usual layout the pressure is 3172 & 0x3FF =
            // 100, and the battery is 3172 >> 10 = 3, times 100 = 300.
            int value = (bytes[19] & 0xFF) * 256 + (bytes[20] & 0xFF);
            Sensor sensor = Sensor.getInstance(bda);
            // In the F0FA layout, e.g. bytes 17..18 of 2D 41 give word 11585: the temperature is
            // 11585 & 0x7F = 65, minus 40 = 25, and the battery is 2000 + 90 * 10 = 2900. Bytes
            // 19..20 of 80 64 give pressure 0x064 = 100 and rotating 1 from the top bit.
            if ((bytes[5] & 0xFF) == 0xF0 && (bytes[6] & 0xFF) == 0xFA) {
                int word = (bytes[17] & 0xFF) * 256 + (bytes[18] & 0xFF);
                sensor.setTemperature((word & 0x7f) - 40);
                sensor.setBattery(2000 + ((word >> 7) & 0x7f) * 10);
                sensor.setPressure(value & 0x7ff);
                sensor.setIsRotating(value >> 15);
            } else {
                // E.g. byte 18 of 75 gives 25.
                sensor.setTemperature((bytes[18] & 0xFF) - 50);
                sensor.setPressure(value & 0x3ff);
                sensor.setBattery((value >> 10) * 100);
            }
            sensor.setLastSeenTimestamp(now);
            // Called on every result, but logReading keeps at most one reading per sensor and
            // minute.
            logReading(sensor);
            sensor.setAlertType(Sensor.checkAlertType(sensor));
            Sensor.createNotification(sensor);
            Intent intent = new Intent("bluetoothSensor");
            intent.putExtra("sensorBda", bda);
            // The broadcast carries only the colon-free address, under "sensorBda".
            LocalBroadcastManager.getInstance(FoboApplication.instance).sendBroadcast(intent);
        } else if (getInCarBdas().contains(bda)) {
            // Every InCar with this address is updated, not only the first.
            for (InCar inCar : InCar.listby()) {
                if (bda.equals(inCar.getBda())) {
                    inCar.setLastSeenTimestamp(now);
                    // the unit rides in its car: the distance that the GPS tracked goes to that car
                    if (MileageHelper.tracking) MileageHelper.updateMileage(inCar.getAirpair());
                }
            }
        }
    }

    /**
     * Keeps one reading per sensor and minute: in its TimeLog and as a row of midget_log.csv
     * (in-car id, tire position, BDA, date and time, pressure, temperature, battery).
     */
    private static void logReading(Sensor sensor) {
        // Rounded down to the start of the minute, e.g. 1000000 s gives 999960.
        long minute = sensor.getLastSeenTimestamp() / 60 * 60;
        TimeLog timeLog = TimeLog.getInstance(minute);
        // A later reading in the same minute is dropped from both the TimeLog and the CSV.
        if (timeLog.getSensors().containsKey(sensor.getBda())) return;
        timeLog.setTimestamp(minute);
        timeLog.addSensorLog(sensor.getBda(), timeLog.new SensorLog(sensor.getBda(), sensor.getPressure(), sensor.getTemperature(), sensor.getBattery(), sensor.getLastSeenTimestamp()));
        File csv = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
        // Checked before the FileWriter opens, since opening in append mode creates the file; the
        // header goes only into a new file.
        boolean isNew = !csv.exists();
        try (FileWriter writer = new FileWriter(csv, true)) {
            if (isNew) writer.write("InCar,Position,BDA,Date & Time,Pressure,Temperature,Battery\n");
            writer.write(sensor.getIncarId() + "," + sensor.getTirePosition() + "," + sensor.getBda() + ","
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sensor.getLastSeenTimestamp() * 1000)) + ","
                    + sensor.getPressure() + "," + sensor.getTemperature() + "," + sensor.getBattery() + "\n");
        } catch (Exception e) {
            // A write failure is only logged; the TimeLog entry made above stays.
            Log.e(TAG, "logReading: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ in-car connection

    /**
     * Connects to the in-car unit and writes the car's pressure limits, sensitivity and the tire
     * ids of positions 1 to 4 (sensorMap; a null entry is an empty position), or releases the unit
     * when release is true.
     */
    public static void connectInCarSensors(Context context, BluetoothDevice device, InCar car, HashMap<Integer, Sensor> sensorMap, boolean release, final ConnectionCallback callback) {
        try {
            // A null airpair or in-car type goes in as an empty string, and the sensitivity as its
            // low byte. The first tire block holds positions 4 then 1, the second 3 then 2.
            new InCarSyncGattCallback(context, car.getAirpair() == null ? "" : car.getAirpair(), car.getIncarType() == null ? "" : car.getIncarType(), car.getSecretKey(), release, device,
                    limits(car, "FT"), limits(car, "RT"), new byte[]{(byte) car.getSensitivity()},
                    tireIds(sensorMap.get(4), sensorMap.get(1)), tireIds(sensorMap.get(3), sensorMap.get(2)),
                    new InCarSyncGattCallback.InCarSyncListener() {
                        // The listener's steps are renamed for ConnectionCallback: notification
                        // enabled is reported as onDiscovered, released as onFinalizing, and
                        // airpaired as onAuthenticated.
                        @Override
                        public void onConnected() {
                            callback.onConnected();
                        }

                        @Override
                        public void onNotificationEnabled() {
                            callback.onDiscovered();
                        }

                        @Override
                        public void onReleased() {
                            callback.onFinalizing();
                        }

                        @Override
                        public void onAirpaired() {
                            callback.onAuthenticated();
                        }

                        @Override
                        public void onSyncDone(String tireData) {
                            callback.onResult(false, null, tireData);
                        }

                        @Override
                        public void onError(String message) {
                            callback.onResult(true, message, null);
                        }
                    });
        } catch (RuntimeException e) {
            // Only a RuntimeException while setting up goes to onFailed, e.g. a
            // NumberFormatException from a limit that is not a whole number.
            Log.e(TAG, "connectInCarSensors: " + e.getMessage());
            callback.onFailed();
        }
    }

    /** The six limits of the car's "FT" (front) or "RT" (rear) pressure settings, encoded. */
    private static byte[] limits(InCar car, String key) {
        // Mode 0 takes the normal pressure settings, and any other mode the off-road ones.
        Map settings = car.getMode() == 0 ? car.getPressureSettings() : car.getOffRoadSettings();
        Map axle = settings != null ? (Map) settings.get(key) : null;
        long[] values = new long[6];
        String[] names = {"min", "max", "minL2", "maxL2", "minL3", "maxL3"};
        // A missing settings map, axle or limit leaves zeros, so the encoding always gets six
        // values.
        for (int i = 0; axle != null && i < 6; i++) {
            if (axle.get(names[i]) != null) values[i] = Long.parseLong(String.valueOf(axle.get(names[i])));
        }
        return encodeLimits(values);
    }

    /**
     * Seven bytes per wheel, left then right: the address in reversed byte order and the tire id.
     * An empty position is all 0xFF.
     */
    private static byte[] tireIds(Sensor left, Sensor right) {
        // Fourteen bytes: two wheels of six address bytes and one tire-id byte each.
        ByteBuffer buffer = ByteBuffer.allocate(14);
        for (Sensor sensor : new Sensor[]{left, right}) {
            if (sensor == null || sensor.getBda() == null) {
                buffer.put(CipherHelper.fromHex("FFFFFFFFFFFFFF"));
            } else {
                // E.g. address AABBCCDDEEFF is sent as FF EE DD CC BB AA, then the tire id as one
                // byte.
                buffer.put(CipherHelper.fromHex(CipherHelper.reverseByteOrder(sensor.getBda().replace(":", ""), 0, 12, 2)));
                buffer.put((byte) sensor.getTireId());
            }
        }
        return buffer.array();
    }

    // ------------------------------------------------------------------ codecs

    /** Upper-case hex of the bytes, two characters each. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // Negative bytes also print as two digits, e.g. -1 as FF.
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** The bits of a hex value, zero-padded to 16 characters, e.g. "0C64" gives "0000110001100100". */
    public static String hexToBinary(String hex) {
        // Values needing more than 16 bits are not cut down, and hex above 7FFFFFFF throws
        // NumberFormatException.
        StringBuilder bits = new StringBuilder(Integer.toBinaryString(Integer.parseInt(hex, 16)));
        while (bits.length() < 16) bits.insert(0, '0');
        return bits.toString();
    }

    /** Upper-case hex of the advertisement's data structures, up to the first empty one. */
    public static String decodeScanRecord(byte[] record) {
        // Each structure begins with its length byte, so the index jumps length + 1. E.g. 02 01 06
        // 00 stops at index 3 and gives "020106". A length running past the array is cut off by
        // Math.min.
        int end = 0;
        while (end < record.length && record[end] != 0) end += (record[end] & 0xFF) + 1;
        return toHex(Arrays.copyOf(record, Math.min(end, record.length)));
    }

    /**
     * Packs six pressure limits (level-1 min and max, then L2, then L3) into one value, 10 bits
     * each with the first limit lowest.
     */
    public static long packPressureLimits(long[] limits) {
        long packed = 0;
        // Each limit is masked to 10 bits, so 1024 becomes 0, and six limits fill 60 bits. E.g.
        // {100, 200, 0, 0, 0, 0} packs to 100 + 200 * 1024 = 204900.
        for (int i = 0; i < limits.length; i++) packed |= (limits[i] & 0x3ff) << (10 * i);
        return packed;
    }

    /** The packed pressure limits as the 8 little-endian bytes that a sensor or unit takes. */
    public static byte[] encodeLimits(long[] limits) {
        // Little-endian puts the first limit's bits in the first bytes: 204900 (0x32064) gives 64
        // 20 03 00 00 00 00 00.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(packPressureLimits(limits)).array();
    }
}
