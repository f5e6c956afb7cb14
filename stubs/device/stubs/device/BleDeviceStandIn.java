/*
 * Stand-in for the Bluetooth LE devices that the app talks to (TyreSensorStandIn and
 * InCarUnitStandIn), run on Robolectric's Bluetooth shadows, which are the phone's part
 * (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt).
 * It is no device firmware: each placed device advertises in the byte formats that the app's code
 * parses and answers the app's GATT exchanges from its own state. The GATT UUIDs, the device key
 * and the default keys come from src/main/resources/ble.properties, the settings file that the
 * app reads too (a system property fobo.ble.<key> overrides an entry); the device side of the
 * airpair cipher is this file's own code.
 *
 * Time is the main looper's: start() turns the phone's Bluetooth on, and from then on every placed,
 * powered device advertises each ADVERTISING_MS to the app's active scans whose filters match. A
 * test lets time pass with shadowOf(getMainLooper()).idleFor(...) (runToEndOfTasks would never
 * end). GATT answers are posted to the main looper and arrive on idle().
 *
 * The airpair exchange, as the device sees it: the app turns on notifications of the state
 * characteristic and reads the user id characteristic, which holds a fresh session key encrypted
 * with the device key (SHA-256 of it for the SHA-256 scheme). Every later secret comes encrypted
 * with the session key (SHA-256 of it for that scheme). The app writes a key: the device answers
 * state 8 (waiting for an airpair id) when it has no owner, else 7. The app writes its airpair id:
 * an unowned device takes it as its owner and answers 0 (paired), which the app acknowledges on the
 * control characteristic, then 16 (owned by the user); an owned device answers 16 when the id is
 * its owner's, else 9. Only an owned link may use the device's settings. A release write on an
 * owned link makes the device forget its owner and what the owner set (state 11; else 12).
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class BleDeviceStandIn {

    /** How often each powered device advertises, in main-looper milliseconds. */
    public static final long ADVERTISING_MS = 1000;
    /** How long a connection to a silent device takes to fail (status 133), as Android's. */
    public static final long CONNECT_TIMEOUT_MS = 30000;

    /** States that a device notifies on the airpair state characteristic. */
    public static final int PAIRED = 0, USER_ID_MATCH = 7, PENDING_AIRPAIR_ID = 8, USER_ID_NOT_MATCH = 9,
            RELEASE_SUCCESSFUL = 11, RELEASE_FAIL = 12, OWNED_BY_USER = 16;

    static final int OK = BluetoothGatt.GATT_SUCCESS, NOT_PERMITTED = BluetoothGatt.GATT_WRITE_NOT_PERMITTED,
            NOT_AUTHENTICATED = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;

    // ------------------------------------------------------------------ shared settings

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = BleDeviceStandIn.class.getClassLoader().getResourceAsStream("ble.properties")) {
            SETTINGS.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("ble.properties not on the classpath", e);
        }
    }

    /** An entry of ble.properties, or the system property fobo.ble.&lt;key&gt; that overrides it. */
    public static String setting(String key) {
        return System.getProperty("fobo.ble." + key, SETTINGS.getProperty(key));
    }

    static UUID uuid(String key) {
        return UUID.fromString(setting("uuid." + key));
    }

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
            FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
            HARDWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    static final UUID AIRPAIR = uuid("airpair_service"), AIRPAIR_STATE = uuid("airpair_state"),
            USER_ID = uuid("airpair_user_id"), AIRPAIR_KEY = uuid("airpair_key"), AIRPAIR_ID = uuid("airpair_id"),
            AIRPAIR_CONTROL = uuid("airpair_control"), AIRPAIR_RELEASE = uuid("airpair_release");
    static final UUID COMMAND_SERVICE = uuid("command_service"), COMMAND = uuid("command");
    static final UUID TPMS = uuid("tpms_service"), SLOW_MODE = uuid("tpms_slow_mode"), SYSTEM_ID = uuid("tpms_system_id"),
            MODE = uuid("tpms_mode"), SENSOR_ID = uuid("tpms_sensor_id"), PRESSURE_LIMITS = uuid("tpms_pressure_limits"),
            BTRTEMP_LIMIT = uuid("tpms_btrtemp_limit"), FRONT_LIMIT = uuid("tpms_front_pressure_limit"),
            REAR_LIMIT = uuid("tpms_rear_pressure_limit"), SENSITIVITY = uuid("tpms_sensitivity"),
            FRONT_TIRE_ID = uuid("tpms_front_tire_id"), REAR_TIRE_ID = uuid("tpms_rear_tire_id"),
            TIRE_DATA = uuid("tpms_tire_data");
    static final UUID PRODUCTION = uuid("production_service"), PRODUCTION_COMMAND = uuid("production_command"),
            PRODUCTION_TEMP_SERVICE = uuid("production_temp_service"), PRODUCTION_TEMP = uuid("production_temp");
    static final UUID OAD = uuid("oad_service"), OAD_CONTROL = uuid("oad_control"),
            MELEXIS = uuid("melexis_service"), MELEXIS_VERSION = uuid("melexis_version");

    // ------------------------------------------------------------------ the air

    private static final List<BleDeviceStandIn> PLACED = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    static Handler air;

    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            advertise();
            air.postDelayed(this, ADVERTISING_MS);
        }
    };

    /**
     * Gives the phone Bluetooth LE, turns it on and starts advertising; devices placed before are
     * removed.
     */
    public static void start() {
        stop();
        air = new Handler(Looper.getMainLooper());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        air.postDelayed(TICK, ADVERTISING_MS);
    }

    /** Removes every device and stops advertising. */
    public static void stop() {
        for (BleDeviceStandIn device : new ArrayList<>(PLACED)) device.remove();
        if (air != null) air.removeCallbacksAndMessages(null);
    }

    /** The devices placed now. */
    public static List<BleDeviceStandIn> placed() {
        return new ArrayList<>(PLACED);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Switches the phone's Bluetooth as the user does: off stops every scan and ends every link,
     * then Android's ACTION_STATE_CHANGED broadcast goes out.
     */
    public static void setBluetooth(boolean on) {
        BluetoothAdapter adapter = adapter();
        int previous = adapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        if (!on && adapter.isEnabled()) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                if (scan.scanCallback() != null) scanner.stopScan(scan.scanCallback());
            }
            for (BleDeviceStandIn device : PLACED) device.endLinks(22);
        }
        shadowOf(adapter).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    /** Delivers one advertisement of every powered device to every active scan that matches it. */
    public static void advertise() {
        BluetoothAdapter adapter = adapter();
        if (!adapter.isEnabled()) return;
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            for (BleDeviceStandIn device : new ArrayList<>(PLACED)) {
                if (!device.powered || scan.scanCallback() == null || !scanner.getActiveScans().contains(scan)) continue;
                ScanResult result = device.scanResult();
                List<ScanFilter> filters = scan.scanFilters();
                boolean matches = filters == null || filters.isEmpty();
                for (int i = 0; !matches && i < filters.size(); i++) matches = filters.get(i).matches(result);
                // Every match goes to onScanResult at once with CALLBACK_TYPE_ALL_MATCHES,
                // whatever the scan's ScanSettings ask for. Android honours the settings' callback
                // type and report delay, for example batching results into onBatchScanResults when
                // a delay is set.
                if (matches) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // ------------------------------------------------------------------ a device

    /** The address as Android gives it, e.g. "A0:B1:C2:00:00:01". */
    public final String address;
    final BluetoothDevice device;
    private boolean powered = true;
    private int rssi = -40;
    String firmware = "", hardware = "HW_R01";
    /** The airpair id of the owning pairing and the key it wrote; null when unowned. */
    String owner, key;
    private final List<Link> links = new ArrayList<>();

    BleDeviceStandIn(String address) {
        String hex = address.replace(":", "").toUpperCase();
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) mac.append(i > 0 ? ":" : "").append(hex, i, i + 2);
        this.address = mac.toString();
        if (!BluetoothAdapter.checkBluetoothAddress(this.address)) throw new IllegalArgumentException("not an address: " + address);
        device = adapter().getRemoteDevice(this.address);
    }

    /** The address as the app stores it, without colons, e.g. "A0B1C2000001". */
    public String bda() {
        return address.replace(":", "");
    }

    /** Puts the device in range; start() must have run. */
    public BleDeviceStandIn place() {
        if (air == null) throw new IllegalStateException("BleDeviceStandIn.start() first");
        if (!PLACED.contains(this)) PLACED.add(this);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        return this;
    }

    /** Takes the device out of range: its links end and it is no longer advertised. */
    public void remove() {
        silence();
        PLACED.remove(this);
    }

    /** The device stops advertising and answering (a flat battery, out of range); its links time out. */
    public BleDeviceStandIn silence() {
        powered = false;
        endLinks(BluetoothGatt.GATT_CONNECTION_TIMEOUT);
        return this;
    }

    /** The device advertises and answers again. */
    public BleDeviceStandIn resume() {
        powered = true;
        return this;
    }

    /** The signal strength that the phone measures (the install flows want -50 or stronger). */
    public BleDeviceStandIn rssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public BleDeviceStandIn firmware(String firmware) {
        this.firmware = firmware;
        return this;
    }

    public String firmware() {
        return firmware;
    }

    public String hardware() {
        return hardware;
    }

    /** The airpair id that owns the device, or null. */
    public String owner() {
        return owner;
    }

    /** The key that the owner wrote, or null. */
    public String key() {
        return key;
    }

    public boolean isConnected() {
        return !links.isEmpty();
    }

    /** The advertisement bytes (advertising data and scan response). */
    public abstract byte[] scanRecord();

    /** True when the airpair cipher hashes the keys with SHA-256, false for the plain scheme. */
    abstract boolean sha256Scheme();

    /** The GATT table that a connection discovers; built anew for each connection. */
    abstract List<BluetoothGattService> services();

    /** A characteristic value that the device gives on a read, or null when it refuses it. */
    abstract byte[] readSetting(Link link, UUID characteristic);

    /** Takes a written characteristic value; returns the GATT status. */
    abstract int writeSetting(Link link, UUID characteristic, byte[] value);

    /** Forgets the owner and what the owner set. */
    void released() {
        owner = null;
        key = null;
    }

    ScanResult scanResult() {
        return new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    private void endLinks(int status) {
        for (Link link : new ArrayList<>(links)) link.end(status);
    }

    /** A GATT service whose characteristics can be read, written and notified, each with a CCCD. */
    static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    static BluetoothGattService deviceInfoService() {
        return service(DEVICE_INFO, FIRMWARE, HARDWARE);
    }

    static BluetoothGattService airpairService() {
        return service(AIRPAIR, AIRPAIR_STATE, USER_ID, AIRPAIR_KEY, AIRPAIR_ID, AIRPAIR_CONTROL, AIRPAIR_RELEASE);
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (BluetoothGattService service : services()) shadow.addDiscoverableService(service);
        if (!powered || !adapter().isEnabled()) {
            air.postDelayed(() -> {
                if (!shadow.isClosed()) link.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }, CONNECT_TIMEOUT_MS);
            return;
        }
        links.add(link);
        air.post(() -> {
            if (!shadow.isClosed() && link.open) shadow.notifyConnection(address);
        });
    }

    private byte[] read(Link link, UUID characteristic) {
        if (characteristic.equals(FIRMWARE)) return firmware.getBytes(StandardCharsets.US_ASCII);
        if (characteristic.equals(HARDWARE)) return hardware.getBytes(StandardCharsets.US_ASCII);
        if (characteristic.equals(USER_ID)) return link.userIdValue;
        if (characteristic.equals(AIRPAIR_STATE)) return new byte[]{(byte) link.state};
        return readSetting(link, characteristic);
    }

    private int write(Link link, UUID characteristic, byte[] value) {
        if (characteristic.equals(AIRPAIR_KEY)) {
            link.key = link.decrypt(value);
            link.notifyState(link.key == null ? USER_ID_NOT_MATCH : owner == null ? PENDING_AIRPAIR_ID : USER_ID_MATCH);
        } else if (characteristic.equals(AIRPAIR_ID)) {
            String id = link.decrypt(value);
            if (id == null || id.isEmpty() || link.key == null) {
                link.notifyState(USER_ID_NOT_MATCH);
            } else if (owner == null) {
                owner = id;
                key = link.key;
                link.paired = true;
                link.notifyState(PAIRED);
            } else if (owner.equals(id)) {
                key = link.key;
                link.owned = true;
                link.notifyState(OWNED_BY_USER);
            } else {
                link.notifyState(USER_ID_NOT_MATCH);
            }
        } else if (characteristic.equals(AIRPAIR_CONTROL)) {
            if (link.paired && value.length > 0 && value[0] == 0) {
                link.paired = false;
                link.owned = true;
                link.notifyState(OWNED_BY_USER);
            }
        } else if (characteristic.equals(AIRPAIR_RELEASE)) {
            if (link.owned) {
                released();
                link.owned = false;
                link.notifyState(RELEASE_SUCCESSFUL);
            } else {
                link.notifyState(RELEASE_FAIL);
            }
        } else {
            return writeSetting(link, characteristic, value);
        }
        return OK;
    }

    // ------------------------------------------------------------------ a connection

    /**
     * One GATT connection. The shadow calls it in place of the app's callback; it answers from the
     * device and posts the app's callbacks to the main looper, as Android delivers them later.
     */
    final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        private final Set<UUID> notifying = new HashSet<>();
        final byte[] userIdValue;
        private final byte[] payloadKey;
        String key;
        boolean paired, owned, open = true;
        int state = -1;
        private int endStatus = BluetoothGatt.GATT_SUCCESS;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            byte[] session = new byte[16];
            RANDOM.nextBytes(session);
            byte[] deviceKey = hex(setting("cipher.device_key"));
            userIdValue = aes(Cipher.ENCRYPT_MODE, sha256Scheme() ? sha256(deviceKey) : deviceKey, session);
            payloadKey = sha256Scheme() ? sha256(session) : session;
        }

        /** A secret that the app wrote, or null when it was not encrypted with this session's key. */
        String decrypt(byte[] value) {
            if (value.length == 0) return "";
            if (value.length % 16 != 0) return null;
            byte[] plain = aes(Cipher.DECRYPT_MODE, payloadKey, value);
            int n = plain.length;
            while (n > 0 && plain[n - 1] == 0) n--;
            for (int i = 0; i < n; i++) if (plain[i] < 0x20 || plain[i] > 0x7e) return null;
            return new String(plain, 0, n, StandardCharsets.US_ASCII);
        }

        void notifyState(int state) {
            this.state = state;
            notify(AIRPAIR_STATE, (byte) state);
        }

        /** Sends a notification, when the app has turned them on for the characteristic. */
        void notify(UUID uuid, byte... value) {
            if (!open || !notifying.contains(uuid)) return;
            BluetoothGattCharacteristic characteristic = null;
            for (BluetoothGattService service : gatt.getServices()) {
                if (characteristic == null) characteristic = service.getCharacteristic(uuid);
            }
            BluetoothGattCharacteristic changed = characteristic;
            deliver(() -> {
                changed.setValue(value);
                app.onCharacteristicChanged(gatt, changed, value);
            });
        }

        /** The device ends the link (e.g. 8: it went out of range). */
        void end(int status) {
            if (!open) return;
            endStatus = status;
            shadowOf(gatt).notifyDisconnection(address);
            if (open) onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }

        void deliver(Runnable callback) {
            air.post(() -> {
                if (!shadowOf(gatt).isClosed()) callback.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!open) return;
                open = false;
                links.remove(this);
                status = endStatus;
            }
            int s = status;
            deliver(() -> app.onConnectionStateChange(g, s, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (open && descriptor.getUuid().equals(CLIENT_CONFIG) && value != null && value.length > 0) {
                if (value[0] != 0) notifying.add(descriptor.getCharacteristic().getUuid());
                else notifying.remove(descriptor.getCharacteristic().getUuid());
            }
            int result = open ? OK : BluetoothGatt.GATT_FAILURE;
            deliver(() -> app.onDescriptorWrite(g, descriptor, result));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] ignored, int status) {
            byte[] value = open && powered ? read(this, characteristic.getUuid()) : null;
            deliver(() -> {
                if (value != null) characteristic.setValue(value);
                app.onCharacteristicRead(g, characteristic, value != null ? value : new byte[0],
                        value != null ? OK : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            int[] result = {BluetoothGatt.GATT_FAILURE};
            // the write's answer goes out before any notification that the write causes
            deliver(() -> {
                characteristic.setValue(value);
                app.onCharacteristicWrite(g, characteristic, result[0]);
            });
            if (open && powered) result[0] = write(this, characteristic.getUuid(), value);
        }
    }

    // ------------------------------------------------------------------ codecs

    static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** Six pressure limits packed 10 bits each into 8 little-endian bytes, as the app writes them. */
    static long[] unpackLimits(byte[] packed) {
        if (packed == null || packed.length < 8) return null;
        long value = ByteBuffer.wrap(packed).order(ByteOrder.LITTLE_ENDIAN).getLong();
        long[] limits = new long[6];
        for (int i = 0; i < 6; i++) limits[i] = (value >> (10 * i)) & 0x3ff;
        return limits;
    }

    static byte[] copy(byte[] value) {
        return value == null ? null : Arrays.copyOf(value, value.length);
    }
}
