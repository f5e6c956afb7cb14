/*
 * Stand-in for one tyre sensor (see BleDeviceStandIn for the air and the airpair exchange). It is
 * no sensor firmware: it advertises the reading that a test gives it, in the layout of its Format,
 * and keeps what its owner writes over GATT (in-car id, tyre position, pressure limits, sensor id,
 * slow-mode duration), which a release forgets. It takes a firmware image over the OAD control
 * characteristic.
 *
 *   TyreSensorStandIn fr = new TyreSensorStandIn("A0:B1:C2:00:00:01", Format.FT).reading(230, 28, 3000).place();
 *   fr.pressure(150);   // the next advertisements carry 150 kPa
 *   fr.silence();       // no more advertisements; resume() brings them back
 */
package stubs.device;

import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class TyreSensorStandIn extends BleDeviceStandIn {

    /** The advertisement layouts that the app reads. */
    public enum Format {
        /**
         * A sensor of an in-car unit (types FT, FT+, P2): 00EE at bytes 5..6 and "FTRSSR"; bytes
         * 17..20 the reading (byte 18 temperature + 50, bytes 19..20 big-endian battery / 100 in
         * the upper 6 bits and pressure in the low 10); then E0FB and the 16-byte airpair code.
         * SHA-256 airpair scheme.
         */
        FT,
        /** A spare-tyre sensor: FEEE at bytes 5..6 and "FBBike", else as FT. Plain airpair scheme. */
        SPARE,
        /**
         * A sensor read by the phone alone (type FT2): F0FA at bytes 5..6 and 2601 at 9..10; bytes
         * 17..18 battery ((mV - 2000) / 10, bits 7..13) and temperature (+ 40, bits 0..6), bytes
         * 19..20 the rotating flag (bit 15) and pressure (bits 0..10). No airpair.
         */
        FT2
    }

    public final Format format;
    /** The code advertised after E0FB, which the app writes back as its airpair id. */
    public final String airpairCode;
    private int pressure = 230, temperature = 25, battery = 3000;
    private boolean rotating;

    private String systemId = "";
    private int mode = -1;
    private int slowModeDuration = 800;
    private byte[] sensorId, pressureLimits, btrTemp, command;

    private final TreeMap<Integer, byte[]> imageBlocks = new TreeMap<>();
    private String nextFirmware;
    private final Runnable imageEnd = this::imageReceived;
    private Link imageLink;

    public TyreSensorStandIn(String address, Format format) {
        super(address);
        this.format = format;
        this.airpairCode = ("FOBO" + bda()).substring(0, 16);
        firmware = format == Format.FT2 ? "FBMSSR_R01.03.04" : format == Format.SPARE ? "FTR_SSR_R02.01.00" : "FTR_SSR_R03.01.00";
    }

    @Override
    public TyreSensorStandIn place() {
        super.place();
        return this;
    }

    /** Pressure in kPa, temperature in °C and battery in mV that the next advertisements carry. */
    public TyreSensorStandIn reading(int pressureKpa, int temperatureC, int batteryMv) {
        pressure = pressureKpa;
        temperature = temperatureC;
        battery = batteryMv;
        return this;
    }

    public TyreSensorStandIn pressure(int kpa) {
        pressure = kpa;
        return this;
    }

    public TyreSensorStandIn temperature(int celsius) {
        temperature = celsius;
        return this;
    }

    public TyreSensorStandIn battery(int mv) {
        battery = mv;
        return this;
    }

    /** The FT2 rotating flag. */
    public TyreSensorStandIn rotating(boolean rotating) {
        this.rotating = rotating;
        return this;
    }

    /** A sensor installed before: owned by its own airpair code, on the in-car unit at the position. */
    public TyreSensorStandIn installedOn(String inCarId, int tirePosition) {
        owner = airpairCode;
        key = "0000000000000000";
        systemId = inCarId;
        mode = tirePosition;
        return this;
    }

    /** The slow-mode advertising duration; the app counts more than 800 as Signal Plus. */
    public TyreSensorStandIn slowModeDuration(int duration) {
        slowModeDuration = duration;
        return this;
    }

    /** The firmware version that the sensor reports after it has taken an image. */
    public TyreSensorStandIn nextFirmware(String version) {
        nextFirmware = version;
        return this;
    }

    @Override
    public TyreSensorStandIn firmware(String firmware) {
        super.firmware(firmware);
        return this;
    }

    public String systemId() {
        return systemId;
    }

    public int mode() {
        return mode;
    }

    public int slowModeDuration() {
        return slowModeDuration;
    }

    public byte[] sensorId() {
        return copy(sensorId);
    }

    public byte[] btrTemp() {
        return copy(btrTemp);
    }

    public byte[] command() {
        return copy(command);
    }

    /** The six pressure limits (min, max, minL2, maxL2, minL3, maxL3) written to it, or null. */
    public long[] pressureLimits() {
        return unpackLimits(pressureLimits);
    }

    /** The pressure-limit characteristic as written (the install flows write other layouts too). */
    public byte[] pressureLimitBytes() {
        return copy(pressureLimits);
    }

    /** The firmware image taken over OAD, block after block. */
    public byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : imageBlocks.values()) out.write(block, 0, block.length);
        return out.toByteArray();
    }

    @Override
    public byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(0x02);
        record.write(0x01);
        record.write(0x06);
        if (format == Format.FT2) {
            write(record, 0x03, 0x03, 0xF0, 0xFA, 0x0D, 0x16, 0x26, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00);
            int word = clamp((battery - 2000) / 10, 127) << 7 | clamp(temperature + 40, 127);
            int value = (rotating ? 0x8000 : 0) | clamp(pressure, 2047);
            write(record, word >> 8, word, value >> 8, value);
            return record.toByteArray();
        }
        write(record, 0x11, 0xFF, format == Format.FT ? 0x00 : 0xFE, 0xEE);
        byte[] name = (format == Format.FT ? "FTRSSR" : "FBBike").getBytes(StandardCharsets.US_ASCII);
        record.write(name, 0, name.length);
        int value = clamp(battery / 100, 63) << 10 | clamp(pressure, 1023);
        write(record, 0x01, 0x00, 0x00, 0x00, 0x00, clamp(temperature + 50, 255), value >> 8, value);
        write(record, 0x13, 0x16, 0xE0, 0xFB);
        byte[] code = airpairCode.getBytes(StandardCharsets.US_ASCII);
        record.write(code, 0, code.length);
        byte[] bytes = record.toByteArray();
        if (hex(bytes).indexOf("E0FB") != 46) throw new IllegalStateException("this reading would hide the E0FB marker");
        return bytes;
    }

    @Override
    boolean sha256Scheme() {
        return format != Format.SPARE;
    }

    @Override
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(deviceInfoService());
        if (format != Format.FT2) {
            services.add(airpairService());
            services.add(service(COMMAND_SERVICE, COMMAND));
            services.add(service(TPMS, SLOW_MODE, SYSTEM_ID, MODE, SENSOR_ID, PRESSURE_LIMITS, BTRTEMP_LIMIT));
        }
        services.add(service(OAD, OAD_CONTROL));
        // an FT2 sensor's second chip, whose version the app reads before it sends the Melexis image
        if (format == Format.FT2 || firmware.startsWith("MLX")) services.add(service(MELEXIS, MELEXIS_VERSION));
        return services;
    }

    @Override
    byte[] readSetting(Link link, UUID characteristic) {
        if (characteristic.equals(MELEXIS_VERSION)) return firmware.getBytes(StandardCharsets.US_ASCII);
        if (!link.owned) return null;
        if (characteristic.equals(SLOW_MODE)) return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(slowModeDuration).array();
        if (characteristic.equals(SYSTEM_ID)) return systemId.getBytes(StandardCharsets.US_ASCII);
        return null;
    }

    @Override
    int writeSetting(Link link, UUID characteristic, byte[] value) {
        if (characteristic.equals(OAD_CONTROL)) return oad(link, value);
        if (format == Format.FT2) return NOT_PERMITTED;
        if (!link.owned) return NOT_AUTHENTICATED;
        if (characteristic.equals(COMMAND)) command = value;
        else if (characteristic.equals(SLOW_MODE)) {
            if (value.length == 4) slowModeDuration = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else if (characteristic.equals(SYSTEM_ID)) systemId = new String(value, StandardCharsets.US_ASCII);
        else if (characteristic.equals(MODE)) mode = value.length > 0 ? value[0] & 0xFF : -1;
        else if (characteristic.equals(SENSOR_ID)) sensorId = value;
        else if (characteristic.equals(PRESSURE_LIMITS)) pressureLimits = value;
        else if (characteristic.equals(BTRTEMP_LIMIT)) btrTemp = value;
        else return NOT_PERMITTED;
        return OK;
    }

    @Override
    void released() {
        super.released();
        systemId = "";
        mode = -1;
        sensorId = null;
        pressureLimits = null;
        btrTemp = null;
    }

    /**
     * The OAD control characteristic: DC 01 asks for the version (DD 12 03 + firmware), DC 0B
     * starts an image (F5), F8 carries block n (little-endian) of 16 bytes; half a second after
     * the last block the sensor takes the image and reports F9 00 00.
     */
    private int oad(Link link, byte[] value) {
        int op = value.length > 0 ? value[0] & 0xFF : -1;
        if (op == 0xDC && value.length >= 2 && value[1] == 0x01) {
            byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
            byte[] answer = new byte[3 + version.length];
            answer[0] = (byte) 0xDD;
            answer[1] = 0x12;
            answer[2] = 0x03;
            System.arraycopy(version, 0, answer, 3, version.length);
            link.notify(OAD_CONTROL, answer);
        } else if (op == 0xDC && value.length >= 2 && value[1] == 0x0B) {
            imageBlocks.clear();
            link.notify(OAD_CONTROL, (byte) 0xF5);
        } else if (op == 0xF8 && value.length == 20) {
            imageBlocks.put((value[2] & 0xFF) | (value[3] & 0xFF) << 8, java.util.Arrays.copyOfRange(value, 4, 20));
            imageLink = link;
            air.removeCallbacks(imageEnd);
            air.postDelayed(imageEnd, 500);
        }
        return OK;
    }

    private void imageReceived() {
        if (nextFirmware != null) firmware = nextFirmware;
        if (imageLink != null) imageLink.notify(OAD_CONTROL, (byte) 0xF9, (byte) 0x00, (byte) 0x00);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b & 0xFF);
    }
}
