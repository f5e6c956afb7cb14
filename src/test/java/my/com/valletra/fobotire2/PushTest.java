/*
 * Drives the push-message path from start to finish against the test server. One account changes
 * vehicles, sensors, shares, services and preferences through server requests. For each step the
 * test takes the pushes queued for the signed-in account, feeds each body to the messaging service
 * as a data message, and polls the app's models, notifications and dialogs for the effect. The
 * steps share one service instance and must run in this order, since each builds on the state the
 * previous one left. Deleting the signed-in account comes last because it signs the app out. A
 * second test checks what a new messaging token sends to the server.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.document.UserPrefs;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.services.FoboFirebaseMessagingService;

/**
 * Push messages: what other devices change on the server reaches this device as the server's push
 * bodies, handed to the messaging service as Firebase would; the service refreshes what the app
 * stores and shows, and posts notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /**
     * Assigned in the first test once the main activity is set up, then reused by deliver for
     * every push; deliver depends on it being set first.
     */
    private FoboFirebaseMessagingService service;

    @Test
    public void eachPushCodeFamilyChangesWhatTheAppHolds() throws Exception {
        // me is the account that receives the pushes; owner makes most of the changes that cause
        // them.
        String me = "sharee@example.com", owner = "owner@example.com";
        server.createAccount(me, "secret123", false);
        server.createAccount(owner, "secret123", false);
        // Three sensors are on the shared vehicle so that one can alert, one can be replaced and
        // one can be released in the steps below.
        String shared = server.addVehicle(owner, "PU0001", "Shared", "CC0000000001", "CC0000000002", "CC0000000003");
        String second = server.addVehicle(owner, "PU0002", "Second", "CC0000000004");
        String mine = server.addVehicle(me, "PU0003", "Mine", "CC0000000005");
        server.shareVehicle("PU0001", me);
        server.shareVehicle("PU0002", me);
        // Takes the pushes the two shares queued, so each deliver below hands over only what its
        // own step caused.
        server.takePushMessages(me);
        signIn(me);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        service = Robolectric.buildService(FoboFirebaseMessagingService.class).create().get();
        // The shadow's notification count adds up over the whole test, so later steps expect 1 and
        // then 2.
        NotificationManager notices = (NotificationManager) FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        // t100-t103: an alert refreshes the sensor and posts a notification
        server.request("POST", "/v1/tire/sensor", owner, "key", shared, "sensorBda", "CC0000000001", "alertType", "1", "pressure", "150");
        deliver(me, () -> Sensor.getInstance("CC0000000001").getPressure() == 150 && shadowOf(notices).size() == 1);
        // t998 / t999: a replaced sensor comes in, a released one goes
        server.request("POST", "/v1/tire/replace", owner, "key", shared, "sensor", "CC0000000002", "replaceSensor", "CC0000000009");
        deliver(me, () -> Sensor.getSensorList().containsKey("CC0000000009"));
        // The sensor's server id is read from the app's own Sensor model, so this request relies
        // on the earlier steps having loaded CC0000000003 into the app.
        server.request("POST", "/v1/tire/sensor", owner, "key", shared, "_id", Sensor.getInstance("CC0000000003").getId(), "released", "true");
        deliver(me, () -> !Sensor.getSensorList().containsKey("CC0000000003"));
        // f999: someone joins my vehicle: a notification; f998: the owner's removal drops the shared vehicle
        server.shareVehicle("PU0003", owner);
        // The replace and release steps posted no notification, so the count goes from 1 to 2
        // here.
        deliver(me, () -> shadowOf(notices).size() == 2);
        server.request("POST", "/v1/fobo-share", owner, "key", second, "action", "2", "email", me);
        deliver(me, () -> !InCar.getIncarList().containsKey("PU0002"));
        // t001 / t002: an updated vehicle is renamed, a released one goes
        server.request("POST", "/v1/tire", owner, "key", shared, "action", "1", "version", "5", "name", "Renamed");
        deliver(me, () -> "Renamed".equals(InCar.getInstance("PU0001").getName()));
        // Made by me rather than the owner, because PU0003 is my own vehicle; the push still comes
        // back to this account.
        server.request("POST", "/v1/tire", me, "key", mine, "action", "2");
        deliver(me, () -> !InCar.getIncarList().containsKey("PU0003"));
        // sr01: a new service of the vehicle is loaded
        server.request("POST", "/v1/insert_service", owner, "incar", "PU0001", "project", "1", "item", "Oil", "next", "1900000000");
        // Exactly one service is expected, so no earlier step may load a service into the list.
        deliver(me, () -> Service.getServiceList().size() == 1);
        // f000 / a999: the owner's account is deleted, the list reloads without its vehicles
        server.request("GET", "/v1/request-delete", owner);
        // The list ends empty: PU0002 and PU0003 left in earlier steps, and PU0001 went with the
        // owner's account.
        deliver(me, () -> InCar.getIncarList().isEmpty());
        // up001: preferences saved on another device are loaded
        server.request("POST", "/v1/user", me, "pressureUnit", "2", "temperatureUnit", "2");
        deliver(me, () -> "psi".equals(FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "")));
        // code:delete: this account was deleted on another device; the app signs out
        server.request("GET", "/v1/request-delete", me);
        deliver(me, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued on the main looper by the click run before sign-in is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserPrefs.isUserSignedIn());
    }

    @Test
    public void newPushTokenGoesToServerThenWithAppVersion() {
        server.createAccount("token@example.com", "secret123", false);
        signIn("token@example.com");
        // A new service instance from a separate build, not the field used by the first test.
        Robolectric.buildService(FoboFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        // Polls until the third entry exists: the token, then the app version, then the token
        // again, as the next line expects.
        waitFor(() -> server.deviceReport("token@example.com").get(2) != null);
        assertEquals(Arrays.asList("fcm-token-1", "1.0", "fcm-token-1"), server.deviceReport("token@example.com"));
    }

    /** Hands the server's pushes for the account to the service as Firebase would, then waits for their effect. */
    private void deliver(String email, java.util.function.BooleanSupplier effect) {
        // Takes the account's queued bodies, so the next call sees only pushes made after this
        // one.
        java.util.List<String> bodies = server.takePushMessages(email);
        // Fails at once when the step queued no push for this account, so a step cannot pass
        // without testing anything.
        assertFalse(bodies.isEmpty());
        // Each body goes in as the data entry "body" of a RemoteMessage, in the order the server
        // queued them.
        for (String body : bodies) service.onMessageReceived(new RemoteMessage.Builder("fobo@fcm.googleapis.com").addData("body", body).build());
        // Polls for the effect, because the service's work may finish after onMessageReceived
        // returns.
        waitFor(effect);
    }
}
