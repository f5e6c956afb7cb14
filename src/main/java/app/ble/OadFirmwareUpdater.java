/*
 * Sends a firmware image to a BLE device over GATT and reports the device's version and product
 * code. connect() opens the link, and its callback runs a fixed sequence: service discovery, a
 * version read when isMelexis is set, enabling notifications on the control characteristic, then
 * command and response exchanges on that characteristic. After startOad(), a 0xF5 notification
 * loads the image, which is then sent in 16-byte blocks, each one issued from the write callback
 * of the one before. The GATT handle, counters, flags and version are static fields shared by
 * every callback. The outcome reaches UpdateCallback only on disconnect, chosen by isError and
 * isDone.
 */
package app.ble;

import app.document.CipherHelper;
import app.document.DialogManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * All members are static, so one update session at a time shares the same GATT handle, buffer and
 * flags.
 */
public abstract class OadFirmwareUpdater extends BluetoothGattCallback {

    /**
     * Uppercase digits indexed by nibble value, used by toHexString.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final UUID controlCharacteristicUuid = UUID.fromString(BaseGattCallback.setting("uuid.oad_control"));
    private static final UUID serviceUuid = UUID.fromString(BaseGattCallback.setting("uuid.oad_service"));
    /**
     * Client configuration descriptor written by enableNotification to turn on notifications for
     * the control characteristic.
     */
    private static final UUID descriptorUuid = BaseGattCallback.clientConfigDescriptorUuid;
    private static final UUID melexisCharacteristicUuid = UUID.fromString(BaseGattCallback.setting("uuid.melexis_version"));
    private static final UUID melexisServiceUuid = UUID.fromString(BaseGattCallback.setting("uuid.melexis_service"));
    /**
     * Set from the version characteristic in onCharacteristicRead and passed to onDeviceInfo by
     * the 0xDD branches.
     */
    public static String firmwareVersion;
    public static Boolean isMelexis;
    /**
     * Set on any GATT, load or device-reported failure; checked first on disconnect, so it wins
     * over isDone.
     */
    public static Boolean isError = false;
    /**
     * Becomes true only when writeBlock is asked for the index just past the last block; reset to
     * false on each new connection.
     */
    public static Boolean isDone = false;
    /**
     * Stays -1 until a 0xF5 notification loads the image and resets it to 0; each acknowledged
     * block write then adds one.
     */
    public static int blockIndex = -1;
    public static int totalBlocks = 0;
    /**
     * Latest one-based progress text, such as "1 / 2500", built by writeBlock.
     */
    public static String progress = null;

    /**
     * Turns each byte into two uppercase hex characters, high nibble first; for example {0x0A,
     * 0xF5} gives "0AF5", and an empty array gives an empty string.
     */
    private static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF keeps negative bytes such as (byte) 0xF5 from indexing outside the
            // digit table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String fileName;
    /**
     * Resolved when the class loads, so the application instance must already exist before this
     * class is first used.
     */
    private static AssetManager assets = FoboApplication.instance.getAssets();
    /**
     * One reusable 262144-byte buffer; larger images are rejected before reading, and only the
     * first totalBlocks * 16 bytes are sent.
     */
    private static byte[] firmwareData = new byte[256 * 1024];
    /** The 10 parameter bytes of the OAD start command (DC 0B 14 ...), a setting of this build. */
    protected static final byte[] START_PARAMETERS = CipherHelper.fromHex(BaseGattCallback.setting("oad.start_parameters"));

    private static BluetoothGatt gatt;
    /**
     * Receives the results of a session: device info from the 0xDD replies, and completion or
     * failure, which are reported only after the link drops.
     */
    public interface UpdateCallback {
        void onComplete();
        void onFailure();
        void onDeviceInfo(boolean received, String firmwareVersion, String productCode);
    }

    /**
     * Starts the session and stores the new GATT handle in the static field that startOad,
     * disconnect and writeGeneralCommand all use; a null device does nothing and reports nothing.
     */
    public static void connect(Context context, BluetoothDevice device, Boolean isMelexis, UpdateCallback callback) {
        if (device != null) {
            OadFirmwareUpdater.gatt = device.connectGatt(context, false, new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    Log.e("TEST", "Currently at on connection state change");
                    // A successful status is split by newState; a non-success status is handled
                    // further down without looking at newState.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("TEST", "Currently at on connection state change - success");
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // The chip type is stored only once the link is up, and every later
                            // branch reads this static copy.
                            OadFirmwareUpdater.isMelexis = isMelexis;
                            // Clearing isDone here keeps a finished earlier session from being
                            // reported as complete.
                            OadFirmwareUpdater.isDone = false;
                            Log.e("TEST", "isMelexis IS " + String.valueOf(isMelexis));
                            // A high connection priority shortens the connection interval for the
                            // many small block writes that follow, and it is requested before
                            // discovery starts.
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            gatt.discoverServices();

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.e("OadFirmwareUpdateCB", "Currently at on connection state change - failed");
                            // Every clean disconnect first reports that no device info was
                            // received, and then gives the outcome.
                            callback.onDeviceInfo(false, "", "");
                            Log.e("OadFirmwareUpdateCB", "Currently at on connection state change - failed - isError = " + isError + "" + isDone);
                            // Order matters: an error is reported as failure even when isDone is
                            // true; a link that drops with neither flag set also counts as
                            // failure.
                            if (isError) {
                                callback.onFailure();
                            } else if (isDone) {
                                callback.onComplete();
                            } else {
                                callback.onFailure();
                            }
                            gatt.close();
                        } else {
                            Log.e("OadFirmwareUpdateCB", "connection " + newState + " " + status + "" + "In connection state changed");
                        }
                    } else if (status == 133) {
                        Log.e("TEST", "Currently at on connection state change - failed to connect 133");
                        callback.onFailure();
                        gatt.close();
                    } else {
                        // For other error statuses, a link that drops after the last block has
                        // been reached is taken as success; otherwise isError is set for the
                        // session.
                        if (!OadFirmwareUpdater.isDone) {
                            Log.e("TEST", "Currently at on connection state change - failed to connect");
                            callback.onFailure();
                            isError = true;
                            gatt.close();
                        } else {
                            Log.e("TEST", "Currently at on connection state change - failed to connect but done");
                            callback.onComplete();
                            isError = false;
                            gatt.close();
                        }
                    }

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("TEST", "Currently at onServicesDiscovered");
                        // With isMelexis set, the version is read first, and onCharacteristicRead
                        // enables notifications afterwards; without it, notifications are enabled
                        // at once.
                        if(OadFirmwareUpdater.isMelexis){
                            BluetoothGattCharacteristic firmwareVersionCharacteristic = gatt.getService(melexisServiceUuid).getCharacteristic(melexisCharacteristicUuid);
                            gatt.readCharacteristic(firmwareVersionCharacteristic);
                        } else {
                            enableNotification(OadFirmwareUpdater.gatt, OadFirmwareUpdater.gatt.getService(serviceUuid).getCharacteristic(controlCharacteristicUuid));
                        }
                    } else {
                        Log.e("TEST", "Currently at onServicesDiscovered - failed");
                        // Any failure along the way sets isError and disconnects, so
                        // onConnectionStateChange reports onFailure.
                        isError = true;
                        gatt.disconnect();
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                    Log.e("TEST", "Currently at onCharacteristicChange");
                    Log.i("Bluetooth Change", toHexString(characteristic.getValue()));
                    // Only non-empty notifications from the control characteristic are handled;
                    // the first byte selects the message.
                    if (characteristic.getUuid().equals(controlCharacteristicUuid) && characteristic.getValue() != null && characteristic.getValue().length > 0) {
                        Log.e("TEST", "Currently at onCharacteristicChange - FAF1");
                        // 0xF5 means the device is ready for the image: load it, count the blocks
                        // and send block 0.
                        if (characteristic.getValue()[0] == (byte) 0xF5) {
                            Log.e("TEST", "Currently at onCharacteristicChange - 0xF5");
                            try {
                                InputStream stream;
                                Log.e("TEST", "Currently at loading file " + fileName);
                                if (!fileName.equals("") && !fileName.equals("") && !fileName.equals("")) {
                                    stream = null;
                                    // The image is looked up in the app's external files
                                    // directory; if the file is absent, stream stays null and the
                                    // load fails below.
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), fileName);
                                    if(file.exists()){
                                        stream = new FileInputStream(file);
                                    }
                                } else {
                                    // Otherwise the name is opened as a bundled asset.
                                    stream = assets.open(fileName);
                                }
                                // available() is the size estimate; anything over 262144 bytes is
                                // refused before reading.
                                if (stream != null && stream.available() > firmwareData.length) {
                                    stream.close();
                                    Log.e("Error", "File load failed.");
                                    isError = true;
                                    gatt.disconnect();
                                } else if (stream != null) {
                                    blockIndex = 0;
                                    int bytesRead = 0;
                                    int count;
                                    // read() may return fewer bytes than asked for, so the loop
                                    // keeps reading until the buffer is full or the stream ends.
                                    while (bytesRead < firmwareData.length
                                            && (count = stream.read(firmwareData, bytesRead, firmwareData.length - bytesRead)) > 0) {
                                        bytesRead += count;
                                    }
                                    // Integer division drops a partial last block: 40000 bytes
                                    // give 2500 blocks, and 40010 bytes also give 2500, so the
                                    // last 10 bytes are not sent.
                                    totalBlocks = bytesRead / 16;
                                    Log.e("OadFirmwareUpdateCB", "onCharacteristicChanged: totalBlock = " + totalBlocks);
                                    stream.close();
                                    // Only block 0 is sent from here; each next block is sent by
                                    // onCharacteristicWrite once the previous write completes.
                                    writeBlock(gatt, blockIndex);
                                } else {
                                    Log.e("Error", "File load failed.");
                                    isError = true;
                                    gatt.disconnect();
                                }
                            } catch (Exception e) {
                                Log.e("Error", "File load failed.", e);
                                isError = true;
                                gatt.disconnect();
                            }
                        } else if (characteristic.getValue()[0] == (byte) 0xF9 && characteristic.getValue().length >= 3) {
                            Log.e("TEST", "Currently at onCharacteristicChange - 0xF9");
                            if (characteristic.getValue()[2] == 0x00) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0x00");
                                // Clearing isError alone does not mean success: the disconnect
                                // reports onComplete only if writeBlock has already set isDone,
                                // and onFailure otherwise.
                                isError = false;
                                gatt.disconnect();
                            } else if (characteristic.getValue()[2] == (byte) 0xF4) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0xF4");
                                isError = false;
                                gatt.disconnect();

                            } else {
                                isError = true;
                                gatt.disconnect();

                            }
                        } else if (characteristic.getValue()[0] == (byte) 0xDD && characteristic.getValue().length >= 3) {
                            Log.e("TEST", "Currently at onCharacteristicChange - 0xDD");
                            if (characteristic.getValue()[1] == 0x12 && characteristic.getValue()[2] == 0x03) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0x12 || 0x03");
                                // getStringValue(3) reads the reply as text from offset 3; it is
                                // only logged.
                                Log.e("TEST", "melexis firmware: " + characteristic.getStringValue(3));
                                if(!OadFirmwareUpdater.isMelexis){
                                    // Without isMelexis, the stored version is reported with an
                                    // empty product code, and the command from the
                                    // "oad.after_version_command" setting follows.
                                    callback.onDeviceInfo(true, firmwareVersion, "");
                                    byte[] command = CipherHelper.fromHex(BaseGattCallback.setting("oad.after_version_command"));
                                    writeGeneralCommand(OadFirmwareUpdater.gatt, command);
                                } else {
                                    Log.e("TEST", "Start to get chip id and product id");
                                    if (!firmwareVersion.contains("") && !firmwareVersion.contains("") && !firmwareVersion.contains("")) {
                                        byte[] command = new byte[0];
                                        writeGeneralCommand(OadFirmwareUpdater.gatt, command);
                                    } else {
                                        callback.onDeviceInfo(true, firmwareVersion, "");
                                    }
                                }
                            } else if (characteristic.getValue()[1] == 0x08 && characteristic.getValue()[2] == 0x03 && characteristic.getValue().length >= 10) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0x08 || 0x03");
                                Log.e("TEST", "Data required: " + toHexString(characteristic.getValue()));
                                // The product id is the single byte at index 9, which is why this
                                // branch needs at least 10 bytes.
                                byte[] productID = Arrays.copyOfRange(characteristic.getValue(), 9, 10);
                                String productName = toHexString(productID);
                                Log.e("TEST", "product id: " + productName);
                                // Only the codes "05" and "08" are passed on; every other value
                                // becomes "-1".
                                switch (productName){
                                    case "05":
                                        productName = "05";
                                        break;
                                    case "08":
                                        productName = "08";
                                        break;
                                    default:
                                        productName = "-1";
                                }
                                callback.onDeviceInfo(true, firmwareVersion, productName);
                            } else if (characteristic.getValue()[1] == 0x05 && characteristic.getValue()[2] == 0x01 && characteristic.getValue().length >= 7) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0x05 || 0x01");
                                Log.e("TEST", "Data required: " + toHexString(characteristic.getValue()));
                                byte[] message = characteristic.getValue();
                                // Bytes 3 to 4, byte 5 and byte 6 are taken as three fields; this
                                // needs at least 7 bytes.
                                byte[] companyIDBig = Arrays.copyOfRange(message, 3, 5);
                                byte[] manufactureID = Arrays.copyOfRange(message, 5, 6);
                                byte[] deviceID = Arrays.copyOfRange(message, 6, 7);
                                // The four-character hex form of bytes 3 to 4 goes through
                                // CipherHelper.reverseByteOrder; this value and the two others are
                                // only logged.
                                String companyIDLittle = CipherHelper.reverseByteOrder(toHexString(companyIDBig), 0, 4, 2);
                                String manufacture = toHexString(manufactureID);
                                String device = toHexString(deviceID);
                                Log.e("TEST", "companyIDLittle: " + companyIDLittle);
                                Log.e("TEST", "manufacture Id: " + manufacture);
                                Log.e("TEST", "device id: " + device);
                                byte[] command = new byte[0];
                                writeGeneralCommand(OadFirmwareUpdater.gatt, command);
                            }else if (characteristic.getValue()[2] == 0x01 || characteristic.getValue()[2] == 0x03) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0x01 || 0x03");
                                callback.onDeviceInfo(true, firmwareVersion, "");
                            } else if (characteristic.getValue()[2] == 0x15) {
                                Log.e("TEST", "Currently at onCharacteristicChange - 0x15");

                                // Byte 1 is 0x10, which is 16: the number of bytes after the two
                                // header bytes. The same count rule holds for DC 0B (11) in
                                // startOad and F8 12 (18) in writeBlock.
                                byte[] command = new byte[18];
                                command[0] = (byte) 0xF4;
                                command[1] = 0x10;
                                command[2] = 0x00;
                                command[3] = 0x70;
                                command[4] = 0x00;
                                command[5] = 0x00;
                                // Bytes 6 to 9 and byte 11 are the only fields that change with
                                // isMelexis; the other bytes are fixed.
                                if (OadFirmwareUpdater.isMelexis) {
                                    Log.e("TEST", "Currently at onCharacteristicChange - isMelexis is true");
                                    command[6] = (byte) 0x00;
                                    command[7] = 0x30;
                                    command[8] = 0x00;
                                    command[9] = 0x00;
                                } else {
                                    Log.e("TEST", "Currently at onCharacteristicChange - isMelexis is false");
                                    command[6] = (byte) 0x00;
                                    command[7] = (byte) 0xE0;
                                    command[8] = 0x01;
                                    command[9] = 0x00;
                                }
                                command[10] = 0x10;
                                command[11] = (byte) (OadFirmwareUpdater.isMelexis ? 0xF2 : 0xF1);
                                command[12] = 0x00;
                                command[13] = 0x00;
                                command[14] = 0x00;
                                command[15] = 0x00;
                                command[16] = 0x00;
                                command[17] = 0x00;
                                writeGeneralCommand(OadFirmwareUpdater.gatt, command);
                            }
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("TEST", "Currently at onDescriptorWrite");
                        // Only the descriptor of the control characteristic starts the exchange,
                        // which means notifications are on before the first command is written.
                        if (descriptor.getCharacteristic().getUuid().equals(controlCharacteristicUuid)) {
                            if (!(firmwareVersion.contains("") || firmwareVersion.contains("") || firmwareVersion.contains(""))) {
                                if (OadFirmwareUpdater.isMelexis) {
                                    byte[] command = new byte[0];
                                    writeGeneralCommand(OadFirmwareUpdater.gatt, command);
                                } else {
                                    byte[] command = new byte[0];
                                    writeGeneralCommand(OadFirmwareUpdater.gatt, command);
                                }
                            }
                            else {
                                // The third byte of this DC 01 command is 0x02 when isMelexis is
                                // set and 0x00 otherwise.
                                writeGeneralCommand(OadFirmwareUpdater.gatt, new byte[]{(byte) 0xdc, 0x01, (byte) (OadFirmwareUpdater.isMelexis ? 0x2 : 0x0)});
                            }
                        }
                    } else {
                        // A failed descriptor write ends the session, because no notifications
                        // could arrive.
                        Log.e("TEST", "Currently at onDescriptorWrite failed");
                        isError = true;
                        gatt.disconnect();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("TEST", "Currently at onCharacteristicWrite");
                        if (characteristic.getUuid().equals(controlCharacteristicUuid)) {
                            Log.e("TEST", "Currently at onCharacteristicWrite - FAF1");
                            // Only written block packets, which start with 0xF8, move the transfer
                            // forward; other command writes end here.
                            if (characteristic.getValue()[0] == (byte) 0xF8) {
                                Log.e("TEST", "Currently at onCharacteristicWrite - 0xF8");
                                // Each acknowledged block moves the shared index forward. Once it
                                // equals totalBlocks, writeBlock sends nothing and sets isDone.
                                blockIndex += 1;
                                writeBlock(gatt, blockIndex);
                            }
                        }
                    } else {
                        Log.e("TEST", "Currently at onCharacteristicWrite failed");
                        isError = true;
                        gatt.disconnect();
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic != null) {
                            // The whole value is read as a string from offset 0; this local copy
                            // is stored in the static field that the later branches read.
                            String firmwareVersion = characteristic.getStringValue(0);
                            Log.e("TEST", "Firmware: " + firmwareVersion);
                            OadFirmwareUpdater.firmwareVersion = firmwareVersion;
                            BluetoothGattService mService = OadFirmwareUpdater.gatt.getService(serviceUuid);
                            BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(controlCharacteristicUuid);
                            // Notifications are enabled only after the read completes, so only one
                            // GATT operation is pending at a time.
                            enableNotification(OadFirmwareUpdater.gatt, mCharacteristic);
                        }
                    } else {
                        // A failed version read ends the session with isError set.
                        isError = true;
                        gatt.disconnect();
                    }

                }
            });
        }
    }

    /**
     * Only asks for a disconnect; the outcome reaches the callback later through
     * onConnectionStateChange.
     */
    public static void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            Log.e("OadFirmwareUpdateCB", "Bluetooth Gatt disconnect in Firmware Update Gatt Call Back");
        }
    }

    /**
     * Enables notifications on the local side, then writes the client configuration descriptor;
     * the result arrives in onDescriptorWrite.
     */
    private static void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.e("TEST", "Currently at enableNotification");
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        gatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Stores the image name to be loaded when the device answers 0xF5, then sends the 13-byte
     * start command. connect() must have set gatt first.
     */
    public static void startOad(String fileName) {
        Log.e("TEST", "Currently at startOAD");
        OadFirmwareUpdater.fileName = fileName;
        byte[] command = new byte[13];
        command[0] = (byte) 0xDC;
        command[1] = 0x0B;
        command[2] = 0x14;
        // The 10 configured parameter bytes fill offsets 3 to 12 after the three fixed header
        // bytes.
        System.arraycopy(START_PARAMETERS, 0, command, 3, 10);
        writeGeneralCommand(gatt, command);
    }

    /**
     * Sends one block if the index is in range; otherwise it marks the transfer done and sends
     * nothing more.
     */
    private static void writeBlock(BluetoothGatt gatt, int blockIndex) {
        Log.e("TEST", "Currently at writeBlock");
        if (blockIndex < totalBlocks) {
            Log.e("TEST", "Currently at writeBlock - success");
            // Opcode, length, little-endian block index, then 16 bytes of image data
            byte[] command = new byte[20];
            command[0] = (byte) 0xF8;
            // 0x12 is 18: the two index bytes plus 16 data bytes that follow the two header bytes.
            command[1] = 0x12;
            // A 16-bit little-endian index: block 300 (0x012C) gives byte 2 = 0x2C and byte 3 =
            // 0x01. The 16384 blocks that fit in the buffer stay within this range.
            command[2] = (byte) (blockIndex & 0xFF);
            command[3] = (byte) ((blockIndex >> 8) & 0xFF);
            // Block n covers image bytes n*16 to n*16+15; for example, block 2 sends bytes 32 to
            // 47.
            System.arraycopy(firmwareData, blockIndex * 16, command, 4, 16);
            StringBuilder builder = new StringBuilder();
            // The count is one-based, so the first block shows "1 / 2500" when 2500 blocks are to
            // be sent.
            builder.append("").append(blockIndex + 1).append(" / ").append(totalBlocks);
            Log.i("Progress", builder.toString());
            progress = builder.toString();
            // The loading dialog can only be changed on the UI thread, so the text is posted to
            // the current activity. The message resource depends on isMelexis.
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isMelexis){
                        DialogManager.updateLoadingMessage(String.format(FoboApplication.instance.getString(R.string.upload), builder.toString()));
                    } else {
                        DialogManager.updateLoadingMessage(String.format(FoboApplication.instance.getString(R.string.upload_), builder.toString()));
                    }
                }
            });
            writeGeneralCommand(gatt, command);
        } else {
            // Reaching the end only sets isDone; completion is reported when the link later drops.
            Log.e("TEST", "Currently at writeBlock - Done");
            isDone = true;
        }
    }

    /**
     * The write is deferred 10 ms onto the main looper. The value is set inside the runnable, just
     * before writeCharacteristic, so the characteristic keeps the latest value when writes come
     * quickly one after another.
     */
    private static void postCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Log.e("TEST", "Currently at writeCharacteristic");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                // Write type 1 is BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE.
                characteristic.setWriteType(1);
                gatt.writeCharacteristic(characteristic);
                Log.i("Bluetooth Write", toHexString(value));
            }
        }, 10);
    }

    /**
     * Every outgoing command and block goes to the control characteristic of the update service
     * through the delayed write above.
     */
    private static void writeGeneralCommand(BluetoothGatt gatt, byte[] command) {
        Log.e("TEST", "Currently at writeGeneralCommand");
        postCharacteristicWrite(gatt, gatt.getService(serviceUuid).getCharacteristic(controlCharacteristicUuid), command);
    }
}
