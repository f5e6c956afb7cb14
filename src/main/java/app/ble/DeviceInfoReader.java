/*
 * Reads the firmware and hardware revision strings from a BLE peripheral over one short-lived GATT
 * connection and passes them to a listener. readDeviceInfo opens the connection with an anonymous
 * callback that runs a fixed chain: connect, request high priority and discover services, read
 * firmware, read hardware, then disconnect. The disconnected event that follows closes the
 * connection. Any non-success status closes the connection at once and reports onFailure. The only
 * state kept is the static gatt handle of the latest call, which each new call replaces.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public abstract class DeviceInfoReader extends BluetoothGattCallback {

    private static final String TAG = "TESTCALLBACK";

    private static BluetoothGatt gatt;
    /**
     * Standard 16-bit Bluetooth assigned numbers expanded with the Bluetooth base UUID. Both reads
     * happen only if the peripheral exposes this service and both characteristics below.
     */
    protected final static UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID firmwareCharUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID hardwareCharUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    private static int connectionCount = 0;

    /**
     * Returns at once, and results arrive later through listener. A null device does nothing and
     * never calls the listener, so a caller waiting for a result must handle that case itself.
     */
    public static void readDeviceInfo(Context context, BluetoothDevice bluetoothDevice, final DeviceInfoListener listener) {
        if (bluetoothDevice != null) {
            // autoConnect is false, so this is a direct connection attempt. The returned handle is
            // stored statically and overwritten by every call.
            gatt = bluetoothDevice.connectGatt(context, false, new BluetoothGattCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onCharacteristicRead(BluetoothGatt _gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic != null) {
                            if (characteristic.getUuid().equals(firmwareCharUuid)) {
                                Log.e(TAG, "RETURN FIRMWARE");
                                listener.onFirmwareRead(characteristic.getStringValue(0));
                                // The hardware read is chained from here because only one GATT
                                // operation may be outstanding at a time. If the characteristic is
                                // absent or the read cannot be queued, the link is dropped and
                                // onConnectionStateChange closes it. getService is not
                                // null-checked here; the firmware value just read came from this
                                // same service.
                                BluetoothGattCharacteristic hardwareChar = _gatt.getService(deviceInfoService).getCharacteristic(hardwareCharUuid);
                                if (hardwareChar == null || !_gatt.readCharacteristic(hardwareChar)) {
                                    _gatt.disconnect();
                                }
                            } else if (characteristic.getUuid().equals(hardwareCharUuid)) {
                                Log.e(TAG, "RETURN HARDWARE");
                                // Last step of the chain. The later disconnected event reports
                                // onConnectionResult(false) and closes the handle.
                                listener.onHardwareRead(characteristic.getStringValue(0));
                                _gatt.disconnect();
                            }
                        }
                    } else {
                        // A failed read closes the handle without disconnecting first, and
                        // onFailure is the final report from this path.
                        _gatt.close();
                        Log.e(TAG, "failed in discovered in reading value");
                        listener.onFailure();
                    }

                }

                @SuppressLint("MissingPermission")
                @Override
                public void onConnectionStateChange(BluetoothGatt _gatt, int status, int newState) {
                    super.onConnectionStateChange(_gatt, status, newState);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A successful connection starts discovery, which leads to the firmware
                        // read. The high priority request favours low latency for the reads that
                        // follow.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Log.e(TAG, "connection successful");
                            listener.onConnectionResult(true);
                            _gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            _gatt.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.e(TAG, "connection fail successful");
                            listener.onConnectionResult(false);
                            _gatt.close();
                        } else {
                            Log.e(TAG, "connection " + newState + " " + status + "In connection state changed");
                            listener.onFailure();
                            _gatt.close();
                        }
                    } else {
                        _gatt.close();
                        listener.onFailure();
                    }
                }

                @SuppressLint("MissingPermission")
                @Override
                public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status) {
                    super.onServicesDiscovered(discoveredGatt, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "discover service");
                        Log.e(TAG, "onServicesDiscovered: size " + discoveredGatt.getServices().size());
                        // With no services the device info service cannot be present, so the link
                        // is dropped and the disconnected branch closes it.
                        if (discoveredGatt.getServices().size() == 0) {
                            Log.e(TAG, "onServicesDiscovered: disconnect if found 0 service");
                            discoveredGatt.disconnect();
                        } else {
                            // Logging only: lists every service and characteristic UUID without
                            // affecting the flow.
                            for (BluetoothGattService service : discoveredGatt.getServices()) {
                                Log.e("DATANEED", "UUID: " + service.getUuid().toString());
                                for (int b = 0; b < service.getCharacteristics().size(); b++) {
                                    Log.e("DATANEED", "Characteristics: " + service.getCharacteristics().get(b).getUuid().toString());
                                }
                            }
                            BluetoothGattService infoService = discoveredGatt.getService(deviceInfoService);
                            // Without the service or the firmware characteristic neither value is
                            // read. The firmware read always comes first, and its callback starts
                            // the hardware read.
                            if (infoService == null || infoService.getCharacteristic(firmwareCharUuid) == null) {
                                discoveredGatt.disconnect();
                            } else {
                                discoveredGatt.readCharacteristic(infoService.getCharacteristic(firmwareCharUuid));
                            }
                        }
                    } else {
                        discoveredGatt.close();
                        Log.e(TAG, "failed in discovered in service discovered");
                        listener.onFailure();
                    }
                }
            });
        }

    }

    /**
     * On full success the calls come in this order: onConnectionResult(true), onFirmwareRead,
     * onHardwareRead, then onConnectionResult(false).
     */
    public interface DeviceInfoListener {
        void onHardwareRead(String hardware);

        void onFirmwareRead(String firmware);

        void onConnectionResult(boolean success);

        void onFailure();
    }
}
