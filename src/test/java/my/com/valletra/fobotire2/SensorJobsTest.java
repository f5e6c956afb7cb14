/*
 * Tests the tyre-sensor and spare-tyre jobs of NewSensorActivity. signedIn stores a vehicle with
 * its limits and sensors on the server, places matching TyreSensorStandIn devices, signs in, shows
 * the vehicle page and starts the sensor service; open then starts the sensor screen from that
 * page. Tests long-click a row to get a list dialog, pick with choose and answer with press. until
 * and untilDialog advance looper time in half-second steps until the server, a sensor or the
 * dialog title reach the expected state. Fields set before signedIn (vehicle, withSpare,
 * spareType) change what it builds, and close ends the screens, the service and BleDeviceStandIn
 * after every test.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.OadActivity;
import my.com.valletra.fobotire2.activities.SpareTireSettingActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.services.FoboService;
import stubs.device.BleDeviceStandIn;
import stubs.device.InCarUnitStandIn;
import stubs.device.TyreSensorStandIn;

/** The tyre sensor and spare tyre jobs of NewSensorActivity, on the device stand-in's sensors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorJobsTest extends AppTestBase {

    /**
     * Static so it grows across the per-test instances; signedIn raises it first, making each
     * test's email and addresses distinct.
     */
    private static int run;
    /**
     * The vehicle's address, B1B2C3D4E5 followed by run in two hex digits, set by signedIn.
     */
    private String car;
    /**
     * Index i holds the sensor at position i + 1 (FR, RR, RL, FL); slots at or past the count
     * given to signedIn stay null unless a test fills them.
     */
    private final TyreSensorStandIn[] tyres = new TyreSensorStandIn[4];
    private NewSensorActivity page;
    /**
     * Kept so close and back can pause, resume and destroy the sensor screen.
     */
    private ActivityController<NewSensorActivity> pageControl;
    private ActivityController<FoboMainActivity> homeControl;
    private ServiceController<FoboService> service;
    /** More fields of the vehicle's server record, e.g. ",\"isPending\":true". */
    private String vehicle = "";
    /** With a spare tyre sensor "Boot spare" of this type (limits 200-300 kPa, reading 250) on the vehicle. */
    private boolean withSpare;
    /**
     * "FT2" makes the spare report in Format.FT2; any other value uses Format.SPARE. The value is
     * also the sensor type stored on the server.
     */
    private String spareType = "FT+";
    /**
     * Placed by signedIn when withSpare is set, or by a test that installs a spare itself.
     */
    private TyreSensorStandIn spare;

    /**
     * A new account's vehicle of the in-car type (front limits 180-250 kPa, rear 180-240) with
     * stand-in sensors on the first count positions (FR, RR, RL, FL), reading 230 kPa; the phone
     * is ready, the user signs in, the vehicle page shows and the sensor service runs.
     */
    private FoboMainActivity signedIn(String type, int count) throws Exception {
        run++;
        String email = "owner" + run + "@example.com";
        car = String.format("B1B2C3D4E5%02X", run);
        // One address per tyre plus one more for the spare, which takes index count.
        String[] bdas = new String[count + (withSpare ? 1 : 0)];
        // Tyres end in their position and the spare in 31: with run 2 and count 4 they are
        // C0B1C2020001 to C0B1C2020004 and C0B1C2020031.
        for (int i = 0; i < bdas.length; i++) bdas[i] = String.format("C0B1C2%02X00%02X", run, i < count ? i + 1 : 0x31);
        server.createAccount(email, "secret123", false);
        server.choosePreferences(email, 1, 1, "Malaysia");
        server.addVehicle(email, car, "Family car", bdas);
        String front = "{\"min\":180,\"max\":250,\"minL2\":160,\"maxL2\":270,\"minL3\":140,\"maxL3\":290,\"rec\":220}";
        String rear = "{\"min\":180,\"max\":240,\"minL2\":160,\"maxL2\":260,\"minL3\":140,\"maxL3\":280,\"rec\":210}";
        // The spare's limits sit under its own address inside pressureSettings, beside FT and RT.
        String spareLimits = withSpare ? ",\"" + bdas[count] + "\":{\"min\":200,\"max\":300,\"minL2\":180,\"maxL2\":320,\"minL3\":160,\"maxL3\":340,\"rec\":250}" : "";
        // The vehicle text is spliced in after pressureSettings inside the same JSON object, so it
        // must start with a comma or be empty.
        server.updateVehicle(car, "{\"incarType\":\"" + type + "\",\"pressureSettings\":{\"FT\":" + front + ",\"RT\":" + rear + spareLimits + "}" + vehicle + "}");
        BleDeviceStandIn.start();
        for (int i = 0; i < count; i++) {
            // Each tyre is stored on the server and also placed as a device installed on the car
            // at position i + 1, reading 230.
            server.updateSensor(bdas[i], "{\"status\":1,\"type\":\"" + type + "\",\"lastPressure\":230,\"battery\":3000}");
            tyres[i] = new TyreSensorStandIn(bdas[i], TyreSensorStandIn.Format.FT).installedOn(car, i + 1).reading(230, 28, 3000).place();
        }
        if (withSpare) {
            // The spare is position 5, labelled ST, with its own name and reading.
            server.updateSensor(bdas[count], "{\"status\":1,\"type\":\"" + spareType + "\",\"isSpare\":true,\"tirePosition\":5,\"position\":\"ST\",\"name\":\"Boot spare\",\"lastPressure\":250,\"battery\":3000}");
            spare = new TyreSensorStandIn(bdas[count], spareType.equals("FT2") ? TyreSensorStandIn.Format.FT2 : TyreSensorStandIn.Format.SPARE)
                    .installedOn(car, 5).reading(250, 22, 3000).place();
        }
        readyPhone();
        logIn(email);
        homeControl = Robolectric.buildActivity(FoboMainActivity.class).setup();
        FoboMainActivity home = homeControl.get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        // Two items means the vehicle page plus the add page; index 1 is then selected without
        // animation.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        pages.setCurrentItem(1, false);
        idle(Duration.ZERO);
        // Drains every intent started so far, so started() afterwards sees only what the test
        // itself triggers.
        while (nextStarted() != null) { }
        service = startedService();
        return home;
    }

    /** The screens and the service close, so that nothing of this test runs on into the next. */
    @After
    public void close() {
        // Page first, then the main screen, then the service, before the devices stop; ten seconds
        // of looper time then let queued work run out.
        if (pageControl != null) pageControl.pause().stop().destroy();
        if (homeControl != null) homeControl.pause().stop().destroy();
        if (service != null) service.destroy();
        BleDeviceStandIn.stop();
        idle(Duration.ofSeconds(10));
    }

    /** Opens the sensor screen from the vehicle page: its tyres, or its spares (the add button). */
    private NewSensorActivity open(FoboMainActivity home, boolean spares) {
        // spares picks the add button, otherwise the sensors row; started checks that the click
        // opened NewSensorActivity.
        home.findViewById(spares ? R.id.btn_add_new : R.id.rl_sensors).performClick();
        pageControl = Robolectric.buildActivity(NewSensorActivity.class, started(NewSensorActivity.class)).setup();
        page = pageControl.get();
        // One second lets the screen load its sensors and show any first dialog.
        idle(Duration.ofSeconds(1));
        return page;
    }

    /** The screen that the page started, run as Android does: the page pauses until it closes. */
    private <T extends Activity> T over(Class<T> type) {
        // The page is paused before the new screen is built, the order Android uses when one
        // activity covers another.
        pageControl.pause();
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The screen on top has closed: the page resumes. */
    private void back(Activity top) {
        // Waits for the covering screen to finish, then resumes the page and gives it a second to
        // refresh.
        until(top::isFinishing);
        pageControl.resume();
        idle(Duration.ofSeconds(1));
    }

    private static Intent started(Class<?> activity) {
        Intent intent = nextStarted();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog shown by posted work is in place before it is read.
        idle(Duration.ZERO);
        return (AlertDialog) DialogManager.activeDialog.getDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /** Presses a button of the dialog on top (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle(Duration.ZERO);
    }

    private static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle(Duration.ZERO);
    }

    /** Lets the stand-in's time pass, half a second a step, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        waitFor(() -> { idle(Duration.ofMillis(500)); return condition.getAsBoolean(); });
    }

    /** Until the dialog on top has the title. */
    private static void untilDialog(String title) {
        try {
            // Requires an added fragment with an android.app.AlertDialog, so a dialog still being
            // dismissed or of another kind does not match.
            until(() -> DialogManager.activeDialog != null && DialogManager.activeDialog.isAdded()
                    && DialogManager.activeDialog.getDialog() instanceof AlertDialog && title.equals(title()));
        } catch (AssertionError e) {
            // On timeout the error names the dialog that is up, its title and its tv_message text,
            // so the failure shows where the flow went instead.
            View message = dialog() == null ? null : dialog().findViewById(R.id.tv_message);
            throw new AssertionError("no dialog \"" + title + "\" but " + DialogManager.activeDialog + (dialog() == null ? "" : " \"" + title() + "\"")
                    + (message == null ? "" : ": " + ((TextView) message).getText()));
        }
    }

    private String shown(String viewName) {
        // The view is looked up by resource name through FoboApplication.getResourceId, so callers
        // pass names such as "tv_pressure_fr".
        return ((TextView) page.findViewById(FoboApplication.getResourceId(viewName, "id"))).getText().toString();
    }

    private TyreSensorStandIn newSensor(int n) {
        // Uses the same prefix as signedIn with last byte n, e.g. run 1 and n 11 give
        // C0B1C201000B; it reads 210 and is placed but not installed.
        return new TyreSensorStandIn(String.format("C0B1C2%02X00%02X", run, n), TyreSensorStandIn.Format.FT).reading(210, 25, 3000).place();
    }

    private String position(TyreSensorStandIn sensor) {
        return server.sensor(sensor.bda()).get("position").getAsString();
    }

    @Test
    public void installSensorsOnANewVehicleThenReplaceOne() throws Exception {
        // With count 0 the vehicle has no sensors, so the screen prompts for each position in
        // turn.
        open(signedIn("P2", 0), false);
        // an empty vehicle prompts position 1 to 4 in turn
        assertEquals("Install the FR sensor", title());
        screenshot(page, "sensor-install-prompt");
        // Placed before the positive press, so the scan that press starts can find it.
        TyreSensorStandIn fr = newSensor(11);
        press(AlertDialog.BUTTON_POSITIVE);
        // FR is installed once the RR prompt shows: the vehicle maps FR to the sensor, its owner
        // is its airpair code and the server stores position FR.
        untilDialog("Install the RR sensor");
        assertEquals(fr.bda(), InCar.getInstance(car).getSensors().get("FR"));
        assertEquals(fr.airpairCode, fr.owner());
        assertEquals("FR", position(fr));
        // Two negative presses skip RR and RL; FL is the last prompt, and skipping it closes the
        // run.
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Install the FL sensor", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Four seconds of readings bring the new sensor's 210 onto the FR tile.
        idle(Duration.ofSeconds(4));
        assertEquals("210", shown("tv_pressure_fr"));

        // replace: the FR sensor gives way to the nearest new one
        fr.rssi(-80);
        TyreSensorStandIn other = newSensor(12);
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        // Item 1 of the long-click list is Replace.
        choose(1);
        assertEquals("Replace the FR sensor", title());
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Done");
        assertEquals(other.bda(), InCar.getInstance(car).getSensors().get("FR"));
        // The replaced sensor's server record is gone, and the new one takes position FR and is
        // owned by its airpair code.
        assertEquals(null, server.sensor(fr.bda()));
        assertEquals("FR", position(other));
        assertEquals(other.airpairCode, other.owner());
    }

    @Test
    public void disableAfterTwoWarningsThenEnable() throws Exception {
        open(signedIn("P2", 4), false);
        String fr = tyres[0].bda();
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        // Item 0 of the long-click list turns the sensor off or on, depending on its state.
        choose(0);
        assertEquals("Turn off the FR sensor?", title());
        // Turning off asks twice: this confirmation leads to the "Tyre alerts off" warning.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tyre alerts off", title());
        // the first save fails: the sensor goes to the repost queue and reaches the server after
        server.refuseNext("POST /v1/tire/sensor", "Service unavailable");
        press(AlertDialog.BUTTON_POSITIVE);
        // The refused save reaches the server later through the repost queue, so the test waits on
        // the server status rather than the dialog.
        until(() -> server.sensor(fr).get("status").getAsInt() == 0);
        idle(Duration.ofSeconds(1));
        assertEquals("Disabled", shown("tv_notInstalled_fr"));

        // Turning back on needs only one confirmation, after which the server has status 1 and a
        // normal alert type.
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> server.sensor(fr).get("status").getAsInt() == 1);
        idle(Duration.ofSeconds(2));
        assertEquals(Sensor.NORMAL, server.sensor(fr).get("alertType").getAsInt());
        assertEquals("230", shown("tv_pressure_fr"));
    }

    @Test
    public void rotateOneSensorThenWithTheWizard() throws Exception {
        open(signedIn("P2", 4), false);
        // action 2: the FR sensor (245 kPa, within the front limits) swaps with RR, over the rear limits
        tyres[0].pressure(245);
        server.updateSensor(tyres[0].bda(), "{\"lastPressure\":245}");
        idle(Duration.ofSeconds(2));
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        // Item 2 of the long-click list is rotation; the first target offered is RR.
        choose(2);
        assertEquals("Move the Front right sensor to", title());
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Tyre rotated");
        // The swap puts RR's sensor at FR, and the moved sensor gets L1_HIGH because of the rear
        // limits.
        assertEquals("FR", position(tyres[1]));
        assertEquals(Sensor.L1_HIGH, server.sensor(tyres[0].bda()).get("alertType").getAsInt());
        press(AlertDialog.BUTTON_POSITIVE);
        idle(Duration.ofSeconds(2));
        // Two seconds let the page show 245 on the RR tile.
        assertEquals("245", shown("tv_pressure_rr"));

        // the wizard: FR skipped, the sensor held at RR is RL's, RL and FL skipped
        page.findViewById(R.id.iv_car).performLongClick();
        idle(Duration.ZERO);
        DialogManager.activeDialog.getDialog().findViewById(R.id.rl_send_sharing_request).performClick();
        idle(Duration.ZERO);
        assertEquals("Rotate: FR", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Rotate: RR", title());
        // The sensor from RL is set to -30 and every other to -70, so the RR step takes the RL
        // sensor as the nearest.
        for (TyreSensorStandIn tyre : tyres) tyre.rssi(tyre == tyres[2] ? -30 : -70);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Tyre rotated");
        // The RL sensor moves to RR, and tyres[0], held at RR since the first rotation, moves to
        // RL.
        assertEquals("RR", position(tyres[2]));
        assertEquals("RL", position(tyres[0]));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rotate: RL", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Rotate: FL", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Tyre rotated", title());   // the run ends on a skipped last position
        idle(Duration.ofSeconds(2));
        // The 245 reading now shows at RL, where tyres[0] ended up.
        assertEquals("245", shown("tv_pressure_rl"));
    }

    @Test
    public void releaseTheLastSensorClosesTheScreen() throws Exception {
        // With a single sensor, releasing it leaves the vehicle empty, and the screen closes after
        // the confirmation.
        open(signedIn("P2", 1), false);
        String fr = tyres[0].bda();
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        // Item 3 releases a P2 sensor; the same item on an FT+ vehicle is Signal Plus, as
        // signalPlusOnThenOff shows.
        choose(3);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Sensor released");
        assertEquals(null, server.sensor(fr));
        assertEquals(null, InCar.getInstance(car).getSensors().get("FR"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void signalPlusOnThenOff() throws Exception {
        // FT+ vehicle, so item 3 of the long-click list toggles Signal Plus.
        open(signedIn("FT+", 4), false);
        String fr = tyres[0].bda();
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(3);
        assertEquals("Signal Plus on: FR", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // The same title shows again when the result is in.
        untilDialog("Signal Plus on: FR");
        // Signal Plus on sets the sensor's slow mode to 1600, and off returns it to 800.
        assertEquals(1600, tyres[0].slowModeDuration());
        assertTrue(server.sensor(fr).get("signalPlus").getAsBoolean());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_signal_plus_fr).getVisibility());

        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(3);
        assertEquals("Signal Plus off: FR", title());
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Sensor updated");
        assertEquals(800, tyres[0].slowModeDuration());
        assertEquals(false, server.sensor(fr).get("signalPlus").getAsBoolean());
    }

    @Test
    public void syncAP2VehicleOnRetry() throws Exception {
        // a P2 vehicle brought over from the old server: pending, its sensors only in its in-car unit
        vehicle = ",\"isPending\":true";
        // Count 0 keeps the server without sensors; they exist only in the unit placed below.
        FoboMainActivity home = signedIn("P2", 0);
        // The migration flag is cleared so that opening the screen starts the sync.
        FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + car, false);
        // Sensors 21 to 24 are installed on positions 1 to 4 as devices only, with no server
        // record.
        for (int i = 0; i < 4; i++) tyres[i] = newSensor(21 + i).installedOn(car, i + 1);
        // The unit is owned by the car's own address and holds the sensors in the order 3, 0, 2,
        // 1; the checks below still expect tyres[i] at position i + 1.
        new InCarUnitStandIn(car, "P2").ownedBy(car).holding(tyres[3], tyres[0], tyres[2], tyres[1]).place();
        open(home, false);
        // The first sync attempt fails; the positive button retries it.
        untilDialog("Sync failed");
        press(AlertDialog.BUTTON_POSITIVE);
        // The sync is complete once all four sensors have server records; the migration flag is
        // then set and the vehicle is no longer pending.
        until(() -> Arrays.stream(tyres).allMatch(tyre -> server.sensor(tyre.bda()) != null));
        assertTrue(FoboApplication.instance.getBooleanPreference("FIRST_SYNC_MIGRATION_P2" + car, false));
        String[] labels = {"FR", "RR", "RL", "FL"};
        for (int i = 0; i < 4; i++) {
            assertEquals(tyres[i].bda(), InCar.getInstance(car).getSensors().get(labels[i]));
            assertEquals(labels[i], position(tyres[i]));
        }
        assertEquals(false, InCar.getInstance(car).getIsPending());
        idle(Duration.ofSeconds(3));
        // Three seconds bring the FL sensor's 210 reading to the screen.
        assertEquals("210", shown("tv_pressure_fl"));
    }

    @Test
    public void addASpareThenEditIt() throws Exception {
        // Opened through the add button, and with no spare yet the list shows its empty view.
        open(signedIn("P2", 4), true);
        assertEquals(View.VISIBLE, page.findViewById(R.id.newSpareTyres_empty).getVisibility());
        page.findViewById(R.id.imageViewSettings).performClick();
        SpareTireSettingActivity settings = over(SpareTireSettingActivity.class);
        ((EditText) settings.findViewById(R.id.et_name)).setText("Boot spare");
        settings.findViewById(R.id.threshold_layout).performClick();
        NumberPicker rec = dialog().findViewById(R.id.recommendedPicker);
        // The listener is called by hand with 24, a 240 kPa recommendation, which puts 300 on the
        // max field.
        shadowOf(rec).getOnValueChangeListener().onValueChange(rec, rec.getValue(), 24);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("300", ((TextView) settings.findViewById(R.id.max_val)).getText().toString());
        screenshot(settings, "spare-settings");
        settings.findViewById(R.id.btn_save).performClick();
        // Saving the settings starts the install prompt, so the spare is placed near the phone at
        // -30 before the positive press.
        assertEquals("Install the spare tyre sensor", title());
        spare = new TyreSensorStandIn(String.format("C0B1C2%02X0031", run), TyreSensorStandIn.Format.SPARE).reading(240, 22, 3000);
        spare.rssi(-30).place();
        press(AlertDialog.BUTTON_POSITIVE);
        back(settings);
        // the spare, its limits on the vehicle and in the sensor
        assertEquals("Boot spare", server.sensor(spare.bda()).get("name").getAsString());
        assertTrue(server.sensor(spare.bda()).get("isSpare").getAsBoolean());
        assertEquals(240, server.vehicle(car).getAsJsonObject("pressureSettings").getAsJsonObject(spare.bda()).get("rec").getAsInt());
        // For the 240 recommendation the sensor's id holds the six encoded limits 220, 300, 204,
        // 324, 180 and 348.
        assertArrayEquals(BleUtils.encodeLimits(new long[]{220, 300, 204, 324, 180, 348}), spare.sensorId());
        assertEquals(spare.airpairCode, spare.owner());
        RecyclerView list = page.findViewById(R.id.newSpareTiresList);
        assertEquals(1, list.getChildCount());

        // edit: a new name and limits; the spare waits for a synchronize
        list.getChildAt(0).findViewById(R.id.rlSensor).performLongClick();
        assertEquals("Boot spare", title());
        choose(0);
        settings = over(SpareTireSettingActivity.class);
        ((EditText) settings.findViewById(R.id.et_name)).setText("Roof spare");
        settings.findViewById(R.id.threshold_layout).performClick();
        rec = dialog().findViewById(R.id.recommendedPicker);
        // 26 becomes a 260 kPa recommendation on the vehicle.
        shadowOf(rec).getOnValueChangeListener().onValueChange(rec, rec.getValue(), 26);
        press(AlertDialog.BUTTON_POSITIVE);
        settings.findViewById(R.id.btn_save).performClick();
        back(settings);
        assertEquals("Roof spare", server.sensor(spare.bda()).get("name").getAsString());
        // The edit is saved with status 2, and the row shows "Not synced" until the new limits
        // reach the sensor.
        assertEquals(2, server.sensor(spare.bda()).get("status").getAsInt());
        assertEquals(260, server.vehicle(car).getAsJsonObject("pressureSettings").getAsJsonObject(spare.bda()).get("rec").getAsInt());
        assertEquals(Arrays.asList(spare.bda()), InCar.getInstance(car).getSpareTires());
        assertEquals("Not synced", ((TextView) list.getChildAt(0).findViewById(R.id.tvPressure)).getText().toString());

        // synchronize: the new limits go to the sensor, which reports again
        list.getChildAt(0).findViewById(R.id.rlSensor).performLongClick();
        choose(0);
        assertEquals("Warning", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update the ST sensor", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // Status 1 on the server marks the sync done; for the 260 recommendation the sensor now
        // holds 240, 330, 221, 351, 195 and 377.
        until(() -> server.sensor(spare.bda()).get("status").getAsInt() == 1);
        assertArrayEquals(BleUtils.encodeLimits(new long[]{240, 330, 221, 351, 195, 377}), spare.sensorId());
        idle(Duration.ofSeconds(6));
        // Six seconds of readings replace "Not synced" with the spare's 240.
        assertEquals("240", ((TextView) list.getChildAt(0).findViewById(R.id.tvPressure)).getText().toString());
        screenshot(page, "spare-list");
    }

    @Test
    public void aSpareOfTheServerTypedLayoutInstalls() throws Exception {
        open(signedIn("P2", 4), true);
        page.findViewById(R.id.imageViewSettings).performClick();
        SpareTireSettingActivity settings = over(SpareTireSettingActivity.class);
        ((EditText) settings.findViewById(R.id.et_name)).setText("Roof spare");
        settings.findViewById(R.id.btn_save).performClick();
        // An FT2-format spare whose type the server registers as "Spare tire"; it is then saved
        // with type FT2.
        spare = new TyreSensorStandIn(String.format("C0B1C2%02X0032", run), TyreSensorStandIn.Format.FT2).reading(240, 22, 3000);
        server.registerSensorType(spare.bda(), "Spare tire");
        spare.rssi(-30).place();
        press(AlertDialog.BUTTON_POSITIVE);
        back(settings);
        assertEquals("Roof spare", server.sensor(spare.bda()).get("name").getAsString());
        assertEquals("FT2", server.sensor(spare.bda()).get("type").getAsString());
    }

    /** The first row of the spare list, as it shows now. */
    private View spareRow() {
        // The first laid-out child, or null when the list has no rows.
        return ((RecyclerView) page.findViewById(R.id.newSpareTiresList)).getChildAt(0);
    }

    private String spareShown(int viewId) {
        return ((TextView) spareRow().findViewById(viewId)).getText().toString();
    }

    @Test
    public void spareActions() throws Exception {
        // withSpare makes signedIn store and place the "Boot spare" sensor, so the list has a row
        // from the start.
        withSpare = true;
        open(signedIn("P2", 4), true);
        idle(Duration.ofSeconds(5));
        assertEquals("Boot spare", spareShown(R.id.tvName));
        assertEquals("250", spareShown(R.id.tvPressure));
        // mute its alerts
        spareRow().findViewById(R.id.rlSensor).performLongClick();
        // For a spare, item 2 mutes alerts, which stores false under "UNMUTE_SENSOR_ALERT " plus
        // the address, with the space.
        choose(2);
        assertEquals("Mute alerts", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(false, FoboApplication.instance.getBooleanPreference("UNMUTE_SENSOR_ALERT " + spare.bda(), true));
        // off, after a second warning, then on
        spareRow().findViewById(R.id.rlSensor).performLongClick();
        // For a spare, item 1 turns it off or on; turning off asks twice, turning on once.
        choose(1);
        assertEquals("Turn off the ST sensor?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog(FoboApplication.instance.getString(R.string.turn_off_complete));   // the server's reply is in
        assertEquals(0, server.sensor(spare.bda()).get("status").getAsInt());
        assertEquals("Disabled", spareShown(R.id.tvPressure));
        spareRow().findViewById(R.id.rlSensor).performLongClick();
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> server.sensor(spare.bda()).get("status").getAsInt() == 1);
        // release: an older firmware warning, then the sensor held next to the phone lets go of its owner
        spare.rssi(-30);
        spareRow().findViewById(R.id.rlSensor).performLongClick();
        // Item 3 releases, after an older-firmware warning and a confirmation.
        choose(3);
        assertEquals("Warning", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Release the ST sensor?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        // Waits until the vehicle lists no spares and the last dialog is gone.
        until(() -> InCar.getInstance(car).getSpareTires().isEmpty() && !DialogManager.activeDialog.isAdded());
        assertEquals(null, server.sensor(spare.bda()));
        assertEquals(null, spare.owner());
        // Release also removes the spare's limits from the vehicle and ends with the empty view
        // and a toast.
        assertEquals(false, server.vehicle(car).getAsJsonObject("pressureSettings").has(spare.bda()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.newSpareTyres_empty).getVisibility());
        assertEquals("The spare tyre is removed from this vehicle.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spareStatusIconFollowsItsReading() throws Exception {
        withSpare = true;
        open(signedIn("P2", 4), true);
        // 150 kPa is below the spare's 200 minimum, so after six seconds its icon shows danger.
        spare.reading(150, 22, 3000);
        idle(Duration.ofSeconds(6));
        assertEquals(R.drawable.status_danger, shadowOf(((ImageView) spareRow().findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
        spare.reading(250, 22, 2300);   // the pressure is back; only the battery warns
        idle(Duration.ofSeconds(6));
        assertEquals(R.drawable.status_ok, shadowOf(((ImageView) spareRow().findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void firmwareUpdateEntries() throws Exception {
        withSpare = true;
        // An FT2 spare, and the screen opens on the tyres rather than the spares.
        spareType = "FT2";
        open(signedIn("P2", 4), false);
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        // Item 4 starts OadActivity with the vehicle and the sensor's address as extras.
        choose(4);
        Intent update = started(OadActivity.class);
        assertEquals(car, update.getStringExtra("incarId"));
        assertEquals(tyres[0].bda(), update.getStringExtra("bda"));

        // the spare's battery gate: a full battery opens the update, a low one is turned away
        page.findViewById(R.id.btnToggle).performClick();
        idle(Duration.ofSeconds(6));
        spareRow().findViewById(R.id.rlSensor).performLongClick();
        choose(4);
        assertEquals(spare.bda(), started(OadActivity.class).getStringExtra("bda"));
        // At 2300 the battery is too low, so item 4 only shows a dialog and no activity is
        // started.
        spare.battery(2300);
        idle(Duration.ofSeconds(6));
        spareRow().findViewById(R.id.rlSensor).performLongClick();
        choose(4);
        assertEquals("Battery too low", title());
        assertEquals(null, nextStarted());
    }
}
