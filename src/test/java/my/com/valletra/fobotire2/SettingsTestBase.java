/*
 * Shared setup and helpers for tests that drive the app as a signed-in user under Robolectric.
 * Before each test it clears static state that would otherwise carry over from the previous test
 * in the same JVM: AppCompat's set of activity delegates, DialogManager's current dialog, and the
 * cached vehicle, sensor and support lists. The helpers build activities, poll with waitFor until
 * asynchronous work reaches the views, and read or press the dialog held in
 * DialogManager.activeDialog. Because dialog and confirm read that one static field, they only
 * ever see the most recently shown managed dialog.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.io.FileOutputStream;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.document.DialogManager;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Support;

/** Signs a new user in through the sign-in screen, and answers the app's dialogs. */
abstract class SettingsTestBase extends AppTestBase {

    /**
     * A test starts like a new process: the dialog and the cached vehicles, sensors and tickets of
     * an earlier test must not stand for this test's. The user is past the
     * first-run unit, country and notice dialogs of the start (its own tests cover them), and the
     * host plays sounds.
     */
    @Before
    public void pastFirstRun() throws Exception {
        // AppCompat keeps every live activity in a static set, and a night-mode change recreates
        // them all; the activities of earlier tests belong to no running app any more.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is reached by reflection because AppCompat does not expose it, so if it is
        // missing getDeclaredField throws and every test fails in setup.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // Without this reset, dialog() could return at once with the previous test's dialog
        // instead of waiting for one this test opens.
        DialogManager.activeDialog = null;
        InCar.getIncarList().clear();
        Sensor.getSensorList().clear();
        Support.getSupportList().clear();
        FoboBaseActivity.isUserPreferenceChecked = true;
        // Every source gets a MediaInfo of 1000 ms duration and no preparation delay, so the
        // shadow player can handle any sound the app loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static FoboApplication app() {
        return FoboApplication.instance;
    }

    /** Creates the account and signs in as a user would; vehicles may be added before or after. */
    static void signInThroughScreen(String email) {
        // The account must exist on the stub server before logIn types its credentials, so these
        // two calls cannot swap order.
        server.createAccount(email, "secret123", false);
        logIn(email);
    }

    /** The page of the first vehicle on a newly opened main screen, once it shows its tyres. */
    static View firstVehiclePage() {
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        // A count of 2 means page 0 plus one vehicle page at index 1, so this wait holds only when
        // the user has exactly one vehicle.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 2);
        pages.setCurrentItem(1, false);
        Fragment[] page = new Fragment[1];
        // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, which by
        // default is its position, so "f1" is the page at index 1; the one-element array lets the
        // lambda hand the fragment out.
        waitFor(() -> (page[0] = home.getSupportFragmentManager().findFragmentByTag("f1")) != null && page[0].getView() != null);
        return page[0].getView();
    }

    /** Saves what a view (a dialog's window, a whole scrolled page) shows as a PNG under target/screenshots. */
    static void screenshot(View view, String name) throws Exception {
        // A view that has not been laid out reports 0 by 0, and createBitmap throws on a zero
        // size, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs simply returns false when the
        // folder already exists.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The dialog that DialogManager shows now, once it is up. */
    static DialogFragment dialog(Class<? extends DialogFragment> type) {
        // The fragment is set before its Dialog is created, so the wait also requires getDialog()
        // to be non-null.
        waitFor(() -> type.isInstance(DialogManager.activeDialog) && DialogManager.activeDialog.getDialog() != null);
        return DialogManager.activeDialog;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the ConfirmDialog shown now. */
    static void confirm(int which) {
        // The cast is to the framework AlertDialog, so it throws ClassCastException if
        // ConfirmDialog builds any other kind of dialog.
        AlertDialog d = (AlertDialog) dialog(app.dialog.ConfirmDialog.class).getDialog();
        assertNotNull(d.getButton(which));
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click on through its handler
    }
}
