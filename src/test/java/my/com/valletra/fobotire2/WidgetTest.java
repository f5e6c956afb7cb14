/*
 * Runs the home-screen tyre widget end to end under Robolectric. An account with one vehicle and
 * four sensors is signed in, every context involved is made to share one AppWidgetManager, and a
 * widget is created and configured through ChangeVehicleWidgetActivity. The first configure screen
 * is confirmed with no vehicle picked and must leave the no_car_found hint; a second screen for
 * the same widget id picks the only vehicle. The test then makes FoboService appear to be running,
 * stores a new front-right reading with its alert type and advances the main looper. After that
 * the widget must show the new value in the critical colour with its inactive overlay hidden, and
 * tapping the vehicle area must open the configure screen again.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;
import java.util.Collections;

import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.services.FoboService;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

/** The home-screen widget: configured on its own screen, it shows that vehicle's tyres and follows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTestBase {

    @Test
    public void widgetShowsPickedVehicleAndFollowsReadings() throws Exception {
        server.createAccount("widget@example.com", "secret123", false);
        server.addVehicle("widget@example.com", "WG0001", "Family", "AABBCC000001", "AABBCC000002", "AABBCC000003", "AABBCC000004");
        signIn("widget@example.com");
        Context app = FoboApplication.instance;
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // Each receiver registered on the application has its own context; pointing all of them at
        // the app's widget manager makes the updates they send reach the same host as the test's
        // widget.
        for (ShadowApplication.Wrapper receiver : shadowOf(FoboApplication.instance).getRegisteredReceivers()) oneHost(receiver.context);
        // createWidget returns the widget id that both configure screens and every getViewFor call
        // use.
        int id = host.createWidget(TireWidgetProvider.class, R.layout.tire_widget);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ChangeVehicleWidgetActivity screen = Robolectric.buildActivity(ChangeVehicleWidgetActivity.class, configure).setup().get();
        oneHost(screen);
        screen.findViewById(R.id.button_confirm).performClick();   // confirmed without a vehicle: the no-car hint
        // The hint is read straight from the host's view, so the click must already have updated
        // the widget by the time it returns.
        assertEquals(app.getString(R.string.no_car_found), ((TextView) host.getViewFor(id).findViewById(R.id.txtHint)).getText().toString());

        // A fresh screen is built from the same intent, so it carries the same widget id; oneHost
        // runs again because the new activity has its own context.
        screen = Robolectric.buildActivity(ChangeVehicleWidgetActivity.class, configure).setup().get();
        oneHost(screen);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // One row is expected, since the account has one vehicle.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        screenshot(screen, "widget-configure");
        screen.findViewById(R.id.button_confirm).performClick();
        // Idling runs whatever the confirm click posted before the widget's view is read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = host.getViewFor(id);
        assertEquals("Family", ((TextView) widget.findViewById(R.id.result_title)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.inactive_widget).getVisibility());
        TextView frontRight = widget.findViewById(R.id.frontRightPressureValue);
        String before = frontRight.getText().toString();
        // The starting value must not be empty, so the later assertNotEquals shows a real change
        // and not two blanks.
        assertNotEquals("", before);

        // Only the shadow's list of running services is set; FoboService itself is never started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FoboService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Sensor frontRightSensor = Sensor.getInstance("AABBCC000001");   // a new reading, as the Bluetooth scan sets it
        frontRightSensor.setPressure(150);
        // The alert type is recomputed from the new pressure; the colour assertion below expects
        // checkAlertType to place 150 in the critical range.
        frontRightSensor.setAlertType(Sensor.checkAlertType(frontRightSensor));
        // Three seconds of main-looper time run any update posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The host's view is fetched again after the update, not reused from before it.
        widget = host.getViewFor(id);
        frontRight = widget.findViewById(R.id.frontRightPressureValue);
        assertNotEquals(before, frontRight.getText().toString());
        assertEquals(app.getColor(R.color.critical_pressure), frontRight.getCurrentTextColor());
        // The inactive overlay was visible after configuring and must now be GONE.
        assertEquals(View.GONE, widget.findViewById(R.id.inactive_widget).getVisibility());

        widget.findViewById(R.id.layout_vehicle_type).performClick();
        assertEquals(ChangeVehicleWidgetActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A device has one widget host; Robolectric gives each context its own, so point them at the app's. */
    private static void oneHost(Context context) {
        while (context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        ((ShadowContextImpl) Shadow.extract(context)).setSystemService(Context.APPWIDGET_SERVICE, AppWidgetManager.getInstance(FoboApplication.instance));
    }
}
