/*
 * Shows one support case and its log history, and lets the user add a reply, optionally with an
 * image attachment. onCreate reads the case id from the intent and fills the header from the
 * Support returned by Support.getInstance. It then wires the report dialog, theme logo and bottom
 * navigation, and loads the logs last. A reply is saved first; only after the save returns a
 * support id and a log id is the attachment uploaded. AttachmentUploadCallback and its helper
 * tasks handle that upload's result and call back into reloadSupportLogs and uploadAttachment.
 */
package my.com.valletra.fobotire2.activities;

import app.dialog.ReportIssueDialog;

import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ImageUploader;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.adapters.SupportCaseLogAdapter;
import my.com.valletra.fobotire2.models.Support;

public class SupportCaseActivity extends FoboBaseActivity {

    /**
     * Case id taken from the intent extra; it keys the Support lookup and the log fetch, and must
     * parse as an int when a reply is saved.
     */
    private String supportId;

    /**
     * Set once in onCreate; reloadSupportLogs reads its logs, so that method must not run before
     * onCreate assigns it.
     */
    private Support currentSupport;

    /**
     * Formats with the device's default locale and time zone, spelling out the full month name.
     */
    private DateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy HH:mm:ss");

    /**
     * Token sent with attachment uploads; it is an empty string when the APP_TOKEN preference is
     * not set.
     */
    private String appToken;

    /**
     * Starts on an empty list; reloadSupportLogs later hands it the sorted logs through
     * updateLogs.
     */
    private SupportCaseLogAdapter logAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_case);

        supportId = getIntent().getStringExtra("supportId");

        setTitle(getString(R.string.text_support));
        TextView supportIdView = findViewById(R.id.support_id);
        TextView titleView = findViewById(R.id.title);

        TextView dateCreatedView = findViewById(R.id.date_created);

        ImageButton reportIssueBtn = findViewById(R.id.report_issue_btn);

        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        currentSupport = Support.getInstance(supportId);

        supportIdView.setText(String.valueOf(currentSupport.getSupportId()));

        titleView.setText(currentSupport.getTitle());

        // created time is stored in seconds
        Date date = new Date(currentSupport.getCreatedTime() * 1000L);
        dateCreatedView.setText(dateFormat.format(date));

        // The screen is drawn with no rows; the first rows arrive when the fetch started at the
        // end of onCreate completes.
        ArrayList<HashMap> logList = new ArrayList<>();
        logAdapter = new SupportCaseLogAdapter(this, logList);
        RecyclerView recyclerView = findViewById(R.id.log_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(logAdapter);
        logAdapter.notifyDataSetChanged();

        reportIssueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the case title; onSubmit saves the reply as a new Support
                // that carries this case's id.
                DialogManager.showReportIssueDialog(SupportCaseActivity.this, currentSupport.getTitle(), true, new ReportIssueDialog.ReportListener() {
                    @Override
                    public void onCancel() {
                        Log.e("SupportCaseActivity", "onCancel: ");
                    }

                    @Override
                    public void onSubmit(String title, String content, boolean hasAttachment, String attachmentName) {
                        Log.e("SupportCaseActivity", "onSend: " + title +", content = " + content + ", hasAttachment = " + hasAttachment + ", attachmentName = " + attachmentName);

                        Support support = new Support();
                        support.setTitle(title);
                        support.setContent(content);
                        // Integer.parseInt throws NumberFormatException if supportId is null or
                        // not a decimal integer, and this happens before the loading dialog
                        // appears.
                        support.setSupportId(Integer.parseInt(supportId));

                        // The loading dialog stays open through the save and, with an attachment,
                        // through the upload; either the no-attachment branch below or the
                        // upload's result task closes it.
                        DialogManager.showLoadingDialog(SupportCaseActivity.this, getString(R.string.text_loading), getString(R.string.text_please_wait));

                        DocumentHelper.saveSupport(support, true, new DocumentHelper.PairCallback() {
                            @Override
                            public void onPairReceived(String docId, String value) {
                                Log.e("SupportCaseActivity", "saveSupport: onSuccess: supportId = " + docId + ", logId = " + value + ", hasAttachment = " + hasAttachment);

                                // docId is the support id and value the new log id, so they go
                                // into uploadAttachment in the order logId, supportId, the reverse
                                // of this callback's order.
                                if (hasAttachment) {
                                    SupportCaseActivity.this.uploadAttachment(value, docId, attachmentName);
                                } else {
                                    reloadSupportLogs();
                                    DialogManager.dismissLoadingDialog();
                                }

                            }

                            @Override
                            public void onFailure(String message) {
                                // The failure message is shown on whichever activity the
                                // application reports as current.
                                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error), message, null);
                            }

                            @Override
                            public void onNoInternetConnection() {
                                String message = FoboApplication.instance.getString(R.string.toast_no_internet_connection);
                                DialogManager.showInfoWarningDialog(SupportCaseActivity.this, getString(R.string.text_warning), message, null);
                            }
                        });
                    }
                });
            }
        });

        // The logo changes only in day mode: theme ids 0, 1 and 2 pick a logo, and any other id
        // keeps the layout's image. An unset preference reads as 0.
        if (!FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false)) {
            ImageView themeImage = findViewById(R.id.theme_image);
            int themeColourId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            switch (themeColourId) {

                case 0:
                    themeImage.setImageResource(R.drawable.gs_nav_logo);
                    break;

                case 1:
                    themeImage.setImageResource(R.drawable.fobo_nav_logo);
                    break;

                case 2:
                    themeImage.setImageResource(R.drawable.fleekz_nav_logo);
                    break;
            }
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Home clears the activities above the main screen. Profile first finishes this
                    // screen; support finishes it, back to the ticket list.
                    case R.id.navigation_home:
                        finish();
                        Intent intent = new Intent(getApplicationContext(), FoboMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return true;

                    case R.id.navigation_profile:
                        finish();
                        Intent intent2 = new Intent(FoboApplication.instance.getCurrentActivity(), ProfileActivity.class);
                        startActivity(intent2);
                        return true;

                    case R.id.navigation_search:
                        finish();
                        return true;
                }
                // Ids not handled above return false, so the bottom bar does not show that item as
                // selected.
                return false;
            }
        });

        // Runs last so that the adapter and currentSupport are both set before the fetch's
        // onComplete uses them.
        reloadSupportLogs();

    }

    /**
     * Package-private and final so the upload result helpers in this package can call it. The
     * helper fetches the case; onComplete then copies currentSupport's logs into a new list, sorts
     * it and passes it to the adapter.
     */
    final void reloadSupportLogs() {
        DocumentHelper.getSupportCase(supportId, new DocumentHelper.SimpleCallback(){
            @Override
            public void onComplete() {
                // Copying first means the sort reorders only this list, not the one held by
                // currentSupport.
                List logs = new ArrayList<>();
                logs.addAll(currentSupport.getSupportLogs());

                // oldest log entries first
                Collections.sort(logs, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareLogs((HashMap) o1, (HashMap) o2);
                    }

                    // Each log needs a time key whose text parses as a long: a missing key throws
                    // NullPointerException and non-digits throw NumberFormatException. Comparing
                    // as numbers puts 900 before 1700, where string order would put 1700 first.
                    public int compareLogs(HashMap o1, HashMap o2) {
                        Long time1 = Long.valueOf(o1.get("time").toString());
                        Long time2 = Long.valueOf(o2.get("time").toString());
                        return time1.compareTo(time2);
                    }
                });

                logAdapter.updateLogs(logs);
            }
        });
    }

    /**
     * Uploads the image named attachmentName plus .png under the given log and case with the
     * stored token. The new callback keeps all three ids so the retry tasks can call this method
     * again unchanged.
     */
    final void uploadAttachment(String logId, String supportId, String attachmentName) {
        ImageUploader.uploadAttachment(this, appToken, logId, supportId, attachmentName, attachmentName + ".png", new AttachmentUploadCallback(this, logId, supportId, attachmentName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's home button acts as back; the call still falls through to the
        // superclass, whose result is returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
