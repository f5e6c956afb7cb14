/*
 * Runs one BLE session that releases a device's ownership, going through the air-pair handshake
 * first when fromInstall is true. Construction connects; on connect it discovers services and,
 * with fromInstall, enables air-pair state notifications, reads the user-ID characteristic to
 * derive an AES key and writes the encrypted pairing code; without fromInstall it only reads the
 * firmware characteristic, whose result is just logged. State notifications then drive the writes:
 * state 16 sends an encrypted release request, state 11 marks done and disconnects, and the
 * disconnect handler reports onDone with the systemId or a failure message.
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
 * Shares the connect, descriptor and user-ID steps with PairingGattCallback, but its success comes
 * from a state notification rather than from a characteristic write.
 */
public class ReleaseGattCallback extends BluetoothGattCallback{

    private final static String logTag = "";
    private BluetoothGatt gatt;

    // listener
    private ReleaseListener listener;

    // data
    private String systemId, userId, pairingCode;
    private String pairingCodeInUse;
    private boolean fromInstall;
    /**
     * Derived only on the fromInstall path; states 7, 8 and 16 need it and disconnect when it is
     * null.
     */
    private byte[] aesKey;

    // flag
    private boolean done = false;
    /**
     * Non-empty text here replaces the release-failed string when the session ends without done.
     */
    private String errorMessage = "";

    /**
     * The parameter order differs from PairingGattCallback: fromInstall comes before pairingCode.
     * Connecting starts at once with autoConnect false, so callbacks can begin as soon as this
     * returns.
     */
    public ReleaseGattCallback(Context context, String userId, String systemId, boolean fromInstall, String pairingCode, BluetoothDevice device, ReleaseListener listener){
        this.userId = userId;
        this.systemId = systemId;
        this.fromInstall = fromInstall;
        this.pairingCode = pairingCode;
        this.pairingCodeInUse = pairingCode;
        this.listener = listener;
        gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(newState == BluetoothProfile.STATE_CONNECTED){
                listener.onConnected();
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                gatt.discoverServices();
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.e("Install", "isDone " + done);
                // done is set only by state 11, so every other disconnect reports a release
                // failure.
                if(done){
                    listener.onDone(systemId);
                    gatt.close();
                }
                else{
                    if(!errorMessage.equals("")){
                        listener.showMessage(errorMessage);
                    }
                    else{
                        listener.showMessage(FoboApplication.instance.getString(R.string.device_pairing_release_failed));
                    }
                    gatt.close();
                }
            }
        }
        else if(status == 19){
            Log.e("Release = 19", "isDone " + done);
            if(done==true){
                listener.onDone(systemId);
            }
            else {
                listener.showMessage(FoboApplication.instance.getString(R.string.device_registration_failed));
            }
            gatt.close();
        }
        else{
            // Any other status is a failure whatever done holds.
            Log.e("Install","Gatt Failed "+status);
            listener.showMessage(FoboApplication.instance.getString(R.string.device_pairing_release_failed));
            gatt.close();
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status){
        super.onServicesDiscovered(gatt, status);
        if(status == BluetoothGatt.GATT_SUCCESS){
            Log.e(logTag, "onServicesDiscovered: services discovered size " + gatt.getServices().size());
            // Only the fromInstall path runs the handshake that produces the key and the state
            // notifications; the other path reads the firmware characteristic, and
            // onCharacteristicRead only logs it.
            if(fromInstall){
                enableNotification(gatt, gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid), true);
            }
            else{
                gatt.readCharacteristic(gatt.getService(BaseGattCallback.deviceInfoServiceUuid).getCharacteristic(BaseGattCallback.firmwareCharacteristicUuid));
            }
        }
        else{
            Log.e(logTag, "onServicesDiscovered: status failed");
            gatt.disconnect();
        }
    }

    /**
     * Same descriptor write as in PairingGattCallback: its result arrives in onDescriptorWrite,
     * and a missing characteristic or descriptor reports failure through onConnectionStateChange,
     * which also closes the connection.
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
                // An enable write leads to the user-ID read; a disable value disconnects.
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
                        + "\n string " + characteristic.getStringValue(0));
            }
            // Reads outside fromInstall, such as the firmware read, end here after logging.
            if(fromInstall){
                if(characteristic.getUuid().equals(BaseGattCallback.userIdCharacteristicUuid)){
                    Log.e("ConnectGatt", "Read User ID");
                    // Passes null for both settings arguments, where PairingGattCallback passes
                    // sha256 and AES/ECB/NoPadding; the key and encrypt calls below use the same
                    // null settings.
                    aesKey = CipherHelper.decrypt(null, null, null, characteristic.getValue());
                    BluetoothGattCharacteristic pairingCodeCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairKeyCharacteristicUuid);
                    pairingCodeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if(aesKey != null){
                        Log.e("ConnectGatt", "Has AES Key");
                        pairingCodeCharacteristic.setValue(CipherHelper.encrypt(aesKey, null, null, pairingCode.getBytes()));
                    }
                    else{
                        Log.e("ConnectGatt", "No AES Key");
                        gatt.disconnect();
                    }
                    // onCharacteristicWrite takes no step here, so the next move comes from a
                    // state notification.
                    gatt.writeCharacteristic(pairingCodeCharacteristic);
                }
            }
        }
        else{
            Log.e(logTag, "onCharacteristicRead: status failed");
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        if(characteristic.getUuid().equals(BaseGattCallback.airPairStateCharacteristicUuid)){
            // airpair / release status reported by the device
            switch(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)){
                case 0:
                    Log.e("ConnectGatt", "Airpaired");
                    listener.onAirpaired();
                    BluetoothGattCharacteristic airpairedCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairControlCharacteristicUuid);
                    airpairedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    airpairedCharacteristic.setValue(BaseGattCallback.zeroValue);
                    gatt.writeCharacteristic(airpairedCharacteristic);
                    break;
                // States 7 and 8 send the user ID encrypted with the session key to the air-pair
                // ID characteristic.
                case 7:
                case 8:
                    Log.e("ConnectGatt", "Writing Airpair");
                    BluetoothGattCharacteristic airpairCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairIdCharacteristicUuid);
                    airpairCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if(aesKey != null){
                        airpairCharacteristic.setValue(CipherHelper.encrypt(aesKey, null, null, userId.getBytes()));
                    }
                    else{
                        Log.e("ConnectGatt", "No AES Key, DC");
                        gatt.disconnect();
                    }
                    gatt.writeCharacteristic(airpairCharacteristic);
                    break;
                // State 9 disconnects without setting errorMessage, so the generic release-failed
                // text is shown.
                case 9:
                    Log.e("ConnectGatt", "Not Owned");
                    gatt.disconnect();
                    break;
                // State 11 is the only success path: done is set before disconnecting so the
                // handler reports onDone with systemId.
                case 11:
                    Log.e("Release", "Released");
                    done = true;
                    gatt.disconnect();
                    break;
                // State 12 ends the session as a failure.
                case 12:
                    Log.e("Release", "Release Failed");
                    gatt.disconnect();
                    break;
                // State 16 sends the release request, emptyValue encrypted with the session key,
                // to the release characteristic; the session then waits for state 11 or 12.
                case 16:
                    Log.e("Release", "Owned");
                    listener.onOwnedByUser();
                    BluetoothGattCharacteristic releaseCharacteristic = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.releaseCharacteristicUuid);
                    releaseCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if(aesKey != null){
                        releaseCharacteristic.setValue(CipherHelper.encrypt(aesKey, null, null, BaseGattCallback.emptyValue));
                    }
                    else{
                        gatt.disconnect();
                    }
                    gatt.writeCharacteristic(releaseCharacteristic);
                    break;

                default:
                    Log.e("ConnectGatt State", "" + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                    break;
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        // Write completions take no step here; all progress after the key write comes from state
        // notifications.
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * Like PairingListener but without onSlowModeRead; onDone receives the systemId given to the
     * constructor.
     */
    public interface ReleaseListener{
        void showMessage(String message);

        void onOwnedByUser();

        void onNotificationEnabled();

        void onConnected();

        void onAirpaired();

        void onDone(String systemId);
    }

}
