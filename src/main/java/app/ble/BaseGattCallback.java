package app.ble;

import android.bluetooth.BluetoothGattCallback;

import java.util.UUID;

public abstract class BaseGattCallback extends BluetoothGattCallback {

    protected static final byte[] zeroValue = {0};
    protected static final byte[] emptyValue = {};

    protected static final UUID
            gattUuidC = UUID.fromString(""),
            gattUuidD = UUID.fromString(""),
            gattUuidE = UUID.fromString(""),
            gattUuidF = UUID.fromString(""),
            gattUuidG = UUID.fromString(""),
            gattUuidH = UUID.fromString(""),
            gattUuidI = UUID.fromString(""),
            gattUuidJ = UUID.fromString(""),
            gattUuidK = UUID.fromString(""),
            gattUuidL = UUID.fromString(""),
            gattUuidM = UUID.fromString(""),
            gattUuidN = UUID.fromString(""),
            gattUuidO = UUID.fromString(""),
            gattUuidP = UUID.fromString(""),
            gattUuidQ = UUID.fromString(""),
            gattUuidR = UUID.fromString("");

    public static final UUID
            gattUuidS = UUID.fromString("");

    protected static final UUID
            gattUuidT = UUID.fromString(""),
            gattUuidU = UUID.fromString(""),
            gattUuidV = UUID.fromString(""),
            gattUuidW = UUID.fromString(""),
            gattUuidX = UUID.fromString(""),
            gattUuidY = UUID.fromString(""),
            gattUuidZ = UUID.fromString("");

    protected static final UUID
            gattUuidA = UUID.fromString(""),
            gattUuidB = UUID.fromString("");

    protected static final UUID
            gattUuidC2 = UUID.fromString(""),
            gattUuidD2 = UUID.fromString(""),
            gattUuidE2 = UUID.fromString(""),
            gattUuidF2 = UUID.fromString(""),
            gattUuidG2 = UUID.fromString(""),
            gattUuidH2 = UUID.fromString(""),
            gattUuidI2 = UUID.fromString(""),
            gattUuidJ2 = UUID.fromString(""),
            gattUuidK2 = UUID.fromString(""),
            gattUuidL2 = UUID.fromString(""),
            gattUuidM2 = UUID.fromString(""),
            gattUuidN2 = UUID.fromString(""),
            gattUuidO2 = UUID.fromString(""),
            gattUuidP2 = UUID.fromString(""),
            gattUuidQ2 = UUID.fromString(""),
            gattUuidR2 = UUID.fromString(""),
            gattUuidS2 = UUID.fromString(""),
            gattUuidT2 = UUID.fromString(""),
            gattUuidU2 = UUID.fromString(""),
            gattUuidV2 = UUID.fromString("");

}
