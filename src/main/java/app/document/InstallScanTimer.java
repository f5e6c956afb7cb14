/*
 * Runs the scan window for installing a tire sensor and, when the countdown ends, turns the
 * strongest advertisement held in the shared InstallationHelper.bestScan into a saved sensor
 * record. onTick only reports elapsed time on an 8000 scale, while onFinish does all the work.
 * onFinish sorts the scan by fixed marker bytes into one of two layouts: the first is confirmed by
 * a sensor-type lookup and saved from the advertised readings, and the second is installed over
 * GATT through SensorInstaller before saving. Both ask DocumentHelper.checkInstall first, so a
 * registered address is reported instead of being saved again. Outcomes end in callback with a
 * message or in sensorCallback with the new record; unauthorized and cancelled cases log out
 * instead.
 */
package app.document;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;

import app.ble.BaseGattCallback;
import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * The anonymous callbacks nested in onFinish read this timer's fields directly. The address is
 * taken once in onFinish, but the scan record is read again from the shared bestScan at later
 * stages, so each stage uses whatever that field holds when it runs.
 */
class InstallScanTimer extends CountDownTimer {
    /**
     * May be null, and every use is checked. It receives tick progress and the GATT stage steps on
     * the same 8000 total, so one bar covers both the scan window and the install.
     */
    private final InstallationHelper.ProgressListener progressListener;
    private final Context context;
    /**
     * Receives failures and installed reports as a message followed by car id, address, owner, car
     * name and position label, in the order used for the installed report; slots that do not apply
     * are passed as null.
     */
    private final InstallationHelper.ResultCallback callback;
    /**
     * Car id stored on the first layout's new record and passed to SensorInstaller and
     * createSensor in the second layout.
     */
    private final String incarId;
    private final String name;
    /**
     * Tire position stored on the record, passed to the installer and to sensorCallback, and
     * turned into a label for the scan-failure messages.
     */
    private final int tirePosition;
    /**
     * Set on the saved record in both layouts. In the GATT path it is reached as
     * InstallScanTimer.this.key because a local of the same name shadows it there.
     */
    private final String key;
    /**
     * Gets the saved Sensor on success, only after the record is stored in the cache and BLE state
     * is updated.
     */
    private final InstallationHelper.SensorCallback sensorCallback;
    /**
     * Passed to SensorInstaller and compared with "FT+" to decide signal plus; neither layout
     * takes the saved type from it.
     */
    private final String sensorType;
    private final byte[] scanData;

    /**
     * All arguments are kept as given. key (the car's) and name feed the sensor record, while
     * scanData and sensorType go only to the GATT path.
     */
    InstallScanTimer(long millisInFuture, long countDownInterval, InstallationHelper.ProgressListener progressListener
            , Context context, InstallationHelper.ResultCallback callback
            , String incarId, String name, int tirePosition, String key
            , InstallationHelper.SensorCallback sensorCallback, String sensorType
            , byte[] scanData) {
        super(millisInFuture, countDownInterval);
        this.progressListener = progressListener;
        this.context = context;
        this.callback = callback;
        this.incarId = incarId;
        this.name = name;
        this.tirePosition = tirePosition;
        this.key = key;
        this.sensorCallback = sensorCallback;
        this.sensorType = sensorType;
        this.scanData = scanData;
    }

    @Override
    public void onFinish() {
        // Scanning stops as soon as the window closes; from here the strongest scan kept in
        // bestScan, if any, decides which flow runs.
        BleUtils.stopScan();
        // The loading dialog's text switches to the connecting message before any lookup, network
        // or GATT step starts.
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.app__loading_connecting_to_sensor));
        // With no scan captured there is nothing to install, and the user gets the scan-failed
        // message naming the tire position.
        if(InstallationHelper.bestScan != null) {
            // The address loses its colons, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; this form
            // is the key for checkInstall, for the local sensor list and for the saved record.
            String BDA = InstallationHelper.bestScan.getDevice().getAddress().replace(":","");

            Log.e("Install BDA",BDA);

            // minRSSI strength check
            if (InstallationHelper.minRssi >= -50) {
                // With two hex digits per byte, text positions 10 to 14 cover record bytes 5 and
                // 6, and 18 to 22 cover bytes 9 and 10.
                String hex = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());

                // First layout: both markers must match, in any letter case. The second layout is
                // tried when only bytes 5 and 6 carry its own marker; any other record is an
                // invalid scan.
                if (hex.substring(10, 14).equalsIgnoreCase("f0fa") && hex.substring(18, 22).equalsIgnoreCase("2601")) {
                    // The sensor type for this address is looked up before the install check or
                    // any save; the rest of this layout runs inside onType, with the HTTP-style
                    // response code alongside the type.
                    InstallationHelper.fetchSensorType(context, BDA, new InstallationHelper.TypeCallback() {
                        @Override
                        public void onType(int responseCode, String type) {
                            // The type must contain "tire" in any letter case; a null or other
                            // type falls to the response-code switch below.
                            if (type != null && type.toLowerCase().contains("tire")) {
                                // The record is read again from the shared bestScan and the
                                // markers checked once more, since this runs in a later callback.
                                // This local hex shadows the one from onFinish and is the one
                                // decoded further down.
                                byte[] bytes = InstallationHelper.bestScan.getScanRecord().getBytes();
                                String hex = BleUtils.toHex(bytes);
                                if (hex.substring(10, 14).equalsIgnoreCase("f0fa") && hex.substring(18, 22).equalsIgnoreCase("2601")) {

                                    // Asks DocumentHelper whether this address is already
                                    // installed; the answer and the failure cases arrive on the
                                    // methods of this callback.
                                    DocumentHelper.checkInstall(BDA,"",1, new DocumentHelper.BooleanCallback() {
                                        @Override
                                        //check install
                                        public void onResult(boolean isExist) {
                                            if(isExist){

                                                //yes
                                                if (Sensor.getSensorList().containsKey(BDA)) {
                                                    Sensor sensor = Sensor.getInstance(BDA);
                                                    InCar car = InCar.getInstance(sensor.getIncarId());
                                                    // This local shadows the timer's name field and is
                                                    // used only for the report.
                                                    String name;
                                                    // An absent or empty car name falls back to the car
                                                    // id, so the report always carries some car label.
                                                    if (car != null && car.getName() != null && !car.getName().equals("")){
                                                        name = car.getName();
                                                    }else{
                                                        name = sensor.getIncarId();
                                                    }

                                                    callback.onResult(FoboApplication.instance.getString(R.string.app__install__sensor_installed), sensor.getIncarId(), BDA, sensor.getOwner(), name , Sensor.getTirePositionLabel(sensor.getTirePosition()));
                                                } else {
                                                    callback.onResult(FoboApplication.instance.getString(R.string.app__install__failed), null, BDA, null, null, null);
                                                }
                                            }else{
                                                // Only the log line differs here: it records whether
                                                // the scan carries service data under
                                                // BleUtils.serviceUuid.
                                                if(InstallationHelper.bestScan.getScanRecord().getServiceData().containsKey(new ParcelUuid(BleUtils.serviceUuid))){
                                                    Log.d("InstallationHelper","new nearest device " + BDA + ", " + InstallationHelper.minRssi);
                                                }else{
                                                    Log.d("InstallationHelper","old nearest device " + BDA + ", " + InstallationHelper.minRssi);
                                                }

                                                // A new record is built from the timer's arguments:
                                                // a spare of type FT2 with tire id 0 and status 1,
                                                // owned by the signed-in email, with an empty
                                                // airpair.
                                                final Sensor sensor = new Sensor();
                                                sensor.setBda(BDA);
                                                sensor.setIncarId(incarId);
                                                // Timestamps are whole seconds: getTime()
                                                // milliseconds divided by 1000, so 12345 ms becomes
                                                // 12.
                                                sensor.setCreatedTimestamp(new Date().getTime()/1000);
                                                sensor.setLastSeenTimestamp(new Date().getTime()/1000);
                                                sensor.setStatus(1);
                                                sensor.setOwner(UserPrefs.getEmail());
                                                sensor.setIsSpare(true);
                                                sensor.setName(name);
                                                sensor.setTirePosition(tirePosition);
                                                sensor.setTireId(0);
                                                sensor.setType("FT2");
                                                sensor.setKey(key);
                                                sensor.setAirpair("");

                                                // Readings default to zero; a scan of neither
                                                // decoded layout leaves them at zero and sets error,
                                                // which skips the pressure clamp below.
                                                int temperature = 0, battery = 0, pressure = 0, isRotating = 0, pressureTreshold = 1200, temperatureTreshold = 30;
                                                String newBytes = "";

                                                int error = 0;

                                                // Readings sit in record bytes 17 to 20, text 34 to
                                                // 42. The hexToBinary output is read by character
                                                // position: in the first word, chars 2 to 8 give
                                                // battery and 9 to 15 temperature; in the second,
                                                // char 0 is the rotation flag and chars 5 to 15 the
                                                // pressure.
                                                if (hex.substring(10, 14).equalsIgnoreCase("f0fa")) {
                                                    newBytes = BleUtils.hexToBinary(hex.substring(34, 38));
                                                    String newBytes2 = BleUtils.hexToBinary(hex.substring(38, 42));
                                                    // Example: a second word of 0000001111101000 gives
                                                    // pressure 01111101000 = 1000 and rotation flag 0.
                                                    pressure = Integer.parseInt(newBytes2.substring(5, 16), 2);
                                                    // Temperature is stored offset by 40: chars 1000110
                                                    // = 70 give 30.
                                                    temperature = Integer.parseInt(newBytes.substring(9, 16), 2) - 40;
                                                    // Battery steps by 10 from 2000: chars 0000101 = 5
                                                    // give 2050.
                                                    battery = 2000 + (Integer.parseInt(newBytes.substring(2, 9), 2) * 10);
                                                    isRotating = Integer.parseInt(newBytes2.substring(0, 1), 2);
                                                    Log.e("Add Sensor Scan",BDA+ " -> " + pressure + " -> " + temperature + " -> " + battery);
                                                }
                                                else if (hex.substring(18, 38).equalsIgnoreCase("42cc9a1325009bed5621")) {

                                                    newBytes = BleUtils.hexToBinary(hex.substring(50, 54));
                                                    String newBytes2 = BleUtils.hexToBinary(hex.substring(54, 58));
                                                    pressure = Integer.parseInt(newBytes2.substring(5, 16), 2);
                                                    temperature = Integer.parseInt(newBytes.substring(9, 16), 2) - 40;
                                                    battery = 2000 + (Integer.parseInt(newBytes.substring(2, 9), 2) * 10);
                                                    isRotating = Integer.parseInt(newBytes2.substring(0, 1), 2);
                                                    Log.e("Add Sensor Scan",BDA+ " -> " + pressure + " -> " + temperature + " -> " + battery);
                                                }else{
                                                    error = 1;
                                                }

                                                int realPressure = 0;

                                                if (error == 0) {
                                                    // Readings above 1200 or from 0 to 30 are stored as
                                                    // 0; e.g. 1201 and 30 become 0, while 31 and 1200
                                                    // stay as they are.
                                                    if (pressure > pressureTreshold || pressure <= temperatureTreshold && pressure >= 0)
                                                        pressure = realPressure;
                                                }

                                                sensor.setTemperature(temperature);
                                                sensor.setPressure(pressure);
                                                sensor.setBattery(battery);
                                                sensor.setIsRotating(isRotating);
                                                // Set last, once temperature, pressure, battery and
                                                // rotation are already on the record.
                                                sensor.setAlertType(Sensor.checkAlertType(sensor));

                                                // The outcome of the save comes back through exactly
                                                // one of the four methods below.
                                                DocumentHelper.saveSensorDocument(sensor, true, new DocumentHelper.ResultCallback() {
                                                    @Override
                                                    public void onError(String message) {
                                                        // The save's own message is passed on, with no
                                                        // address filled.
                                                        callback.onResult(message, null, null, null, null, null);
                                                    }

                                                    @Override
                                                    public void onUnauthorized() {
                                                        // With no current activity nothing happens here, and
                                                        // callback is never called for this attempt.
                                                        if(FoboApplication.instance.getCurrentActivity() != null){
                                                            // BLE reset, GPS stop and logout run on the main
                                                            // thread, in that order.
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    BleUtils.reset();
                                                                    MileageHelper.stopGps();
                                                                    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                                                }
                                                            });
                                                        }
                                                    }
                                                    @Override
                                                    public void onNoInternetConnection() {
                                                        String message = FoboApplication.instance.getString(R.string.app__info__network_error);
                                                        callback.onResult(message, null, null, null, null, null);
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        // Order on success: log, cache the sensor, update
                                                        // BLE state for the address, recheck pending repost
                                                        // data, then hand the record to sensorCallback.
                                                        Log.e("Installed ",sensor.getBda());
                                                        CacheMemoryHelper.storeSensor(sensor);

                                                        BleUtils.updateSensor(sensor.getBda(), true);

                                                        DocumentHelper.checkRepostData();
                                                        // The tire position passed here is the timer's, the
                                                        // same one stored on the record.
                                                        sensorCallback.onSensorFound(sensor.getBda(), tirePosition, sensor);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            // The check's own message is dropped; the user sees
                                            // the fixed internet-failure text, with the address
                                            // filled.
                                            callback.onResult(FoboApplication.instance.getString(R.string.strings__failed_to_connect_to_the_internet), null, BDA, null, null, null);
                                        }

                                        @Override
                                        public void onNoInternetConnection() {
                                            // A network error reports with no address, unlike the
                                            // check failure above.
                                            String message = FoboApplication.instance.getString(R.string.app__info__network_error);
                                            callback.onResult(message, null, null, null, null, null);
                                        }

                                        // A cancelled check is handled like an unauthorized save:
                                        // logout on the main thread when an activity is current,
                                        // otherwise nothing.
                                        @Override
                                        public void onCancel() {
                                            if(FoboApplication.instance.getCurrentActivity() != null){
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BleUtils.reset();
                                                        MileageHelper.stopGps();
                                                        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                                    }
                                                });
                                            }
                                        }

                                    });
                                } else {
                                    // Reached when the record read again from bestScan no longer
                                    // carries both markers.
                                    String message = String.format(FoboApplication.instance.getString(R.string.app__install__scan_failed), Sensor.getLabel(tirePosition, false));
                                    callback.onResult(message, null, null, null, null, null);
                                }
                            } else {
                                // Only 503 gets its own message; 0, 200, 403, 404 and every other
                                // code report the type-failed text with the address.
                                switch (responseCode) {
                                    case 0:
                                        callback.onResult(FoboApplication.instance.getString(R.string.app__install__type_failed), null, BDA, null, null, null);
                                        break;
                                    case 200:
                                        callback.onResult(FoboApplication.instance.getString(R.string.app__install__type_failed), null, BDA, null, null, null);
                                        break;
                                    case 404:
                                        callback.onResult(FoboApplication.instance.getString(R.string.app__install__type_failed), null, BDA, null, null, null);
                                        break;
                                    case 403:
                                        callback.onResult(FoboApplication.instance.getString(R.string.app__install__type_failed), null, BDA, null, null, null);
                                        break;
                                    case 503:
                                        callback.onResult(FoboApplication.instance.getString(R.string.app__error_http_503), null, BDA, null, null, null);
                                        break;
                                    default:
                                        callback.onResult(FoboApplication.instance.getString(R.string.app__install__type_failed), null, BDA, null, null, null);
                                        break;
                                }
                            }
                        }
                    });
                } else if (hex.substring(10, 14).equalsIgnoreCase("feee")) {
                    // Second layout. bytes and hex1 are final because the nested check callback
                    // reads them later to cut out the magic.
                    final byte[] bytes = InstallationHelper.bestScan.getScanRecord().getBytes();
                    final String hex1 = BleUtils.toHex(bytes);

                    // The marker match is case-sensitive, so it depends on toHex writing
                    // upper-case digits. Without the marker, the scan counts as failed.
                    if (hex1.contains("464242696B65")) {
                        // Unlike the first layout, a registered address is reported as already
                        // installed without looking at the local sensor list.
                        DocumentHelper.checkInstall(BDA, "", 1, new DocumentHelper.BooleanCallback() {
                            @Override
                            public void onResult(boolean isExist) {
                                if (isExist) {
                                    callback.onResult(FoboApplication.instance.getString(R.string.app__install__sensor_already_installed), null, BDA, null, null, null);
                                } else {
                                    InstallationHelper.bestScan.getDevice().getAddress();

                                    // The 16 bytes after the E0FB marker form the magic: indexOf
                                    // gives a text position, halving gives the byte offset and +2
                                    // skips the marker's two bytes. E.g. marker at text 20 is byte
                                    // 10, so bytes 12 to 27 are copied. Without the marker, -1/2
                                    // is 0 in Java and the copy starts at byte 2; fewer than 16
                                    // remaining bytes make arraycopy throw.
                                    byte[] result = new byte[16];
                                    System.arraycopy(bytes, hex1.indexOf("E0FB") / 2 + 2, result, 0, 16);
                                    String magic = InstallationHelper.bytesToPrintableString(result);

                                    String key;
                                    // The connection key is stored per user under "SECRET_KEY"
                                    // plus the user's email. An empty preference counts as unset,
                                    // and the configured default is used instead. It opens the
                                    // sensor; the saved record keeps the car's key.
                                    if (!FoboApplication.instance.getStringPreference("SECRET_KEY" + UserPrefs.getEmail(), "").equals("")){
                                        key = FoboApplication.instance.getStringPreference("SECRET_KEY" + UserPrefs.getEmail(), "");
                                    }else {
                                        key = BaseGattCallback.setting("key.sensor_default");
                                    }

                                    // The installer gets the magic, car id, sensorType, position,
                                    // scan data, the connection key and the scanned device; its
                                    // callbacks below report the stages and the final result.
                                    // Stage progress uses the tick scale: 2000, 4000, 6000, then
                                    // 8000 before the save.
                                    new SensorInstaller(context, magic, incarId, sensorType, tirePosition, true, scanData, key, InstallationHelper.bestScan.getDevice(), new SensorInstaller.InstallCallback() {

                                        @Override
                                        public void onNotificationEnabled() {
                                            // These three stage methods report on whatever thread
                                            // SensorInstaller calls them from, while onConnected,
                                            // onInstallDone and onFailure post to the main thread.
                                            if (progressListener != null) {
                                                progressListener.onProgress(2000, 8000);
                                            }
                                        }

                                        @Override
                                        public void onAirPaired() {
                                            if (progressListener != null) {
                                                progressListener.onProgress(4000, 8000);
                                            }
                                        }

                                        @Override
                                        public void onOwnedByUser() {
                                            if (progressListener != null) {
                                                progressListener.onProgress(6000, 8000);
                                            }
                                        }

                                        @Override
                                        public void onConnected() {
                                            // This posts to the UI thread twice, then sets
                                            // progress to 2000, the same value as onStageStart.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.e("InstallationHelper", "run: onConnected");
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
                                                            if (progressListener != null) {
                                                                progressListener.onProgress(2000, 8000);
                                                            }
                                                        }
                                                    });

                                                }
                                            });
                                        }

                                        @Override
                                        public void onInstallDone(final String firmware, final String hardware, final String secretKey, int signalStrength) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.e("InstallationHelper", "run: onInstallationDone firmware = " + firmware + ", hardware = " + hardware);

                                                    // Readings come from record bytes 17 to 20, laid out
                                                    // unlike the first layout: byte 18 is temperature
                                                    // offset by 50, and bytes 19 and 20 form a
                                                    // big-endian word whose low 10 bits are pressure and
                                                    // top 6 bits battery in hundreds.
                                                    byte[] val = new byte[4];
                                                    byte[] bytes = InstallationHelper.bestScan.getScanRecord().getBytes();
                                                    System.arraycopy(bytes, 17, val, 0, 4);

                                                    // Example: bytes 0x0C and 0x64 give 12*256+100 =
                                                    // 3172; pressure = 3172 & 1023 = 100; battery =
                                                    // (3172 >> 10) * 100 = 300.
                                                    int value = ((val[2] & 0xFF) * 256) + (val[3] & 0xFF);
                                                    // Example: byte 0x50 = 80 gives a temperature of 30.
                                                    int temperature = (val[1] & 0xFF) - 50;
                                                    int pressure = value & 0x3ff;
                                                    int battery = (value >> 10) * 100;
                                                    Log.e("InstallationHelper", "getInfo: temperature = " + temperature + ", battery = " + battery + ", pressure = " + pressure);

                                                    final Sensor sensor = InstallationHelper.createSensor(incarId, BDA, tirePosition, false);
                                                    // The type is always "FT+" here, whatever sensorType
                                                    // is. Like the record of the other layout, it is the
                                                    // car's spare under the name the user gave.
                                                    sensor.setType("FT+");
                                                    sensor.setIsSpare(true);
                                                    sensor.setName(name);
                                                    // The qualifier is needed: the local key declared
                                                    // above holds the connection key and would otherwise
                                                    // be stored.
                                                    sensor.setKey(InstallScanTimer.this.key);
                                                    String airpairBda = "";
                                                    if (BDA.contains("E0FB")) {
                                                        int index = BDA.indexOf("E0FB") + 4;
                                                        byte[] airpairBytes = Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), index / 2, index / 2 + 16);
                                                        airpairBda = new String(airpairBytes);
                                                    }
                                                    sensor.setAirpair(airpairBda);
                                                    sensor.setTemperature(temperature);
                                                    // Pressure here is 0 to 1023; values of 701 and up
                                                    // or from 0 to 30 become 0, e.g. 701 and 30 become
                                                    // 0, while 700 and 31 stay.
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

                                                    // Signal plus is set only when sensorType is "FT+"
                                                    // and signalStrength is above 800; 801 sets it, 800 does not.
                                                    if (sensorType.equals("FT+")) {
                                                        sensor.setSignalPlus(signalStrength > 800 ? true : false);
                                                    } else {
                                                        sensor.setSignalPlus(false);
                                                    }

                                                    // The bar is filled before the save, so it reads
                                                    // full even when the save then fails.
                                                    if (progressListener != null) {
                                                        progressListener.onProgress(8000, 8000);
                                                    }
                                                    // The four save outcomes are handled as in the first
                                                    // layout.
                                                    DocumentHelper.saveSensorDocument(sensor, true, new DocumentHelper.ResultCallback() {
                                                        @Override
                                                        public void onError(String message) {
                                                            callback.onResult(message, null, null, null, null, null);
                                                        }

                                                        @Override
                                                        public void onUnauthorized() {
                                                            if(FoboApplication.instance.getCurrentActivity() != null){
                                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        BleUtils.reset();
                                                                        MileageHelper.stopGps();
                                                                        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        @Override
                                                        public void onNoInternetConnection() {
                                                            String message = FoboApplication.instance.getString(R.string.app__info__network_error);
                                                            callback.onResult(message, null, null, null, null, null);
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                            CacheMemoryHelper.storeSensor(sensor);
                                                            BleUtils.updateSensor(sensor.getBda(), true);

                                                            DocumentHelper.checkRepostData();
                                                            sensorCallback.onSensorFound(sensor.getBda(), tirePosition, sensor);
                                                        }
                                                    });

                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(final String message) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onResult(message, null, BDA, null, null, null);
                                                }
                                            });
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                // The check's own message is dropped here too, in favour of the
                                // fixed internet-failure text.
                                callback.onResult(FoboApplication.instance.getString(R.string.strings__failed_to_connect_to_the_internet), null, BDA, null, null, null);
                            }

                            @Override
                            public void onNoInternetConnection() {
                                String message = FoboApplication.instance.getString(R.string.app__info__network_error);
                                callback.onResult(message, null, null, null, null, null);
                            }

                            @Override
                            public void onCancel() {
                                if(FoboApplication.instance.getCurrentActivity() != null){
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            BleUtils.reset();
                                            MileageHelper.stopGps();
                                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Reached when the second-layout record lacks the expected marker text.
                        String message = String.format(FoboApplication.instance.getString(R.string.app__install__scan_failed), Sensor.getLabel(tirePosition, false));
                        callback.onResult(message, null, null, null, null, null);
                    }
                } else {
                    // Bytes 5 and 6 match neither layout's marker.
                    callback.onResult(FoboApplication.instance.getString(R.string.app__install__invalid_scan), null, null, null, null, null);
                }
            } else {
                // Reached when the signal is weaker than -50.
                callback.onResult(FoboApplication.instance.getString(R.string.app__install__invalid_scan), null, null, null, null, null);
            }
        } else {
            String message = String.format(FoboApplication.instance.getString(R.string.app__install__scan_failed), Sensor.getLabel(tirePosition, false));
            callback.onResult(message, null, null, null, null, null);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (progressListener != null) {
            // Elapsed time on an 8000 scale: with 3000 ms left it reports 5000 of 8000. A
            // countdown longer than 8000 ms would report negative values at first.
            progressListener.onProgress((int)(8000 - millisUntilFinished), 8000);
        }
    }
}
