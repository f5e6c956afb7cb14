/*
 * Runs one sensor installation over a Bluetooth LE GATT connection as a chain of callbacks, where
 * each completed read, write, descriptor write or notification issues the next request. The
 * constructor opens the connection. Connection, service discovery and notification setup then lead
 * to a key exchange: a key decrypted from the sensor's user-id characteristic encrypts the secret
 * key and the user id written back. Two paths share the same callbacks, chosen by airPair: one
 * reads versions after pairing and then writes mode, sensor id, pressure limits and a final byte;
 * the other checks firmware against the car type, then writes system id and mode. Fields carry
 * state between callbacks, and disconnect handling reports onInstallDone only when powerModeSet
 * shows the last write succeeded, otherwise onFailure.
 */
package app.ble;

import app.document.CipherHelper;
import app.document.InstallationHelper;
import app.document.UserPrefs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Acts as its own GATT callback, and one instance serves one connection: its keys, versions,
 * powerModeSet and errorMessage are only ever set, never reset.
 */
public class SensorInstaller extends BluetoothGattCallback {

    private static final String TAG = "g";

    private InstallCallback listener;
    private BluetoothGatt gatt;
    private String secretKey;
    /**
     * Sent to the sensor as a single byte via byteValue(), so only its low eight bits arrive; 300
     * becomes 44.
     */
    private Integer modeValue;
    /**
     * Session key produced by CipherHelper.decrypt from the user-id characteristic and later used
     * to encrypt both the secret key and the user id; a null result aborts pairing.
     */
    private byte[] aesKey;
    /**
     * Filled by the device information reads and handed to onInstallDone together with
     * hardwareVersion.
     */
    private String firmwareVersion = "";
    private String hardwareVersion = "";
    /**
     * Substrings the firmware string must contain for the FT, FT+ and P2 car types in the
     * non-air-pair path; the test is contains, not equality.
     */
    private String ftFirmwareName = "FTR_SSR_R01";
    private String ftPlusFirmwareName = "FTR_SSR_R02";
    private String p2FirmwareName = "FTR_SSR_R03";
    private String userId;
    private String systemId;
    /**
     * Key reported in onInstallDone; it starts as the constructor's secretKey and is reassigned
     * from secretKey just before the key write in the non-air-pair path.
     */
    private String pairingKey;
    private byte[] sensorId;
    /**
     * Eight bytes written unchanged to the pressure-limits characteristic in the air-pair path;
     * nothing in this class modifies them.
     */
    private byte[] pressureLimits = new byte[]{0x00, 0x44, 0x1a, 0x00, 0x18, 0x00, 0x16, 0x00};
    /**
     * Set true only after the last write of either path succeeds; the disconnect handlers use it
     * to choose between onInstallDone and onFailure, so a disconnect at any earlier stage counts
     * as a failure.
     */
    private boolean powerModeSet = false;
    /**
     * Fixed at construction and checked in every callback to select which of the two sequences
     * runs.
     */
    private boolean airPair;
    private String incarType;
    /**
     * Empty means no specific reason; a non-empty value replaces the generic failure string when
     * the connection drops without powerModeSet.
     */
    private String errorMessage = "";
    /**
     * Default reported when the sensor has no slow-mode characteristic; overwritten only by a
     * slow-mode read.
     */
    private int slowModeDuration = 800;

    /**
     * Stores the inputs and starts connecting at once with autoConnect false, so construction
     * alone begins the install and every later step arrives through this object's callbacks.
     */
    public SensorInstaller(Context context, String userId, String systemId, String incarType, Integer modeValue, boolean airPair, byte[] sensorId, String secretKey, BluetoothDevice device, InstallCallback listener) {
        this.userId = userId;
        this.systemId = systemId;
        this.incarType = incarType;
        this.modeValue = modeValue;
        this.airPair = airPair;
        this.sensorId = sensorId;
        this.secretKey = secretKey;
        this.pairingKey = secretKey;
        this.listener = listener;
        gatt = device.connectGatt(context, false, this);
    }

    /**
     * Enables local notification delivery and writes the client configuration descriptor; the flow
     * continues in onDescriptorWrite, which reads the user-id characteristic.
     */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic != null) {
            Log.e("Bluetooth Read", "enableNotification -> " + characteristic.getUuid() + " -> " + characteristic.getValue());
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BaseGattCallback.clientConfigDescriptorUuid);
            if (descriptor != null) {
                gatt.setCharacteristicNotification(characteristic, enable);
                if (enable) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(descriptor);
            } else {
                // With no configuration descriptor, or no characteristic at all below, this calls
                // the disconnect handler directly instead of disconnecting; powerModeSet is still
                // false at this stage, so the listener gets onFailure and the GATT is closed.
                onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        } else {
            onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic.getUuid().equals(BaseGattCallback.airPairStateCharacteristicUuid)) {
            int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // State 0 is handled in the else branch below; non-zero states go through the switch.
            if (state != 0) {
                switch (state) {
                    // States 7 and 8 are answered by writing the user id encrypted with aesKey.
                    // The air-pair path passes null algorithm arguments, the other path passes
                    // sha256 and AES/ECB/NoPadding, matching how aesKey was decrypted in
                    // onCharacteristicRead.
                    case 7:
                    case 8:
                        Log.e(TAG, "onCharacteristicChanged: AIRPAIR_USER_ID_MATCH || AIRPAIR_PENDING_AIRPAIR_ID");
                        Log.e("ConnectGatt", "Writing Airpair");
                        BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairIdCharacteristicUuid);
                        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // aesKey is set only by the user-id read, so if this state arrives before
                        // that read has produced a key, the sensor is disconnected.
                        if (aesKey != null) {
                            if (airPair) {
                                writeChar.setValue(CipherHelper.encrypt(aesKey, null, null, userId.getBytes()));
                            } else {
                                writeChar.setValue(CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", userId.getBytes()));
                            }
                            gatt.writeCharacteristic(writeChar);
                        } else {
                            Log.e("ConnectGatt", "No AES Key, DC");
                            gatt.disconnect();
                        }
                        break;
                    case 9:
                        Log.e(TAG, "onCharacteristicChanged: AIRPAIR_USER_ID_NOT_MATCH");
                        Log.e("ConnectGatt", "Not Owned");
                        // Kept for the disconnect handler, which passes it to onFailure.
                        errorMessage = "Air Pair User Id does not match.";
                        gatt.disconnect();
                        break;
                    case 16:
                        Log.e(TAG, "onCharacteristicChanged: AIRPAIR_OWNED_BY_USER");
                        Log.e(TAG, "onCharacteristicChanged: continue...");

                        listener.onOwnedByUser();

                        // Writes a two-byte command whose completion continues in
                        // onCharacteristicWrite; the bytes depend on the path and car type, with
                        // FT and FT+ sending the same pair and P2 a different first byte.
                        if (airPair) {
                            BluetoothGattCharacteristic commandChar = gatt.getService(BaseGattCallback.commandServiceUuid).getCharacteristic(BaseGattCallback.commandCharacteristicUuid);
                            commandChar.setValue(new byte[]{(byte) 0x0b, (byte) 0x13});
                            gatt.writeCharacteristic(commandChar);

                        } else {
                            // Any incarType other than these three sends no command from this
                            // branch.
                            if (incarType.equals("FT")) {

                                BluetoothGattCharacteristic commandChar = gatt.getService(BaseGattCallback.commandServiceUuid).getCharacteristic(BaseGattCallback.commandCharacteristicUuid);
                                commandChar.setValue(new byte[]{(byte) 0x0b, (byte) 0x14});
                                gatt.writeCharacteristic(commandChar);

                            } else if (incarType.equals("FT+")) {

                                BluetoothGattCharacteristic commandChar = gatt.getService(BaseGattCallback.commandServiceUuid).getCharacteristic(BaseGattCallback.commandCharacteristicUuid);
                                commandChar.setValue(new byte[]{(byte) 0x0b, (byte) 0x14});
                                gatt.writeCharacteristic(commandChar);

                            } else if (incarType.equals("P2")) {

                                BluetoothGattCharacteristic commandChar = gatt.getService(BaseGattCallback.commandServiceUuid).getCharacteristic(BaseGattCallback.commandCharacteristicUuid);
                                commandChar.setValue(new byte[]{(byte) 0x0a, (byte) 0x14});
                                gatt.writeCharacteristic(commandChar);

                            }
                        }

                        break;
                    default:
                        Log.e("ConnectGatt State", "" + state);
                        break;
                }
            } else {
                // State 0 means air pairing has completed.
                Log.e("Install / Sync", "Airpaired");

                listener.onAirPaired();

                // The air-pair path now reads firmware, then hardware, before writing to the
                // control characteristic. The other path read both versions before enabling
                // notifications, so it writes the zero value at once.
                if (airPair) {
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.firmwareCharacteristicUuid));
                } else {
                    BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairControlCharacteristicUuid);
                    writeChar.setValue(BaseGattCallback.zeroValue);
                    writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    // No case in onCharacteristicWrite matches the control characteristic, so the
                    // command write happens only when state 16 is notified.
                    gatt.writeCharacteristic(writeChar);
                }
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (characteristic != null) {

                Log.e(TAG, "onCharacteristicRead: \n service " + characteristic.getService().getUuid() + "\n characteristic " + characteristic.getUuid() + "\n");

            }

            if (airPair) {

                if (characteristic.getUuid().equals(BaseGattCallback.userIdCharacteristicUuid)) {

                    Log.e("ConnectGatt", "Read User ID");

                    // The raw user-id value is decrypted into the session key; a null result leads
                    // to a disconnect below.
                    aesKey = CipherHelper.decrypt(null, null, null, characteristic.getValue());

                    BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairKeyCharacteristicUuid);
                    writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    if (aesKey != null) {
                        Log.e("ConnectGatt", "Has AES Key");
                        // An empty or null secretKey falls back first to a preference stored per
                        // user under SECRET_KEY plus the email, then to the key.sensor_default
                        // setting.
                        if (secretKey == null || secretKey.equals("")) {
                            if (!FoboApplication.instance.getStringPreference("SECRET_KEY" + UserPrefs.getEmail(), "").equals("")) {
                                secretKey = FoboApplication.instance.getStringPreference("SECRET_KEY" + UserPrefs.getEmail(), "");
                            } else {
                                secretKey = BaseGattCallback.setting("key.sensor_default");
                            }
                        }
                        writeChar.setValue(CipherHelper.encrypt(aesKey, null, null, secretKey.getBytes()));
                    } else {
                        Log.e("ConnectGatt", "No AES Key");
                        gatt.disconnect();
                    }
                    gatt.writeCharacteristic(writeChar);
                } else if (characteristic.getUuid().equals(BaseGattCallback.firmwareCharacteristicUuid)) {
                    Log.e("Install / Sync", "Read Firmware");
                    // This path converts versions with bytesToPrintableString, while the other
                    // path uses getStringValue and trim.
                    firmwareVersion = InstallationHelper.bytesToPrintableString(characteristic.getValue());
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.hardwareCharacteristicUuid));
                } else if (characteristic.getUuid().equals(BaseGattCallback.hardwareCharacteristicUuid)) {
                    Log.e("Install / Sync", "Read Hardware");
                    hardwareVersion = InstallationHelper.bytesToPrintableString(characteristic.getValue());

                    // Once both versions are known, the zero value goes to the control
                    // characteristic; further progress depends on air-pair state notifications.
                    BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairControlCharacteristicUuid);
                    writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeChar.setValue(BaseGattCallback.zeroValue);
                    gatt.writeCharacteristic(writeChar);
                } else if (characteristic.getUuid().equals(BaseGattCallback.slowModeCharacteristicUuid)) {
                    Log.e("Install / Sync", "Read Slow Mode");
                    // Read as an unsigned 32-bit little-endian value at offset 0.
                    slowModeDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                    Log.e("Install / Sync", "SLOW MODE DURATION: " + slowModeDuration);
                    // Writes the mode byte; its completion in onCharacteristicWrite continues with
                    // the sensor id.
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid).setValue(new byte[]{modeValue.byteValue()});
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid));
                }
            } else {

                // A car type outside these three ignores every read.
                if (incarType.equals("FT") || incarType.equals("FT+") || incarType.equals("P2")) {

                    if (characteristic.getUuid().equals(BaseGattCallback.firmwareCharacteristicUuid)) {

                        // The value is trimmed and then tested with contains, so for FT+ a
                        // firmware string such as FTR_SSR_R02 B passes, while FTR_SSR_R01 fails
                        // and sets Not Applicable.
                        String firmware = characteristic.getStringValue(0).trim();
                        Log.e(TAG, "onCharacteristicRead: incarType = " + incarType + ", firmware = " + firmware);

                        if (incarType.equals("FT") && firmware.contains(ftFirmwareName)) {
                            this.firmwareVersion = firmware;
                            gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.hardwareCharacteristicUuid));
                        } else if (incarType.equals("FT+") && firmware.contains(ftPlusFirmwareName)) {
                            this.firmwareVersion = firmware;
                            gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.hardwareCharacteristicUuid));
                        } else if (incarType.equals("P2") && firmware.contains(p2FirmwareName)) {
                            this.firmwareVersion = firmware;
                            gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.hardwareCharacteristicUuid));
                        } else {
                            Log.e(TAG, "onCharacteristicRead: Incompatible firmware version -> firmware req " + ftFirmwareName + " (FT), " + ftPlusFirmwareName + " (FT+)");
                            errorMessage = "Not Applicable";
                            // The disconnect then reports errorMessage through onFailure.
                            gatt.disconnect();
                        }
                    } else if (characteristic.getUuid().equals(BaseGattCallback.hardwareCharacteristicUuid)) {
                        // hardwareVersion ends up as the trimmed string, or empty when the value
                        // is blank.
                        if (!characteristic.getStringValue(0).trim().equals(""))
                            hardwareVersion = characteristic.getStringValue(0).trim();
                        else
                            hardwareVersion = "";
                        // Notifications start only after both versions are stored;
                        // enableNotification fails the install if the state characteristic or its
                        // descriptor is missing.
                        enableNotification(gatt, gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid), true);
                    } else if (characteristic.getUuid().equals(BaseGattCallback.userIdCharacteristicUuid)) {

                        Log.e("ConnectGatt", "Read User ID = " + characteristic.getStringValue(0).trim());

                        // Decrypted with sha256 and AES/ECB/NoPadding, the same arguments this
                        // path later uses to encrypt the secret key and the user id.
                        aesKey = CipherHelper.decrypt(null, "sha256", "AES/ECB/NoPadding", characteristic.getValue());

                        BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairKeyCharacteristicUuid);
                        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        if (aesKey != null) {
                            Log.e("ConnectGatt", "Has AES Key");
                            // Records the key being written so that onInstallDone can report it.
                            pairingKey = secretKey;
                            writeChar.setValue(CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", secretKey.getBytes()));

                        } else {
                            Log.e("ConnectGatt", "No AES Key");
                            gatt.disconnect();
                        }
                        gatt.writeCharacteristic(writeChar);
                    } else if (characteristic.getUuid().equals(BaseGattCallback.slowModeCharacteristicUuid)) {
                        Log.e("ConnectGatt", "Enter tpms_characteristic_slow_mode");
                        slowModeDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                        // After the slow-mode read, the chain continues with the system-id read,
                        // as it does directly when no slow-mode characteristic exists.
                        gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.systemIdCharacteristicUuid));
                    } else if (characteristic.getUuid().equals(BaseGattCallback.systemIdCharacteristicUuid)) {
                        Log.e("ConnectGatt", "Enter TPMS_CHARACTERISTIC_SYSTEM_ID");

                        // The value read is ignored; the read only triggers this write of the
                        // caller's systemId, whose completion writes the mode byte.
                        BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.systemIdCharacteristicUuid);
                        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        writeChar.setValue(systemId.getBytes());
                        gatt.writeCharacteristic(writeChar);
                    }
                }
            }
        } else {
            Log.e(TAG, "onCharacteristicRead: status failed");
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onCharacteristicWrite: " + characteristic.getStringValue(0));
            if (airPair) {

                if (characteristic.getUuid().equals(BaseGattCallback.commandCharacteristicUuid)) {

                    Log.e("Install / Sync", "Write Command");

                    // A sensor without a slow-mode characteristic goes straight to the mode write;
                    // otherwise the slow-mode read in onCharacteristicRead writes the mode
                    // afterwards.
                    if (gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid) == null) {
                        gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid).setValue(new byte[]{modeValue.byteValue()});
                        gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        gatt.writeCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid));
                    } else {
                        gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid));
                    }
                } else if (characteristic.getUuid().equals(BaseGattCallback.modeCharacteristicUuid)) {

                    Log.e("Install / Sync", "Write Sensor ID");

                    // After the mode write, the sensor id passed to the constructor is written as
                    // given.
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.sensorIdCharacteristicUuid).setValue(sensorId);
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.sensorIdCharacteristicUuid).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.sensorIdCharacteristicUuid));
                } else if (characteristic.getUuid().equals(BaseGattCallback.sensorIdCharacteristicUuid)) {

                    Log.e("Install / Sync", "Write Pressure Limits");

                    // Sensor id written; the pressure limits follow.
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.pressureLimitsCharacteristicUuid).setValue(pressureLimits);
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.pressureLimitsCharacteristicUuid).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.pressureLimitsCharacteristicUuid));
                } else if (characteristic.getUuid().equals(BaseGattCallback.pressureLimitsCharacteristicUuid)) {

                    Log.e("Install / Sync", "Write Btr Temp");

                    // A single byte 0x01 goes to this characteristic, and its completion is the
                    // last step of the air-pair path.
                    byte[] btrTemp = new byte[]{0x01};
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.btrTempCharacteristicUuid).setValue(btrTemp);
                    gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.btrTempCharacteristicUuid).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.btrTempCharacteristicUuid));
                } else if (characteristic.getUuid().equals(BaseGattCallback.btrTempCharacteristicUuid)) {

                    Log.e("Install / Sync", "Write Power Mode");
                    // Only here and in the mode-write case below does the install count as done;
                    // the disconnect that follows triggers onInstallDone.
                    powerModeSet = true;

                    gatt.disconnect();
                }
            } else {

                // The non-air-pair order is: command, optional slow-mode read, system-id read and
                // write, then mode write.
                if (characteristic.getUuid().equals(BaseGattCallback.commandCharacteristicUuid)) {

                    if (gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid) == null) {
                        gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.systemIdCharacteristicUuid));
                    } else {
                        gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid));
                    }
                } else if (characteristic.getUuid().equals(BaseGattCallback.systemIdCharacteristicUuid)) {
                    BluetoothGattCharacteristic writeChar = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.modeCharacteristicUuid);
                    writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeChar.setValue(new byte[]{modeValue.byteValue()});
                    gatt.writeCharacteristic(writeChar);
                } else if (characteristic.getUuid().equals(BaseGattCallback.modeCharacteristicUuid)) {
                    // Mode written: the non-air-pair path is complete, and the disconnect reports
                    // success.
                    powerModeSet = true;
                    gatt.disconnect();
                }
            }
        } else {
            Log.e(TAG, "onCharacteristicWrite: status failed");
            gatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onConnected();
                // High connection priority is requested before discovery; onServicesDiscovered
                // then starts the chosen path.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("Install", "isDone " + String.valueOf(powerModeSet));
                if (powerModeSet) {
                    listener.onInstallDone(firmwareVersion, hardwareVersion, pairingKey, slowModeDuration);
                    gatt.close();
                } else {
                    // A stored reason takes precedence over the generic failure string.
                    if (!errorMessage.equals("")) {
                        listener.onFailure(errorMessage);
                    } else {
                        listener.onFailure(FoboApplication.instance.getString(R.string.err_failed_to_update_sensor));
                    }
                    gatt.close();
                }
            }
        } else if (status == 19) { //Remote device terminated the connection.
            // Reported the same way as a normal disconnect, whatever newState is.
            Log.e("InStallation = 19", "isDone " + String.valueOf(powerModeSet));
            if (powerModeSet) {
                listener.onInstallDone(firmwareVersion, hardwareVersion, pairingKey, slowModeDuration);
            } else {
                if (!errorMessage.equals("")) {
                    listener.onFailure(errorMessage);
                } else {
                    listener.onFailure(FoboApplication.instance.getString(R.string.err_failed_to_update_sensor));
                }
            }

            gatt.close();
        } else {
            // Any other status is treated as a failure, even if powerModeSet is true.
            Log.e("Install", "Gatt Failed " + status);
            listener.onFailure(FoboApplication.instance.getString(R.string.err_failed_to_update_sensor));
            gatt.close();
        }

        super.onConnectionStateChange(gatt, status, newState);

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (descriptor.getUuid().equals(BaseGattCallback.clientConfigDescriptorUuid)) {
                if (descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                    Log.e("ConnectGatt", "Enabled Notification");
                    listener.onNotificationEnabled();

                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.userIdCharacteristicUuid));

                } else {
                    Log.e("ConnectGatt", "Enable Notification Failed");
                    gatt.disconnect();
                }
            }
        } else {
            Log.e("ConnectGatt", "Enable Notification Failed");
            gatt.disconnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onServicesDiscovered: services discovered size " + gatt.getServices().size());
            if (airPair) {

                enableNotification(gatt, gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid), true);

            } else {

                if (incarType.equals("FT")) {
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.firmwareCharacteristicUuid));
                } else if (incarType.equals("FT+")) {
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.firmwareCharacteristicUuid));
                } else if (incarType.equals("P2")) {
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.firmwareCharacteristicUuid));
                }

            }
        } else {
            Log.e(TAG, "onServicesDiscovered: status failed");
            gatt.disconnect();
        }
    }

    /**
     * Progress and outcome hooks, called from the GATT callbacks: connected, then notification
     * enabled, then owned-by-user and air-paired as those states are notified, and finally one of
     * onInstallDone or onFailure.
     */
    public interface InstallCallback {
        void onConnected();

        void onNotificationEnabled();

        void onAirPaired();

        void onOwnedByUser();

        /**
         * Receives the stored versions, the recorded pairing key and the slow-mode duration, which
         * stays 800 when no slow-mode read happened.
         */
        void onInstallDone(String firmwareVer, String hardwareVer, String pairingKey, int slowModeDuration);

        /**
         * Receives errorMessage when one was set, otherwise the generic failed-to-update string
         * resource.
         */
        void onFailure(String errMsg);
    }
}
