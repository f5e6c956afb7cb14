package my.com.valletra.fobotire2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import app.dialog.SegmentedChoiceDialog;
import app.dialog.SensorGraphDialog;
import app.dialog.TitledMessageDialog;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.OadActivity;
import my.com.valletra.fobotire2.activities.SensorInfoActivity;
import app.document.DialogManager;
import stubs.device.BleDeviceStandIn;
import stubs.device.TyreSensorStandIn;

/** The sensor info pages, their history graph and the sensor firmware update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorInfoTest extends SettingsTestBase {

    private static int run;
    private String car;
    /** The stand-ins at positions FR, RR, RL, FL (1 to 4). */
    private final TyreSensorStandIn[] tyres = new TyreSensorStandIn[4];
    private View vehiclePage;

    /** A signed-in user's vehicle with four FT2 sensors on firmware R01.03.04, reading 230 kPa and 28 °C. */
    private void vehicleWithSensors(int batteryMv) {
        run++;
        String email = "info" + run + "@example.com";
        car = String.format("B1C2D3E4F5%02X", run);
        BleDeviceStandIn.start();
        String[] bdas = new String[4];
        for (int i = 0; i < 4; i++) {
            tyres[i] = new TyreSensorStandIn(String.format("B0C1D2%02X00%02X", run, i + 1), TyreSensorStandIn.Format.FT2).reading(230, 28, batteryMv).place();
            bdas[i] = tyres[i].bda();
        }
        readyPhone();
        signInThroughScreen(email);
        server.addVehicle(email, car, "Family car", bdas);
        // All four server records carry tyres[0]'s firmware, so the server holds the same version
        // for every sensor.
        for (String bda : bdas) server.updateSensor(bda, "{\"type\":\"FT2\",\"firmware\":\"" + tyres[0].firmware() + "\"}");
        vehiclePage = firstVehiclePage();
        startedService();
    }

    /** The devices do not outlive the test. */
    @After
    public void leaveNoDevices() {
        BleDeviceStandIn.stop();
    }

    /** Opens the tyre page from the vehicle page and taps the tyre's tile: the info screen opens. */
    private ActivityController<SensorInfoActivity> openInfo(int tile) {
        // The click only launches the tyre page; nextStarted returns the intent it launched, and
        // the test builds that activity itself.
        vehiclePage.findViewById(R.id.rl_sensors).performClick();
        ActivityController<NewSensorActivity> tyrePage = Robolectric.buildActivity(NewSensorActivity.class, nextStarted()).setup();
        // Gives the tyre page time to lay out its tiles before one is tapped.
        idle(Duration.ofMillis(200));
        tyrePage.get().findViewById(tile).performClick();
        tyrePage.pause().stop();   // behind the info screen, as on a phone
        // Built from the intent the tile's click started, so the info screen gets the extras the
        // app put in it.
        return Robolectric.buildActivity(SensorInfoActivity.class, nextStarted()).setup();
    }

    private static View page(SensorInfoActivity info) {
        // A one-element array, because the lambda can only assign through a final reference.
        Fragment[] page = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : info.getSupportFragmentManager().getFragments()) {
                // Only a fragment that is resumed and has a view is taken; a later match replaces
                // an earlier one.
                if (f.isResumed() && f.getView() != null) page[0] = f;
            }
            return page[0] != null;
        });
        idle(Duration.ofSeconds(2));   // the page reads the log a second after it is built
        return page[0].getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void infoPageShowsReadingsAndTheLoggedHistory() throws Exception {
        vehicleWithSensors(3000);
        idle(Duration.ofSeconds(3));   // the first reading of the minute goes to the log
        // This second reading is not logged: the page should show 241 live, while the graph keeps
        // the logged 230.
        tyres[0].reading(241, 31, 3000);
        // the app holds the live reading once the server's replies (with its stored readings) are all in
        waitFor(() -> { idle(Duration.ofSeconds(1)); return requestsInFlight() == 0 && my.com.valletra.fobotire2.models.Sensor.getInstance(tyres[0].bda()).getPressure() == 241; });

        ActivityController<SensorInfoActivity> controller = openInfo(R.id.rl_sensor_fr);
        View page = page(controller.get());
        assertFalse(controller.get().isFinishing());
        assertEquals(tyres[0].bda(), text(page, R.id.sensor_name));
        assertEquals("241 kpa", text(page, R.id.pressure_value));
        assertEquals("FBMSSR_R01.03.04", text(page, R.id.textFirmwareVersion));
        GraphView graph = page.findViewById(R.id.pressure_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // The peak is 230, not 241, because the graph is drawn from the log, which took only the
        // first reading of the minute.
        assertEquals(230, graph.getSeries().get(0).getHighestValueY(), 0);
        screenshot(((android.view.ViewGroup) page).getChildAt(0), "sensor-info");

        page.findViewById(R.id.graph_placeholder).performClick();
        // The tap on the graph placeholder opens the larger history dialog, which draws the same
        // logged series.
        SensorGraphDialog history = (SensorGraphDialog) dialog(SensorGraphDialog.class);
        View window = history.getDialog().getWindow().getDecorView();
        assertEquals(230, ((GraphView) window.findViewById(R.id.graph)).getSeries().get(0).getHighestValueY(), 0);
        idle(Duration.ofMillis(600));   // the graph shows half a second later
        screenshot(window, "sensor-info-graph");
    }

    /** Lets main-looper time pass, a second at a time, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition, Duration most) {
        // Checks before each step and takes at most most.getSeconds() steps; three minutes allows
        // up to 180 one-second steps. The final assertTrue reports the limit if the condition
        // still fails.
        for (long s = 0; s < most.getSeconds() && !condition.getAsBoolean(); s++) idle(Duration.ofSeconds(1));
        assertTrue("not within " + most, condition.getAsBoolean());
    }

    /** The message of the TitledMessageDialog on screen, or "". */
    private static String message() {
        DialogFragment d = DialogManager.activeDialog;
        // Returns "" when no dialog is active, when the active one is of another kind, or when its
        // Dialog is not created yet, so callers can poll with isEmpty.
        return d instanceof TitledMessageDialog && d.getDialog() != null ? text(d.getDialog().getWindow().getDecorView(), R.id.tv_message) : "";
    }

    /** Taps the page's update button and opens the update screen that it starts. */
    private static OadActivity openUpdate(View page) {
        page.findViewById(R.id.update_fw_entry).performClick();
        // Builds OadActivity from the intent the button's click started, as a phone would.
        return Robolectric.buildActivity(OadActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void startFetchesTheServersNewerSensorFirmware() throws Exception {
        BleDeviceStandIn.start();
        readyPhone();
        signInThroughScreen("firmware@example.com");
        app().putStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.05");   // the newest one already
        // Both flags are static and would stay set from an earlier test in the same process;
        // clearing them makes the main activity run both checks again.
        FoboBaseActivity.isUserPreferenceChecked = FoboBaseActivity.isFirmwareChecked = false;
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        ((AlertDialog) dialog(SegmentedChoiceDialog.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the units
        // Waits until the MLX 1400 file is recorded, then reads the other results as stored. The
        // MLX 900 file stays null because its preference already named the newest version.
        waitFor(() -> "MLXAPP_R05.03.05.bin".equals(app().getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", null)));
        assertEquals("MLXAPP_R05.03.05", app().getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", null));
        assertEquals("FBMSSR_R01.03.05", app().getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", null));
        assertEquals("FBMSSR_R01.03.05.bin", app().getStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", null));
        assertNull(app().getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", null));
        // Only the two downloaded images may be in the files directory; the _R0 filter leaves out
        // the app's other files there.
        assertEquals(Arrays.asList("FBMSSR_R01.03.05.bin", "MLXAPP_R05.03.05.bin"),
                Arrays.stream(app().getExternalFilesDir(null).list()).filter(f -> f.contains("_R0")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void firmwareUpdateMovesTheSensorToTheServersVersion() throws Exception {
        vehicleWithSensors(3000);
        idle(Duration.ofSeconds(3));
        tyres[0].nextFirmware("FBMSSR_R01.03.05");
        ActivityController<SensorInfoActivity> info = openInfo(R.id.rl_sensor_fr);
        View page = page(info.get());
        // The button shows for a sensor still on R01.03.04.
        assertEquals(View.VISIBLE, page.findViewById(R.id.update_fw_entry).getVisibility());
        OadActivity update = openUpdate(page);

        // confirmed, the screen fetches the newest TI, Melexis 900 and Melexis 1400 images
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "MLXAPP_R05.03.05.bin".equals(app().getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", null)));
        assertEquals("FBMSSR_R01.03.05", app().getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", null));
        assertEquals("FBMSSR_R01.03.05.bin", app().getStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", null));
        // Unlike the start-up test, no MLX 900 version was stored beforehand, so the fetched one
        // is recorded here.
        assertEquals("MLXAPP_R01.03.05", app().getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", null));
        screenshot(update, "sensor-firmware-update");

        // the sensor takes the Melexis image, then the TI image, restarts and reports its new version
        update.findViewById(R.id.update_Btn).performClick();
        idleUntil(() -> !message().isEmpty(), Duration.ofMinutes(3));
        assertEquals(app().getString(R.string.firmware_update_success), message());
        assertEquals("FBMSSR_R01.03.05", tyres[0].firmware());
        // The sensor's image must match the downloaded TI file byte for byte, so a partial or
        // reordered transfer fails here.
        assertArrayEquals(Files.readAllBytes(new File(app().getExternalFilesDir(null), "FBMSSR_R01.03.05.bin").toPath()), tyres[0].image());
        // Polled, because the app sends the new version to the server after the transfer and that
        // request completes later.
        waitFor(() -> "FBMSSR_R01.03.05".equals(server.sensor(tyres[0].bda()).get("firmware").getAsString()));
        ((AlertDialog) DialogManager.activeDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click so that the update screen finishes.
        idle(Duration.ZERO);
        assertTrue(update.isFinishing());
        // RESULT_OK is what the info page receives next to learn that the sensor changed.
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

        // back on the info page, which shows the new version and no update button
        shadowOf(info.get()).receiveResult(shadowOf(info.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // After the info activity takes the result, the page view fetched earlier is refreshed in
        // place and shows the new version.
        assertEquals("FBMSSR_R01.03.05", text(page, R.id.textFirmwareVersion));
        assertEquals(View.GONE, page.findViewById(R.id.update_fw_entry).getVisibility());
    }

    @Test
    public void batteryGatesTheUpdate() throws Exception {
        vehicleWithSensors(2300);   // 25 % at 28 °C
        idle(Duration.ofSeconds(3));
        View page = page(openInfo(R.id.rl_sensor_fr).get());
        page.findViewById(R.id.update_fw_entry).performClick();
        // At this level the update is refused outright with the low-battery message, and no screen
        // is started.
        waitFor(() -> message().equals(app().getString(R.string.low_battery_alert_message)));
        assertNull(nextStarted());

        // at half charge the user is asked first
        tyres[0].battery(2450);
        idle(Duration.ofSeconds(3));
        page.findViewById(R.id.update_fw_entry).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // OadActivity starts only after the user confirms.
        assertEquals(OadActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
