package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.document.DialogManager;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import stubs.device.BleDeviceStandIn;
import stubs.device.InCarUnitStandIn;
import stubs.device.TyreSensorStandIn;

/** The tyre sensor and spare tyre jobs of NewSensorActivity, on the device stand-in's sensors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorJobsTest extends AppTestBase {

    private static int run;
    private String car;
    private final TyreSensorStandIn[] tyres = new TyreSensorStandIn[4];
    private NewSensorActivity page;
    /** More fields of the vehicle's server record, e.g. ",\"isPending\":true". */
    private String vehicle = "";

    /**
     * A new account's vehicle of the in-car type (front limits 180-250 kPa, rear 180-240) with
     * stand-in sensors on the first count positions (FR, RR, RL, FL), reading 230 kPa; the phone
     * is ready, the user signs in, the vehicle page shows and the sensor service runs.
     */
    private FoboMainActivity signedIn(String type, int count) throws Exception {
        run++;
        String email = "owner" + run + "@example.com";
        car = String.format("B1B2C3D4E5%02X", run);
        String[] bdas = new String[count];
        for (int i = 0; i < count; i++) bdas[i] = String.format("C0B1C2%02X00%02X", run, i + 1);
        server.createAccount(email, "secret123", false);
        server.addVehicle(email, car, "Family car", bdas);
        String front = "{\"min\":180,\"max\":250,\"minL2\":160,\"maxL2\":270,\"minL3\":140,\"maxL3\":290,\"rec\":220}";
        String rear = "{\"min\":180,\"max\":240,\"minL2\":160,\"maxL2\":260,\"minL3\":140,\"maxL3\":280,\"rec\":210}";
        server.updateVehicle(car, "{\"incarType\":\"" + type + "\",\"pressureSettings\":{\"FT\":" + front + ",\"RT\":" + rear + "}" + vehicle + "}");
        BleDeviceStandIn.start();
        for (int i = 0; i < count; i++) {
            server.updateSensor(bdas[i], "{\"status\":1,\"type\":\"" + type + "\",\"lastPressure\":230,\"battery\":3000}");
            tyres[i] = new TyreSensorStandIn(bdas[i], TyreSensorStandIn.Format.FT).installedOn(car, i + 1).reading(230, 28, 3000).place();
        }
        readyPhone();
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmailLoginTxtEdt)).setText(email);
        ((EditText) login.findViewById(R.id.userPasswordLoginTxtEdt)).setText("secret123");
        login.findViewById(R.id.email_login_button).performClick();
        waitFor(() -> nextStarted() != null);
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        pages.setCurrentItem(1, false);
        idle(Duration.ZERO);
        while (nextStarted() != null) { }
        startedService();
        return home;
    }

    /** Opens the sensor screen from the vehicle page: its tyres, or its spares (the add button). */
    private NewSensorActivity open(FoboMainActivity home, boolean spares) {
        home.findViewById(spares ? R.id.btn_add_new : R.id.rl_sensors).performClick();
        page = Robolectric.buildActivity(NewSensorActivity.class, started(NewSensorActivity.class)).setup().get();
        idle(Duration.ofSeconds(1));
        return page;
    }

    private static Intent started(Class<?> activity) {
        Intent intent = nextStarted();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog dialog() {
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
            until(() -> DialogManager.activeDialog != null && DialogManager.activeDialog.isAdded()
                    && DialogManager.activeDialog.getDialog() instanceof AlertDialog && title.equals(title()));
        } catch (AssertionError e) {
            throw new AssertionError("no dialog \"" + title + "\" but " + DialogManager.activeDialog + (dialog() == null ? "" : " \"" + title() + "\""));
        }
    }

    private String shown(String viewName) {
        return ((TextView) page.findViewById(FoboApplication.getResourceId(viewName, "id"))).getText().toString();
    }

    private TyreSensorStandIn newSensor(int n) {
        return new TyreSensorStandIn(String.format("C0B1C2%02X00%02X", run, n), TyreSensorStandIn.Format.FT).reading(210, 25, 3000).place();
    }

    private String position(TyreSensorStandIn sensor) {
        return server.sensor(sensor.bda()).get("position").getAsString();
    }

    @Test
    public void installSensorsOnANewVehicleThenReplaceOne() throws Exception {
        open(signedIn("P2", 0), false);
        // an empty vehicle prompts position 1 to 4 in turn
        assertEquals("Install the FR sensor", title());
        screenshot(page, "sensor-install-prompt");
        TyreSensorStandIn fr = newSensor(11);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Install the RR sensor");
        assertEquals(fr.bda(), InCar.getInstance(car).getSensors().get("FR"));
        assertEquals(fr.airpairCode, fr.owner());
        assertEquals("FR", position(fr));
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Install the FL sensor", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        idle(Duration.ofSeconds(4));
        assertEquals("210", shown("tv_pressure_fr"));

        // replace: the FR sensor gives way to the nearest new one
        fr.rssi(-80);
        TyreSensorStandIn other = newSensor(12);
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(1);
        assertEquals("Replace the FR sensor", title());
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Done");
        assertEquals(other.bda(), InCar.getInstance(car).getSensors().get("FR"));
        assertEquals(null, server.sensor(fr.bda()));
        assertEquals("FR", position(other));
        assertEquals(other.airpairCode, other.owner());
    }

    @Test
    public void disableAfterTwoWarningsThenEnable() throws Exception {
        open(signedIn("P2", 4), false);
        String fr = tyres[0].bda();
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(0);
        assertEquals("Turn off the FR sensor?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tyre alerts off", title());
        // the first save fails: the sensor goes to the repost queue and reaches the server after
        server.failNext("/v1/tire/sensor", 1);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> server.sensor(fr).get("status").getAsInt() == 0);
        idle(Duration.ofSeconds(1));
        assertEquals("Disabled", shown("tv_notInstalled_fr"));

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
        choose(2);
        assertEquals("Move the Front right sensor to", title());
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Tyre rotated");
        assertEquals("FR", position(tyres[1]));
        assertEquals(Sensor.L1_HIGH, server.sensor(tyres[0].bda()).get("alertType").getAsInt());
        press(AlertDialog.BUTTON_POSITIVE);
        idle(Duration.ofSeconds(2));
        assertEquals("245", shown("tv_pressure_rr"));

        // the wizard: FR skipped, the sensor held at RR is RL's, RL and FL skipped
        page.findViewById(R.id.iv_car).performLongClick();
        idle(Duration.ZERO);
        DialogManager.activeDialog.getDialog().findViewById(R.id.rl_send_sharing_request).performClick();
        idle(Duration.ZERO);
        assertEquals("Rotate: FR", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Rotate: RR", title());
        for (TyreSensorStandIn tyre : tyres) tyre.rssi(tyre == tyres[2] ? -30 : -70);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Tyre rotated");
        assertEquals("RR", position(tyres[2]));
        assertEquals("RL", position(tyres[0]));
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Rotate: FL", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        idle(Duration.ofSeconds(2));
        assertEquals("245", shown("tv_pressure_rl"));
    }

    @Test
    public void releaseTheLastSensorClosesTheScreen() throws Exception {
        open(signedIn("P2", 1), false);
        String fr = tyres[0].bda();
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(3);
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Sensor released");
        assertEquals(null, server.sensor(fr));
        assertEquals(null, InCar.getInstance(car).getSensors().get("FR"));
        assertEquals(false, Sensor.getSensorList().containsKey(fr));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void signalPlusOnThenOff() throws Exception {
        open(signedIn("FT+", 4), false);
        String fr = tyres[0].bda();
        page.findViewById(R.id.rl_sensor_fr).performLongClick();
        choose(3);
        assertEquals("Signal Plus on: FR", title());
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Signal Plus on: FR");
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
        FoboMainActivity home = signedIn("P2", 0);
        FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + car, false);
        for (int i = 0; i < 4; i++) tyres[i] = newSensor(21 + i).installedOn(car, i + 1);
        new InCarUnitStandIn(car, "P2").ownedBy(car).holding(tyres[3], tyres[0], tyres[2], tyres[1]).place();
        open(home, false);
        assertEquals("Sync failed", title());
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> Arrays.stream(tyres).allMatch(tyre -> server.sensor(tyre.bda()) != null));
        assertTrue(FoboApplication.instance.getBooleanPreference("FIRST_SYNC_MIGRATION_P2" + car, false));
        String[] labels = {"FR", "RR", "RL", "FL"};
        for (int i = 0; i < 4; i++) {
            assertEquals(tyres[i].bda(), InCar.getInstance(car).getSensors().get(labels[i]));
            assertEquals(labels[i], position(tyres[i]));
        }
        assertEquals(false, InCar.getInstance(car).getIsPending());
        idle(Duration.ofSeconds(3));
        assertEquals("210", shown("tv_pressure_fl"));
    }
}
