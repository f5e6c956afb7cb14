/*
 * Checks that signing in with an account the stub server has marked as not migrated leaves the
 * account's data on the server and records the migration in an int preference keyed by the email.
 * The @Before step sets the permission flags before any activity is built, and @After clears the
 * static flag again. Each test seeds the server, marks the account, signs in through the main
 * screen and waits for it to show the vehicles. It then polls the preference and queries the
 * server for the result.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertTrue;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;

/** Migration: an account still on an older service has its vehicles, sharees and services moved at sign-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MigrationTest extends AppTestBase {

    /** The permission screen was done earlier on this phone: the sign-in opens the main screen. */
    @Before
    public void permissionsDoneEarlier() {
        readyPhone();
        // The stored preference and the static flag are both set, and this happens before the
        // activity is built in signInAndSeeBothVehicles.
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        FoboBaseActivity.permissionChecksPassed = true;
    }

    @After
    public void forgetChecks() {
        // permissionChecksPassed is static, so it is reset here and no later test starts with it
        // already true.
        FoboBaseActivity.permissionChecksPassed = false;
    }

    /** An account with two vehicles, each with four tyre sensors. */
    private static void accountWithTwoVehicles(String email, int n) {
        server.createAccount(email, "secret123", false);
        // With n = 1 the sensors run from "DD0100000001" to "DD0100000008" and the plates are
        // UM0101 and UM0102. Passing a different n keeps each test's plates and sensors distinct.
        String sensor = "DD0" + n + "0000000";
        server.addVehicle(email, "UM0" + n + "01", "Old car", sensor + 1, sensor + 2, sensor + 3, sensor + 4);
        server.addVehicle(email, "UM0" + n + "02", "Old van", sensor + 5, sensor + 6, sensor + 7, sensor + 8);
    }

    /** Signs in as the user does and waits, on the main screen, for the add page and both vehicles. */
    private static void signInAndSeeBothVehicles(String email) {
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class, logIn(email)).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        // Three pages means the add page plus the two vehicles added by accountWithTwoVehicles.
        waitFor(() -> pages.getAdapter().getItemCount() == 3);
    }

    @Test
    public void signInMovesAnAccountOfTheOlderHub() throws Exception {
        String email = "hub@example.com";
        accountWithTwoVehicles(email, 1);
        server.createAccount("friend@example.com", "secret123", false);
        server.shareVehicle("UM0101", "friend@example.com");
        // The service record and the share are created before the account is marked, so they are
        // among the data that must still be found after sign-in.
        server.request("POST", "/v1/insert_service", email, "incar", "UM0102", "project", "1", "item", "Oil change", "next", "1900000000");
        server.markNotMigrated(email);

        signInAndSeeBothVehicles(email);
        waitFor(() -> FoboApplication.instance.getIntPreference(email + "_IS_MIGRATED_POST_HUB", 0) == 1);
        assertTrue(server.request("GET", "/v1/tire/list", "friend@example.com").contains("UM0101"));
        assertTrue(server.request("GET", "/v1/incar_service_list", email, "airpair", "UM0102", "project", "1").contains("Oil change"));
    }

    @Test
    public void signInMovesAnAccountOfTheOlderToolsService() throws Exception {
        String email = "tools@example.com";
        accountWithTwoVehicles(email, 2);
        // This overload with true leads to the "_IS_MIGRATED" key polled below, not the
        // "_POST_HUB" key of the other test.
        server.markNotMigrated(email, true);

        signInAndSeeBothVehicles(email);
        waitFor(() -> FoboApplication.instance.getIntPreference(email + "_IS_MIGRATED", 0) == 1);
        String list = server.request("GET", "/v1/tire/list", email);
        assertTrue(list.contains("UM0201") && list.contains("UM0202"));
    }
}
