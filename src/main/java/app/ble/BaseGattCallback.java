/*
 * Holds the GATT service, characteristic and descriptor UUIDs that the app's Bluetooth callbacks
 * use, plus single-byte and empty payloads for writes. A static block loads ble.properties before
 * any of the UUID fields are set, because Java runs static initializers in textual order. The
 * configured UUIDs are then read through setting, so a system property present at class load wins
 * over the file. A key missing from both sources makes UUID parsing throw, which fails
 * initialization of the whole class.
 */
package app.ble;

import android.bluetooth.BluetoothGattCallback;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * The GATT attributes of the sensors and in-car units. Their UUIDs, and the key material of
 * CipherHelper, come from the settings in the resource ble.properties; a system property
 * fobo.ble.&lt;key&gt; overrides an entry. The standard Bluetooth SIG UUIDs stay here.
 */
public abstract class BaseGattCallback extends BluetoothGattCallback {

    /**
     * Filled once by the static block below and only read afterwards, through setting.
     */
    private static final Properties settings = new Properties();

    static {
        // The resource is read through the class loader, so it is found at the classpath root. A
        // null stream means no file, and settings stays empty.
        try (InputStream in = BaseGattCallback.class.getClassLoader().getResourceAsStream("ble.properties")) {
            if (in != null) settings.load(in);
        } catch (Exception e) {
            // A read failure is only printed, so loading goes on with whatever entries were parsed
            // before the error.
            e.printStackTrace();
        }
    }

    /** The value of a Bluetooth setting, or null when it is not set. */
    public static String setting(String key) {
        // The file's value is passed as the default of System.getProperty, so the system property
        // is used when present and the file's entry otherwise.
        return System.getProperty("fobo.ble." + key, settings.getProperty(key));
    }

    private static UUID uuid(String key) {
        // UUID.fromString throws on null or malformed text, so a missing or bad key surfaces here
        // while the class initializes.
        return UUID.fromString(setting("uuid." + key));
    }

    /**
     * A one-byte payload holding zero, distinct from the zero-length payload below.
     */
    public static final byte[] zeroValue = {0};
    public static final byte[] emptyValue = {};

    public static final UUID
            deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
            firmwareCharacteristicUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
            hardwareCharacteristicUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"),
            clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each of these lookups prefixes "uuid." to its key, so airpair_service is read from
     * uuid.airpair_service.
     */
    public static final UUID
            airPairServiceUuid = uuid("airpair_service"),
            airPairStateCharacteristicUuid = uuid("airpair_state"),
            userIdCharacteristicUuid = uuid("airpair_user_id"),
            airPairKeyCharacteristicUuid = uuid("airpair_key"),
            airPairIdCharacteristicUuid = uuid("airpair_id"),
            airPairControlCharacteristicUuid = uuid("airpair_control"),
            releaseCharacteristicUuid = uuid("airpair_release");

    public static final UUID
            commandServiceUuid = uuid("command_service"),
            commandCharacteristicUuid = uuid("command");

    public static final UUID
            tpmsServiceUuid = uuid("tpms_service"),
            slowModeCharacteristicUuid = uuid("tpms_slow_mode"),
            systemIdCharacteristicUuid = uuid("tpms_system_id"),
            modeCharacteristicUuid = uuid("tpms_mode"),
            sensorIdCharacteristicUuid = uuid("tpms_sensor_id"),
            pressureLimitsCharacteristicUuid = uuid("tpms_pressure_limits"),
            btrTempCharacteristicUuid = uuid("tpms_btrtemp_limit"),
            frontPressureLimitCharacteristicUuid = uuid("tpms_front_pressure_limit"),
            rearPressureLimitCharacteristicUuid = uuid("tpms_rear_pressure_limit"),
            sensitivityCharacteristicUuid = uuid("tpms_sensitivity"),
            frontTireIdCharacteristicUuid = uuid("tpms_front_tire_id"),
            rearTireIdCharacteristicUuid = uuid("tpms_rear_tire_id"),
            tireDataCharacteristicUuid = uuid("tpms_tire_data");

    public static final UUID
            productionServiceUuid = uuid("production_service"),
            productionCommandCharacteristicUuid = uuid("production_command"),
            productionTempServiceUuid = uuid("production_temp_service"),
            productionTempCharacteristicUuid = uuid("production_temp");

    /** The service data UUID of a sensor's advertisement. */
    public static final UUID advertisedServiceUuid = uuid("advertised_service");

}
