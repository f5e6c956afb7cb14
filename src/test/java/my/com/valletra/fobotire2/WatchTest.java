/*
 * Drives the watch activities under Robolectric on a 240 by 240 dp screen, preparing the phone
 * side through the shared test server and the helpers of AppTestBase. phoneWithTwoVehicles creates
 * an account with two vehicles, logs in and runs FoboMainActivity until both vehicles and a sensor
 * reading have loaded. The watch tests then start a watch activity and read its views. Work posted
 * to the main looper runs only when a test idles or advances it, so the tests do one or the other
 * before reading results. One test needs no phone and checks the error dialog after 61 seconds of
 * silence; the last drives the watch's driving notice from a "/isDriving" data item.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.wearable.view.WearableListView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.norrarix.fobotire2.activities.CarListActivity;
import com.norrarix.fobotire2.activities.CarMainActivity;
import com.norrarix.fobotire2.activities.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.services.WearService;

/** The watch program beside the phone app, linked by the data-layer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp")
public class WatchTest extends AppTestBase {

    /**
     * A signed-in phone with two vehicles, key + "1" ("Family car", sensors key + "01".."04" on FR,
     * RR, RL, FL) and key + "2" ("Van").
     */
    private static void phoneWithTwoVehicles(String key) {
        String email = key + "@example.com";
        server.createAccount(email, "secret123", false);
        server.addVehicle(email, key + "1", "Family car", key + "01", key + "02", key + "03", key + "04");
        server.addVehicle(email, key + "2", "Van");
        logIn(email);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        // Waits until both vehicles are in InCar.listby() and the first vehicle's sensor key +
        // "04" has a pressure above zero; the other three sensors of that vehicle are not checked
        // here.
        waitFor(() -> InCar.listby().size() == 2 && Sensor.getInstance(key + "04").getPressure() > 0);
    }

    @Test
    public void watchListShowsThePhonesVehicles() throws Exception {
        phoneWithTwoVehicles("AB");
        CarListActivity watch = startWatch();
        // The list view may not exist yet, so the condition tests it for null before counting its
        // children; two children means one row per vehicle.
        waitFor(() -> watch.findViewById(R.id.car_list) != null
                && ((WearableListView) watch.findViewById(R.id.car_list)).getChildCount() == 2);
        WearableListView list = watch.findViewById(R.id.car_list);
        screenshot(watch, "watch-list");
        // Each name is followed by ";", e.g. "Van;Family car;". The check therefore passes in
        // either order, and "Family car;" does not match a longer name that only begins with
        // "Family car".
        String names = "";
        for (int i = 0; i < 2; i++) {
            names += ((TextView) list.getChildAt(i).findViewById(R.id.car_name)).getText() + ";";
        }
        assertTrue(names.contains("Family car;") && names.contains("Van;"));
    }

    @Test
    public void watchWithoutAnswerShowsTheLoginError() {
        // No phone is set up here, so nothing answers the watch; idleFor runs every task that
        // falls due within 61 seconds of main-looper time, letting any wait of up to that length
        // run out.
        Robolectric.buildActivity(CarListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The dialog is checked through the intent that the activity started, by class name and by
        // its "warningMessage" extra.
        Intent dialog = nextStarted();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_error_wear), dialog.getStringExtra("warningMessage"));
    }

    @Test
    public void tyreViewShowsFourReadingsAndTheirChange() throws Exception {
        phoneWithTwoVehicles("CD");
        Robolectric.buildService(WearService.class).create();  // as FoboService starts it
        CarMainActivity watch = Robolectric.buildActivity(CarMainActivity.class,
                new Intent().putExtra("inCarId", "CD1")).setup().get();
        // The test takes pressureTextView_3 as the field of sensor CD04, the fourth sensor of the
        // vehicle (FL in the helper's layout).
        TextView frontLeft = watch.findViewById(R.id.pressureTextView_3);
        waitFor(() -> frontLeft.getText().length() > 0);
        String before = frontLeft.getText().toString();
        // The other three fields must match field 3 before the change, so a later difference can
        // come only from CD04's new reading.
        for (int id : new int[] {R.id.pressureTextView_0, R.id.pressureTextView_1, R.id.pressureTextView_2}) {
            assertEquals(before, ((TextView) watch.findViewById(id)).getText().toString());
        }
        screenshot(watch, "watch-tyres");

        // For example, a stored 240 becomes 180; any value below the loaded one should change the
        // displayed text.
        int reading = Sensor.getInstance("CD04").getPressure() - 60;
        waitFor(() -> {   // the watch asks every 3 s
            // a new reading, as the phone's BLE scan stores it (a reload from the server may bring back the old one)
            Sensor.getInstance("CD04").setPressure(reading);
            // Each attempt advances one second, so three attempts together span one of the watch's
            // requests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !frontLeft.getText().toString().equals(before);
        });
        // Field 0 must still show the old text, because only CD04 was given a new reading.
        assertEquals(before, ((TextView) watch.findViewById(R.id.pressureTextView_0)).getText().toString());
    }

    @Test
    public void drivingNoticeOpensTheTyreView() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();  // its "/isDriving" item; no phone code of this version writes one
        // The item goes through the app's own DataClient, and idling the main looper lets the
        // data-change delivery run before the notification is read.
        PutDataMapRequest driving = PutDataMapRequest.create("/isDriving");
        driving.getDataMap().putString("currentDrivingInCarName", "Family car");
        driving.getDataMap().putString("currentDrivingInCarID", "AP0001");
        Wearable.getDataClient(phone).putDataItem(driving.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one that the test expects the watch code to post for this item.
        Notification notice = shadowOf(nm).getNotification(1);
        assertEquals(phone.getString(R.string.message_driving, "Family car"), shadowOf(notice).getContentText().toString());
        // The tap target is the first wearable action, not the notification's content intent.
        PendingIntent tap = new Notification.WearableExtender(notice).getActions().get(0).actionIntent;
        assertTrue(shadowOf(tap).isImmutable());  // API 31+ refuses a pending intent without it
        tap.send();
        // Sending the pending intent starts an activity, and nextStarted returns that intent; its
        // inCarId extra must carry the item's currentDrivingInCarID.
        Intent open = nextStarted();
        assertEquals(CarMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("AP0001", open.getStringExtra("inCarId"));
    }
}
