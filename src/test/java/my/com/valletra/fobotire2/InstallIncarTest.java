/*
 * Runs the vehicle install wizard end to end under Robolectric. openWizardAndScan builds a new
 * account, places a P2 in-car unit holding four tyre sensors and readies the phone. It then signs
 * in, opens InstallIncarActivity from the main screen's add page and taps Next to start the scan.
 * Each test drives the wizard with until, press, showing and next, which step main-looper time or
 * click views. It then checks the unit, the server record and the app preferences. The static run
 * counter gives every test its own email and addresses, so the tests cover a full install, a unit
 * owned by another account and a refused server post without sharing records.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.document.DialogManager;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.ImagePickerActivity;
import my.com.valletra.fobotire2.activities.InstallIncarActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.models.InCar;
import stubs.device.BleDeviceStandIn;
import stubs.device.InCarUnitStandIn;
import stubs.device.TyreSensorStandIn;

/**
 * Adding a vehicle from the main screen's "add" page: the install wizard pairs the in-car unit that
 * the device stand-in places next to the phone, with its four tyre sensors further away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallIncarTest extends AppTestBase {

    /**
     * Static, so it keeps counting across the fresh instance JUnit makes for each test.
     * openWizardAndScan raises it by one before building any name, and
     * unitOfAnotherAccountOffersTheTransfer reads run + 1 ahead of that to learn which unit
     * address the coming scan will use.
     */
    private static int run;
    private String email;
    /**
     * The in-car unit placed by openWizardAndScan; tests read its address, owner and the settings
     * it received from it.
     */
    private InCarUnitStandIn unit;
    /**
     * Kept as a controller, not just the activity, so the full-install test can restart and resume
     * the main screen after the wizard finishes.
     */
    private ActivityController<FoboMainActivity> home;
    private InstallIncarActivity wizard;

    /**
     * A new account with no vehicles signs in on a phone with Bluetooth, location and the
     * permissions; the stand-in places a P2 unit holding four sensors (FL, FR, RL, RR). The user
     * opens the wizard from the "add" page and taps Next: the wizard scans for the unit.
     */
    private void openWizardAndScan() throws Exception {
        run++;
        email = "new" + run + "@example.com";
        server.createAccount(email, "secret123", false);
        BleDeviceStandIn.start();
        TyreSensorStandIn[] tyres = new TyreSensorStandIn[4];
        for (int i = 0; i < 4; i++) {
            tyres[i] = new TyreSensorStandIn(String.format("B0B1C2%02X00%02X", run, i + 1), TyreSensorStandIn.Format.FT).reading(220, 25, 3000);
            // The tyres go in at rssi -75, which matches the class comment's tyres placed further
            // from the phone than the unit.
            tyres[i].rssi(-75).place();
        }
        // The unit holds the four tyres in array order, and frontTireIds later reads back what it
        // holds for the front pair.
        unit = new InCarUnitStandIn(String.format("C1C2C3C4C5%02X", run), "P2").holding(tyres[0], tyres[1], tyres[2], tyres[3]).place();

        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so every screen in the flow finds these
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Location on and battery optimisation ignored for this package complete the ready-phone
        // state that the scan runs under.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);

        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userEmailLoginTxtEdt)).setText(email);
        ((EditText) login.findViewById(R.id.userPasswordLoginTxtEdt)).setText("secret123");
        // The login's next intent is only awaited, not followed; the main screen is built directly
        // afterwards.
        login.findViewById(R.id.email_login_button).performClick();
        waitFor(() -> nextStarted() != null);

        // A new account has no vehicles, so an item count of 1 means the pager holds only the add
        // page; the idle then runs posted work before the click.
        home = Robolectric.buildActivity(FoboMainActivity.class).setup();
        ViewPager2 pages = home.get().findViewById(R.id.vp_incar);
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        home.get().findViewById(R.id.rl_add).performClick();
        // The click must have started the wizard; the main screen is then paused and stopped as
        // Android does when another screen covers it.
        Intent open = nextStarted();
        assertEquals(InstallIncarActivity.class.getName(), open.getComponent().getClassName());
        home.pause().stop();
        wizard = Robolectric.buildActivity(InstallIncarActivity.class, open).setup().get();
        screenshot(wizard, "install-0-intro");
        assertEquals(View.GONE, wizard.findViewById(R.id.skip).getVisibility());   // no way past the scan without a unit
        wizard.findViewById(R.id.btn_positive).performClick();
    }

    /** Lets main-looper time pass in steps until the condition holds; server replies come meanwhile. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of wall-clock time while each step advances looper time by 100 ms.
        // The 10 ms sleep lets server replies arrive on other threads. The condition is tested
        // before the first step, so one already true returns at once.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String dialogMessage() {
        // Returns "" when no dialog or no arguments exist, so the callers' contains and startsWith
        // checks stay false instead of throwing; a missing "message" key becomes the text "null"
        // through String.valueOf.
        return DialogManager.activeDialog == null || DialogManager.activeDialog.getArguments() == null ? ""
                : String.valueOf(DialogManager.activeDialog.getArguments().getString("message"));
    }

    /**
     * Casts the active dialog to android.app.AlertDialog; the idle afterwards runs whatever the
     * click posted.
     */
    private static void press(int button) {
        ((AlertDialog) DialogManager.activeDialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * isShown is true only when the view and every ancestor are visible and attached, so a section
     * inside a hidden parent counts as not showing.
     */
    private boolean showing(int section) {
        return wizard.findViewById(section).isShown();
    }

    private void next() {
        wizard.findViewById(R.id.btn_positive).performClick();
    }

    @Test
    public void wizardPairsTheUnitSetsPhotoNamePressuresAndFinishes() throws Exception {
        openWizardAndScan();
        // The name section appears only after the scan and pairing have run, so the ownership and
        // preference checks below can be read at once.
        until(() -> showing(R.id.nameSection));
        String car = unit.bda(), frontIds = unit.frontTireIds();
        // The unit is owned by its own address, the address is in BLE_INCAR_BDAS, and the
        // post<bda> and check<bda> preference files mark the vehicle pending and new.
        assertEquals(car, unit.owner());
        assertTrue(FoboApplication.instance.getStringPreference("BLE_INCAR_BDAS", "").contains(car));
        assertTrue(wizard.getSharedPreferences("post" + car, Context.MODE_PRIVATE).getBoolean("pending", false));
        assertTrue(wizard.getSharedPreferences("check" + car, Context.MODE_PRIVATE).getBoolean("isNew", false));
        screenshot(wizard, "install-2-photo-name");

        // photo: version check, permissions (Dexter), then the gallery through ImagePickerActivity
        wizard.findViewById(R.id.uploadphoto).performClick();
        // Waits for the androidx choice dialog; position 1, the second entry, leads to
        // ImagePickerActivity.
        until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Expected as a start-for-result so that the wizard can take the picker's answer back
        // through receiveResult.
        Intent toPicker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), toPicker.getComponent().getClassName());
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        File photo = new File(wizard.getCacheDir(), "car.png");
        // A 64 by 48 red PNG written to the cache directory serves as the chosen photo, answered
        // by file URI to whatever the picker started.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker's own result code and intent are handed to the wizard against the intent that
        // opened the picker.
        shadowOf(wizard).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Six seconds of looper time for the wizard to handle the picked image before the name is
        // typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ((EditText) wizard.findViewById(R.id.car_name)).setText("Family car");
        next();
        until(() -> showing(R.id.makeModelSection));
        // After Next the photo has an upload URL under the server's /uploads/tire/ path, plus a
        // local copy named by PROFILE_IMAGE with .png in the external files directory.
        assertTrue(FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + car, "").startsWith(server.url() + "/uploads/tire/"));
        String image = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + car, "");
        assertTrue(new File(wizard.getExternalFilesDir(null), image + ".png").exists());

        ((EditText) wizard.findViewById(R.id.edt_make)).setText("Perodua");
        ((EditText) wizard.findViewById(R.id.edt_model)).setText("Myvi");
        // Make and model, then the year, each sit behind their own Next.
        next();
        ((EditText) wizard.findViewById(R.id.edt_year)).setText("2019");
        next();
        assertTrue(showing(R.id.pressureSection));

        // front recommended 240 kPa through the range dialog, high sensitivity, off-road off
        wizard.findViewById(R.id.ftpressure_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker rec = DialogManager.activeDialog.getDialog().findViewById(R.id.recValue);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand; picker value 24 becomes the 240 kPa front recommendation checked on the server.
        rec.setValue(24);
        shadowOf(rec).getOnValueChangeListener().onValueChange(rec, 20, 24);
        press(DialogInterface.BUTTON_POSITIVE);
        // High sensitivity is the value 2 checked on the unit and on the server.
        wizard.findViewById(R.id.btn_high).performClick();
        screenshot(wizard, "install-5-pressures");
        next();
        // The last Next saves everything and finishes the wizard.
        until(wizard::isFinishing);

        // the unit took the settings, the server lists the vehicle with them, the main screen shows it
        assertEquals(2, unit.sensitivity());
        assertEquals(frontIds, unit.frontTireIds());
        // For the 240 kPa front recommendation the unit holds front limits of 220 and 300.
        assertEquals(220, unit.frontLimits()[0]);
        assertEquals(300, unit.frontLimits()[1]);
        JsonObject saved = server.vehicle(car);
        assertEquals("Family car", saved.get("name").getAsString());
        assertEquals("Myvi", saved.getAsJsonObject("details").get("vehicleModel").getAsString());
        assertEquals(2019, saved.getAsJsonObject("details").get("vehicleYear").getAsInt());
        assertEquals(240, saved.getAsJsonObject("pressureSettings").getAsJsonObject("FT").get("rec").getAsInt());
        // The rear recommendation was never touched and stays at 200.
        assertEquals(200, saved.getAsJsonObject("pressureSettings").getAsJsonObject("RT").get("rec").getAsInt());
        assertEquals(2, saved.get("sensitivity").getAsInt());
        assertEquals(4, saved.getAsJsonArray("sensor").size());
        assertEquals(FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + car, ""), saved.get("image").getAsString());
        // Restarted so the main screen reloads its list; a count of 2 is the new vehicle plus the
        // add page.
        home.restart().resume();
        ViewPager2 pages = home.get().findViewById(R.id.vp_incar);
        until(() -> pages.getAdapter().getItemCount() == 2);
        assertEquals("Family car", InCar.getInstance(car).getName());
    }

    @Test
    public void unitOfAnotherAccountOffersTheTransfer() throws Exception {
        // Registers, under another account, the unit address that the next openWizardAndScan will
        // build with run + 1, so the scan finds a unit that is already claimed.
        String owner = "owner" + (run + 1) + "@example.com";
        server.createAccount(owner, "secret123", false);
        server.addVehicle(owner, String.format("C1C2C3C4C5%02X", run + 1), "Their car");
        openWizardAndScan();
        // The dialog names the owner's email, and the unit stays without an owner on this phone.
        until(() -> dialogMessage().contains(owner));
        assertNull(unit.owner());
        // Positive sends a transfer request; the newest request's first element is the requesting
        // email.
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> dialogMessage().startsWith("A transfer request has been sent to " + owner));
        assertEquals(email, server.transferRequests().get(server.transferRequests().size() - 1)[0]);
        // Pressing the confirmation's positive button closes the wizard.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void cancelledInstallLeavesNoVehicle() throws Exception {
        // The next vehicle post is refused, so pairing succeeds but saving the vehicle fails.
        server.refuseNext("POST /v1/tire", "Database unavailable");
        openWizardAndScan();
        // Waits for the generic error dialog whose negative action is labelled Cancel.
        until(() -> DialogManager.activeDialog != null && DialogManager.activeDialog.getArguments() != null && "Cancel".equals(DialogManager.activeDialog.getArguments().getString("negativeAction"))
                && dialogMessage().equals(wizard.getString(R.string.validation_generic_error)));
        // The unit is already owned, which shows pairing came before the refused post.
        assertNotNull(unit.owner());
        // Cancel finishes the wizard and undoes the pairing: the owner clears, the connection
        // drops, and neither the server nor the InCar list has the vehicle.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(wizard.isFinishing());
        until(() -> unit.owner() == null);
        assertFalse(unit.isConnected());
        assertNull(server.vehicle(unit.bda()));
        assertFalse(InCar.getIncarList().containsKey(unit.bda()));
    }
}
