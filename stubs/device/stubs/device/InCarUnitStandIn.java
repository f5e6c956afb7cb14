/*
 * Stand-in for one in-car unit (see BleDeviceStandIn for the air and the airpair exchange). It is
 * no unit firmware: it advertises its name and keeps what its owner writes over GATT: the front
 * and rear pressure limits, the battery/temperature limit, the sensitivity and the tyre ids per
 * axle (seven bytes a wheel, left then right: the sensor address in reversed byte order and the
 * tyre id; an empty wheel is all FF). Its tyre data holds its battery as ASCII hex ("0000" then a
 * 16-bit value with battery / 100 in the upper 6 bits). A release, or the P2 production reset,
 * makes it forget its owner and those settings.
 *
 *   InCarUnitStandIn unit = new InCarUnitStandIn("A1:B2:C3:D4:E5:F6", "P2").place();
 */
package stubs.device;

import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class InCarUnitStandIn extends BleDeviceStandIn {

    /** FT, FT+ or P2, as the app's in-car types; the firmware name follows it. */
    public final String type;
    private int battery = 3000;
    private byte[] frontLimits, rearLimits, btrTemp, sensitivity;
    private byte[] frontTireIds = empty(), rearTireIds = empty();

    public InCarUnitStandIn(String address, String type) {
        super(address);
        this.type = type;
        firmware = (type.equals("FT") ? "FTR_SSR_R01" : type.equals("FT+") ? "FTR_SSR_R02" : "FTR_SSR_R03") + ".02.00";
    }

    @Override
    public InCarUnitStandIn place() {
        super.place();
        return this;
    }

    public InCarUnitStandIn battery(int mv) {
        battery = mv;
        return this;
    }

    /** A unit paired before by the airpair id (the app uses the unit's address without colons). */
    public InCarUnitStandIn ownedBy(String airpair) {
        owner = airpair;
        key = "";
        return this;
    }

    /**
     * The sensors that it holds, as a sync would have written them (null for an empty wheel); each
     * tyre id is its position code (FR 1, RR 2, RL 3, FL 4).
     */
    public InCarUnitStandIn holding(TyreSensorStandIn frontLeft, TyreSensorStandIn frontRight, TyreSensorStandIn rearLeft, TyreSensorStandIn rearRight) {
        frontTireIds = tireIds(frontLeft, 4, frontRight, 1);
        rearTireIds = tireIds(rearLeft, 3, rearRight, 2);
        return this;
    }

    /** The front axle's tyre ids as hex (28 characters), as the app reads them. */
    public String frontTireIds() {
        return hex(frontTireIds);
    }

    public String rearTireIds() {
        return hex(rearTireIds);
    }

    /** The six front pressure limits written to it (min, max, minL2, maxL2, minL3, maxL3), or null. */
    public long[] frontLimits() {
        return unpackLimits(frontLimits);
    }

    public long[] rearLimits() {
        return unpackLimits(rearLimits);
    }

    /** The sensitivity written to it, or -1. */
    public int sensitivity() {
        return sensitivity == null || sensitivity.length == 0 ? -1 : sensitivity[0] & 0xFF;
    }

    public byte[] btrTemp() {
        return copy(btrTemp);
    }

    /** The tyre data characteristic: its battery as ASCII hex. */
    public String tireData() {
        return String.format("0000%04X", Math.max(0, Math.min(63, battery / 100)) << 10);
    }

    @Override
    public byte[] scanRecord() {
        byte[] name = "FTRINC".getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    @Override
    boolean sha256Scheme() {
        return true;
    }

    @Override
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(deviceInfoService());
        services.add(airpairService());
        services.add(service(TPMS, TIRE_DATA, FRONT_LIMIT, REAR_LIMIT, BTRTEMP_LIMIT, SENSITIVITY, FRONT_TIRE_ID, REAR_TIRE_ID));
        services.add(service(PRODUCTION, PRODUCTION_COMMAND));
        services.add(service(PRODUCTION_TEMP_SERVICE, PRODUCTION_TEMP));
        return services;
    }

    @Override
    byte[] readSetting(Link link, UUID characteristic) {
        if (!link.owned) return null;
        if (characteristic.equals(TIRE_DATA)) return tireData().getBytes(StandardCharsets.US_ASCII);
        if (characteristic.equals(FRONT_TIRE_ID)) return copy(frontTireIds);
        if (characteristic.equals(REAR_TIRE_ID)) return copy(rearTireIds);
        return null;
    }

    @Override
    int writeSetting(Link link, UUID characteristic, byte[] value) {
        if (!link.owned) return NOT_AUTHENTICATED;
        if (characteristic.equals(FRONT_LIMIT)) frontLimits = value;
        else if (characteristic.equals(REAR_LIMIT)) rearLimits = value;
        else if (characteristic.equals(BTRTEMP_LIMIT)) btrTemp = value;
        else if (characteristic.equals(SENSITIVITY)) sensitivity = value;
        else if (characteristic.equals(FRONT_TIRE_ID) && value.length == 14) frontTireIds = value;
        else if (characteristic.equals(REAR_TIRE_ID) && value.length == 14) rearTireIds = value;
        else if (characteristic.equals(PRODUCTION_TEMP)) {
            if (link.decrypt(value) == null) return NOT_AUTHENTICATED;
        } else if (characteristic.equals(PRODUCTION_COMMAND)) {
            if (value.length == 2 && (value[0] & 0xFF) == 0x89 && value[1] == 0x14) released();
        } else return NOT_PERMITTED;
        return OK;
    }

    @Override
    void released() {
        super.released();
        frontLimits = null;
        rearLimits = null;
        btrTemp = null;
        sensitivity = null;
        frontTireIds = empty();
        rearTireIds = empty();
    }

    private static byte[] empty() {
        byte[] ids = new byte[14];
        Arrays.fill(ids, (byte) 0xFF);
        return ids;
    }

    private static byte[] tireIds(TyreSensorStandIn left, int leftId, TyreSensorStandIn right, int rightId) {
        byte[] ids = empty();
        TyreSensorStandIn[] wheels = {left, right};
        int[] tireIds = {leftId, rightId};
        for (int w = 0; w < 2; w++) {
            if (wheels[w] == null) continue;
            byte[] address = hex(wheels[w].bda());
            for (int i = 0; i < 6; i++) ids[7 * w + i] = address[5 - i];
            ids[7 * w + 6] = (byte) tireIds[w];
        }
        return ids;
    }
}
