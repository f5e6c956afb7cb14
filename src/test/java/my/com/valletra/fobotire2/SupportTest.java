/*
 * Drives the support screens under Robolectric as a signed-in user, checking three flows. In the
 * first, a ticket gets a gallery photo, its attachment upload is refused once and retried, the
 * server answers it, and the user replies in the case thread. In the second, feedback text is
 * sent, and the device's CSV logs are bundled into a zip with a message file. In the third, FAQ
 * rows, links and a bottom-navigation tab start their target screens. Each test signs in first,
 * builds activities itself, hands started intents and results on by hand, and polls with waitFor
 * until asynchronous server answers reach the views.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.time.Duration;

import app.dialog.InputDialog;
import app.dialog.ReportIssueDialog;
import app.dialog.TitledMessageDialog;
import my.com.valletra.fobotire2.activities.ImagePickerActivity;
import my.com.valletra.fobotire2.activities.ProfileActivity;
import my.com.valletra.fobotire2.activities.SupportActivity;
import my.com.valletra.fobotire2.activities.SupportCaseActivity;

/** The support screens' jobs, from a signed-in start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportTest extends SettingsTestBase {

    /** Fills the report dialog shown now and sends it. */
    private static ReportIssueDialog report(String title, String description) {
        // The dialog must already be on screen; the helper looks it up by class and fills its own
        // fields, so callers can then press send on the returned dialog.
        ReportIssueDialog report = (ReportIssueDialog) dialog(ReportIssueDialog.class);
        Dialog d = report.getDialog();
        // A null title leaves the title field untouched, as the reply inside a case thread does,
        // where only a description is sent.
        if (title != null) ((EditText) d.findViewById(R.id.etRTitle)).setText(title);
        ((EditText) d.findViewById(R.id.etRDes)).setText(description);
        return report;
    }

    @Test
    public void ticketWithImageIsCreatedAnsweredAndReadBack() throws Exception {
        // Every flow here needs a signed-in account, because tickets and feedback are filed under
        // this email on the server.
        signInThroughScreen("help@example.com");
        // Both permissions are granted up front so the attach button goes straight to the
        // camera-or-gallery choice instead of a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.composeButton).performClick();
        ReportIssueDialog report = report("Sensor lost", "The front left sensor stopped");

        // Attach: the picker offers camera or gallery; the gallery hands back a photo.
        report.getDialog().findViewById(R.id.btnAttacthImg).performClick();
        // The choice list is shown asynchronously, so the test waits until an AppCompat
        // AlertDialog is both latest and showing before touching its list.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry, the gallery.
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent pick = nextStarted();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is built from the exact intent the support screen started, so it sees the
        // same extras.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        File photo = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 PNG is written, because the attachment path reads the file back from
            // the returned URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's own outgoing request (the gallery) is answered with RESULT_OK and the file
        // URI; the picker is expected to finish with its own result.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // Robolectric matches results by the started intent, so the picker's result code and data
        // are delivered against pick, the intent the support screen launched.
        shadowOf(support).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Six simulated seconds let the attachment be processed before its generated name is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TextView fileName = report.getDialog().findViewById(R.id.fileNameView);
        assertTrue(fileName.getText().toString().startsWith("ft2case_"));
        screenshot(report.getDialog().getWindow().getDecorView(), "support-report-dialog");
        // Only the next attachment POST fails, with status 400, so the message shown is the
        // server's text, and the retry after confirming goes through.
        server.refuseNext("POST /v1/support-attachment", 400, "Upload paused: try again, please");
        report.getDialog().findViewById(R.id.btnSend).performClick();
        android.app.AlertDialog refused = (android.app.AlertDialog) dialog(app.dialog.ConfirmDialog.class).getDialog();
        // The dialog shows the server message followed by a newline and further text, so only the
        // prefix is compared.
        assertTrue(((TextView) refused.findViewById(R.id.textView33)).getText().toString().startsWith("Upload paused: try again, please\n"));
        confirm(DialogInterface.BUTTON_POSITIVE);   // retry

        RecyclerView cases = support.findViewById(R.id.caseList);
        // The adapter count and the laid-out child count are both checked, so the row exists as a
        // clickable view, not only as data.
        waitFor(() -> cases.getAdapter().getItemCount() == 1 && cases.getChildCount() == 1);
        screenshot(support, "support-tickets");

        // The answer is queued before the case is opened, so the thread loads with two entries:
        // the user's message and the reply.
        server.answerSupport("help@example.com", "Sensor lost", "Please pair it again");
        cases.getChildAt(0).performClick();
        Intent open = nextStarted();
        assertEquals(SupportCaseActivity.class.getName(), open.getComponent().getClassName());
        SupportCaseActivity thread = Robolectric.buildActivity(SupportCaseActivity.class, open).setup().get();
        RecyclerView logs = thread.findViewById(R.id.log_list);
        waitFor(() -> logs.getChildCount() == 2);
        // The user's own messages sit on the right-hand views and the support answer on the
        // left-hand ones; the first row also shows the attached image.
        assertEquals("The front left sensor stopped", ((TextView) logs.getChildAt(0).findViewById(R.id.tvRightContent)).getText().toString());
        assertEquals(View.VISIBLE, logs.getChildAt(0).findViewById(R.id.ivRightAttachment).getVisibility());
        assertEquals("Please pair it again", ((TextView) logs.getChildAt(1).findViewById(R.id.tvLeftContent)).getText().toString());

        thread.findViewById(R.id.report_issue_btn).performClick();
        report(null, "Done, thank you").getDialog().findViewById(R.id.btnSend).performClick();
        // The third row may lie below the visible area, so the test waits on the adapter count
        // rather than on the children.
        waitFor(() -> logs.getAdapter().getItemCount() == 3);
        screenshot(thread, "support-thread");
        // Scrolling to position 2 and waiting for the layout manager to bind that position is
        // needed before its text can be read.
        logs.scrollToPosition(2);
        waitFor(() -> logs.getLayoutManager().findViewByPosition(2) != null);
        assertEquals("Done, thank you", ((TextView) logs.getLayoutManager().findViewByPosition(2).findViewById(R.id.tvRightContent)).getText().toString());
    }

    @Test
    public void feedbackWithLogsIsUploaded() throws Exception {
        signInThroughScreen("feedback@example.com");
        // Two small CSV logs are placed in the app's external files directory, each holding a
        // header and one row, so the feedback zip has something to bundle.
        for (String name : new String[]{"midget_log.csv", "battery_log.csv"}) {
            try (FileWriter out = new FileWriter(new File(app().getExternalFilesDir(null), name))) {
                out.write("time,value\n1700000000,1\n");
            }
        }
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The attach button opens an InputDialog for the feedback text, and button6 sends it.
        support.findViewById(R.id.attachButton).performClick();
        InputDialog input = (InputDialog) dialog(InputDialog.class);
        ((EditText) input.getDialog().findViewById(R.id.editText)).setText("Le capteur est très lent");
        screenshot(input.getDialog().getWindow().getDecorView(), "support-feedback-dialog");
        input.getDialog().findViewById(R.id.button6).performClick();

        TitledMessageDialog done = (TitledMessageDialog) dialog(TitledMessageDialog.class);
        screenshot(done.getDialog().getWindow().getDecorView(), "support-feedback-sent");
        // The first system-log upload of kind feedback is taken from the server's record; get()
        // fails the test if there is none.
        JsonObject upload = server.systemLogs().stream().filter(l -> l.get("kind").getAsString().equals("feedback")).findFirst().get();
        assertEquals("feedback@example.com", upload.get("email").getAsString());
        assertEquals("", upload.get("message").getAsString());   // not plain Latin: it travels in feedbackMsg.csv
        List<String> entries = new ArrayList<>();
        // The zip is read back from the external files directory, with entry names collected in
        // stored order.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(app().getExternalFilesDir(null), "feedback.zip")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) entries.add(e.getName());
        }
        // The order is the two logs as written, then the message file last.
        assertEquals(Arrays.asList("midget_log.csv", "battery_log.csv", "feedbackMsg.csv"), entries);
    }

    @Test
    public void faqLinksAndTabsOpenTheirTargets() {
        signInThroughScreen("faq@example.com");
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        RecyclerView faq = support.findViewById(R.id.faqList);
        // The first FAQ row starts an intent whose data is the connect-to-sensor link string.
        faq.getChildAt(0).performClick();
        assertEquals(support.getString(R.string.how_to_connect_to_tire_sensor_link), nextStarted().getDataString());
        support.findViewById(R.id.link2).performClick();
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(support.getString(R.string.link2), web.getDataString());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((BottomNavigationView) profile.findViewById(R.id.new_bottom_navigation)).setSelectedItemId(R.id.navigation_search);
        assertEquals(SupportActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }
}
