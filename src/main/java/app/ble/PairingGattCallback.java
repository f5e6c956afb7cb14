/*
 * Runs one BLE pairing or sync session with a device as a chain of GATT callbacks, where each step
 * issues the next request from inside the previous step's callback. Construction connects; on
 * connect it raises priority and discovers services, enables notifications on the air-pair state
 * characteristic, reads the user-ID characteristic to derive an AES key, and writes the encrypted
 * pairing code. State notifications from the device then choose the next write, and after the
 * command write the slow-mode characteristic is read and rewritten. The fields done, errorMessage
 * and aesKey carry state between callbacks, and the final disconnect reports either onDone or a
 * failure message to the PairingListener.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import app.document.CipherHelper;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * One instance serves one connection: the constructor starts it, every ending path closes the
 * BluetoothGatt, and done is never reset, so a new session needs a new instance.
 */
public class PairingGattCallback extends BluetoothGattCallback{

    private final static String logTag = "";
    /**
     * Handle returned by connectGatt in the constructor; the callbacks work on the gatt argument
     * passed to them.
     */
    private BluetoothGatt gatt;

    // listener
    private PairingListener listener;

    // data
    private String systemId, userId, pairingCode;
    /**
     * Assigned from pairingCode in the constructor and again just before encryption, and
     * pairingCode never changes, so it always equals pairingCode.
     */
    private String pairingCodeInUse;
    private Integer tpmsId;
    private boolean fromInstall;
    /**
     * Null until the user-ID read produces a key; states 7 and 8 disconnect instead of writing
     * when it is still null.
     */
    private byte[] aesKey;

    // flag
    private boolean done = false;
    /**
     * Empty means no device-specific error; state 9 fills it so the disconnect path shows this
     * text instead of the generic pairing or sync failure string.
     */
    private String errorMessage = "";

    /**
     * Starts at 800 and is replaced by the uint32 read at offset 0 of the slow-mode
     * characteristic.
     */
    private int slowModeDuration = 800;

    /**
     * Stores the session data and connects at once with autoConnect false, registering this object
     * as the callback, so callbacks can start as soon as this returns; the listener must be
     * non-null because every path calls it.
     */
    public PairingGattCallback(Context context, String userId, String systemId, Integer tpmsId, String pairingCode, boolean fromInstall, BluetoothDevice device, PairingListener listener){
        this.userId = userId;
        this.systemId = systemId;
        this.tpmsId = tpmsId;

        this.pairingCode = pairingCode;
        this.pairingCodeInUse = pairingCode;

        this.fromInstall = fromInstall;
        this.listener = listener;
        gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
        // enableNotification also calls this method with status 0 (GATT_SUCCESS) and
        // STATE_DISCONNECTED, so a missing characteristic or descriptor reuses the failure
        // reporting below.
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(newState == BluetoothProfile.STATE_CONNECTED){
                listener.onConnected();
                // Requests a high-priority connection before discovery; onServicesDiscovered
                // continues the chain.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                gatt.discoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.e("signalPlus", "isDone " + done);
                // done is set only after the slow-mode write completes, so any disconnect before
                // that counts as a failure.
                if(done){
                    listener.onDone();
                    gatt.close();
                }
                else{
                    // A message recorded from a device state takes precedence; otherwise
                    // fromInstall picks the pairing or the sync failure text.
                    if(!errorMessage.equals("")){
                        listener.showMessage(errorMessage);
                    }
                    else if(fromInstall){
                        listener.showMessage(FoboApplication.instance.getString(R.string.device_pairing_failed));
                    }
                    else{
                        listener.showMessage(FoboApplication.instance.getString(R.string.device_sync_failed));
                    }
                    gatt.close();
                }
            }
        }
        else if(status == 19){
            Log.e("signalPlus = 19", "isDone " + done);
            if(done){
                listener.onDone();
            }
            else if(fromInstall){
                listener.showMessage(FoboApplication.instance.getString(R.string.device_pairing_failed));
            }
            else{
                listener.showMessage(FoboApplication.instance.getString(R.string.device_sync_failed));
            }
            gatt.close();
        }
        else{
            Log.e("signalPlus","Gatt Failed "+status);
            if(fromInstall){
                listener.showMessage(FoboApplication.instance.getString(R.string.device_pairing_failed));
            }
            else{
                listener.showMessage(FoboApplication.instance.getString(R.string.device_sync_failed));
            }
            gatt.close();
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status){
        super.onServicesDiscovered(gatt, status);
        if(status == BluetoothGatt.GATT_SUCCESS){
            Log.e(logTag, "onServicesDiscovered: services discovered size " + gatt.getServices().size());
            // Starts the handshake by enabling notifications on the air-pair state characteristic;
            // the device's state values later arrive in onCharacteristicChanged.
            enableNotification(gatt, gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid), true);
        }
        else{
            Log.e(logTag, "onServicesDiscovered: status failed");
            gatt.disconnect();
        }
    }

    /**
     * Turns notifications on or off locally and on the device by writing the client-config
     * descriptor, whose result comes back in onDescriptorWrite. If the characteristic or its
     * descriptor is missing, it calls onConnectionStateChange directly with a disconnected state,
     * which shows the failure message and closes the connection.
     */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable){
        if(characteristic != null){
            Log.e("Bluetooth Read", "enableNotification -> " + characteristic.getUuid() + " -> " + characteristic.getValue());
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BaseGattCallback.clientConfigDescriptorUuid);
            if(descriptor != null){
                gatt.setCharacteristicNotification(characteristic, enable);
                if(enable){
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else{
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                gatt.writeDescriptor(descriptor);
            }
            else{
                onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
        else{
            onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        super.onDescriptorWrite(gatt, descriptor, status);
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(descriptor.getUuid().equals(BaseGattCallback.clientConfigDescriptorUuid)){
                // Only an enable write moves on, by reading the user-ID characteristic, whose
                // result arrives in onCharacteristicRead; a disable value disconnects, and a
                // successful write on any other descriptor takes no step.
                if(descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
                    Log.e("ConnectGatt", "Enabled Notification");
                    listener.onNotificationEnabled();
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.userIdCharacteristicUuid));
                }
                else{
                    Log.e("ConnectGatt", "Enable Notification Failed");
                    gatt.disconnect();
                }
            }
        }
        else{
            Log.e("ConnectGatt", "Enable Notification Failed");
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        super.onCharacteristicRead( gatt, characteristic, status);
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(characteristic != null){
                Log.e(logTag, "onCharacteristicRead: "
                        + "\n service " + characteristic.getService().getUuid()
                        + "\n characteristic " + characteristic.getUuid()
                        + "\n");
            }
            if(characteristic.getUuid().equals(BaseGattCallback.userIdCharacteristicUuid)){
                Log.e("ConnectGatt", "Read User ID = " + characteristic.getStringValue(0).trim());
                // The user-ID value is turned into the session key by CipherHelper.decrypt with
                // these settings; a null result means no key and ends the session.
                aesKey = CipherHelper.decrypt(null,
                        "sha256",
                        "AES/ECB/NoPadding",
                        characteristic.getValue());
                BluetoothGattCharacteristic pairingCodeCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairKeyCharacteristicUuid);
                pairingCodeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if(aesKey != null){
                    Log.e("ConnectGatt", "Has AES Key");
                    pairingCodeInUse = pairingCode;
                    pairingCodeCharacteristic.setValue(CipherHelper.encrypt(aesKey,
                            "sha256",
                            "AES/ECB/NoPadding",
                            pairingCodeInUse.getBytes()));
                }
                else{
                    Log.e("ConnectGatt", "No AES Key");
                    gatt.disconnect();
                }
                // Both branches reach this write. onCharacteristicWrite takes no step for the key
                // characteristic, so the chain continues only when the device sends a state
                // notification.
                gatt.writeCharacteristic(pairingCodeCharacteristic);
            }
            else if(characteristic.getUuid().equals(BaseGattCallback.slowModeCharacteristicUuid)){
                Log.e("ConnectGatt", "Enter tpms_characteristic_slow_mode");
                listener.onSlowModeRead();
                slowModeDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid);
                airpairCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // The slow-mode advertising duration, a little-endian uint32 in ms: Signal Plus
                // lengthens it past the 800 ms of a plain sensor.
                if(fromInstall){
                    airpairCharacteristic.setValue(new byte[]{0x40, 0x06, 0, 0});
                }
                else{
                    airpairCharacteristic.setValue(new byte[]{0x20, 0x03, 0, 0});
                }
                gatt.writeCharacteristic(airpairCharacteristic);
            }
            else if(characteristic.getUuid().equals(BaseGattCallback.systemIdCharacteristicUuid)){
                Log.e("ConnectGatt", "Enter TPMS_CHARACTERISTIC_SYSTEM_ID");
                BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.systemIdCharacteristicUuid);
                airpairCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                airpairCharacteristic.setValue(systemId.getBytes());
                gatt.writeCharacteristic(airpairCharacteristic);
            }

        }
        else{
            // Any failed read ends the session through disconnect, which reports failure because
            // done is still false.
            Log.e(logTag, "onCharacteristicRead: status failed");
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        if(characteristic.getUuid().equals(BaseGattCallback.airPairStateCharacteristicUuid)){
            // airpair status reported by the device
            switch(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)){
                case 0:
                    Log.e("Install / Sync", "Airpaired");
                    listener.onAirpaired();
                    // State 0 is acknowledged by writing zeroValue, without response, to the
                    // air-pair control characteristic.
                    BluetoothGattCharacteristic airpairedCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairControlCharacteristicUuid);
                    airpairedCharacteristic.setValue(BaseGattCallback.zeroValue);
                    airpairedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gatt.writeCharacteristic(airpairedCharacteristic);
                    break;

                case 9: {
                    Log.e(logTag, "onCharacteristicChanged: AIRPAIR_USER_ID_NOT_MATCH");
                    Log.e("ConnectGatt", "Not Owned");
                    // Stored so that the disconnect handler shows this text instead of the generic
                    // failure string.
                    errorMessage = "Air Pair User Id does not match.";
                    gatt.disconnect();
                    break;
                }

                case 16: {
                    Log.e(logTag, "onCharacteristicChanged: AIRPAIR_OWNED_BY_USER");
                    Log.e(logTag, "onCharacteristicChanged: continue...");
                    listener.onOwnedByUser();
                    // State 16 writes an empty value to the command characteristic with the
                    // default write type; its completion in onCharacteristicWrite starts the
                    // slow-mode read.
                    BluetoothGattCharacteristic continueCharacteristic = gatt.getService(BaseGattCallback.commandServiceUuid).getCharacteristic(BaseGattCallback.commandCharacteristicUuid);
                    continueCharacteristic.setValue(new byte[]{});
                    gatt.writeCharacteristic(continueCharacteristic);
                    break;
                }

                case 7:
                case 8: {
                    Log.e(logTag, "onCharacteristicChanged: AIRPAIR_USER_ID_MATCH || AIRPAIR_PENDING_AIRPAIR_ID");
                    // write the encrypted user id to the airpair characteristic; without a key, disconnect
                    Log.e("ConnectGatt", "Writing Airpair");
                    BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairIdCharacteristicUuid);
                    airpairCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    // The key exists only if the earlier user-ID read produced one; the encrypted
                    // user ID goes to the air-pair ID characteristic.
                    if(aesKey != null){
                        airpairCharacteristic.setValue(CipherHelper.encrypt(aesKey,
                                "sha256",
                                "AES/ECB/NoPadding",
                                userId.getBytes()));
                        gatt.writeCharacteristic(airpairCharacteristic);
                    }
                    else{
                        Log.e("ConnectGatt", "No AES Key, DC");
                        gatt.disconnect();
                    }
                    break;
                }

                default:
                    Log.e("ConnectGatt State", "" + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                    break;
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(characteristic.getUuid().equals(BaseGattCallback.commandCharacteristicUuid)){
                // The command write is followed by a read of the slow-mode characteristic when the
                // TPMS service has it; without it, the session disconnects as a failure.
                if(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid) != null){
                    gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.slowModeCharacteristicUuid));
                }
                else{
                    Log.e(logTag, "onCharacteristicWrite: TPMS_CHARACTERISTIC_SLOW_MODE_ADVERTISE_DURATION failed");
                    gatt.disconnect();
                }
            }
            else if(characteristic.getUuid().equals(BaseGattCallback.slowModeCharacteristicUuid)){
                // The slow-mode write is the final step: done is set before disconnecting so that
                // onConnectionStateChange reports onDone and closes.
                done = true;
                gatt.disconnect();
            }
        }
        else{
            // A failed write of any characteristic disconnects with done still false, so failure
            // is reported.
            Log.e(logTag, "onCharacteristicWrite: status failed");
            gatt.disconnect();
        }
    }

    /**
     * Progress and outcome hooks, called roughly in the order onConnected, onNotificationEnabled,
     * onAirpaired or onOwnedByUser as states arrive, and onSlowModeRead, ending with onDone or
     * showMessage when the session ends.
     */
    public interface PairingListener{
        void showMessage(String message);

        void onOwnedByUser();

        void onNotificationEnabled();

        void onConnected();

        void onAirpaired();

        void onDone();

        void onSlowModeRead();
    }

}
