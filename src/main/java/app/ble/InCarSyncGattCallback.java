/*
 * Runs one BLE session with a tire sensor, either writing TPMS settings (sync) or releasing
 * ownership (release mode). The constructor picks a secret key and connects, with the instance
 * itself as the callback. For FT, FT+ and P2 with a user ID, discovery enables airpair state
 * notifications, and the descriptor write triggers a user ID read whose decrypted value becomes
 * aesKey for later encrypted writes. State notifications choose the next step; sync reads tire
 * data and then chains writes, each started from the previous write's callback. Every path ends in
 * disconnect, which reports onSyncDone if done is set and onError otherwise.
 */
package app.ble;

import app.document.BleUtils;
import app.document.CipherHelper;
import app.document.InstallationHelper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

public class InCarSyncGattCallback extends BluetoothGattCallback {

    private static final String TAG = "InCarSyncGattCallback";

    // Status values notified on the airpair status characteristic
    private static final int AIRPAIR_PAIRED = 0;
    private static final int AIRPAIR_USER_ID_NOT_MATCH = 9;
    private static final int AIRPAIR_RELEASE_SUCCESSFUL = 11;
    private static final int AIRPAIR_RELEASE_FAIL = 12;
    private static final int AIRPAIR_OWNED_BY_USER = 16;

    /**
     * Shared by all instances and replaced by each constructor call, so events of any session go
     * to the newest instance's listener.
     */
    private static InCarSyncListener listener;
    private final BluetoothGatt gatt;
    /**
     * Per instance. It changes the owned-by-user branch (release write versus tire data read) and
     * the status handling in onConnectionStateChange.
     */
    private final boolean releaseMode;
    private final byte[] frontPressureLimit;
    private final byte[] rearPressureLimit;
    private final byte[] sensitivity;
    private final byte[] frontTireId;
    private final byte[] rearTireId;
    /**
     * Built once per instance and written to the btrTemp characteristic in the sync chain; no
     * caller value is used there.
     */
    private final byte[] defaultValue = InstallationHelper.buildThresholdPayload();
    /**
     * Handle of the most recently constructed session. It is used only by closeActiveGatt.
     */
    private static BluetoothGatt activeGatt;
    /**
     * Together with rejectedOnce, this remembers a P2 rejection across instances. The constructor
     * reads both to choose the fixed P2 key for that same user's next release.
     */
    private static String rejectedUserId = "";
    private static boolean rejectedOnce = false;
    /**
     * Set only when the last step of a flow succeeds. onConnectionStateChange reads it to tell a
     * finished session from an aborted one.
     */
    private boolean done;
    /**
     * Null until the user ID characteristic has been read and decrypted. Every encrypted write
     * checks it first.
     */
    private byte[] aesKey;
    private String userId = "", deviceModel = "";
    private String secretKey = "", tireData = "";

    /**
     * Key choice: a null or empty device key gives the fixed P2 key for P2 and the
     * BaseGattCallback.setting value for key.incar_default otherwise. A non-empty key is used as
     * given, except in release mode after a P2 rejection of the same user ID, where the fixed P2
     * key is used once. Example: P2 rejects user "u1"; a later release by "u1" uses the fixed key
     * and clears rejectedOnce. A release by "u2" keeps its own key and leaves the flag set.
     */
    @SuppressLint("MissingPermission")
    public InCarSyncGattCallback(Context context, String userId,
                                 String deviceModel, String userDeviceKey, boolean isRelease, BluetoothDevice bleDevice,
                                 byte[] frontPressureLimit,
                                 byte[] rearPressureLimit,
                                 byte[] sensitivity,
                                 byte[] frontTireId,
                                 byte[] rearTireId, InCarSyncListener listenerTemp) {
        Log.e(TAG, "InCarSyncingGattCallback: start triggered");
        this.done = false;
        this.userId = userId;
        this.deviceModel = deviceModel;
        this.releaseMode = isRelease;
        this.frontPressureLimit = frontPressureLimit;
        this.rearPressureLimit = rearPressureLimit;
        this.sensitivity = sensitivity;
        this.frontTireId = frontTireId;
        this.rearTireId = rearTireId;
        listener = listenerTemp;
        if (userDeviceKey == null || userDeviceKey.isEmpty() || userDeviceKey.equals("")) {
            if (deviceModel.equals("P2")) {
                this.secretKey = "ZjkwYjczNDMyZDBi";
            } else {
                this.secretKey = BaseGattCallback.setting("key.incar_default");
            }
        } else {
            if (isRelease) {
                if (rejectedOnce) {
                    if (!rejectedUserId.equals("") && rejectedUserId.equals(userId)) {
                        rejectedOnce = false;
                        this.secretKey = "ZjkwYjczNDMyZDBi";
                    } else {
                        this.secretKey = userDeviceKey;
                    }
                } else {
                    this.secretKey = userDeviceKey;
                }
            } else {
                this.secretKey = userDeviceKey;
            }
        }

        Log.e(TAG, "InCarSyncingGattCallback: secretKey set");
        // The connection is opened inside the constructor, so callbacks may start before the
        // caller has the instance. Every field the callbacks read is therefore assigned above this
        // line.
        this.gatt = bleDevice.connectGatt(context, false, this);
        activeGatt = this.gatt;
    }

    /**
     * Closes only the newest session's connection and notifies no listener. Older sessions that
     * are still open are not reached.
     */
    public static void closeActiveGatt() {
        if (activeGatt != null) {
            activeGatt.close();
        }

    }

    /**
     * Writes the client configuration descriptor to turn notifications on or off, and
     * onDescriptorWrite continues the flow. If the characteristic or its descriptor is missing,
     * the session is ended by calling onConnectionStateChange with GATT_SUCCESS and
     * STATE_DISCONNECTED (both 0). That path reports onSyncDone or onError according to done and
     * closes the handle.
     */
    @SuppressLint("MissingPermission")
    private void setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, boolean enable) {
        if (gattCharacteristic != null) {
            Log.e("Bluetooth Read", "enableNotification -> " + enable);
            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(BaseGattCallback.clientConfigDescriptorUuid);
            if (descriptor != null) {
                // Enables local delivery of notifications; the descriptor write below is what asks
                // the peripheral to send them.
                gatt.setCharacteristicNotification(gattCharacteristic, enable);
                if (enable) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(descriptor);
            } else {
                this.onConnectionStateChange(gatt, 0, 0);
            }
        } else {
            this.onConnectionStateChange(gatt, 0, 0);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Only the airpair state characteristic drives the flow, and notifications from any other
        // characteristic are ignored.
        if (characteristic.getUuid().equals(BaseGattCallback.airPairStateCharacteristicUuid)) {
            // The first byte, read as unsigned 0 to 255, is the state code matched below.
            int data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            switch (data) {
                // Ownership confirmed: release mode sends the release write, and sync mode starts
                // the TPMS chain by reading tire data. onReleased is reported here in both modes,
                // before any release write is sent.
                case AIRPAIR_OWNED_BY_USER:
                    Log.e(TAG, "onCharacteristicChanged: AIRPAIR_OWNED_BY_USER");
                    Log.e(TAG, "onCharacteristicChanged: continue...");

                    listener.onReleased();
                    if (releaseMode) {
                        Log.e(TAG, "onCharacteristicChanged: to release -");
                        // P2 releases through the production temp characteristic, whose write
                        // callback sends the production command that ends the flow. Other models
                        // write the encrypted release payload and finish on the
                        // AIRPAIR_RELEASE_SUCCESSFUL notification.
                        if (deviceModel.equals("P2")) {
                            BluetoothGattCharacteristic releasedCharacteristic = gatt.getService(BaseGattCallback.productionTempServiceUuid).getCharacteristic(BaseGattCallback.productionTempCharacteristicUuid);
                            releasedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            if (aesKey != null) {
                                releasedCharacteristic.setValue(
                                        CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", "ZjkwYjczNDMyZDBi".getBytes())
                                );
                            } else {
                                Log.e("ConnectGatt", "No AES Key, DC");
                                gatt.disconnect();
                            }
                            gatt.writeCharacteristic(releasedCharacteristic);
                        } else {

                            BluetoothGattCharacteristic releasedCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.releaseCharacteristicUuid);
                            releasedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            if (aesKey != null) {
                                Log.e(TAG, "release: encrypt aeskey");
                                releasedCharacteristic.setValue(
                                        CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", BaseGattCallback.emptyValue)
                                );
                            } else {
                                Log.e(TAG, "release: aeskey is null");
                                gatt.disconnect();
                            }
                            gatt.writeCharacteristic(releasedCharacteristic);
                        }
                    } else {
                        Log.e(TAG, "onCharacteristicChanged: read tireData before write TPMS characteristics -");
                        BluetoothGattCharacteristic readCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.tireDataCharacteristicUuid);
                        gatt.readCharacteristic(readCharac);
                    }
                    break;
                // user ID match or pending airpair ID
                case 7:
                case 8:
                    Log.e(TAG, "onCharacteristicChanged: AIRPAIR_USER_ID_MATCH | AIRPAIR_PENDING_AIRPAIR_ID");
                    Log.e("ConnectGatt", "Writing Airpair");

                    // The user ID, encrypted with aesKey, is written as the airpair ID, and the
                    // peripheral answers with a further state notification.
                    BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairIdCharacteristicUuid);

                    airpairCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    if (aesKey != null) {
                        airpairCharacteristic.setValue(
                                CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", userId.getBytes())
                        );
                    } else {
                        Log.e("ConnectGatt", "No AES Key, DC");
                        gatt.disconnect();
                    }
                    gatt.writeCharacteristic(airpairCharacteristic);


                    break;
                // For P2 the rejected user is recorded statically so the constructor can switch
                // keys on that user's next release. The session then ends, and because done is
                // false the listener gets onError.
                case AIRPAIR_USER_ID_NOT_MATCH:
                    Log.e(TAG, "onCharacteristicChanged: AIRPAIR_USER_ID_NOT_MATCH");
                    Log.e("ConnectGatt", "Not Owned");
                    if (deviceModel.equals("P2")) {
                        rejectedOnce = true;
                        rejectedUserId = userId;
                    }
                    gatt.disconnect();
                    break;
                // Release finished: notifications are turned off, and done is set first so the
                // following disconnect reports onSyncDone.
                case AIRPAIR_RELEASE_SUCCESSFUL:
                    Log.e("status", "AIRPAIR_RELEASE_SUCCESSFUL");

                    BluetoothGattCharacteristic airpairStateCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid);
                    setNotification(gatt, airpairStateCharacteristic, false);
                    this.done = true;
                    gatt.disconnect();
                    break;
                // Only reports the error; the connection stays open.
                case AIRPAIR_RELEASE_FAIL:
                    Log.e("status", "AIRPAIR_RELEASE_FAIL");
                    listener.onError("Device release failed.");
                    break;
                // Paired: zeroValue is written to the control characteristic.
                // onCharacteristicWrite has no branch for that UUID, so the flow continues only
                // through further state notifications.
                case AIRPAIR_PAIRED:
                    Log.e("Install / Sync", "Airpaired");
                    listener.onAirpaired();
                    BluetoothGattCharacteristic airpairWrite = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairControlCharacteristicUuid);
                    airpairWrite.setValue(BaseGattCallback.zeroValue);
                    airpairWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(airpairWrite);
                    break;
                default:
                    Log.e("ConnectGatt State", "" + data);
                    break;
            }
        }

    }

    /**
     * Handles the two reads this class issues: the user ID read that yields aesKey, and the tire
     * data read that starts the TPMS write chain. A failed status, a null characteristic or a
     * value that is blank after trimming ends the session by disconnecting.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic != null)
                Log.e(TAG, "onCharacteristicRead: " +
                        "\n service " + characteristic.getService().getUuid() +
                        "\n characteristic " + characteristic.getUuid() +
                        "\n string " + characteristic.getStringValue(0));

            if (characteristic != null) {
                // A value made only of whitespace counts as empty.
                if (!characteristic.getStringValue(0).trim().equals("")) {
                    String data = characteristic.getStringValue(0).trim();

                    if (characteristic.getUuid().equals(BaseGattCallback.userIdCharacteristicUuid)) {
                        Log.e("ConnectGatt", "Read User ID");
                        // The raw bytes are decrypted, not the trimmed string.
                        aesKey = CipherHelper.decrypt(null, "sha256", "AES/ECB/NoPadding", characteristic.getValue());

                        // The secret key chosen in the constructor is encrypted with aesKey and
                        // written to the airpair key characteristic. The peripheral replies
                        // through a state notification.
                        BluetoothGattCharacteristic airPairDeviceInfo = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairKeyCharacteristicUuid);
                        airPairDeviceInfo.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        if (aesKey != null) {
                            Log.e("ConnectGatt", "Has AES Key");
                            airPairDeviceInfo.setValue(
                                    CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", this.secretKey.getBytes())
                            );
                        } else {
                            Log.e("ConnectGatt", "No AES Key");
                            gatt.disconnect();
                        }
                        gatt.writeCharacteristic(airPairDeviceInfo);
                    } else if (characteristic.getUuid().equals(BaseGattCallback.tireDataCharacteristicUuid)) {
                        // Stored for onSyncDone; the write chain then starts with the front
                        // pressure limit.
                        tireData = InstallationHelper.bytesToPrintableString(characteristic.getValue());
                        Log.e(TAG, "onCharacteristicRead: tireData = " + tireData);
                        Log.e(TAG, "onCharacteristicRead: write TPMS characteristics -");
                        BluetoothGattCharacteristic frontPressureLimitCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.frontPressureLimitCharacteristicUuid);
                        // set write type to NO_RESPONSE or you can use WRITE_TYPE_SIGNED
                        frontPressureLimitCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        frontPressureLimitCharac.setValue(frontPressureLimit);
                        gatt.writeCharacteristic(frontPressureLimitCharac);
                    }
                } else {
                    Log.e(TAG, "onCharacteristicRead: empty value");
                    gatt.disconnect();
                }
            } else {
                Log.e(TAG, "onCharacteristicRead: Information required not available");
                gatt.disconnect();
            }
        } else {
            Log.e(TAG, "onCharacteristicRead: Fail to read info.");
            gatt.disconnect();
        }
    }


    /**
     * Each successful write picks the next one by the UUID just written. The sync order is front
     * pressure limit, rear pressure limit, btrTemp (defaultValue), sensitivity, front tire ID,
     * rear tire ID, then done and disconnect. The P2 release uses the same mechanism: production
     * temp, then production command, then done. A failed status or null characteristic reports
     * onError and disconnects.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic != null) {
                if (characteristic.getUuid().equals(BaseGattCallback.productionTempCharacteristicUuid)) {
                    Log.e(TAG, "run: onCharacteristicWrite PRODUCTION_TEMP_CHARACTERISTIC");

                    // The production command is posted to the main thread 100 ms later rather than
                    // written inside this callback. Any exception there, such as a missing
                    // service, leads to a disconnect.
                    new android.os.Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    try {
                                        BluetoothGattCharacteristic productionCommandCharac = gatt.getService(BaseGattCallback.productionServiceUuid).getCharacteristic(BaseGattCallback.productionCommandCharacteristicUuid);
                                        productionCommandCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                        productionCommandCharac.setValue(new byte[]{(byte) 0x89, 0x14});
                                        gatt.writeCharacteristic(productionCommandCharac);
                                    } catch (Exception e) {
                                        Log.e(TAG, "run: P2 failed to write PRODUCTION_CHARACTERISTIC_COMMANDER");
                                        gatt.disconnect();
                                        e.printStackTrace();
                                    }

                                }
                            },
                            100);
                } else if (characteristic.getUuid().equals(BaseGattCallback.productionCommandCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write PRODUCTION_CHARACTERISTIC_COMMANDER");

                    BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid);
                    setNotification(gatt, airpairCharacteristic, false);
                    // End of the P2 release. done is set before disconnect so the disconnected
                    // event reports onSyncDone.
                    this.done = true;
                    gatt.disconnect();
                } else if (characteristic.getUuid().equals(BaseGattCallback.frontPressureLimitCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write TPMS_CHARACTERISTIC_FRONT_PRESSURE_LIMIT");
                    BluetoothGattCharacteristic rearPressureLimitCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.rearPressureLimitCharacteristicUuid);
                    // set write type to NO_RESPONSE or you can use WRITE_TYPE_SIGNED
                    rearPressureLimitCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    rearPressureLimitCharac.setValue(rearPressureLimit);
                    gatt.writeCharacteristic(rearPressureLimitCharac);
                } else if (characteristic.getUuid().equals(BaseGattCallback.rearPressureLimitCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write TPMS_CHARACTERISTIC_REAR_PRESSURE_LIMIT");
                    BluetoothGattCharacteristic btrTempLimitCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.btrTempCharacteristicUuid);
                    // set write type to NO_RESPONSE or you can use WRITE_TYPE_SIGNED
                    btrTempLimitCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    // btrTemp always receives the threshold payload built at construction.
                    btrTempLimitCharac.setValue(defaultValue);
                    gatt.writeCharacteristic(btrTempLimitCharac);
                } else if (characteristic.getUuid().equals(BaseGattCallback.btrTempCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write TPMS_CHARACTERISTIC_BTRTEMP_LIMIT");
                    BluetoothGattCharacteristic sensitivityCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.sensitivityCharacteristicUuid);
                    // set write type to NO_RESPONSE or you can use WRITE_TYPE_SIGNED
                    sensitivityCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    sensitivityCharac.setValue(this.sensitivity);
                    gatt.writeCharacteristic(sensitivityCharac);
                } else if (characteristic.getUuid().equals(BaseGattCallback.sensitivityCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write TPMS_CHARACTERISTIC_SENSITIVITY");
                    BluetoothGattCharacteristic frontTireIdCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.frontTireIdCharacteristicUuid);
                    // set write type to NO_RESPONSE or you can use WRITE_TYPE_SIGNED
                    frontTireIdCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    frontTireIdCharac.setValue(frontTireId);
                    gatt.writeCharacteristic(frontTireIdCharac);
                } else if (characteristic.getUuid().equals(BaseGattCallback.frontTireIdCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write TPMS_CHARACTERISTIC_FRONT_TIRE_ID");
                    BluetoothGattCharacteristic rearTireIdCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.rearTireIdCharacteristicUuid);
                    // set write type to NO_RESPONSE or you can use WRITE_TYPE_SIGNED
                    rearTireIdCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    rearTireIdCharac.setValue(rearTireId);
                    gatt.writeCharacteristic(rearTireIdCharac);
                } else if (characteristic.getUuid().equals(BaseGattCallback.rearTireIdCharacteristicUuid)) {
                    Log.e(TAG, "onCharacteristicWrite: success write TPMS_CHARACTERISTIC_REAR_TIRE_ID");
                    // Last step of the sync chain.
                    this.done = true;
                    gatt.disconnect();
                }
            } else {
                Log.e(TAG, "onCharacteristicWrite: characteristic null");
                listener.onError("Write characteristic null");
                gatt.disconnect();
            }
        } else {
            Log.e(TAG, "onCharacteristicWrite: status failed");
            listener.onError("Write characteristic status failed");
            gatt.disconnect();
        }
    }

    /**
     * Sync mode: a non-success status reports the localized gatt_error string. On success,
     * connected starts discovery, and disconnected reports onSyncDone(tireData) if done is set,
     * else onError. Release mode behaves the same on success, except that status 8 and 133 always
     * report Disconnected, status 19 follows the done check like a normal disconnect, and any
     * other status reports Disconnected. Every terminal branch closes the handle.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (!releaseMode) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onConnected();
                    // Requests low-latency timing for the run of sequential reads and writes that
                    // follows; discovery continues in onServicesDiscovered.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Log.e("Install", "isDone " + this.done);
                    if (this.done) {
                        listener.onSyncDone(tireData);
                        gatt.close();
                    } else {
                        listener.onError("Disconnected");
                        gatt.close();
                    }
                }
            } else {
                Log.e("Install", "Gatt Failed " + status);
                listener.onError(FoboApplication.instance.getString(R.string.gatt_error));

                gatt.close();
            }
        } else {
            Log.e("Install", "Gatt Status " + status);
            if (status == 8) {
                Log.e("Install", "Gatt Failed " + status);
                listener.onError("Disconnected");
                gatt.close();
            } else if (status == 133) {
                listener.onError("Disconnected");
                gatt.close();
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    listener.onConnected();
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Log.e("Install", "isDone " + this.done);
                    if (this.done) {
                        listener.onSyncDone(tireData);
                        gatt.close();
                    } else {
                        listener.onError("Disconnected");
                        gatt.close();
                    }
                } else {
                    // States other than connected and disconnected go to the base callback and
                    // cause no other action.
                    super.onConnectionStateChange(gatt, status, newState);
                }
            } else if (status == 19) {
                if (this.done) {
                    listener.onSyncDone(tireData);
                    gatt.close();
                } else {
                    listener.onError("Disconnected");
                    gatt.close();
                }
            } else {
                listener.onError("Disconnected");
                gatt.close();
            }
        }
    }

    /**
     * Continues after setNotification. If the written value is the enable value, the user ID read
     * is posted 50 ms later on the main thread, which starts the key exchange in
     * onCharacteristicRead. Any other value, including the disable write at the end of a release,
     * drops the link. A successful write to any other descriptor does nothing.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        //if its Failed to write into callback or may be cannot enable notification therefore disconnect
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (descriptor.getUuid().equals(BaseGattCallback.clientConfigDescriptorUuid)) {

                if (descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Log.e("ConnectGatt", "Enabled Notification");
                    listener.onNotificationEnabled();

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Neither the service nor the characteristic is null-checked before
                            // this read.
                            gatt.readCharacteristic(gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.userIdCharacteristicUuid));
                        }
                    }, 50);

                } else {
                    //cannot Enable notification therefore disconnect ble device
                    Log.e("ConnectGatt", "Enable Notification Failed");
                    gatt.disconnect();
                }

            }
        } else {
            //failed to write description therefore disconnect ble device
            Log.e("ConnectGatt", "Enable Notification Failed");
            gatt.disconnect();
        }
    }

    /**
     * FT, FT+ and P2 with a non-empty user ID go through airpair first, by enabling state
     * notifications. Every other case reads tire data at once, so aesKey stays null; the TPMS
     * writes do not use it. In release mode this direct path still runs the sync write chain.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onServicesDiscovered: services discovered size " + gatt.getServices().size());
            if (deviceModel.equals("FT") || deviceModel.equals("FT+") || deviceModel.equals("P2")) {
                if (!userId.isEmpty()) {
                    Log.e(TAG, "onServicesDiscovered: requires airpair = " + userId);
                    BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid);
                    setNotification(gatt, airpairCharacteristic, true);
                } else {
                    BluetoothGattCharacteristic readCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.tireDataCharacteristicUuid);
                    gatt.readCharacteristic(readCharac);
                }
            } else {
                BluetoothGattCharacteristic readCharac = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.tireDataCharacteristicUuid);
                gatt.readCharacteristic(readCharac);
            }
        } else {
            Log.e(TAG, "onServicesDiscovered: status failed");
            gatt.disconnect();
        }
    }


    /**
     * onSyncDone is the success outcome in both modes. onError carries either a fixed English
     * message or the localized gatt_error string.
     */
    public interface InCarSyncListener {
        void onConnected();

        void onNotificationEnabled();

        void onReleased();

        void onAirpaired();

        void onSyncDone(String tireData);

        void onError(String message);
    }
}
