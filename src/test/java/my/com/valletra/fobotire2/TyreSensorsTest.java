package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.services.FoboService;
import stubs.device.BleDeviceStandIn;
import stubs.device.TyreSensorStandIn;

/**
 * The tyre sensors of a signed-in account's vehicle, placed by the device stand-in: live readings,
 * alerts, the tyre page and the phone's Bluetooth and location state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TyreSensorsTest extends AppTestBase {

    private static int run;
    private String email, car;
    /** The stand-ins at positions FR, RR, RL, FL (1 to 4). */
    private TyreSensorStandIn[] tyres = new TyreSensorStandIn[4];
    private FoboMainActivity home;

    /**
     * A vehicle with four installed P2 sensors (limits 180-250 kPa, levels 2 and 3 below and above)
     * on a new account; the stand-in places the sensors reading 230 kPa, 28 °C and 3000 mV; the
     * phone has Bluetooth, location and every permission; the user signs in and opens the app.
     */
    private void signedInWithFourSensors() throws Exception {
        run++;
        email = "driver" + run + "@example.com";
        car = String.format("A1B2C3D4E5%02X", run);
        String[] bdas = new String[4];
        for (int i = 0; i < 4; i++) bdas[i] = String.format("A0B1C2%02X00%02X", run, i + 1);
        server.createAccount(email, "secret123", false);
        server.addVehicle(email, car, "Family car", bdas);
        String axle = "{\"min\":180,\"max\":250,\"minL2\":160,\"maxL2\":270,\"minL3\":140,\"maxL3\":290,\"rec\":220}";
        server.updateVehicle(car, "{\"getZeroAlert\":true,\"pressureSettings\":{\"FT\":" + axle + ",\"RT\":" + axle + "}}");
        for (String bda : bdas) server.updateSensor(bda, "{\"status\":1,\"type\":\"P2\"}");

        BleDeviceStandIn.start();
        for (int i = 0; i < 4; i++) {
            tyres[i] = new TyreSensorStandIn(bdas[i], TyreSensorStandIn.Format.FT).reading(230, 28, 3000).place();
        }
        readyPhone();

        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmailLoginTxtEdt)).setText(email);
        ((EditText) login.findViewById(R.id.userPasswordLoginTxtEdt)).setText("secret123");
        login.findViewById(R.id.email_login_button).performClick();
        waitFor(() -> nextStarted() != null);

        home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        pages.setCurrentItem(1, false);
        idle(Duration.ZERO);
    }

    /** Every permission granted, location and Wi-Fi scanning on, no battery optimisation. */
    static void readyPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
    }

    /** The service that the app asked Android to start, created and started as Android does. */
    static ServiceController<FoboService> startedService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FoboService.class.getName())) {
                return Robolectric.buildService(FoboService.class, intent).create().startCommand(0, 1);
            }
        }
        throw new AssertionError("FoboService was not started");
    }

    /** Lets main-looper time pass: advertisements, timers and posted callbacks run. */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String shown(String viewName) {
        return ((TextView) home.findViewById(FoboApplication.getResourceId(viewName, "id"))).getText().toString();
    }

    @Test
    public void liveReadingsReachTheVehiclePage() throws Exception {
        signedInWithFourSensors();
        ServiceController<FoboService> service = startedService();
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(running);
        assertEquals("Disable", running.actions[0].title.toString());

        tyres[0].reading(235, 31, 3100);
        tyres[3].pressure(241);
        idle(Duration.ofSeconds(3));
        Sensor frontRight = Sensor.getInstance(tyres[0].bda());
        assertEquals(235, frontRight.getPressure());
        assertEquals(31, frontRight.getTemperature());
        assertEquals(3100, frontRight.getBattery());
        assertEquals(Sensor.NORMAL, frontRight.getAlertType());
        assertEquals("235", shown("tv_preview_pressure_fr"));
        assertEquals("31", shown("tv_preview_temp_fr"));
        assertEquals("241", shown("tv_preview_pressure_fl"));
        assertEquals("230", shown("tv_preview_pressure_rr"));
        List<String> log = Files.readAllLines(new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv").toPath());
        assertTrue(log.stream().anyMatch(row -> row.startsWith(car + ",1," + tyres[0].bda()) && row.endsWith(",235,31,3100")));
        screenshot(home, "tyres-vehicle-page");

        // the notification's Disable action stops the service and the readings
        running.actions[0].actionIntent.send();
        idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        tyres[0].pressure(200);
        idle(Duration.ofSeconds(3));
        assertEquals(235, frontRight.getPressure());
    }
}
