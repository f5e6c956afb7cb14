/*
 * Renders a support case's log entries as chat bubbles with optional image attachments; each entry
 * is a map with time, admin, content, from, attachment and filename keys. bind() picks the left or
 * right group from the admin flag, sets the time text, and asks isFirstOfDay whether this entry
 * carries the date header, which getDate formats. An attachment is shown from a file in the app's
 * external files directory when one exists. Otherwise a retry icon appears, and tapping it runs a
 * server version check and then a Picasso download, which is saved as PNG and shown. The ImageView
 * tag holds the URL last bound to that view, so late download callbacks skip views that now show
 * another entry.
 */
package my.com.valletra.fobotire2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.document.ApiClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Chat-style case log. Admin entries sit on the left with a sender name and user entries on the
 * right. A date header appears above the first entry of each day in the list.
 */
public class SupportCaseLogAdapter extends RecyclerView.Adapter {

    private List<HashMap<String, Object>>   logs = new ArrayList<>();
    /**
     * Two entries count as the same day exactly when this format gives them equal text: day, full
     * month name and year.
     */
    private DateFormat                      dateFormat = new SimpleDateFormat("d MMMM yyyy");
    private DateFormat                      timeFormat = new SimpleDateFormat("HH:mm");
    private Context                         context;
    /**
     * Header text of the current day, fixed when the adapter is built and compared with each
     * entry's formatted day.
     */
    private String                          todayDate;
    /**
     * Formatted days that have already been bound. The header row is decided by list order.
     */
    private List                            seenDates = new ArrayList<>();
    private boolean                         initialized = false;
    /**
     * Picasso targets still in flight; each one removes itself when it succeeds or fails.
     */
    private final List<Target>              downloadTargets = new ArrayList<>();

    public SupportCaseLogAdapter(Context context, List logs){
        this.context    = context;
        this.logs      = logs;

        // assign today's date
        Date dNow = new Date();
        // Dividing by 1000 and multiplying back only drops the milliseconds, which cannot change
        // the day. DateFormat.format(Object) accepts the resulting Long as milliseconds since the
        // epoch.
        long localDateTime  = dNow.getTime()/1000;
        todayDate = dateFormat.format(localDateTime * 1000);
    }

    public class SupportCaseLogViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvDate)      TextView        tvDate;
        @BindView(R.id.tvLeftSender)    TextView    tvLeftSender;
        @BindView(R.id.tvLeftContent)   TextView    tvLeftContent;
        @BindView(R.id.tvLeftTime)      TextView    tvLeftTime;
        @BindView(R.id.ivLeftAttachment)    ImageView   ivLeftAttachment;
        @BindView(R.id.tvRightContent)  TextView    tvRightContent;
        @BindView(R.id.tvRightTime)     TextView    tvRightTime;
        @BindView(R.id.ivRightAttachment)    ImageView   ivRightAttachment;

        @BindView(R.id.rlLeft)          LinearLayout rlLeft;
        @BindView(R.id.rlRight)         LinearLayout rlRight;

        public SupportCaseLogViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        public void bind(final HashMap<String, Object> log){

            Log.e("SupportCaseLogAdapter", "bind: log = "+log.entrySet());
            // Both groups and the header are hidden first, because a recycled holder may still
            // show the previous entry's layout.
            rlLeft.setVisibility(View.GONE);
            rlRight.setVisibility(View.GONE);
            tvDate.setVisibility(View.GONE);

            // Only the first log of each day in the list shows the header, so rebinding keeps it
            // on the same row.
            String date = getDate((long)log.get("time"));
            if (isFirstOfDay(log)){
                tvDate.setText(date);
                tvDate.setVisibility(View.VISIBLE);
            }

            // The cast unboxes the stored value, so a missing admin key, or a value that is not a
            // Boolean, throws here.
            boolean admin = (boolean)log.get("admin");
            if (admin==true){

                // LEFT LOG - ADMIN

                rlLeft.setVisibility(View.VISIBLE);
                tvLeftContent.setText(String.valueOf(log.get("content")));
                // Times are stored in seconds and shown as 24-hour hours and minutes. The cast
                // requires a Long in the map.
                tvLeftTime.setText(timeFormat.format(new Date((long)log.get("time")*1000)));
                tvLeftSender.setText(String.valueOf(log.get("from")));

                // Hidden first so that an entry without an attachment does not keep a previous
                // entry's image.
                ivLeftAttachment.setVisibility(View.GONE);
                String url = String.valueOf(log.get("attachment"));
                String filename = String.valueOf(log.get("filename"));
                // An empty attachment string means the entry has no attachment.
                if (!url.isEmpty()){
                    ivLeftAttachment.setVisibility(View.VISIBLE);
                    loadAttachmentImage(ivLeftAttachment,tvLeftContent,filename,url);
                }

            }else {

                // RIGHT LOG - USER

                rlRight.setVisibility(View.VISIBLE);
                tvRightContent.setText(String.valueOf(log.get("content")));
                tvRightTime.setText(timeFormat.format(new Date((long)log.get("time")*1000)));

                ivRightAttachment.setVisibility(View.GONE);
                String url = String.valueOf(log.get("attachment"));
                String filename = String.valueOf(log.get("filename"));
                if (!url.isEmpty()){
                    ivRightAttachment.setVisibility(View.VISIBLE);
                    loadAttachmentImage(ivRightAttachment,tvRightContent,filename,url);
                }

            }

        }

    }

    /**
     * Returns the header for a timestamp in seconds and records the day as seen.
     */
    private String getDate(long timestamp){

        // An entry from the current day gets the header Today, and any other day gets its
        // formatted day. seenDates gains each day once, but the header decision itself is made by
        // isFirstOfDay.
        String formattedChatDate = dateFormat.format(new Date(timestamp*1000));
        String chatDateHeader = formattedChatDate.equals(todayDate)? "Today" : formattedChatDate;

        Log.e("SupportCaseLogAdapter", "getDate: caseDate = "+formattedChatDate+", dateToday = "+todayDate+", logDates = "+seenDates);
        if (!seenDates.contains(formattedChatDate)){
            seenDates.add(formattedChatDate);
        }

        return chatDateHeader;
    }

    private boolean isFirstOfDay(HashMap<String, Object> log){
        String day = dateFormat.format(new Date((long)log.get("time")*1000));
        // Scans logs in list order and stops at the first entry with the same formatted day. The
        // header belongs to this row only if that entry is this very map, compared by reference.
        // For days A, A, B the headers land on rows 0 and 2 and stay there however often rows are
        // rebound. Each call is linear in the list length.
        for (HashMap<String, Object> entry : logs) {
            if (dateFormat.format(new Date((long)entry.get("time")*1000)).equals(day))
                return entry == log;
        }
        // Reached when no listed entry shares the day, which means the map itself is not in logs.
        return false;
    }

    private void loadAttachmentImage(ImageView ivAttachment, TextView tvContent, String attachmentName, String attachmentUrl){

        Log.e("SupportCaseLogAdapter", "loadAttachmentImage: attachmentName = "+attachmentName+", attachmentUrl = "
                +attachmentUrl);
        // The tag records which URL this view now shows. Download callbacks compare against it
        // before drawing, since the holder may have been rebound in the meantime.
        ivAttachment.setTag(attachmentUrl);

        // A null name would make the File constructor in attachmentFile throw, and an empty name
        // resolves to the base directory itself, which attachmentFile rejects anyway.
        if (attachmentName!=null && !attachmentName.equals("")){

            File file = attachmentFile(attachmentName);

            // A null file means the name resolves outside the external files directory, and it is
            // treated like a file not yet downloaded.
            if (file != null && file.exists()){

                // exists
                showAttachment(ivAttachment, tvContent, file, attachmentName, attachmentUrl, true);


            }else {

                showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);

            }

        }else {

            // attachment not exists in system, put download icon with url link or reload icon if error detected
            showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);

        }

    }

    /**
     * Runs ApiClient.checkServerVersion against the current activity and continues only on a
     * compatible result. Otherwise nothing on screen changes.
     */
    private void checkStoragePermission(ImageView ivAttachment, TextView tvContent, String attachmentName, String attachmentUrl){

        ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new ApiClient.VersionCallback() {
            @Override
            public void onResult(boolean compatible) {

                if (compatible) { // if compatible

                    // first check and delete if any same name image existed in client
                    File file = attachmentFile(attachmentName);
                    // An old copy under the same name is deleted before downloading, so a failed
                    // download leaves no earlier image behind.
                    if (file != null && file.exists())
                        file.delete();

                    // check if url got link
                    if (!attachmentUrl.equals("")){

                        // download attachment
                        downloadAttachment(ivAttachment, tvContent, attachmentName, attachmentUrl);

                    }else {

                        showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);

                    }

                }

            }
        });

    }

    private void downloadAttachment(ImageView ivAttachment, TextView tvContent, String attachmentName, String attachmentUrl){

        // Picasso keeps only a weak reference to the target, so it is held here until it finishes.
        Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom loadedFrom) {

                        // Removed first, so the target is released on every path out of this
                        // callback.
                        downloadTargets.remove(this);
                        try {

                            File file = attachmentFile(attachmentName);
                            // The name resolves outside the storage directory, so nothing is
                            // written and the retry icon returns if the view still shows this URL.
                            if (file == null) {
                                if (attachmentUrl.equals(ivAttachment.getTag()))
                                    showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);
                                return;
                            }

                            FileOutputStream fos = new FileOutputStream(file);
                            // PNG is lossless, so the quality argument of 100 does not change the
                            // output.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();

                            // created new file for showing, unless the holder now shows another log
                            if (!attachmentUrl.equals(ivAttachment.getTag())) {
                                return;
                            }
                            // The file is read back through showAttachment, which falls back to
                            // the retry icon if it cannot be opened.
                            if (file.exists()) { // check if success created in external dir
                                showAttachment(ivAttachment, tvContent, file, attachmentName, attachmentUrl, true);
                            }else { // failed
                                showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);
                            }


                        } catch (IOException e) {
                            e.printStackTrace();
                            if (attachmentUrl.equals(ivAttachment.getTag()))
                                showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);
                        }

                    }

                    @Override
                    public void onPrepareLoad(Drawable errorDrawable) {
                        // Shown while the download runs, so the retry icon stays until the image
                        // arrives.
                        showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // Removed before drawing, so a failed target is not held any longer.
                        downloadTargets.remove(this);
                        Log.e("SupportCaseLogAdapter", "OnBitmapFailed Exception: "+e.getMessage());
                        if (attachmentUrl.equals(ivAttachment.getTag()))
                            showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);
                    }


                };
        // Added before loading, so the target is held strongly even if Picasso calls back at once.
        downloadTargets.add(target);
        Picasso.get()
                .load(attachmentUrl)
                .into(target);

    }

    private File attachmentFile(String attachmentName){
        // Resolves a name inside the app's external files directory and returns null when the
        // canonical path falls outside it or cannot be computed. Comparing against basePath plus a
        // separator rejects names such as ../x.png and also the base itself. With no external
        // directory, the check runs against the working directory.
        File base = FoboApplication.instance.getExternalFilesDir(null);
        File file = new File(base, attachmentName);
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (file.getCanonicalPath().startsWith(basePath + File.separator))
                return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void showAttachment(ImageView ivAttachment, TextView tvContent, File file, String attachmentName, String attachmentUrl, boolean exists){

        if (exists){

            // try-with-resources closes the stream after decoding. A missing or unreadable file
            // drops into the catch, which calls this method again with exists false to show the
            // retry icon.
            try (FileInputStream in = new FileInputStream(file)) {

                // show file to imageview
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // BitmapFactory returns null for data it cannot decode, which leaves the view
                // empty.
                ivAttachment.setImageBitmap(bitmap);

                // show enlarged view of image when on click
                ivAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The enlarged view is built on each tap from the application's current
                        // activity and loads the file through Picasso.
                        AlertDialog.Builder builder = new AlertDialog.Builder(FoboApplication.instance.getCurrentActivity());
                        ImageView photoView = new ImageView(FoboApplication.instance.getCurrentActivity());
                        Picasso
                                .get()
                                .load(file)
                                .into(photoView);
                        builder.setView(photoView);
                        AlertDialog imageAlert = builder.create();
                        imageAlert.show();

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                showAttachment(ivAttachment, tvContent, null, attachmentName, attachmentUrl, false);
            }

        }else {

            // A missing or failed attachment shows this icon. Its tap handler replaces the enlarge
            // handler left by an earlier bind.
            ivAttachment.setImageResource(R.drawable.ic_baseline_sync_problem_24);

            // add link for download or reload
            ivAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkStoragePermission(ivAttachment, tvContent, attachmentName, attachmentUrl);
                }
            });

        }

    }

    /**
     * pos must lie within logs, or the lookup throws.
     */
    public void bindLog(SupportCaseLogViewHolder viewHolder, int pos) {

        Log.e("SupportCaseLogAdapter", "onBindViewHolder: pos "+pos);

        viewHolder.bind(logs.get(pos));

    }

    @Override
    public SupportCaseLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vh_support_log, parent, false);
        return (new SupportCaseLogViewHolder(view));
    }

    public void updateLogs(List logList){
        Log.e("checkk", "updateAdapter: mCaseList size = "+ logList.size()+" "+logList);
        // Clearing seenDates starts the record of seen days again for the new list.
        seenDates.clear();
        // The adapter's list is emptied and refilled in place, so isFirstOfDay scans the new
        // entries on the next bind.
        logs.clear();
        logs.addAll(logList);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        Log.e("SupportCaseLogAdapter", "getItemCount: size  "+ logs.size());
        return logs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLog((SupportCaseLogViewHolder) holder, position);
    }

}
