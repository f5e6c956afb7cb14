/*
 * Hands firmware-update work on one stored Bluetooth device to DeviceInfoReader and
 * OadFirmwareUpdater, and passes their callbacks to the app's listeners under different names.
 * setConnectedDevice must come first, because every call passes the stored device as it stands at
 * that moment.
 */
package app.document;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import app.ble.DeviceInfoReader;
import app.ble.OadFirmwareUpdater;

public abstract class OadHelper {

    private static BluetoothDevice connectedDevice;


    /**
     * Callbacks are mapped as follows: hardware read goes to onProgress, firmware read to onError,
     * failure to onComplete, and connection result to onResult.
     */
    public static void prepareOad(Context context, OadConnectListener listener) {
        DeviceInfoReader.readDeviceInfo(context, connectedDevice, new DeviceInfoReader.DeviceInfoListener() {
            @Override
            public void onHardwareRead(String hardwareVersion) {
                listener.onProgress(hardwareVersion);
            }

            @Override
            public void onFirmwareRead(String firmwareVersion) {
                listener.onError(firmwareVersion);

            }

            @Override
            public void onFailure() {
                listener.onComplete();
            }

            @Override
            public void onConnectionResult(boolean isSuccess) {
                listener.onResult(isSuccess);
            }

        });
    }

    public interface OadConnectListener {
        void onProgress(String hardwareVersion);

        void onComplete();

        void onError(String firmwareVersion);

        void onResult(boolean successOrFailure);
    }


    // OTA
    public interface OadStatusListener {
        void onStart();

        void onFinish();

        void onResult(boolean success, String version);
    }

    /**
     * Connects with the flag FALSE. Failure is reported as onStart and completion as onFinish.
     * Device info arrives as onResult with the online state and hardware version, and the firmware
     * version is dropped.
     */
    public static void startOadCheck(Context context, OadStatusListener listener) {
        OadFirmwareUpdater.connect(context, connectedDevice, Boolean.FALSE, new OadFirmwareUpdater.UpdateCallback() {
            @Override
            public void onDeviceInfo(boolean isDeviceOnline, String hardwareVersion, String firmwareVersion) {
                listener.onResult(isDeviceOnline, hardwareVersion);
            }

            @Override
            public void onFailure() {
                listener.onStart();
            }

            @Override
            public void onComplete() {
                listener.onFinish();
            }
        });
    }

    /**
     * Same as startOadCheck, but connects with the flag TRUE and passes both versions to onResult.
     */
    public static void startOadUpdate(Context context, OadFirmwareListener listener) {
        OadFirmwareUpdater.connect(context, connectedDevice, Boolean.TRUE, new OadFirmwareUpdater.UpdateCallback() {
            @Override
            public void onDeviceInfo(boolean isDeviceOnline, String hardwareVersion, String firmwareVersion) {
                listener.onResult(isDeviceOnline, hardwareVersion, firmwareVersion);
            }

            @Override
            public void onFailure() {
                listener.onStart();
            }

            @Override
            public void onComplete() {
                listener.onFinish();
            }
        });
    }

    public interface OadFirmwareListener {
        void onStart();

        void onFinish();

        void onResult(boolean success, String hardwareVersion, String firmwareVersion);
    }

    /**
     * Replaces any earlier device. The address is logged, so device must be non-null.
     */
    public static void setConnectedDevice(BluetoothDevice device) {
        connectedDevice = device;
        Log.e("OadHelper", "Bluetooth device connected: " + device.getAddress());
    }

    /**
     * This and resetOad delegate straight to OadFirmwareUpdater without using the stored device.
     */
    public static void sendOadCommand(String cmd) {
        OadFirmwareUpdater.startOad(cmd);
    }

    public static void resetOad() {
        OadFirmwareUpdater.disconnect();
    }
}
