/*
 * Runs the app's start against the stub server with one advertisement and checks the whole round
 * trip. The main screen shows the advert dialog, the picture is saved to the app's external files
 * and drawn, and tapping the button posts an answer that the server logs. The account is signed in
 * directly and the permission flag is set, so the main screen starts without the sign-in or
 * permission screens.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import app.dialog.MessageDialog3;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;

/** The advertisement: the start fetches the server's advert, downloads its picture, shows it and posts the answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementTest extends AppTestBase {

    @After
    public void forgetChecks() {
        // The flag is static and would outlive the test in this process; resetting it keeps later
        // tests from starting with the checks already passed.
        FoboBaseActivity.permissionChecksPassed = false;
    }

    @Test
    public void startShowsServersAdvertAndPostsTheAnswer() throws Exception {
        server.createAccount("ad@example.com", "secret123", false);
        String advert = server.addAdvertisement("Winter tyres", "Ready for winter?", true);
        signIn("ad@example.com");
        FoboBaseActivity.permissionChecksPassed = true;   // the permission checks passed earlier in this process
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();

        // A one-slot array, because the lambda below can only write through an effectively final
        // variable; it keeps the dialog found on the last pass.
        MessageDialog3[] shown = new MessageDialog3[1];
        // Picasso hands its results over on a 200 ms timer, which runs on Robolectric's clock.
        waitFor(() -> {
            // Each pass moves the clock 50 ms, so four passes cover the 200 ms timer.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return (shown[0] = (MessageDialog3) home.getFragmentManager().findFragmentByTag("AdvertiseDialog")) != null
                && shown[0].getDialog() != null && shown[0].getDialog().isShowing();
        });
        Dialog dialog = shown[0].getDialog();
        assertTrue(new File(home.getExternalFilesDir(null), "marketing_profile.png").exists());
        assertNotNull(((ImageView) dialog.findViewById(R.id.imageView2)).getDrawable());
        dialog.findViewById(R.id.button2).performClick();

        waitFor(() -> server.systemLogs().stream().anyMatch(l -> "advertisement".equals(l.get("kind").getAsString())));
        // The newest log entry is read as the answer; the checks below expect its id to be the
        // advert's, its response true after button2, and its email the signed-in account.
        JsonObject answer = server.systemLogs().get(server.systemLogs().size() - 1);
        assertEquals(advert, answer.get("id").getAsString());
        assertTrue(answer.get("response").getAsBoolean());
        assertEquals("ad@example.com", answer.get("email").getAsString());
    }
}
