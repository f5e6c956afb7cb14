package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.dialog.SensorGraphDialog;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.SensorInfoActivity;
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
        TyreSensorsTest.readyPhone();
        signIn(email);
        server.addVehicle(email, car, "Family car", bdas);
        for (String bda : bdas) server.updateSensor(bda, "{\"type\":\"FT2\",\"firmware\":\"" + tyres[0].firmware() + "\"}");
        vehiclePage = firstVehiclePage();
        TyreSensorsTest.startedService();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The info screen as the tyre page's tile opens it. */
    private ActivityController<SensorInfoActivity> openInfo(String position, int index) {
        return Robolectric.buildActivity(SensorInfoActivity.class, new android.content.Intent(app(), SensorInfoActivity.class)
                .putExtra("inCarId", car).putExtra("sensorBda", tyres[index].bda()).putExtra("sensorPos", position)).setup();
    }

    private static View page(SensorInfoActivity info) {
        Fragment[] page = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : info.getSupportFragmentManager().getFragments()) {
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
        tyres[0].reading(241, 31, 3000);
        idle(Duration.ofSeconds(3));

        ActivityController<SensorInfoActivity> controller = openInfo("FR", 0);
        View page = page(controller.get());
        assertFalse(controller.get().isFinishing());
        assertEquals(tyres[0].bda(), text(page, R.id.sensor_name));
        assertEquals("241 kpa", text(page, R.id.pressure_value));
        assertEquals("FBMSSR_R01.03.04", text(page, R.id.textFirmwareVersion));
        GraphView graph = page.findViewById(R.id.pressure_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(230, graph.getSeries().get(0).getHighestValueY(), 0);
        screenshot(((android.view.ViewGroup) page).getChildAt(0), "sensor-info");

        // a page rebuilt after a configuration change shows the same sensor
        controller.recreate();
        page = page(controller.get());
        assertEquals(tyres[0].bda(), text(page, R.id.sensor_name));
        assertFalse(controller.get().isFinishing());

        page.findViewById(R.id.graph_placeholder).performClick();
        SensorGraphDialog history = (SensorGraphDialog) dialog(SensorGraphDialog.class);
        idle(Duration.ofSeconds(1));
        assertEquals(230, ((GraphView) history.getDialog().findViewById(R.id.graph)).getSeries().get(0).getHighestValueY(), 0);
        screenshot(history.getDialog().getWindow().getDecorView(), "sensor-info-graph");
    }
}
