/*
 * Reacts to Wearable data-layer changes by turning each changed "/isDriving" item into a
 * notification that names the car being driven and opens the car screen for that car's id. Events
 * arrive in a buffer and are handled one at a time. A changed item lacking an empty name or id
 * posts a notification; deleted items and other event types are only logged.
 */
package com.norrarix.fobotire2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.norrarix.fobotire2.activities.CarMainActivity;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Iterator;

import my.com.valletra.fobotire2.R;

public class WearService extends WearableListenerService implements DataApi.DataListener
{
    @Override
    public void onDataChanged (DataEventBuffer dataEvents) {
        // A failed buffer status drops the whole batch, so none of its events are handled.
        if (!dataEvents.getStatus().isSuccess()) {
            Log.e("WearService", "Error receiving data in onDataChanged.");
            return;
        }

        // The iterator is raw, so each element needs the cast to DataEvent below.
        Iterator iterator = dataEvents.iterator();
        while (iterator.hasNext()) {
            DataEvent event = (DataEvent) iterator.next();
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                // The path must match exactly; changes on any other path are ignored.
                if (path.equals("/isDriving")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    String carName = (String) dataMapItem.getDataMap().get("currentDrivingInCarName");
                    String carId = dataMapItem.getDataMap().getString("currentDrivingInCarID");
                    // An empty car id or name skips only this event, and the loop goes on with the
                    // next one.
                    if (carId.equals("") || carName.equals("")) continue;

                    Intent intent = new Intent(this, CarMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("inCarId", carId);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its extras, so the notification opens the latest car id. API 31+
                    // requires the mutability flag.
                    PendingIntent immediatePI = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // API 26+ posts a notification only on a channel.
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Calling this again with the same "driving" id keeps the existing channel and
                    // any user changes to it.
                    nm.createNotificationChannel(new NotificationChannel("driving", getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

                    // Notification shown on the wearable, opening the car screen as its content action
                    Notification.Builder builder = new Notification.Builder(this, "driving")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setAutoCancel(true)
                            .setContentTitle(getText(R.string.app_name))
                            .setContentText(String.format(getText(R.string.message_driving).toString(), carName))
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .extend(new Notification.WearableExtender()
                                    .addAction(new Notification.Action.Builder(R.drawable.empty, null, immediatePI).build())
                                    .setContentAction(0));

                    // The fixed id 1 makes each new notification replace the previous one, so only
                    // the latest car is shown.
                    nm.notify(1, builder.build());
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // A deleted item only produces a log entry, and any notification already posted
                // stays.
                Log.v("WearService", "Data deleted : " + event.getDataItem().toString());
            } else {
                Log.v("WearService", "Unknown data type");
            }
        }
    }
}
