/*
 * Runs the support screen. It shows a fixed FAQ list and two links opened in a browser, and the
 * user's ticket list loaded from the server. A compose flow saves a ticket and may upload a PNG
 * attachment. Each upload gets an UploadResponseHandler, whose dialogs call back into reloadCases
 * and uploadAttachment. A feedback flow runs in a fixed order: email check, server time fetch,
 * collectFeedbackLogs, zipFeedbackFiles, sendFeedbackReport, uploadFeedback. appToken and
 * appVersion are read once in onCreate and used by the upload and the report.
 */
package my.com.valletra.fobotire2.activities;

import app.dialog.InputDialog;
import app.dialog.ReportIssueDialog;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.CipherHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.FeedbackHelper;
import app.document.ImageUploader;
import app.document.ProgressTracker;
import app.document.ToastHelper;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.adapters.SupportCaseAdapter;
import my.com.valletra.fobotire2.adapters.SupportFaqAdapter;
import my.com.valletra.fobotire2.models.Support;

/**
 * The activity itself is the click listener for the two link buttons and the toolbar back button;
 * the attach and compose buttons get their own listeners in onCreate.
 */
public class SupportActivity extends FoboBaseActivity implements View.OnClickListener {

    private final static String TAG = "SupportActivity";
    /**
     * Read from preferences in onCreate and empty when no token is stored; uploadAttachment passes
     * it to ImageUploader unchanged.
     */
    private String appToken;
    private ImageButton attachButton, composeButton;
    /**
     * Stays empty if the package lookup at the end of onCreate fails, so the report's version
     * label then ends in a bare v.
     */
    private String appVersion = "";

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each link button opens the URL held in the string resource of the same name.
        if (id == R.id.link1)
            openUrl(getString(R.string.link1));
        else if (id == R.id.link2)
            openUrl(getString(R.string.link2));
        else if (id == R.id.backButton) {
            // CLEAR_TOP closes any activities above an existing main screen in the task rather
            // than stacking a new copy on top.
            Intent nextIntent = new Intent(this, FoboMainActivity.class);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(nextIntent);
            // This screen slides out to the right while the main screen stays still.
            overridePendingTransition(R.anim.no_movement, R.anim.slide_out_right);
        }
    }

    /**
     * After each reload, exactly one of caseList and emptyView is visible.
     */
    private RecyclerView caseList;
    private TextView emptyView;
    private List cases = new ArrayList();
    /**
     * Created with an empty list in onCreate and given Support.listby() whenever a reload finds
     * tickets.
     */
    private SupportCaseAdapter caseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // The root view takes the theme's background colour and later receives the window insets
        // as padding.
        View view = findViewById(R.id.activity_support);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.background, typedValue, true); // resolve the theme's background attribute
        view.setBackgroundColor(typedValue.data); // data is the resolved colour value

        Window window = getWindow();
        // Passing false asks for light status-bar icons rather than dark ones.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyWindowInsets(v, insets));

        Toolbar toolbarTop = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbarTop);
        TextView mTitle = toolbarTop.findViewById(R.id.toolbar_title);
        ImageButton backButton = toolbarTop.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        mTitle.setText(getString(R.string.section_support));
        // Clear the title of the support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle("");

        // An empty default means a missing token is stored here as an empty string.
        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        attachButton = findViewById(R.id.attachButton);
        composeButton = findViewById(R.id.composeButton);
        AppCompatButton link1 = findViewById(R.id.link1);
        AppCompatButton link2 = findViewById(R.id.link2);
        emptyView = findViewById(R.id.emptyView);

        link1.setOnClickListener(this);
        link2.setOnClickListener(this);

        // Each FAQ row is a map with an item title and a url, built from string resources. There
        // are three fixed rows, and tapping one passes its url to openUrl.
        List<HashMap<String, String>> utterances = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        HashMap<String, String> map1 = new HashMap<>();
        map1.put("item", getString(R.string.how_to_connect_to_tire_sensor));
        map1.put("url", getString(R.string.how_to_connect_to_tire_sensor_link));
        utterances.add(map1);
        map = new HashMap<>();
        map.put("item", getString(R.string.why_tire_sensor_cannot_be_paired_to_the_app));
        map.put("url", getString(R.string.why_tire_sensor_cannot_be_paired_to_the_app_link));
        utterances.add(map);
        map = new HashMap<>();
        map.put("item", getString(R.string.how_to_check_for_tire_pressure_dropping_alerts_from_the_app));
        map.put("url", getString(R.string.how_to_check_for_tire_pressure_dropping_alerts_from_the_app_link));
        utterances.add(map);

        SupportFaqAdapter whatsHotAdapter = new SupportFaqAdapter(
                this, utterances, new SupportFaqAdapter.FaqClickListener() {
            @Override
            public void onFaqClicked(String url) {
                openUrl(url);
            }
        });

        RecyclerView faqList = findViewById(R.id.faqList);
        faqList.setLayoutManager(new LinearLayoutManager(this));
        faqList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        faqList.setItemAnimator(new DefaultItemAnimator());
        faqList.setAdapter(whatsHotAdapter);
        whatsHotAdapter.notifyDataSetChanged();

        // The ticket adapter starts empty; reloadCases fills it once the server's list arrives.
        caseAdapter = new SupportCaseAdapter(this, new ArrayList<>());
        caseList = findViewById(R.id.caseList);
        caseList.setLayoutManager(new LinearLayoutManager(this));
        caseList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        caseList.setItemAnimator(new DefaultItemAnimator());
        caseList.setAdapter(caseAdapter);
        caseAdapter.notifyDataSetChanged();

        // Fetches tickets at start. The list stays empty until the callback runs.
        reloadCases();

        // Opens the feedback dialog that asks for an email and a message, and then starts log
        // collection.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.showFeedbackDialog(
                        SupportActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do Nothing
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DialogManager.dismissFeedbackDialog();
                            }
                        },
                        new InputDialog.InputListener() {
                            @Override
                            public void onInput(String email, String message) {
                                // The check runs on whichever activity is current; if there is
                                // none, the input is dropped without any message.
                                if (FoboApplication.instance.getCurrentActivity() != null) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (email.equals("")) {
                                                ToastHelper.showToast(
                                                        FoboApplication.instance.getApplicationContext(),
                                                        getString(R.string.validation_email_required), false);
                                            } else if (!isValidEmail(email.replace(" ", ""))) {
                                                ToastHelper.showToast(
                                                        FoboApplication.instance.getApplicationContext(),
                                                        getString(R.string.there_seems_to_be_a_problem_with_your_email), false);
                                            } else {
                                                // The loading dialog stays up until showMessage or
                                                // the success branch in uploadFeedback closes it.
                                                DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(),
                                                        getString(R.string.processing), getString(R.string.please_wait));
                                                // The server time is later encrypted into the
                                                // report. Log collection is posted onto the UI
                                                // thread of the activity that is current when the
                                                // time arrives.
                                                FeedbackHelper.getServerTime(FoboApplication.instance, new FeedbackHelper.TimeCallback() {
                                                    @Override
                                                    public void onTime(int serverTime) {
                                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                collectFeedbackLogs(email, message, serverTime);
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        });

        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On submit, a Support with the title and content is saved. The returned ids then
                // drive the attachment upload, if there is one.
                DialogManager.showReportIssueDialog(SupportActivity.this,
                        "", false, new ReportIssueDialog.ReportListener() {
                            @Override
                            public void onCancel() {
                                Log.e(TAG, "onCancel: ");
                            }

                            @Override
                            public void onSubmit(String title, String content, boolean hasAttachment, String attachmentName) {
                                Log.e(TAG, "onSend: " + title +
                                        ", content = " + content +
                                        ", hasAttachment = " + hasAttachment +
                                        ", attachmentName = " + attachmentName);
                                Support support = new Support();
                                support.setTitle(title);
                                support.setContent(content);
                                DialogManager.showLoadingDialog(SupportActivity.this,
                                        getString(R.string.processing),
                                        getString(R.string.please_wait));
                                DocumentHelper.saveSupport(support, false, new DocumentHelper.PairCallback() {
                                    @Override
                                    public void onFailure(String message) {
                                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                                                getString(R.string.attention),
                                                message, null);
                                    }

                                    @Override
                                    public void onPairReceived(String supportId, String logId) {
                                        Log.e(TAG, "saveSupport: onSuccess: supportId = " + supportId +
                                                ", logId = " + logId +
                                                ", hasAttachment = " + hasAttachment);
                                        // With an attachment, the loading dialog stays open and
                                        // the upload handler's outcome step closes it. Without
                                        // one, the tickets are reloaded and the dialog is closed
                                        // here.
                                        if (hasAttachment) {
                                            // Note the argument order: logId comes before
                                            // supportId, matching uploadAttachment's parameters.
                                            uploadAttachment(logId, supportId, attachmentName);
                                        } else {
                                            // refresh tickets
                                            reloadCases();
                                            DialogManager.dismissLoadingDialog();
                                        }
                                    }

                                    @Override
                                    public void onNoInternetConnection() {
                                        String message = FoboApplication.instance.getString(R.string.ensure_internet_connection);
                                        DialogManager.showInfoWarningDialog(SupportActivity.this,
                                                getString(R.string.error),
                                                message, null);
                                    }
                                });
                            }
                        });
            }
        });

        /* set the theme icon depending on what was chosen before in settings */
        if (!FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false)) { // if day mode
            ImageView themeIcon = findViewById(R.id.themeIcon);
            // Only ids 0, 1 and 2 set an icon, and any other value keeps the layout's image. In
            // night mode this block is skipped entirely.
            int theme = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            switch (theme) {
                case 0:
                    themeIcon.setImageResource(R.drawable.rainbow_gradient);
                    break;
                case 1:
                    themeIcon.setImageResource(R.drawable.red_black);
                    break;
                case 2:
                    themeIcon.setImageResource(R.drawable.blue_yellow);
                    break;
                default:
                    break;
            }
        }

        /* initialize the Bottom Navigation View for navigation */
        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav_view_kop);
        bottomNav.setItemIconTintList(null);  // allows original icon colors to be applied
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        int itemId = item.getItemId(); // listener for Bottom Nav buttons
                        // Home finishes this screen and records _HOMEPAGE_IS_ACTIVE as true, the
                        // same flag that onBackPressed sets.
                        if (itemId == R.id.navigation_home) {
                            finish(); // finish active activity
                            overridePendingTransition(R.anim.slide_out_right, R.anim.no_movement);
                            FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
                            return true;
                        } else if (itemId == R.id.navigation_profile) {
                            // Profile replaces this screen with ProfileActivity, using the current
                            // activity as the intent's context.
                            finish();
                            Intent nextIntent = new Intent(FoboApplication.instance.getCurrentActivity(), ProfileActivity.class);
                            startActivity(nextIntent); // go to profile activity
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right); // animate the next page - slide in to the right
                            return true;
                        }
                        // Selecting navigation_search is accepted with no action. Any other id
                        // returns false, so the item is not shown as selected.
                        return itemId == R.id.navigation_search;
                    }
                }
        );

        try {
            // versionName feeds the version label in sendFeedbackReport; if the lookup fails,
            // appVersion keeps its empty default.
            appVersion = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the ticket list from the server, whatever the server type: the screen's own
     * tickets are listed on every server. The upload dialogs also call this after each outcome.
     */
    final void reloadCases(){
        // load the list of support tickets
            DocumentHelper.getSupportList(new DocumentHelper.SimpleCallback() {
                @Override
                public void onComplete() {
                    // An empty list shows emptyView and hides caseList, but leaves the adapter's
                    // old rows in place. Otherwise the list is shown and the adapter gets the
                    // fresh tickets.
                    if (Support.listby().isEmpty()) {
                        if (Support.listby().size() > 0) {
                            Log.e(TAG, "onUpdate: support list exist");
                            emptyView.setVisibility(View.GONE);
                            caseList.setVisibility(View.VISIBLE);
                            caseAdapter.updateCases(Support.listby());
                        } else {
                            Log.e(TAG, "onUpdate: support list empty");
                            emptyView.setVisibility(View.VISIBLE);
                            caseList.setVisibility(View.GONE);
                        }
                    } else {
                        Log.e(TAG, "onUpdate: support list exist");
                        emptyView.setVisibility(View.GONE);
                        caseList.setVisibility(View.VISIBLE);
                        caseAdapter.updateCases(Support.listby());
                    }
                }
            });

    }
    @Override
    public void onBackPressed() {
        // The flag is written after the base class has handled back, which by default finishes
        // this screen.
        super.onBackPressed();
        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
    }

    private void openUrl(final String source) {
        ApiClient.prepareDefault(FoboApplication.instance.getApplicationContext());

        Uri uri = Uri.parse(source);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Chrome is tried first. If that throws ActivityNotFoundException, the same intent is sent
        // with no package so the system picks a handler.
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            intent.setPackage(null);
            startActivity(intent);
        }

    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // Pad the view by the system bar and display cutout insets on every side.
        Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Returning CONSUMED keeps the insets from reaching child views, so they are not padded a
        // second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like back, so it also sets the home flag.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the loading dialog first, then shows the text in a warning dialog on the current
     * activity. It is used for every feedback outcome except a 200 reply.
     */
    private void showMessage(String message) {
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                getString(R.string.attention), message, null);
    }

    private void sendFeedbackReport(final String message, final int serverTime, final String email_address) {
        // The server time's decimal text is encrypted and then hex-encoded. For example, 12345 is
        // encrypted as the five bytes of "12345".
        final String encryptGcm = BleUtils.toHex(CipherHelper.encryptGcm(String.valueOf(serverTime).getBytes()));

        // A device whose codename is "Baklava" is reported as 16. Every other device uses the
        // major part of Build.VERSION.RELEASE parsed as an integer.
        final int VERSION = (Objects.equals(Build.VERSION.CODENAME, "Baklava")) ? 16 : Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);

        // For a release of 14.0.1, this reads "<device name> - Android 14".
        final String deviceModel = FoboBaseActivity.getDeviceName() + " - Android " + VERSION;
        // A fixed app prefix followed by appVersion, so a versionName of 2.3 gives a label ending
        // in "v2.3".
        final String version = "Fobo Tire 2 - v" + appVersion;

        uploadFeedback(message, version, deviceModel, encryptGcm, email_address);
    }

    private void uploadFeedback(final String message, String version, String deviceModel, String encryptGcm, String email_address) {
        // The archive name matches the feedback.zip that zipFeedbackFiles writes in the external
        // files directory.
        FeedbackHelper.sendFeedback(FoboApplication.instance, email_address,
                "feedback", "feedback.zip",
                message, version, deviceModel, encryptGcm,
                new FeedbackHelper.FeedbackCallback() {
                    @Override
                    public void onResult(final int responseCode) {
                        // The result is shown on the current activity's UI thread, which may not
                        // be this activity.
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Only 200 counts as success. 400 shows its own message, while
                                // 503, 403 and 406 share the failure text. Any other code, such as
                                // 500, is formatted into the default message's placeholder.
                                switch (responseCode) {
                                    case HttpURLConnection.HTTP_BAD_REQUEST:
                                        showMessage(getString(R.string.feedback_uploaded_successful_bad_request));
                                        break;
                                    case HttpURLConnection.HTTP_UNAVAILABLE:
                                        showMessage(getString(R.string.feedback_upload_failed));
                                        break;
                                    case HttpURLConnection.HTTP_FORBIDDEN:
                                        showMessage(getString(R.string.feedback_upload_failed));
                                        break;
                                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                                        showMessage(getString(R.string.feedback_upload_failed));
                                        break;
                                    case HttpURLConnection.HTTP_OK:
                                        DialogManager.dismissLoadingDialog();
                                        DialogManager.showInfoWarningDialog(SupportActivity.this,
                                                getString(R.string.success), getString(R.string.feedback_uploaded_successful), null);
                                        break;
                                    default:
                                        showMessage(String.format(getString(R.string.feedback_uploaded_successful_default), responseCode));
                                        break;
                                }

                            }
                        });

                    }

                    @Override
                    public void onNoInternetConnection() {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(getString(R.string.ensure_internet_connection));
                            }
                        });
                    }
                });
    }

    public void collectFeedbackLogs(final String email_address, final String message, final int serverTime) {
        // Every file used here lives in the app's external files directory.
        File feed_back_file = new File(FoboApplication.instance.getExternalFilesDir(null), "feedback.zip");
        File midget_log_file = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
        File error_log_file = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.csv");
        File battery_log_file = new File(FoboApplication.instance.getExternalFilesDir(null), "battery_log.csv");
        File feedbackMsg_file = new File(FoboApplication.instance.getExternalFilesDir(null), "feedbackMsg.csv");
        List feedback = new ArrayList();
        // Feedback is sent only when the midget log or the error log exists. A battery log on its
        // own leads to the no-files message instead.
        if (midget_log_file.exists() || error_log_file.exists()) {
            // Any old archive and old message file are removed before the new ones are built.
            if (feed_back_file.exists()) {
                feed_back_file.delete();
            }

            if (feedbackMsg_file.exists()) {
                feedbackMsg_file.delete();
            }

            if (midget_log_file.exists())
                feedback.add("midget_log.csv");

            if (error_log_file.exists())
                feedback.add("errorLog.csv");

            if (battery_log_file.exists())
                feedback.add("battery_log.csv");

            String modMessage = message;
            // A message with any character outside Basic Latin is saved to a file and zipped, if
            // that file now exists, and the text sent becomes empty. For example, "café" goes into
            // the file while "cafe" would go as text.
            if (!isBasicLatin(modMessage)) {
                ProgressTracker.saveFeedbackMessage(modMessage);
                if (feedbackMsg_file.exists())
                    feedback.add("feedbackMsg.csv");
                modMessage = "";
            }

            // The send is triggered from inside zipping, so the report goes out even when zipping
            // fails.
            zipFeedbackFiles(feedback, modMessage, serverTime, email_address);

        } else {
            showMessage(getString(R.string.zip_no_files));
        }
    }

    public void zipFeedbackFiles(List feedbackFiles, final String message, final int serverTime, final String email_address) {
        FileOutputStream dest = null;
        try {
            String zipFile = "feedback.zip";
            // Opening the output stream overwrites any existing archive.
            dest = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), zipFile));
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            // Each listed file becomes one top-level entry named after the file, copied in
            // 4096-byte blocks.
            for (String file : (List<String>) feedbackFiles) {
                File feedback = new File(FoboApplication.instance.getExternalFilesDir(null), file);
                FileInputStream fi = new FileInputStream(feedback);
                out.putNextEntry(new ZipEntry(feedback.getName()));
                int count;
                byte[] bytearr = new byte[4096];
                while ((count = fi.read(bytearr)) != -1) {
                    out.write(bytearr, 0, count);
                }
                out.flush();
                fi.close();
            }
            // Closing the zip stream writes the archive's index. dest is closed again in finally
            // for the failure paths where out was never closed.
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The error dialog shows the exception's text when there is one, and a generic
            // file-missing message otherwise.
            if (e.getMessage() != null && !e.getMessage().equals(""))
                showMessage(e.getMessage());
            else
                showMessage(getString(R.string.file_missing));
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null && !e.getMessage().equals(""))
                showMessage(e.getMessage());
            else
                showMessage(getString(R.string.file_missing));
        } finally {
            // Close the FileOutputStream of feedback zip file
            if (dest != null) {
                try {
                    dest.close();
                } catch (Exception e2) {
                    // ignore failure to close
                }
            }
            // Sending from finally means it runs after an error dialog too, so the upload's result
            // dialog can follow one shown by showMessage.
            sendFeedbackReport(message, serverTime, email_address);
        }

    }

    /**
     * Each call makes a new handler holding the three ids, so a retry from its dialogs uploads the
     * same attachment with a fresh handler. The file sent is attachmentName plus .png.
     */
    final void uploadAttachment(final String logId, final String supportId, final String attachmentName) {
        ImageUploader.UploadCallback callback = new UploadResponseHandler(this, logId, supportId, attachmentName);
        ImageUploader.uploadAttachment(this, appToken, logId, supportId, attachmentName, attachmentName + ".png", callback);
    }

    /**
     * @param str the string to check
     * @return whether the string is entirely made of the Basic Latin alphabet characters
     */
    public boolean isBasicLatin(String str) {
        // Every char is checked, even after a miss, and an empty string counts as Basic Latin.
        // Surrogate chars are judged one at a time, so any emoji fails; "abc" passes and "é" does
        // not.
        boolean isBasicLatin = true;
        for (char c : str.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block != Character.UnicodeBlock.BASIC_LATIN) {
                isBasicLatin = false;
            }
        }
        return isBasicLatin;
    }
}
