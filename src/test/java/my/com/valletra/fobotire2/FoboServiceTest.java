/*
 * Builds FoboService with no account signed in and checks that it posted a foreground notification
 * and stopped itself.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.valletra.fobotire2.services.FoboService;

/** FoboService started for a signed-out user still enters the foreground (Android's rule) before it stops. */
@RunWith(RobolectricTestRunner.class)
public class FoboServiceTest extends AppTestBase {

    @Test
    public void signedOutStartEntersForegroundThenStops() {
        // Only create runs, with no start command, so both checks must already hold after
        // onCreate.
        FoboService service = Robolectric.buildService(FoboService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
