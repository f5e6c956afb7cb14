/*
 * Runs one BLE pairing with an in-car unit as a chain of GATT callbacks, each starting the next
 * step: connect, discover services, enable state notifications, read the user id to get the AES
 * key, then write the encrypted secret. The unit then answers through state notifications, which
 * send the airpair id, confirm pairing, or lead to reading the front and then the rear tire id.
 * Every failure goes through fail, which reports once and disconnects. onConnectionStateChange
 * then closes the gatt and clears the static slot that keeps pairings to one at a time.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.document.BleUtils;
import app.document.CipherHelper;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Pairs with an in-car unit over the airpair exchange and reads the front and rear tire ids it
 * holds (as hex, seven bytes per wheel). One pairing runs at a time.
 */
@SuppressLint("MissingPermission")
public class CarPairing extends BluetoothGattCallback {

    private static final String TAG = "CarPairing";

    public interface PairingListener {
        void setConnected(boolean connected);

        void onReady();

        void onNotificationsEnabled();

        void onAlreadyConnected();

        void onTireIdsRead(String frontData, String rearData);

        void onPaired();

        void onError(String errMsg);
    }

    /**
     * Shared by all instances. It is set when a connection starts and cleared only when
     * onConnectionStateChange sees a drop, so a connect call in between gets onAlreadyConnected.
     */
    private static BluetoothGatt activeGatt;

    private final String secret;
    private final String airpair;
    private final PairingListener listener;
    private byte[] aesKey;
    private String frontData;
    /**
     * Set just before a deliberate disconnect, so the state change that follows is not reported as
     * a gatt error.
     */
    private boolean done = false;

    private CarPairing(String secret, String airpair, PairingListener listener) {
        // Null texts become empty, so write can always call getBytes on them.
        this.secret = secret == null ? "" : secret;
        this.airpair = airpair == null ? "" : airpair;
        this.listener = listener;
    }

    /** Connects to device and pairs it with airpair, using secret as the device key. */
    public static void connect(Activity activity, BluetoothDevice device, String secret, String airpair, PairingListener listener) {
        if (activeGatt != null) {
            listener.onAlreadyConnected();
            return;
        }
        activeGatt = device.connectGatt(activity, false, new CarPairing(secret, airpair, listener));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            listener.setConnected(true);
            gatt.discoverServices();
        } else {
            Log.e(TAG, "onConnectionStateChange: status " + status + ", done " + done);
            // An error is reported only for an unexpected drop with a failing status. A drop after
            // done, or one with GATT_SUCCESS, only clears the connected flag.
            if (!done && status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError(FoboApplication.instance.getString(R.string.gatt_error));
            }
            listener.setConnected(false);
            // This is the single cleanup point for every path, fail included.
            gatt.close();
            activeGatt = null;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Each lookup is guarded, so a failed discovery or a missing service, characteristic or
        // descriptor all end in the same fail call.
        BluetoothGattCharacteristic state = status == BluetoothGatt.GATT_SUCCESS && gatt.getService(BaseGattCallback.airPairServiceUuid) != null
                ? gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairStateCharacteristicUuid) : null;
        BluetoothGattDescriptor descriptor = state != null ? state.getDescriptor(BaseGattCallback.clientConfigDescriptorUuid) : null;
        if (descriptor == null) {
            fail(gatt, "Airpair service not found");
            return;
        }
        // Android needs both the local notification flag and the descriptor write before state
        // changes reach onCharacteristicChanged.
        gatt.setCharacteristicNotification(state, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(gatt, "Enable notification failed");
            return;
        }
        listener.onNotificationsEnabled();
        // Started only after the descriptor write completes, because the gatt handles one
        // operation at a time. The service was already found in onServicesDiscovered.
        gatt.readCharacteristic(gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.userIdCharacteristicUuid));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(gatt, "Read failed");
        } else if (characteristic.getUuid().equals(BaseGattCallback.userIdCharacteristicUuid)) {
            // The key comes from the user id value through CipherHelper. If it is null, the next
            // write fails with "No AES Key".
            aesKey = CipherHelper.decrypt(null, "sha256", "AES/ECB/NoPadding", characteristic.getValue());
            // The unit answers this write through the state characteristic, not through a read
            // callback.
            write(gatt, BaseGattCallback.airPairServiceUuid, BaseGattCallback.airPairKeyCharacteristicUuid, secret.getBytes());
        } else if (characteristic.getUuid().equals(BaseGattCallback.frontTireIdCharacteristicUuid)) {
            frontData = BleUtils.toHex(characteristic.getValue());
            // The rear read is chained to the front result for the same one-at-a-time reason, and
            // frontData carries the first value across.
            gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.rearTireIdCharacteristicUuid));
        } else if (characteristic.getUuid().equals(BaseGattCallback.rearTireIdCharacteristicUuid)) {
            // done is set before disconnecting, so the coming state change ends quietly.
            done = true;
            listener.onTireIdsRead(frontData, BleUtils.toHex(characteristic.getValue()));
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(BaseGattCallback.airPairStateCharacteristicUuid)) return;
        // The state is the first byte, read unsigned, so it ranges from 0 to 255.
        int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        switch (state) {
            case 7:
            case 8:
                // user id matches or airpair id pending: send the airpair id
                write(gatt, BaseGattCallback.airPairServiceUuid, BaseGattCallback.airPairIdCharacteristicUuid, airpair.getBytes());
                break;
            case 0:
                listener.onPaired();
                BluetoothGattCharacteristic control = gatt.getService(BaseGattCallback.airPairServiceUuid).getCharacteristic(BaseGattCallback.airPairControlCharacteristicUuid);
                control.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // zeroValue is sent as is rather than through write, so it is never encrypted.
                control.setValue(BaseGattCallback.zeroValue);
                gatt.writeCharacteristic(control);
                break;
            case 16:
                // owned by this user: read the tire ids
                listener.onReady();
                gatt.readCharacteristic(gatt.getService(BaseGattCallback.tpmsServiceUuid).getCharacteristic(BaseGattCallback.frontTireIdCharacteristicUuid));
                break;
            case 9:
                fail(gatt, "Air Pair User Id does not match.");
                break;
            // Unknown states are only logged, and the exchange waits for the next notification.
            default:
                Log.e(TAG, "airpair state " + state);
        }
    }

    /** Writes the value encrypted with the unit's key; without a key the pairing fails. */
    private void write(BluetoothGatt gatt, java.util.UUID service, java.util.UUID uuid, byte[] value) {
        // encrypted is null both when no key has been read yet and when CipherHelper returns null.
        // Either way the pairing fails.
        byte[] encrypted = aesKey != null ? CipherHelper.encrypt(aesKey, "sha256", "AES/ECB/NoPadding", value) : null;
        if (encrypted == null) {
            fail(gatt, "No AES Key");
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(service).getCharacteristic(uuid);
        // No-response writes bring no write callback, and none is handled here; progress comes
        // only from notifications.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(encrypted);
        gatt.writeCharacteristic(characteristic);
    }

    private void fail(BluetoothGatt gatt, String message) {
        Log.e(TAG, message);
        // done is set before the disconnect, so onConnectionStateChange reports no second error;
        // that callback closes the gatt and frees the slot.
        done = true;
        listener.onError(message);
        gatt.disconnect();
    }
}
