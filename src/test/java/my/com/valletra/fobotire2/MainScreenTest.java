/*
 * Exercises the main screen's vehicle pages against the stub server: what each page shows, the
 * screens its buttons open, the vehicle picker, the photo upload and download, and unlinking and
 * removing a vehicle. signInThroughScreen makes two accounts per test: one owns a vehicle with
 * four sensors, and the other owns a van it shares with the first. It then signs in through the
 * real screen and opens the main screen with its three pages. The fields hold that screen and the
 * two addresses. showPage and page find a page's fragment and wait for its data, and the @Before
 * and @After methods undo what one test would leave for the next.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.dialog.ConfirmDialog;
import app.document.DialogManager;
import app.pager.PagerListFragment;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.ImagePickerActivity;
import my.com.valletra.fobotire2.activities.InstallIncarActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.NewSensorActivity;
import my.com.valletra.fobotire2.activities.NewVehicleSettingActivity;
import my.com.valletra.fobotire2.models.Sensor;
import stubs.device.BleDeviceStandIn;
import stubs.device.InCarUnitStandIn;

/**
 * The main screen, tried as a new user with an own vehicle (page 1) and one shared with them by
 * another account (page 2); page 0 adds a vehicle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestBase {

    /**
     * Kept so that closeMainScreen can take the activity down after each test.
     */
    private ActivityController<FoboMainActivity> main;
    private FoboMainActivity home;
    private ViewPager2 pages;
    /** Airpairs (the units' Bluetooth addresses) of the own and the shared vehicle. */
    private String own, shared;

    private void signInThroughScreen(String user) {
        String email = user + "@example.com", owner = user + "-owner@example.com";
        // The user name's hash as unsigned 32 bits in ten hex digits, so a hash of -1 gives
        // 00FFFFFFFF; each test's own user name thus gets its own addresses on the shared server.
        String base = String.format("%010X", user.hashCode() & 0xffffffffL);
        // own ends in 00 and shared ends in FF; the four sensors take 01 to 04 after the same
        // base.
        own = base + "00";
        shared = base + "FF";
        server.createAccount(email, "secret123", false);
        server.createAccount(owner, "secret123", false);
        server.addVehicle(email, own, "Family car", base + "01", base + "02", base + "03", base + "04");
        server.addVehicle(owner, shared, "Work van");
        // The owner shares the van with the test's account, so it lists as this user's shared
        // vehicle.
        server.shareVehicle(shared, email);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmailLoginTxtEdt)).setText(email);
        ((EditText) login.findViewById(R.id.userPasswordLoginTxtEdt)).setText("secret123");
        login.findViewById(R.id.email_login_button).performClick();
        // Waiting consumes the intent the sign-in started; the main screen is built directly
        // instead.
        waitFor(() -> nextStarted() != null);
        // visible attaches the window, so views are laid out with a size, isShown can be true and
        // screenshots have content.
        main = Robolectric.buildActivity(FoboMainActivity.class).setup().visible();
        home = main.get();
        pages = home.findViewById(R.id.vp_incar);
        // Three pages: add, the own vehicle and the shared one. The loop after this drains
        // whatever the main screen started, so later nextStarted calls see only the test's own
        // taps.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        while (nextStarted() != null) ;
    }

    /**
     * The app's statics outlive a test (one process here, many apps); the user is past the
     * first-run unit, country and notice dialogs of the start, which would replace this flow's.
     */
    @Before
    public void pastFirstRun() {
        // Both are statics that would otherwise carry over from an earlier test in this process.
        PagerListFragment.clearPreviousId();
        FoboBaseActivity.isUserPreferenceChecked = true;
    }

    /** The pages stop listening (their broadcast receivers outlive a test otherwise). */
    @After
    public void closeMainScreen() {
        if (main != null) {
            // Taking the activity down unregisters its pages' receivers; main is null when a test
            // failed before the screen was built.
            main.pause().stop().destroy();
        }
    }

    /** Shows page n and returns its view once it shows the vehicle name (or any, for "add"). */
    private View showPage(int n, String name) {
        // false jumps to the page without a smooth scroll, so no animation time is needed.
        pages.setCurrentItem(n, false);
        waitFor(() -> requestsInFlight() == 0);   // the vehicle list the page shows is the last one asked for
        // A null name accepts any page, because the add page has no vehicle name to wait for.
        waitFor(() -> page() != null && (name == null || name.contentEquals(((TextView) page().findViewById(R.id.tv_name)).getText())));
        return page();
    }

    private View page() {
        // ViewPager2's FragmentStateAdapter tags its fragments with f plus the item id, so this
        // finds the current page only while item ids equal positions.
        androidx.fragment.app.Fragment f = home.getSupportFragmentManager().findFragmentByTag("f" + pages.getCurrentItem());
        // Null while the page's fragment has not been created yet, which showPage waits out.
        return f == null ? null : f.getView();
    }

    private static void clickDialogButton(int which) {
        // The first idle lets a dialog shown by posted work appear; the second runs what the click
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) DialogManager.activeDialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves what a dialog window shows (AppTestBase.screenshot draws the activity window). */
    private static void screenshot(View root, String name) throws Exception {
        // No fallback size here: the view must already be laid out, or createBitmap throws on zero
        // width. Calls that pass an activity still go to AppTestBase's overload.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void pagesShowOwnAndSharedVehicles() throws Exception {
        signInThroughScreen("pages");
        View ownPage = showPage(1, "Family car");
        screenshot(home, "main-own-vehicle");
        // The page labels the vehicle with its airpair, the own address built in
        // signInThroughScreen.
        assertEquals(own, ((TextView) ownPage.findViewById(R.id.tv_airpair)).getText().toString());
        assertEquals(View.GONE, ownPage.findViewById(R.id.iv_is_sharee).getVisibility());
        // The front-left preview pressure the page shows for the vehicle that the stub server
        // created.
        assertEquals("220", ((TextView) ownPage.findViewById(R.id.tv_preview_pressure_fl)).getText().toString());
        assertTrue(ownPage.findViewById(R.id.btn_edit).isEnabled());

        View sharedPage = showPage(2, "Work van");
        screenshot(home, "main-shared-vehicle");
        // Only the shared page marks the user as sharee and disables editing.
        assertEquals(View.VISIBLE, sharedPage.findViewById(R.id.iv_is_sharee).getVisibility());
        assertFalse(sharedPage.findViewById(R.id.btn_edit).isEnabled());

        // Back on the main screen, the page shows what the server now holds.
        server.setVehicleField(own, "name", "Family saloon");
        // Still the old name, because nothing has reloaded the page since the server change.
        showPage(1, "Family car");
        // Pausing and resuming the main screen makes it fetch the vehicles again.
        main.pause().resume();
        waitFor(() -> "Family saloon".contentEquals(((TextView) page().findViewById(R.id.tv_name)).getText()));
    }

    @Test
    public void pageOpensSensorsSettingsAndAddVehicle() throws Exception {
        signInThroughScreen("nav");
        View ownPage = showPage(1, "Family car");
        ownPage.findViewById(R.id.rl_sensors).performClick();
        Intent tyres = nextStarted();
        assertEquals(NewSensorActivity.class.getName(), tyres.getComponent().getClassName());
        // The default true makes a missing extra fail this check, and the default false below does
        // the same for that check.
        assertFalse(tyres.getBooleanExtra("isSpareTiresFragment", true));
        assertEquals(own, tyres.getStringExtra("inCarId"));
        ownPage.findViewById(R.id.btn_add_new).performClick();
        assertTrue(nextStarted().getBooleanExtra("isSpareTiresFragment", false));
        ownPage.findViewById(R.id.btn_edit).performClick();
        // Each nextStarted call takes one intent, so the three taps are checked in order.
        assertEquals(NewVehicleSettingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The "add" page asks for the missing permissions first, then opens the install wizard.
        View add = showPage(0, null);
        screenshot(home, "main-add-page");
        add.findViewById(R.id.rl_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the permissions, the add tap only asks for them through a ConfirmDialog.
        assertTrue(DialogManager.activeDialog instanceof ConfirmDialog);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Bluetooth must be on as well before the second tap opens the wizard.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        add.findViewById(R.id.rl_add).performClick();
        assertEquals(InstallIncarActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void homeTabPickerSelectsVehiclePage() throws Exception {
        signInThroughScreen("picker");
        showPage(0, null);
        // The home tab opens the picker dialog over the current page.
        home.findViewById(R.id.navigation_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = DialogManager.activeDialog.getDialog().findViewById(R.id.gv_car_lists);
        // Three entries, the same as the pages.
        assertEquals(3, grid.getAdapter().getCount());
        screenshot(DialogManager.activeDialog.getDialog().getWindow().getDecorView(), "main-picker");
        // "add", then own vehicles, then shared ones: the third entry is the shared van.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        waitFor(() -> page() != null && "Work van".contentEquals(((TextView) page().findViewById(R.id.tv_name)).getText()));
        // The choice also sets the main screen's current airpair to the van's.
        assertEquals(shared, FoboMainActivity.getCurrentAirpair());
    }

    @Test
    public void vehiclePhotoIsUploadedAndShown() throws Exception {
        signInThroughScreen("photo");
        View ownPage = showPage(1, "Family car");
        ownPage.findViewById(R.id.rl_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile tap asks for permissions first; the test grants what was asked and then
        // answers the request itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        grant(asked.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // is reported as granted.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);   // gallery
        // The gallery choice starts ImagePickerActivity from the main screen.
        Intent toPicker = nextStarted();
        assertEquals(ImagePickerActivity.class.getName(), toPicker.getComponent().getClassName());

        // The gallery hands the picker a picture; the picker crops it and returns it to the page.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        // The picker's own next started intent stands for the gallery and is answered with the red
        // PNG's file URI.
        shadowOf(picker).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picker finishes once it has its result, which is then forwarded to the main screen.
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Gives the page five seconds of looper time for its delayed work on the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Uploaded to /v1/tire/image; the local PNG takes the name the server gave it, and shows.
        waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences(FoboApplication.PREFERENCE_FILE, 0)
                .getString("PROFILE_IMAGE_URL" + own, "").startsWith(server.url() + "/uploads/tire/"));
        // PROFILE_IMAGE holds the file stem that the local PNG was saved under.
        String stem = RuntimeEnvironment.getApplication().getSharedPreferences(FoboApplication.PREFERENCE_FILE, 0).getString("PROFILE_IMAGE" + own, "");
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), stem + ".png").exists());
        assertTrue(((ImageView) page().findViewById(R.id.iv_profile_pic)).getDrawable() instanceof BitmapDrawable);
        screenshot(home, "main-photo");

        // Without the local copy (another phone), the page downloads the photo.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), stem + ".png").delete();
        // commit writes synchronously, so the refresh below already sees the key removed.
        RuntimeEnvironment.getApplication().getSharedPreferences(FoboApplication.PREFERENCE_FILE, 0).edit().remove("PROFILE_IMAGE" + own).commit();
        ((ImageView) page().findViewById(R.id.iv_profile_pic)).setImageDrawable(null);
        // With neither the local file nor its name, the refresh must fetch the photo from the
        // stored URL.
        home.refreshData();
        // Picasso hands its result over after a delay on its own thread, which the clock must pass.
        waitFor(() -> {
            // Each pass moves the looper clock 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), stem + ".png").exists()
                    && ((ImageView) page().findViewById(R.id.iv_profile_pic)).getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void shareeUnlinksSharedVehicle() throws Exception {
        signInThroughScreen("unlink");
        View sharedPage = showPage(2, "Work van");
        // On a shared page this button unlinks, and ConfirmDialog2 asks to confirm.
        sharedPage.findViewById(R.id.btn_share).performClick();
        waitFor(() -> DialogManager.activeDialog instanceof app.dialog.ConfirmDialog2);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Two pages are left: add and the own vehicle.
        waitFor(() -> pages.getAdapter().getItemCount() == 2);
        assertEquals(java.util.List.of(own), server.listedVehicles("unlink@example.com"));
        assertEquals(java.util.List.of(shared), server.listedVehicles("unlink-owner@example.com"));
        // The pager shows the own vehicle afterwards.
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void ownerRemovesVehicle() throws Exception {
        signInThroughScreen("remove");
        Context app = RuntimeEnvironment.getApplication();
        // A pending post for the vehicle, which the removal must clear.
        app.getSharedPreferences("post" + own, Context.MODE_PRIVATE).edit().putBoolean("pending", true).commit();
        BleDeviceStandIn.start();
        InCarUnitStandIn unit = new InCarUnitStandIn(own, "P2").ownedBy(own).place();
        // Permissions, location and Wi-Fi scanning are made ready so that the removal can scan for
        // the unit.
        readyPhone();
        // A P2 unit of older firmware warns and asks; the app releases the unit over Bluetooth,
        // purges the sensors, then releases the unit on the server.
        Runnable remove = () -> {
            showPage(1, "Family car").findViewById(R.id.btn_share).performClick();
            waitFor(() -> DialogManager.activeDialog instanceof ConfirmDialog);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> DialogManager.activeDialog instanceof app.dialog.ConfirmDialog2);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            idle(Duration.ofSeconds(9));   // the scan for the unit, then the release
        };
        // The first attempt runs with the unit silent.
        unit.silence();   // out of range: the app says so, and the vehicle stays
        remove.run();
        // The app reports the failure in a TitledMessageDialog, and the server still lists both
        // vehicles.
        assertTrue(DialogManager.activeDialog instanceof app.dialog.TitledMessageDialog);
        assertEquals(2, server.listedVehicles("remove@example.com").size());
        unit.resume();
        // The second attempt runs with the unit answering.
        remove.run();
        waitFor(() -> pages.getAdapter().getItemCount() == 2);
        assertNull(unit.owner());
        // own.substring(0, 10) is the base, so base plus 01 is the first sensor added in
        // signInThroughScreen, which must now be gone from the sensor list.
        assertFalse(Sensor.getSensorList().containsKey(own.substring(0, 10) + "01"));
        assertEquals(java.util.List.of(shared), server.listedVehicles("remove@example.com"));
        // The pending-post flag set at the start has been removed.
        assertFalse(app.getSharedPreferences("post" + own, Context.MODE_PRIVATE).contains("pending"));
    }
}
