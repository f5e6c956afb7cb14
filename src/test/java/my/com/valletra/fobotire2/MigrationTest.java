package my.com.valletra.fobotire2;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.models.InCar;

/** Migration: an account still on the older service has its vehicles, sharees and services moved at the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MigrationTest extends AppTestBase {

    @After
    public void forgetChecks() {
        FoboBaseActivity.isPermissionCheckingDone2 = false;
    }

    @Test
    public void startMigratesAnAccountOfTheOlderApp() throws Exception {
        String email = "old@example.com";
        server.createAccount(email, "secret123", false);
        server.createAccount("friend@example.com", "secret123", false);
        server.addVehicle(email, "MG0001", "Old car", "DD0000000001", "DD0000000002", "DD0000000003", "DD0000000004");
        server.shareVehicle("MG0001", "friend@example.com");
        server.request("POST", "/v1/insert_service", email, "incar", "MG0001", "project", "1", "item", "Oil change", "next", "1900000000");
        server.markNotMigrated(email);

        signIn(email);   // the vehicle list's repost check moves the hub's records: vehicle, services, sharees
        waitFor(() -> FoboApplication.instance.getIntPreference(email + "_IS_MIGRATED_POST_HUB", 0) == 1);
        assertTrue(server.request("GET", "/v1/tire/list", email).contains("friend@example.com"));
        assertTrue(server.request("GET", "/v1/incar_service_list", email, "airpair", "MG0001", "project", "1").contains("Oil change"));

        FoboBaseActivity.isPermissionCheckingDone2 = true;   // the permission checks passed earlier in this process
        Robolectric.buildActivity(FoboMainActivity.class).setup();   // the start reads the older service too
        waitFor(() -> FoboApplication.instance.getIntPreference(email + "_IS_MIGRATED", 0) == 1);
        assertTrue(InCar.getIncarList().containsKey("MG0001"));
    }
}
