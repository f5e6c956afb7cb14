/*
 * Checks, under Robolectric, how tyre sensor readings flow into the app for a signed-in account.
 * signedInWithFourSensors builds the account and vehicle on the test server, places one
 * TyreSensorStandIn per tyre, signs in and opens the main screen on the vehicle's page. Each test
 * then changes readings, starts the service with startedService, and advances the main looper with
 * idle before checking Sensor instances, views, notifications and the server. The static run
 * counter keeps every test's account, vehicle id and sensor addresses distinct. leaveNoDevices
 * resets the static altitude, GPS and device state, so nothing leaks into the next test.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.color.MaterialColors;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.SensorInfoActivity;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.services.FoboService;
import app.document.DialogManager;
import app.document.GaugePressureHelper;
import app.document.MileageHelper;
import stubs.device.BleDeviceStandIn;
import stubs.device.TyreSensorStandIn;

/**
 * The tyre sensors of a signed-in account's vehicle, placed by the device stand-in: live readings,
 * alerts, the tyre page and the phone's Bluetooth and location state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TyreSensorsTest extends AppTestBase {

    /**
     * Incremented once per setup, so each test gets new ids on the same server.
     */
    private static int run;
    private String email, car;
    /** The stand-ins at positions FR, RR, RL, FL (1 to 4), then the spare. */
    private TyreSensorStandIn[] tyres = new TyreSensorStandIn[5];
    /**
     * The main activity from the latest setup; vehiclePage and openTyrePage read their views from
     * it.
     */
    private FoboMainActivity home;

    /**
     * A vehicle with four installed sensors (limits 180-250 kPa, levels 2 and 3 at 160/270 and
     * 140/290, recommended 220; off-road 150), the front right one an FT+ with Signal Plus, and a
     * spare with the same limits, on a new account; the stand-in places the sensors
     * reading 230 kPa, 28 °C and 3000 mV; the phone has Bluetooth, location and every permission;
     * the user signs in and opens the app on the vehicle's page. The server holds the same readings.
     */
    private void signedInWithFourSensors() throws Exception {
        signedInWithFourSensors(true);
    }

    /** As above; without limits, the vehicle has no pressure settings, as before its install wizard saves them. */
    private void signedInWithFourSensors(boolean limited) throws Exception {
        // Bumping first makes the email, car id and addresses below all unique for this test.
        run++;
        email = "driver" + run + "@example.com";
        car = String.format("A1B2C3D4E5%02X", run);
        String[] bdas = new String[5];
        // Two hex digits each for run and position; run 3, i 0 gives "A0B1C2030001", the front
        // right sensor.
        for (int i = 0; i < 5; i++) bdas[i] = String.format("A0B1C2%02X00%02X", run, i + 1);
        server.createAccount(email, "secret123", false);
        server.addVehicle(email, car, "Family car", bdas);
        // Three bands around the recommended 220 kPa: 180-250, then 160-270 for level 2, then
        // 140-290 for level 3.
        String limits = "{\"min\":180,\"max\":250,\"minL2\":160,\"maxL2\":270,\"minL3\":140,\"maxL3\":290,\"rec\":220}";
        String offRoad = "{\"min\":120,\"max\":250,\"minL2\":100,\"maxL2\":270,\"minL3\":80,\"maxL3\":290,\"rec\":150}";
        // Front and rear axles share the same limits under the keys FT and RT; the spare gets its
        // own entry keyed by its address, bdas[4].
        server.updateVehicle(car, "{\"getZeroAlert\":true,\"pressureSettings\":{\"FT\":" + limits + ",\"RT\":" + limits
                + ",\"" + bdas[4] + "\":" + limits + "},\"offRoadSettings\":{\"FT\":" + offRoad + ",\"RT\":" + offRoad + "}}");
        // Overwrites both setting maps with empty objects, so no band exists to raise an alert.
        if (!limited) server.updateVehicle(car, "{\"pressureSettings\":{},\"offRoadSettings\":{}}");
        for (String bda : bdas) {
            // All five sensors start as active P2 sensors reading 230 kPa, 28 °C and 3000 mV,
            // matching the values placed below.
            server.updateSensor(bda, "{\"status\":1,\"type\":\"P2\",\"lastPressure\":230,\"lastTemperature\":28,\"battery\":3000}");
        }
        // Only position 1 (front right) is FT+ with Signal Plus; the tyre page test relies on the
        // other tiles lacking these icons.
        server.updateSensor(bdas[0], "{\"type\":\"FT+\",\"signalPlus\":true}");
        server.updateSensor(bdas[4], "{\"isSpare\":true,\"tirePosition\":5}");
        BleDeviceStandIn.start();
        for (int i = 0; i < 5; i++) {
            // Indexes 0 to 3 broadcast in the FT format and index 4 in the spare format; all start
            // at the same reading as the server.
            tyres[i] = new TyreSensorStandIn(bdas[i], i < 4 ? TyreSensorStandIn.Format.FT : TyreSensorStandIn.Format.SPARE)
                    .reading(230, 28, 3000).place();
        }
        // Bluetooth, location and permissions must be ready before the activity starts scanning.
        readyPhone();

        logIn(email);

        // setup runs the activity through create, start and resume.
        home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        // Two pages means the vehicle list has loaded: the "add" page plus this one vehicle.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        // false jumps straight to the page without a smooth scroll, so no animation is left
        // pending.
        pages.setCurrentItem(1, false);
        // the start-up requests (migration, lists) come back while the user looks at the page
        for (int i = 0; i < 30; i++) {
            idle(Duration.ZERO);
            Thread.sleep(50);
        }
    }

    /** The phone's altitude, the devices and the mileage GPS do not outlive the test. */
    @After
    public void leaveNoDevices() {
        // altitude is static, so a value set by one test would shift the gauge offset in the next.
        GaugePressureHelper.altitude = 0;
        MileageHelper.stopGps();
        BleDeviceStandIn.stop();
    }

    /** The vehicle's page of the main screen (page 0 is "add"). */
    private View vehiclePage() {
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child.
        RecyclerView pages = (RecyclerView) ((ViewPager2) home.findViewById(R.id.vp_incar)).getChildAt(0);
        // Valid only while page 1 is laid out; otherwise the holder lookup gives null.
        return pages.findViewHolderForAdapterPosition(1).itemView;
    }

    private static String shown(View page, String viewName) {
        // Looks the id up by name, so callers can build names from a position suffix such as "_fr"
        // or "_fl".
        return ((TextView) page.findViewById(FoboApplication.getResourceId(viewName, "id"))).getText().toString();
    }

    /** Taps the vehicle's tyres on the main screen: the tyre page opens. */
    private NewSensorActivity openTyrePage() {
        vehiclePage().findViewById(R.id.rl_sensors).performClick();
        Intent intent = nextStarted();
        // The click must start the tyre page and nothing else.
        assertEquals(NewSensorActivity.class.getName(), intent.getComponent().getClassName());
        NewSensorActivity page = Robolectric.buildActivity(NewSensorActivity.class, intent).setup().get();
        // Gives the new page 200 ms to load its sensors before the caller checks it.
        idle(Duration.ofMillis(200));
        return page;
    }

    @Test
    public void liveReadingsReachTheVehiclePage() throws Exception {
        signedInWithFourSensors();
        ServiceController<FoboService> service = startedService();
        // The running service shows a foreground notification whose first action is the user's way
        // to stop it.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(running);
        assertEquals("Disable", running.actions[0].title.toString());

        tyres[0].reading(235, 31, 3100);
        // Index 3 is front left, per the FR, RR, RL, FL order.
        tyres[3].pressure(241);
        // Three seconds of looper time let the service receive and handle both broadcasts.
        idle(Duration.ofSeconds(3));
        Sensor frontRight = Sensor.getInstance(tyres[0].bda());
        assertEquals(235, frontRight.getPressure());
        assertEquals(31, frontRight.getTemperature());
        assertEquals(3100, frontRight.getBattery());
        assertEquals(Sensor.NORMAL, frontRight.getAlertType());
        assertEquals("235", shown(vehiclePage(), "tv_preview_pressure_fr"));
        assertEquals("31", shown(vehiclePage(), "tv_preview_temp_fr"));
        assertEquals("241", shown(vehiclePage(), "tv_preview_pressure_fl"));
        // Rear right got no new reading, so it still shows the 230 kPa it started with.
        assertEquals("230", shown(vehiclePage(), "tv_preview_pressure_rr"));
        List<String> log = Files.readAllLines(new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv").toPath());
        // A log row starts with the car id, position 1 and the sensor address, and ends with
        // pressure, temperature and battery.
        assertTrue(log.stream().anyMatch(row -> row.startsWith(car + ",1," + tyres[0].bda()) && row.endsWith(",235,31,3100")));
        screenshot(home, "tyres-vehicle-page");

        // the notification's Disable action stops the service and the readings
        running.actions[0].actionIntent.send();
        idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // ShadowProcess records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        tyres[0].pressure(200);
        idle(Duration.ofSeconds(3));
        // With the service gone, 200 kPa never reaches the Sensor, which keeps 235.
        assertNotEquals(200, frontRight.getPressure());
    }

    @Test
    public void vehicleWithoutPressureSettingsRaisesNoAlert() throws Exception {
        // false empties the pressure settings after the vehicle is made.
        signedInWithFourSensors(false);
        startedService();
        tyres[0].pressure(235);
        idle(Duration.ofSeconds(3));
        assertEquals(235, Sensor.getInstance(tyres[0].bda()).getPressure());
        // 235 kPa would be normal under the usual limits too; with no settings, the check is that
        // no alert type or notification appears at all.
        assertEquals(Sensor.NORMAL, Sensor.getInstance(tyres[0].bda()).getAlertType());
        assertTrue(alertNotifications().isEmpty());
    }

    /** The app's alert notifications: those that open the tyre page. */
    private static List<Notification> alertNotifications() {
        List<Notification> alerts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Notifications without a content intent, or with one for another screen such as the
            // service's own, are skipped.
            Intent opens = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (opens != null && NewSensorActivity.class.getName().equals(opens.getComponent().getClassName())) alerts.add(n);
        }
        return alerts;
    }

    @Test
    public void lowPressureAlertsOnceAndItsNotificationOpensTheTyrePage() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Registered before setup, so every MediaPlayer the app creates is caught; one player
        // stands for one alert sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        signedInWithFourSensors();
        startedService();
        FoboApplication.instance.putStringPreference("RINGTONE", "Space");
        // Mutes alerts for the spare only; its reading still changes and is graded.
        FoboApplication.instance.putBooleanPreference("UNMUTE_SENSOR_ALERT " + tyres[4].bda(), false);
        NewSensorActivity tyrePage = openTyrePage();

        // 150 kPa is below minL2 160 but above minL3 140, so both sensors grade as L2_LOW.
        tyres[0].pressure(150);
        tyres[4].pressure(150);
        idle(Duration.ofSeconds(1));
        assertEquals(Sensor.L2_LOW, Sensor.getInstance(tyres[0].bda()).getAlertType());
        assertEquals(Sensor.L2_LOW, Sensor.getInstance(tyres[4].bda()).getAlertType());
        View tile = tyrePage.findViewById(R.id.rl_sensor_fr);
        assertEquals(MaterialColors.getColor(tile, R.attr.status_orange_active_bgColor), ((ColorDrawable) tile.getBackground()).getColor());
        assertEquals(FoboApplication.instance.getString(R.string.txt_msg_sensor_below), ShadowToast.getTextOfLatestToast());
        // Two sensors went low, yet one sound plays.
        assertEquals(1, sounds.size());
        assertEquals(R.raw.space, sounds.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        assertTrue(shadowOf((Vibrator) tyrePage.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // one notification: the muted spare posts none
        List<Notification> alerts = alertNotifications();
        assertEquals(1, alerts.size());
        screenshot(tyrePage, "tyres-alert");

        // later readings stay quiet, and the page that shows the alert withdraws the notification
        idle(Duration.ofSeconds(6));
        assertEquals(1, sounds.size());
        assertTrue(alertNotifications().isEmpty());
        alerts.get(0).contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(NewSensorActivity.class.getName(), opened.getComponent().getClassName());
        // The notification's intent names the vehicle by its id in the "inCarId" extra.
        assertEquals(car, opened.getStringExtra("inCarId"));
    }

    @Test
    public void tyrePageShowsTheReadingsInTheUsersUnitsAndModes() throws Exception {
        signedInWithFourSensors();
        FoboApplication.instance.putStringPreference("PRESSURE_UNIT", "psi");
        FoboApplication.instance.putStringPreference("TEMP_UNIT", "fahrenheit");
        // Set before the service starts, so every reading shown gets the offset.
        GaugePressureHelper.altitude = 400; // the phone's location: 4.4 kPa gauge offset, shown as 5
        startedService();
        NewSensorActivity tyrePage = openTyrePage();
        idle(Duration.ofSeconds(1));

        View page = tyrePage.findViewById(R.id.rl_sensor_fr).getRootView();
        assertEquals("34.1", shown(page, "tv_pressure_fr"));     // 230 + 5 kPa
        assertEquals("33.2", shown(page, "tv_refPressure_fr"));  // at 20 °C, + 5 kPa
        // 28 °C is 82.4 °F, shown without decimals.
        assertEquals("82", shown(page, "tv_temp_fr"));
        assertEquals("°F", shown(page, "tv_tempUnit_fr"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_plus_fr).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_signal_plus_fr).getVisibility());
        // Front left is a plain P2 sensor, so its Plus icon stays hidden.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.iv_plus_fl).getVisibility());
        assertEquals("Front: 32.0 psi", shown(page, "tv_recPressure_ft"));
        screenshot(tyrePage, "tyres-tyre-page");

        // off-road mode from the pressure setting: its recommended pressures, also on the server
        page.findViewById(R.id.ib_pressure_setting_click).performClick();
        idle(Duration.ZERO);
        ((CompoundButton) DialogManager.activeDialog.getDialog().findViewById(R.id.off_road_mode_switch)).setChecked(true);
        waitFor(() -> shown(page, "tv_recPressure_rt").equals("Rear: 22.0 psi"));
        // Mode 1 on the server confirms the switch was also saved there, not only shown.
        waitFor(() -> server.vehicle(car).get("mode").getAsInt() == 1);

        // a sensor silent for five minutes turns stale at the next 5 s refresh
        tyres[3].silence();
        Sensor frontLeft = Sensor.getInstance(tyres[3].bda());
        // 301 s back is one second past five minutes.
        frontLeft.setLastSeenTimestamp(frontLeft.getLastSeenTimestamp() - 301);
        idle(Duration.ofSeconds(5));
        View tile = page.findViewById(R.id.rl_sensor_fl);
        assertEquals(MaterialColors.getColor(tile, R.attr.status_red_inactive_bgColor), ((ColorDrawable) tile.getBackground()).getColor());
        assertEquals("5 min ago", shown(page, "tv_lastSeen_fl"));

        // a tap opens the sensor's details, a long press its actions
        page.findViewById(R.id.rl_sensor_fr).performClick();
        Intent details = nextStarted();
        assertEquals(SensorInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(tyres[0].bda(), details.getStringExtra("sensorBda"));
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        idle(Duration.ZERO);
        // The long press opens a dialog of the sensor's actions.
        assertTrue(DialogManager.activeDialog.isAdded());
    }

    /** Switches the phone's location as the user does: the providers, then Android's broadcast. */
    private static void setLocation(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The provider changes first, so anything that checks it on the broadcast sees the new
        // state.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(Duration.ZERO);
    }

    @Test
    public void bluetoothAndLocationSwitchesStopAndResumeTheReadings() throws Exception {
        signedInWithFourSensors();
        // With mileage checking on, the service starts GPS tracking.
        FoboApplication.instance.putBooleanPreference("MILEAGE_CHECKING", true);
        ServiceController<FoboService> service = startedService();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Sensor frontRight = Sensor.getInstance(tyres[0].bda());

        // With Bluetooth off, readings stop and the notification with id 999 appears; both undo
        // when it is back on.
        BleDeviceStandIn.setBluetooth(false);
        tyres[0].pressure(200);
        idle(Duration.ofSeconds(3));
        // The reading of 200 kPa is only picked up after Bluetooth returns.
        assertNotEquals(200, frontRight.getPressure());
        assertNotNull(shadowOf(notifications).getNotification(999));
        BleDeviceStandIn.setBluetooth(true);
        idle(Duration.ofSeconds(3));
        assertEquals(200, frontRight.getPressure());
        assertNull(shadowOf(notifications).getNotification(999));

        // Location off acts the same way as Bluetooth off, with notification 998, and also ends
        // GPS mileage tracking.
        setLocation(false);
        tyres[0].pressure(210);
        idle(Duration.ofSeconds(3));
        assertNotEquals(210, frontRight.getPressure());
        assertNotNull(shadowOf(notifications).getNotification(998));
        assertFalse(MileageHelper.tracking);
        setLocation(true);
        idle(Duration.ofSeconds(3));
        assertEquals(210, frontRight.getPressure());
        assertNull(shadowOf(notifications).getNotification(998));
        assertTrue(MileageHelper.tracking);

        // with BLE auto-stop, Bluetooth off stops the service
        FoboApplication.instance.putBooleanPreference("BLUETOOTH_AUTO_STOP", true);
        BleDeviceStandIn.setBluetooth(false);
        idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
