/*
 * Walks the floating overlay through its whole life in one test: the profile switch, the bubble,
 * the tyre panel, a drag, stopping, and starting again. Robolectric records started and stopped
 * services without running them, so the test takes the recorded intent and builds OverlayService
 * from it by hand. The windows the service adds are read back from the shadow window manager. The
 * window helper finds them by a child view id, and touch sends raw MotionEvents to the bubble. The
 * drag's stored side and y position are then checked against a second service instance.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import my.com.valletra.fobotire2.activities.ProfileActivity;
import my.com.valletra.fobotire2.services.OverlayService;

/** The floating overlay: the profile switch starts it; its bubble toggles the tyre panel and keeps its place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest extends AppTestBase {

    @Test
    public void switchStartsBubbleThatTogglesTyrePanelAndKeepsItsPlace() throws Exception {
        server.createAccount("overlay@example.com", "secret123", false);
        server.addVehicle("overlay@example.com", "OV0001", "Van", "AABBCC000011", "AABBCC000012", "AABBCC000013", "AABBCC000014");
        signIn("overlay@example.com");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = screen.get();
        CompoundButton overlaySwitch = profile.findViewById(R.id.overlayAlertSC);
        overlaySwitch.setChecked(true);
        Intent start = shadowOf(FoboApplication.instance).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());

        ShadowWindowManagerImpl windows = Shadow.extract(profile.getSystemService(Context.WINDOW_SERVICE));
        // create() runs the service's onCreate with the captured intent, which is what puts the
        // bubble window into the window manager.
        Robolectric.buildService(OverlayService.class, start).create();
        View bubble = window(windows, R.id.iv_circle).findViewById(R.id.iv_circle);
        // The panel is not shown until the bubble is tapped.
        assertNull(window(windows, R.id.handle_detail));
        // Equal start and end points make this a tap, so only DOWN and UP are sent.
        touch(bubble, 0, 400, 0, 400);
        View panel = window(windows, R.id.handle_detail);
        assertEquals("220", ((TextView) panel.findViewById(R.id.front_right_pres)).getText().toString());

        // The drag from (0,400) to (1000,700) must leave the bubble recorded as not on the left.
        // The fallback of true means an unwritten key fails the assertion.
        touch(bubble, 0, 400, 1000, 700);
        assertFalse(FoboApplication.instance.getBooleanPreference("OVERLAY_LAYING_LEFT", true));
        // The default of -1 is read as stored here and compared with the reopened bubble's y
        // further down.
        int y = FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1);
        // A second tap, now at the bubble's new spot, closes the panel again.
        touch(bubble, 1000, 700, 1000, 700);
        assertNull(window(windows, R.id.handle_detail));

        overlaySwitch.setChecked(false);
        assertEquals(OverlayService.class.getName(), shadowOf(FoboApplication.instance).getNextStoppedService().getComponent().getClassName());

        // The switch turned the preference off, so it is set back by hand. This lets the pause and
        // resume of the same screen be what starts the service.
        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", true);   // on again: a resumed screen starts it
        screen.pause().resume();
        start = shadowOf(FoboApplication.instance).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(OverlayService.class, start).create();
        // The new service instance must place the bubble at the saved y and away from x = 0, which
        // matches the right side recorded by the drag.
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) window(windows, R.id.iv_circle).getLayoutParams();
        assertEquals(y, placed.y);
        assertTrue(placed.x > 0);
    }

    /** A finger down at one point and up at another (the same point is a tap). */
    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        // All three events share the down time t. MOVE is stamped t+50 and UP t+100, so the
        // gesture lasts 100 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // MOVE is sent only when the points differ. For example, touch(bubble, 0, 400, 1000, 700)
        // sends DOWN, MOVE and UP, while (0, 400, 0, 400) sends only DOWN and UP.
        if (fromX != toX || fromY != toY) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The last window that holds a view with this id, or null. */
    private static View window(ShadowWindowManagerImpl windows, int id) {
        // reduce((a, b) -> b) keeps the last match, so a window added later wins over an earlier
        // one holding the same id. With no match the result is null, which the assertNull checks
        // rely on.
        return windows.getViews().stream().filter(v -> v.findViewById(id) != null).reduce((a, b) -> b).orElse(null);
    }
}
