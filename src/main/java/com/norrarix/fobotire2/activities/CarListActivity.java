/*
 * Wear screen that asks the paired phone for a car list and shows it, or hands off to
 * DialogActivity on a warning or timeout. onCreate shows a spinner, writes an "/initWatch" data
 * item and starts a 60-second timer. While resumed it listens to the data layer and runs a
 * heartbeat that writes "/watchStatus" every 3 seconds. Each "/inCarList" item refills three
 * parallel lists, cancels the timer, and builds or refreshes the list. A recent "/warning" item,
 * or the timer running out, opens DialogActivity. The static needRestart flag, set by
 * DialogActivity, makes the next heartbeat resend the init request.
 */
package com.norrarix.fobotire2.activities;

import android.support.wearable.activity.WearableActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.norrarix.fobotire2.adapters.CarListAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

import my.com.valletra.fobotire2.R;

public class CarListActivity extends WearableActivity implements
        DataClient.OnDataChangedListener{
    /**
     * Null until the first "/inCarList" item arrives and showCarList builds it; refreshCarList
     * relies on it being set.
     */
    CarListAdapter adapter;
    /**
     * One of three parallel lists: for each car, its id, label and status share the same index.
     * All three are cleared and refilled together on every list update.
     */
    ArrayList <String> carNames;
    ArrayList<String> carDisplayNames;
    ArrayList <String>retreatStatuses;
    private CountDownTimer timeoutTimer;
    private TextView emptyText;
    private WearableListView listView;
    /**
     * True once the list layout has been shown. The heartbeat also sets it during a restart; the
     * null check on adapter still forces a first build.
     */
    private boolean listShown = false;
    /**
     * The timeout is 60000 ms. onTick does nothing, so the 1000 ms tick value has no visible
     * effect.
     */
    private int timeoutMillis = 60000, tickMillis = 1000;
    /**
     * Shared with DialogActivity, which sets it for warnings other than the login error. The
     * heartbeat clears it after resending the init request.
     */
    public static boolean needRestart = false;

    private Handler handler;
    private CarHeartbeatRunnable heartbeatRunnable;

    /**
     * Builds a timer only when none is pending, so repeated calls do not stack timers. The field
     * is nulled on cancel so a later call can start a fresh one.
     */
    private void startTimeoutTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = new CountDownTimer(timeoutMillis, tickMillis) {
                public void onTick(long millisUntilFinished) {
                }

                // Reached only when no car list has cancelled the timer within 60 s. It reports a
                // login error and closes this screen.
                public void onFinish() {
                    // show the error dialog
                    Intent intent = new Intent(CarListActivity.this, DialogActivity.class);
                    intent.putExtra("warningMessage", getString(R.string.login_error_wear));
                    startActivity(intent);
                    finish();
                }
            }.start();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        Log.e("CarListActivity Wear", "OnDataChanged: " + dataEvents);

        // A failed buffer is only logged, and none of its events are applied.
        if (dataEvents.getStatus().isSuccess()) {
            for (DataEvent event : dataEvents) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    // DataItem changed
                    String path = event.getDataItem().getUri().getPath();

                    if (path.equals("/inCarList")) {
                        // refresh car list
                        Log.e("CarListActivity Wear", "found path " + path);

                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        // Each entry is "name:label:status". For example, "A1::1" splits to ["A1",
                        // "", "1"], so the empty label falls back to the name "A1" and the status
                        // is "1".
                        ArrayList <String >carEntries =dataMapItem.getDataMap().getStringArrayList("message");
                        // All three lists are cleared before refilling so that index x refers to
                        // the same car in each.
                        carNames.clear();
                        carDisplayNames.clear();
                        retreatStatuses.clear();
                        for (int x = 0;x<carEntries.size();x++){
                            String[] split= carEntries.get(x).split(":");
                            carNames.add(x,split[0]);
                            if (split[1].equals("")){
                                carDisplayNames.add(x,split[0]);
                            }else {
                                carDisplayNames.add(x,split[1]);
                            }
                            retreatStatuses.add(x,split[2]);
                            Log.e("CarListActivity Wear", " InCarName: "+split[1]+"    Retreat status"+split[2]);
                        }

                        // stop timeout timer
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }

                        // The first arrival inflates the list layout and creates the adapter.
                        // Later arrivals only toggle visibility and notify the existing adapter.
                        if (!listShown || adapter == null) {
                            listShown = true;
                            showCarList();
                        } else {
                            // if the list has already shown, refresh it
                            refreshCarList();
                        }
                        
                    } else if (path.equals("/warning")) {
                        // start activity to show error message
                        Log.e("CarListActivity Wear", "found path " + path);
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        final String message = dataMapItem.getDataMap().getString("message");
                        // The timestamp is in epoch seconds and defaults to 0 when absent, which
                        // makes the item count as stale.
                        Long timestamp = dataMapItem.getDataMap().getLong("timestamp", 0);
                        long now = getUtcEpochSeconds();

                        // Only warnings at most 10 s old are shown. For example, with now = 1000,
                        // timestamp 995 gives 5 and is shown, while 985 gives 15 and is only
                        // logged.
                        if (now - timestamp <= 10) {
                            // no more than 10 seconds earlier
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Intent intent = new Intent(CarListActivity.this, DialogActivity.class);
                                    intent.putExtra("warningMessage", message);
                                    // Together these flags start the dialog as the only activity
                                    // in a new task, dropping this screen from the back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } else {
                            Log.e("CarListActivity Wear", "Not enough status timeout");
                        }
                    } else {
                        Log.e("CarListActivity Wear", "Other path: " + path);
                    }
                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    // DataItem deleted
                    Log.v("CarListActivity Wear", "Data deleted : " + event.getDataItem().toString());
                } else {
                    Log.v("CarListActivity Wear", "Unknown data type");
                }
            }
        } else {
            Log.e("CarListActivity Wear", "Error receiving data in onDataChanged.");
        }
    }

    /**
     * Replaces the loading layout and rebinds listView and emptyText. It then creates the adapter
     * over the three lists and shows either the list or the empty text.
     */
    public void showCarList(){
        Log.e("CarListActivity Wear", "get inCar list" );
        setContentView(R.layout.activity_car_list);

        listView = findViewById(R.id.car_list);
        emptyText = findViewById(R.id.empty_text);

        adapter = new CarListAdapter(this, carNames,carDisplayNames,retreatStatuses);
        listView.setAdapter(adapter);

        if (adapter.getItemCount() == 0) {
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Whole seconds since the epoch; the integer division drops the milliseconds.
     */
    public long getUtcEpochSeconds() {

        Log.e("CarListActivity Wear","Get UTC Epoch");
        return (System.currentTimeMillis() / 1000);
    }

    /**
     * Writes the current epoch seconds under "/initWatch". Because the timestamp changes, each
     * call carries new content. The result is only logged and there is no retry.
     */
    public void sendInitWatchMessage(){

        Log.e("CarListActivity Wear", "Initialise InCarList Activity in Android wear");

        PutDataMapRequest request =  PutDataMapRequest.create("/initWatch");
        DataMap map = request.getDataMap();
        map.putLong("timestamp", System.currentTimeMillis()/1000);

        PutDataRequest message = request.asPutDataRequest();
        // Urgent requests are sent to connected nodes right away instead of being batched by the
        // data layer.
        message.setUrgent();

        Task<DataItem> pendingResult =
                Wearable.getDataClient(CarListActivity.this).putDataItem(message);
        pendingResult.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d("CarListActivity Wear", "Sending message was successful: " + result);
            }
        });
        pendingResult.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("CarListActivity Wear", "Sending message failed: " + e);
            }
        });
    }

    /**
     * Same shape as sendInitWatchMessage but at "/watchStatus". The heartbeat calls it every 3 s
     * while this activity is resumed.
     */
    public void sendWatchStatus(){
        Log.e("CarListActivity Wear","Sending Data to mobile in CarListActivity");

        PutDataMapRequest request =  PutDataMapRequest.create("/watchStatus");
        DataMap map = request.getDataMap();
        map.putLong("timestamp", System.currentTimeMillis()/1000);

        PutDataRequest message = request.asPutDataRequest();
        message.setUrgent();

        Task<DataItem> pendingResult =
                Wearable.getDataClient(CarListActivity.this).putDataItem(message);
        pendingResult.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d("CarListActivity Wear", "Sending message was successful: " + result);
            }
        });
        pendingResult.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("CarListActivity Wear", "Sending message failed: " + e);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner layout stays until the first "/inCarList" item arrives and showCarList swaps
        // in the list layout.
        setContentView(R.layout.activity_loading);

        carNames = new ArrayList<>();
        carDisplayNames = new ArrayList<>();
        retreatStatuses = new ArrayList<>();

        // Bound to the thread running onCreate, so heartbeat posts run on the UI thread.
        handler = new Handler();
        heartbeatRunnable = new CarHeartbeatRunnable();

        setAmbientEnabled();
        sendInitWatchMessage();
        startTimeoutTimer();

        View imageView = findViewById(R.id.loading_image_view);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.infinite_rotate);
        imageView.startAnimation(rotation);
    }

    @Override
    protected void onDestroy() {

        // Cancelling the timer here keeps it from launching the error dialog after this activity
        // is gone.
        handler.removeCallbacks(heartbeatRunnable);
        Wearable.getDataClient(this).removeListener(this);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The heartbeat and listener run only while resumed. The timeout timer keeps counting
        // while paused.
        handler.removeCallbacks(heartbeatRunnable);
        Wearable.getDataClient(this).removeListener(CarListActivity.this);
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Runs the first heartbeat at once; the runnable then reschedules itself.
        handler.post(heartbeatRunnable);
        Wearable.getDataClient(this).addListener(CarListActivity.this);
        super.onResume();
    }

    /**
     * Valid only after showCarList has run, since it uses adapter, listView and emptyText without
     * null checks.
     */
    public void refreshCarList() {
        if (adapter.getItemCount() == 0) {
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    private class CarHeartbeatRunnable implements Runnable {
        @Override
        public void run() {
            Log.e("heartbeat","heartbeat");

            // Consumes the flag, so the init request is resent once per flag set.
            if (needRestart){
                Log.e("CarListActivity Wear", "Need Restart");
                needRestart = false;
                listShown = true;
                sendInitWatchMessage();
            }

            sendWatchStatus();
            // Reschedules every 3 s until onPause or onDestroy removes the callbacks.
            handler.postDelayed(this, 3000);

        }
    }
}
