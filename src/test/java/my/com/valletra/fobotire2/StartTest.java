/*
 * Follows a first launch end to end against the stub server. With an account and one vehicle but
 * no session, opening the main activity sends the user to NewLoginActivity. Typing the credentials
 * and pressing the button then starts PermissionSettingActivity, and a newly built main screen
 * shows the vehicle's page. Robolectric does not launch started activities itself, so each one is
 * read with nextStarted and built by hand from that intent.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.PermissionSettingActivity;

/** The start: the launcher sends a signed-out user to sign in; after it, the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void signedOutStartShowsSignInThenMainScreen() throws Exception {
        server.createAccount("driver@example.com", "secret123", false);
        server.addVehicle("driver@example.com", "AP0001", "Family car");

        ActivityController<FoboMainActivity> main = Robolectric.buildActivity(FoboMainActivity.class).setup();
        // The redirect is only seen after setup has run the main activity's start, which is why
        // the controller is built first.
        Intent toLogin = nextStarted();
        assertNotNull(toLogin);
        assertEquals(NewLoginActivity.class.getName(), toLogin.getComponent().getClassName());

        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class, toLogin).setup().get();
        screenshot(login, "start-sign-in");
        ((EditText) login.findViewById(R.id.userEmailLoginTxtEdt)).setText("driver@example.com");
        ((EditText) login.findViewById(R.id.userPasswordLoginTxtEdt)).setText("secret123");
        login.findViewById(R.id.email_login_button).performClick();
        // A one-element array lets the lambda both poll nextStarted and keep the intent it
        // returns.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        // After a successful sign-in the next screen is the permission settings, not the main
        // screen.
        assertEquals(PermissionSettingActivity.class.getName(), next[0].getComponent().getClassName());

        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        // Two pages with the single vehicle added above, matching the count firstVehiclePage waits
        // for.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        screenshot(home, "start-main");
    }
}
