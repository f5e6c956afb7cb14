/*
 * Drives the vehicle settings screen under Robolectric and checks where each edit lands. That can
 * be the in-car unit the phone syncs with, the server's vehicle record, the screen itself, or
 * notifications and alarms. openSettings is the shared start: each call makes a fresh owner with
 * one four-sensor vehicle, places a simulated in-car unit for it, and opens the screen from the
 * first vehicle page's edit button. reopen rebuilds the screen from that same saved intent and
 * waits for the server's answer. The tests cover a version-conflict save, the off-road toggle,
 * unchanged and offline states, photo upload retries and re-download, mileage with GPS tracking,
 * services with reminder alarms, and sharing with a second account.
 */
package my.com.valletra.fobotire2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;

import app.dialog.AddServiceDialog;
import app.dialog.MileageDialog;
import app.dialog.PressureRangeDialog;
import app.document.DocumentHelper;
import app.document.MileageHelper;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.ImagePickerActivity;
import my.com.valletra.fobotire2.activities.NewVehicleSettingActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Service;
import stubs.device.BleDeviceStandIn;
import stubs.device.InCarUnitStandIn;

/** The vehicle settings screen's jobs, on an owned vehicle with the device stand-in's in-car unit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleSettingsTest extends SettingsTestBase {

    /**
     * A counter bumped by each openSettings call, so successive tests get distinct emails, vehicle
     * ids and sensor addresses instead of colliding in server state.
     */
    private static int run;
    private String email, car;
    /**
     * The four sensor addresses of the current vehicle, in tyre order; the front-axle check uses
     * indexes 3 and 0.
     */
    private String[] bdas = new String[4];
    /**
     * Kept so reopen can build the settings screen again with the same extras as the first
     * opening.
     */
    private Intent opening;
    private InCarUnitStandIn unit;

    /** A new owner with one vehicle of four sensors, its in-car unit nearby; its settings screen, online. */
    private NewVehicleSettingActivity openSettings() {
        run++;
        email = "owner" + run + "@example.com";
        car = String.format("C0FFEE0000%02X", run);
        signInThroughScreen(email);
        // For run 1 and tyre 1 this gives B0B1B2010001; the last byte is the tyre number 1 to 4.
        for (int i = 0; i < 4; i++) bdas[i] = String.format("B0B1B2%02X00%02X", run, i + 1);
        server.addVehicle(email, car, "Family car", bdas);
        // The same off-road limits are stored for the front and rear axles, so the screen has
        // off-road values for the mode switch to show.
        String offRoad = "{\"min\":120,\"max\":250,\"minL2\":100,\"maxL2\":270,\"minL3\":80,\"maxL3\":290,\"rec\":150}";
        server.updateVehicle(car, "{\"offRoadSettings\":{\"FT\":" + offRoad + ",\"RT\":" + offRoad + "}}");
        BleDeviceStandIn.start();
        // The regex puts a colon after every pair of characters except the last, so C0FFEE000001
        // becomes C0:FF:EE:00:00:01, the colon form used for the unit.
        unit = new InCarUnitStandIn(car.replaceAll("(..)(?!$)", "$1:"), "P2").ownedBy(car).place();
        readyPhone();
        // The edit button's intent is captured rather than run, so each reopen can start the
        // settings activity the same way.
        firstVehiclePage().findViewById(R.id.btn_edit).performClick();
        opening = nextStarted();
        assertEquals(NewVehicleSettingActivity.class.getName(), opening.getComponent().getClassName());
        return reopen();
    }

    /** The settings screen opened again as before; the system's network state reaches it. */
    private NewVehicleSettingActivity reopen() {
        NewVehicleSettingActivity settings = Robolectric.buildActivity(NewVehicleSettingActivity.class, opening).setup().get();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The tint is only set once the server answered, so polling it keeps tests from reading
        // fields before the vehicle data is in.
        waitFor(() -> settings.findViewById(R.id.addServiceButton).getBackgroundTintList() != null);   // the server answered
        return settings;
    }

    /** A view of a screen, a dialog or a part of one. */
    private static View find(Object root, int id) {
        // Any root that is neither an Activity nor a Dialog is cast to View, so other types throw
        // ClassCastException.
        return root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static void type(Object root, int id, String value) {
        ((EditText) find(root, id)).setText(value);
    }

    /** The whole scrolled settings page as a PNG. */
    private static void screenshotPage(NewVehicleSettingActivity settings, String name) throws Exception {
        // The child at index 1 of the settings container, then its first child, is captured, which
        // is the inner content rather than the scrolling frame.
        screenshot(((ViewGroup) ((ViewGroup) settings.findViewById(R.id.vehicleSettings)).getChildAt(1)).getChildAt(0), name);
    }

    /** The user scrolls a number picker to this value (its change listener runs). */
    private static void scroll(NumberPicker picker, int value) throws Exception {
        // The public setValue does not call the change listener; the private setValueInternal with
        // true does, which matches a user scroll.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(picker, value, true);
    }

    private static String reversed(String bda) {
        // Reverses the six byte pairs, for example B0B1B2010001 becomes 010001B2B1B0.
        return bda.replaceAll("(..)(..)(..)(..)(..)(..)", "$6$5$4$3$2$1");
    }

    /** Chooses an item of the list dialog on screen. */
    private static void choose(int which) {
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row is made from the adapter rather than taken from the list's children, so the
        // click works even before the list has laid out its rows.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of an AlertDialog; its handler hands the click on. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The AlertDialog passes button clicks on through a posted message, so the main looper is
        // idled before the listener's effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedSettingsReachTheUnitAndTheServer() throws Exception {
        NewVehicleSettingActivity settings = openSettings();
        type(settings, R.id.editName, "Work van");
        type(settings, R.id.editMake, "Toyota");
        type(settings, R.id.editYear, "2019");
        // The high setting should reach the unit and the server as sensitivity 2.
        settings.findViewById(R.id.sensitivityHigh).performClick();
        settings.findViewById(R.id.settingFT).performClick();
        AlertDialog range = (AlertDialog) dialog(PressureRangeDialog.class).getDialog();
        // The picker shows tens of kPa, so 24 selects 240.
        scroll(range.findViewById(R.id.recValue), 24);   // 240 kPa recommended
        screenshot(range.getWindow().getDecorView(), "vehicle-settings-pressure-dialog");
        press(range, BUTTON_POSITIVE);
        assertEquals("240", text(settings, R.id.textFtRec));
        screenshotPage(settings, "vehicle-settings");
        // Raising the server's version makes the save meet a newer copy, so a confirm dialog
        // appears; the saved record then ends one higher, at 5.
        server.updateVehicle(car, "{\"version\":4}");   // meanwhile saved from another phone

        settings.findViewById(R.id.saveButton).performClick();
        idle(Duration.ofSeconds(10));   // the scan for the unit, then the sync
        confirm(BUTTON_POSITIVE);       // the server's newer version: save over it
        waitFor(settings::isFinishing);
        assertEquals(2, unit.sensitivity());
        // Only the first two limits are compared; the recommended 240 leads to front limits 220
        // and 300, while the rear keeps 180 and 250.
        assertArrayEquals(new long[]{220, 300}, java.util.Arrays.copyOf(unit.frontLimits(), 2));
        assertArrayEquals(new long[]{180, 250}, java.util.Arrays.copyOf(unit.rearLimits(), 2));
        // each axle's sensors, left then right, as the address in reversed byte order and the tyre id
        assertEquals(reversed(bdas[3]) + "04" + reversed(bdas[0]) + "01", unit.frontTireIds());
        JsonObject saved = server.vehicle(car);
        assertEquals("Work van", saved.get("name").getAsString());
        assertEquals("Toyota", saved.getAsJsonObject("details").get("vehicleMake").getAsString());
        assertEquals(2019, saved.getAsJsonObject("details").get("vehicleYear").getAsInt());
        assertEquals(2, saved.get("sensitivity").getAsInt());
        assertEquals(240, saved.getAsJsonObject("pressureSettings").getAsJsonObject("FT").get("rec").getAsInt());
        // Version 5 shows the save went over the newer version 4 instead of from the screen's
        // original 0.
        assertEquals(5, saved.get("version").getAsInt());
    }

    @Test
    public void pressureEditedBeforeOffRoadModeAndBackIsSaved() throws Exception {
        NewVehicleSettingActivity settings = openSettings();
        settings.findViewById(R.id.settingFT).performClick();
        AlertDialog range = (AlertDialog) dialog(PressureRangeDialog.class).getDialog();
        scroll(range.findViewById(R.id.recValue), 24);
        press(range, BUTTON_POSITIVE);
        CompoundButton offRoad = settings.findViewById(R.id.modeSwitch);
        // Switching off-road on and back off must not drop the front edit made before, so the unit
        // and server still get the 240-based values.
        offRoad.setChecked(true);
        offRoad.setChecked(false);
        settings.findViewById(R.id.saveButton).performClick();
        idle(Duration.ofSeconds(10));   // the scan for the unit, then the sync
        waitFor(settings::isFinishing);
        assertArrayEquals(new long[]{220, 300}, java.util.Arrays.copyOf(unit.frontLimits(), 2));
        assertEquals(240, server.vehicle(car).getAsJsonObject("pressureSettings").getAsJsonObject("FT").get("rec").getAsInt());
    }

    @Test
    public void unchangedSettingsCloseAndOtherChangesSaveWithoutTheUnit() throws Exception {
        NewVehicleSettingActivity settings = openSettings();
        settings.findViewById(R.id.saveButton).performClick();
        // With nothing changed the screen closes at once, and version 0 shows nothing was written
        // to the server.
        assertTrue(settings.isFinishing());
        assertEquals(0, server.vehicle(car).get("version").getAsInt());

        settings = reopen();
        settings.findViewById(R.id.zeroAlertSwitch).performClick();
        // Toggling the zero-pressure alert asks first; positive turns it off.
        confirm(BUTTON_POSITIVE);       // turn the zero-pressure alert off
        settings.findViewById(R.id.backButton).performClick();
        // Leaving with unsaved changes asks to save; positive saves and then closes.
        confirm(BUTTON_POSITIVE);       // save before leaving
        waitFor(settings::isFinishing);
        assertFalse(server.vehicle(car).get("getZeroAlert").getAsBoolean());
        // The server gets one write, yet the unit keeps its initial -1 sensitivity, because only
        // this server-side field changed.
        assertEquals(1, server.vehicle(car).get("version").getAsInt());
        assertEquals(-1, unit.sensitivity());   // nothing for the unit: no sync

        // A null active network makes the app see no connection when reopen broadcasts the
        // connectivity change.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings = reopen();   // offline: the details that only the server keeps stay as they are
        assertFalse(settings.findViewById(R.id.editName).isEnabled());
        assertFalse(settings.findViewById(R.id.addServiceButton).isEnabled());
    }

    @Test
    public void photoIsReplacedAndAMissingCopyDownloaded() throws Exception {
        NewVehicleSettingActivity settings = openSettings();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Tapping the photo opens the camera-or-gallery list; CAMERA is granted beforehand so no
        // permission prompt comes in between.
        settings.findViewById(R.id.profile).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        choose(1);   // from the gallery
        // The request started for a result is taken, so its intent can later be answered back to
        // the settings screen.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        File photo = new File(app().getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The bitmap is filled with one opaque colour before it is compressed and written.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // -1 is Activity.RESULT_OK; the gallery answer carries the file URI.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, -1, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // The vehicle's secret is saved, then changed on the server so the first upload fails with
        // the no-longer-exists message.
        String key = server.vehicle(car).get("secret").getAsString();
        server.updateVehicle(car, "{\"secret\":\"elsewhere\"}");   // the server refuses the first upload (400)
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(Duration.ofSeconds(6));
        AlertDialog again = (AlertDialog) dialog(app.dialog.ConfirmDialog.class).getDialog();
        assertTrue(text(again, R.id.textView33).startsWith("Incar no longer exists"));
        // The real secret is restored, and only the next image POST is refused, so the second try
        // shows the server's text and the third succeeds.
        server.updateVehicle(car, "{\"secret\":\"" + key + "\"}");
        server.refuseNext("POST /v1/tire/image", 400, "Upload paused: try again, please");
        confirm(BUTTON_POSITIVE);   // upload again: the whole message is shown
        idle(Duration.ofSeconds(6));
        again = (AlertDialog) dialog(app.dialog.ConfirmDialog.class).getDialog();
        assertTrue(text(again, R.id.textView33).startsWith("Upload paused: try again, please\n"));
        confirm(BUTTON_POSITIVE);
        String url = "PROFILE_IMAGE_URL" + car;
        // Success is seen when a URL preference exists for the vehicle and the stored image name
        // no longer begins with the vehicle id.
        waitFor(() -> !app().getStringPreference(url, "").isEmpty() && !app().getStringPreference("PROFILE_IMAGE" + car, "").startsWith(car));
        assertEquals(server.vehicle(car).get("image").getAsString(), app().getStringPreference(url, ""));
        // The local copy lives in external files under the stored name plus .png.
        File stored = new File(app().getExternalFilesDir(null), app().getStringPreference("PROFILE_IMAGE" + car, "") + ".png");
        assertTrue(stored.exists());

        assertTrue(stored.delete());   // as on a new phone: the name is known, the file is not
        settings = reopen();
        // Up to 100 rounds of 250 ms simulated time plus 20 ms real sleep give the image
        // download's background work real time to finish and the file to appear.
        for (int i = 0; i < 100 && !stored.exists(); i++) {
            idle(Duration.ofMillis(250));   // Picasso hands its results on in batches, after a delay
            Thread.sleep(20);
        }
        assertTrue(stored.exists());
        screenshotPage(settings, "vehicle-settings-photo");
    }

    @Test
    public void mileageIsUpdated() throws Exception {
        // With this preference on, the screen shows the mileage section.
        app().putBooleanPreference("MILEAGE_CHECKING", true);
        NewVehicleSettingActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.mileageLayout).getVisibility());
        settings.findViewById(R.id.checkMileageButton).performClick();
        AlertDialog input = (AlertDialog) dialog(MileageDialog.class).getDialog();
        ((EditText) input.findViewById(R.id.editText4)).setText("1234.5");
        screenshot(input.getWindow().getDecorView(), "vehicle-settings-mileage-dialog");
        press(input, BUTTON_POSITIVE);
        confirm(BUTTON_POSITIVE);
        waitFor(() -> server.vehicle(car).get("currentMileage").getAsLong() == 1234500);
        waitFor(() -> text(settings, R.id.textCurrentMileage).equals("1234.5 kilometre(s)"));
        // A last-update time is stored per vehicle after a mileage post.
        assertNotNull(app().getStringPreference(car + "MILEAGE_UPDATE", null));
        waitFor(() -> InCar.getInstance(car).getCurrentMileage() == 1234500);   // the reloaded list, which the GPS adds to
        settings.findViewById(R.id.checkMileageButton).performClick();   // the value shown again is taken as it is
        input = (AlertDialog) dialog(MileageDialog.class).getDialog();
        // The dialog shows the current value with two decimals, and confirming it unchanged must
        // be accepted.
        assertEquals("1234.50", ((EditText) input.findViewById(R.id.editText4)).getText().toString());
        press(input, BUTTON_POSITIVE);
        confirm(BUTTON_POSITIVE);
        // All posts must finish before the drive begins, so no late answer overwrites the tracked
        // figures.
        waitFor(() -> requestsInFlight() == 0);

        // The drive: the GPS tracks 1.1 km, and the unit in the car is seen a minute after the last post.
        startedService();
        assertTrue(MileageHelper.tracking);
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The two fixes lie 0.01 degree of latitude apart, about 1.1 km, and are one minute
            // apart in time.
            fix.setLatitude(3.1390 + i * 0.01);
            fix.setLongitude(101.6869);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis() + i * 60000);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
            idle(Duration.ofSeconds(3));
        }
        // The last-update time, in epoch seconds, is set 120 seconds in the past so the next check
        // treats the tracked distance as due for posting.
        app().putStringPreference(car + "MILEAGE_UPDATE", String.valueOf(System.currentTimeMillis() / 1000 - 120));
        idle(Duration.ofSeconds(3));
        // Both the trip total and the running mileage grow by the tracked 1.1 km: 1234.5 plus 1.1
        // gives 1235.6.
        assertEquals("1.1 kilometre(s)", text(settings, R.id.textCurrentTotal));
        assertEquals("1235.6 kilometre(s)", text(settings, R.id.textCurrentMileage));
        // The server's total uses the same thousandfold scale as currentMileage, so about 1.112 km
        // arrives as 1112.
        waitFor(() -> server.vehicle(car).get("totalMileage").getAsLong() == 1112);
        // Switching the distance unit preference makes the reopened screen show miles.
        app().putStringPreference("DISTANCE_UNIT", "mile");
        assertEquals("767.9 mile(s)", text(reopen(), R.id.textCurrentMileage));   // 1235.6 km
    }

    @Test
    public void serviceIsAddedEditedRemindedAndDeleted() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // Robolectric's clock starts at the wall clock's time
        // Exact alarms are allowed, and auto-schedule fires them as simulated time passes, so the
        // reminder can fire during the idle later on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowAlarmManager.setAutoSchedule(true);
        NewVehicleSettingActivity settings = openSettings();
        settings.findViewById(R.id.addServiceButton).performClick();
        AlertDialog add = (AlertDialog) dialog(AddServiceDialog.class).getDialog();
        type(add, R.id.item_name, "Engine oil");
        type(add, R.id.item_brand, "Castrol");
        Calendar due = Calendar.getInstance();
        // The service falls due ten minutes from now.
        due.add(Calendar.MINUTE, 10);
        add.findViewById(R.id.due_date_btn).performClick();
        // The due-date button opens a date dialog; confirming it opens a time dialog next.
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        press(date, BUTTON_POSITIVE);
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker clock = time.findViewById(R.id.time_picker);
        clock.setHour(due.get(Calendar.HOUR_OF_DAY));
        clock.setMinute(due.get(Calendar.MINUTE));
        press(time, BUTTON_POSITIVE);
        // Turns the reminder on, so saving also schedules an alarm for the due time.
        add.findViewById(R.id.switch_reminder).performClick();
        screenshot(add.getWindow().getDecorView(), "vehicle-settings-add-service");
        add.findViewById(R.id.trove_save_button).performClick();
        RecyclerView list = settings.findViewById(R.id.serviceList);
        waitFor(() -> list.getChildCount() == 1);
        JsonObject stored = server.services(car).get(0);
        assertEquals("Engine oil", stored.get("item").getAsString());
        // next_service is in epoch seconds with the seconds of the minute dropped, for example
        // 1700000123456 ms becomes 28333335 minutes, that is 1700000100.
        assertEquals(due.getTimeInMillis() / 60000 * 60, stored.get("next_service").getAsLong());

        // A long press opens the item's menu: entry 0 edits, entry 1 deletes.
        list.getChildAt(0).findViewById(R.id.rlServiceItem).performLongClick();
        choose(0);   // edit
        AlertDialog edit = (AlertDialog) dialog(AddServiceDialog.class).getDialog();
        type(edit, R.id.item_name, "Engine oil 5W-30");
        edit.findViewById(R.id.trove_save_button).performClick();
        waitFor(() -> server.services(car).get(0).get("item").getAsString().equals("Engine oil 5W-30"));
        waitFor(() -> text(list.getChildAt(0), R.id.tvServiceName).equals("Engine oil 5W-30"));
        screenshotPage(settings, "vehicle-settings-services");

        // Eleven simulated minutes pass the ten-minute due time, so the alarm fires and posts the
        // notification.
        idle(Duration.ofMinutes(11));   // the due time comes
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Family car (" + car + ") Service reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The due time falls today, so the text ends in Today.
        assertEquals("Engine oil 5W-30 is due Today", reminder.extras.getString(Notification.EXTRA_TEXT));

        list.getChildAt(0).findViewById(R.id.rlServiceItem).performLongClick();
        choose(1);   // delete
        confirm(BUTTON_POSITIVE);
        waitFor(() -> server.services(car).isEmpty() && list.getAdapter().getItemCount() == 0);
        assertTrue(Service.getServiceList().isEmpty());
        // Deleting must also empty the in-memory service list and cancel the alarm, which leaves
        // nothing scheduled.
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void sharedVehicleReachesTheShareeUntilRemoved() throws Exception {
        NewVehicleSettingActivity settings = openSettings();
        settings.findViewById(R.id.shareButton).performClick();
        Intent chooser = nextStarted();
        // Sharing starts a chooser that wraps the ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link is the message from its first http to the end, and it must equal the vehicle's
        // invitation key.
        String link = message.substring(message.indexOf("http"));
        assertEquals(server.vehicle(car).get("invitation_key").getAsString(), link);

        // The friend signs in and opens the link: the app joins the share (/v1/fobo-share, action 1).
        String friend = "friend" + run + "@example.com";
        signInThroughScreen(friend);
        // The one-slot array lets the anonymous callback hand a value to the polling lambda;
        // success stores the airpair, and failure stores the error message.
        String[] joined = new String[1];
        DocumentHelper.saveShare(link, friend, true, new DocumentHelper.MapResultCallback() {
            public void onDataLoaded(java.util.Map result) { joined[0] = (String) result.get("airpair"); }
            public void onError(String message) { joined[0] = message; }
            public void onNoInternetConnection() { }
            public void onCancel() { }
        });
        waitFor(() -> joined[0] != null);
        assertEquals(car, joined[0]);
        View page = firstVehiclePage();
        // the page redraws when the friend's vehicle list arrives
        waitFor(() -> page.findViewById(R.id.iv_is_sharee).getVisibility() == View.VISIBLE);
        assertFalse(page.findViewById(R.id.btn_edit).isEnabled());   // read-only for the sharee

        // The owner removes the friend on the settings screen.
        logIn(email);
        firstVehiclePage();
        settings = reopen();
        ViewGroup sharees = settings.findViewById(R.id.shareeContainer);
        assertEquals(friend, text(sharees.getChildAt(0), R.id.shareeText));
        sharees.getChildAt(0).findViewById(R.id.deleteShareeButton).performClick();
        confirm(BUTTON_POSITIVE);
        // The row goes away once the server confirmed the removal, and then the server record's
        // sharee array is checked as empty.
        waitFor(() -> sharees.getChildCount() == 0);
        assertEquals(0, server.vehicle(car).getAsJsonArray("sharees").size());

        logIn(friend);
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        ViewPager2 pages = home.findViewById(R.id.vp_incar);
        // The adapter must exist and every request must have finished; then two more seconds let
        // the pages settle before counting.
        waitFor(() -> pages.getAdapter() != null && requestsInFlight() == 0);   // the friend's vehicle list is in
        idle(Duration.ofSeconds(2));
        assertEquals(1, pages.getAdapter().getItemCount());   // only the page that adds a vehicle
        // The in-memory vehicle list is empty as well as the pager, so the removed share left
        // nothing behind.
        assertTrue(InCar.getIncarList().isEmpty());
    }
}
