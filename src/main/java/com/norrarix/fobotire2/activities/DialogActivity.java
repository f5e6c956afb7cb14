/*
 * Wear screen that shows a warning passed in the "warningMessage" extra, falling back to a profile
 * error text when that is empty. Comparing the text with the login error string decides the flow.
 * A login error stays open until the phone sends an "/inCarList" item, then reopens
 * CarListActivity. Any other warning sets CarListActivity.needRestart so the list screen
 * re-initialises. While resumed, a heartbeat writes "/watchStatus" every 3 seconds. Back always
 * returns to CarListActivity.
 */
package com.norrarix.fobotire2.activities;

import android.support.wearable.activity.WearableActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import my.com.valletra.fobotire2.R;

public class DialogActivity extends WearableActivity implements
        DataClient.OnDataChangedListener{

    /**
     * True only when the shown text equals the login error string; it decides whether a new car
     * list reopens the list screen.
     */
    private boolean isLoginError = false;
    TextView messageView;

    private Handler handler = new Handler();
    private DialogHeartbeatRunnable heartbeatRunnable = new DialogHeartbeatRunnable();

    /**
     * Holds the text this dialog was opened with; the "/warning" branch compares this value, not
     * the incoming item.
     */
    String warningMessage = "";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        Log.e("DialogActivity Wear", "OnDataChanged: " + dataEvents);

        if (dataEvents.getStatus().isSuccess()) {
            for (DataEvent event : dataEvents) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    // DataItem changed
                    String path = event.getDataItem().getUri().getPath();

                    Log.e("DialogActivity Wear", "found path " + path);

                    if (path.equals("/inCarList")) {
                        // Only a login error dialog leaves on its own when a list arrives.
                        // needRestart is cleared because the new CarListActivity sends its own
                        // init request.
                        if (isLoginError) {
                            CarListActivity.needRestart = false;
                            startActivity(new Intent(DialogActivity.this,CarListActivity.class));
                            finish();
                        }
                    } else if (path.equals("/warning")){
                        // Recomputes isLoginError from this dialog's own message. The result
                        // matches what onCreate set, because warningMessage does not change after
                        // onCreate.
                        if (warningMessage.equals(getString(R.string.login_error_wear))) {
                            isLoginError = true;
                        } else {
                            isLoginError = false;
                        }
                    }else {
                        Log.e("DialogActivity Wear", "Dialog Activity Other path: " + path);
                    }
                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    // DataItem deleted
                    Log.v("DialogActivity Wear", "Data deleted : " + event.getDataItem().toString());
                } else {
                    Log.v("DialogActivity Wear", "Unknown data type");
                }
            }
        } else {
            Log.e("DialogActivity Wear", "Error receiving data in onDataChanged.");
        }
    }

    /**
     * Writes the current epoch seconds under "/watchStatus" as an urgent item. The result is only
     * logged.
     */
    public void sendWatchStatus(){

        Log.e("DialogActivity Wear","Sending Data to mobile in DialogActivity");

        PutDataMapRequest request =  PutDataMapRequest.create("/watchStatus");
        DataMap map = request.getDataMap();
        map.putLong("timestamp", System.currentTimeMillis() / 1000);

        PutDataRequest message = request.asPutDataRequest();
        message.setUrgent();

        Task<DataItem> pendingResult =
                Wearable.getDataClient(DialogActivity.this).putDataItem(message);
        pendingResult.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d("DialogActivity Wear", "Sending message was successful: " + result);
            }
        });
        pendingResult.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("DialogActivity Wear", "Sending message failed: " + e);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always opens a fresh CarListActivity and closes this dialog.
        startActivity(new Intent(DialogActivity.this,CarListActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog);

        Intent intent = getIntent();
        warningMessage = intent.getStringExtra("warningMessage");

        messageView = findViewById(R.id.empty_text);

        // An empty extra is replaced with the profile error text before the login error
        // comparison.
        if (warningMessage.equals("")) {
            warningMessage = getString(R.string.profile_error_wear);
        }

        if (warningMessage.equals(getString(R.string.login_error_wear))) {
            isLoginError = true;
        } else {
            // Any warning other than the login error sets the flag, so the next CarListActivity
            // heartbeat resends the init request.
            isLoginError = false;
            CarListActivity.needRestart = true;
        }

        messageView.setText(warningMessage);

        setAmbientEnabled();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(heartbeatRunnable);
        Wearable.getDataClient(this).removeListener(this);
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        handler.removeCallbacks(heartbeatRunnable);
        Wearable.getDataClient(this).removeListener(DialogActivity.this);
        super.onPause();
    }
    @Override
    protected void onResume() {
        // Starts the heartbeat immediately and listens only while resumed; onPause undoes both.
        handler.post(heartbeatRunnable);
        Wearable.getDataClient(this).addListener(DialogActivity.this);
        super.onResume();
    }

    private class DialogHeartbeatRunnable implements Runnable {
        @Override
        public void run() {
                Log.e("heartbeat","heartbeat");
                sendWatchStatus();
                // Repeats every 3 s until onPause or onDestroy removes the callbacks.
                handler.postDelayed(this, 3000);
        }
    }
}
