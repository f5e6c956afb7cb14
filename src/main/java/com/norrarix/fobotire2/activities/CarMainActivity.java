/*
 * Shows live tyre readings for one car on a Wear OS watch as four tiles, each made of a pressure
 * text, a temperature text, a battery icon and a background layout. onCreate takes the car id from
 * the launching intent and binds the sixteen views. onResume then starts a repeating heartbeat on
 * a main-thread Handler, which puts an urgent '/sensor' data item carrying that id and a
 * timestamp, and registers the activity as a data layer listener; onPause undoes both. Updates
 * arrive through onDataChanged, which dispatches on the item path. '/sensor/<id>/1' to
 * '/sensor/<id>/4' repaint tiles 0 to 3, '/resetSensorView/<id>' blanks tiles whose position code
 * is absent, and '/resetSensorView/null' or a fresh '/warning' replace this screen with
 * DialogActivity.
 */
package com.norrarix.fobotire2.activities;

import android.support.wearable.activity.WearableActivity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

import my.com.valletra.fobotire2.R;

/**
 * Acts as its own DataClient listener. It is registered only in onResume and removed in onPause
 * and onDestroy, so onDataChanged is only called while the activity is resumed.
 */
public class CarMainActivity extends WearableActivity implements DataClient.OnDataChangedListener {

    /**
     * Car id from the 'inCarId' intent extra, read in onCreate. It is built into every path
     * compared in onDataChanged and sent with each heartbeat request. The empty default is
     * replaced in onCreate and becomes null if the extra is missing; string concatenation then
     * turns the compared paths into '/sensor/null/1' and so on.
     */
    String carId = "";
    /**
     * One reusable runnable. The same instance is posted in onResume and removed in onPause, so
     * removeCallbacks matches every pending post of it.
     */
    private HeartbeatRunnable heartbeatTask;
    /**
     * Created in onCreate on the main thread, so the heartbeat and the put it triggers start on
     * the UI looper.
     */
    private Handler handler;

    /**
     * The index suffix 0 to 3 names the tile: the same digit is used for the pressure text,
     * temperature text, battery icon and layout of one tile, bound from the layout ids ending in
     * _0 to _3. Tile N is filled by the '/sensor/<id>/N+1' path.
     */
    TextView pressureText0, pressureText1, pressureText2, pressureText3;
    /**
     * Temperature texts are hidden in the disabled, unsynced, error and no-install states. They
     * turn red when parseTemperature yields 70 or more under status '0' and the fallback status,
     * and always turn red under status '10'.
     */
    TextView temperatureText0, temperatureText1, temperatureText2, temperatureText3;
    /**
     * Battery icons show the mipmap named 'batt_' plus the battery field. They are hidden whenever
     * the tile shows only a status label.
     */
    ImageView batteryImage0, batteryImage1, batteryImage2, batteryImage3;
    /**
     * Tile backgrounds are grey when the activity field is '1' and black otherwise. Label states
     * set them black, except the disabled and not-synced states of tile 1, which leave the colour
     * as it was.
     */
    RelativeLayout sensorLayout0, sensorLayout1, sensorLayout2, sensorLayout3;

    /**
     * Blanks every tile whose position code ('FL', 'FR', 'RL', 'RR') is not in the list: black
     * background, hidden battery and temperature, and the label_status_no_install string in white
     * in the pressure text. Tiles whose code is present are not touched, so this method only hides
     * and never restores; a tile shows again only when a later sensor update makes its views
     * visible. An empty list blanks all four tiles. contains compares exact, case-sensitive
     * strings.
     */
    private void markMissingSensors(ArrayList<String> sensorViewList) {

        //FrontLeft
        if (!sensorViewList.contains("FL")) {
            // 'FL' maps to tile 3, the tile that the '/sensor/<id>/4' path fills.
            sensorLayout3.setBackgroundColor(getColor(R.color.black));
            batteryImage3.setVisibility(View.INVISIBLE);
            temperatureText3.setVisibility(View.INVISIBLE);
            pressureText3.setTextColor(Color.parseColor("#FFFFFF"));
            // getIdentifier resolves the string resource by its name at run time. The int overload
            // of setText then loads that resource, replacing any reading left in the text.
            pressureText3.setText(getResources().getIdentifier("label_status_no_install", "string", getPackageName()));
        }

        //FrontRight
        if (!sensorViewList.contains("FR")) {
            // 'FR' maps to tile 0, the tile filled by the '/sensor/<id>/1' path.
            sensorLayout0.setBackgroundColor(getColor(R.color.black));
            batteryImage0.setVisibility(View.INVISIBLE);
            temperatureText0.setVisibility(View.INVISIBLE);
            pressureText0.setTextColor(Color.parseColor("#FFFFFF"));
            pressureText0.setText(getResources().getIdentifier("label_status_no_install", "string", getPackageName()));
        }

        //RearLeft
        if (!sensorViewList.contains("RL")) {
            // 'RL' maps to tile 2, the tile filled by '/sensor/<id>/3'.
            sensorLayout2.setBackgroundColor(getColor(R.color.black));
            batteryImage2.setVisibility(View.INVISIBLE);
            temperatureText2.setVisibility(View.INVISIBLE);
            pressureText2.setTextColor(Color.parseColor("#FFFFFF"));
            pressureText2.setText(getResources().getIdentifier("label_status_no_install", "string", getPackageName()));
        }

        //RearRight
        if (!sensorViewList.contains("RR")) {
            // 'RR' maps to tile 1, the tile filled by '/sensor/<id>/2'. Position codes and tile
            // indexes do not follow the same order, so changing either side means changing both.
            sensorLayout1.setBackgroundColor(getColor(R.color.black));
            batteryImage1.setVisibility(View.INVISIBLE);
            temperatureText1.setVisibility(View.INVISIBLE);
            pressureText1.setTextColor(Color.parseColor("#FFFFFF"));
            pressureText1.setText(getResources().getIdentifier("label_status_no_install", "string", getPackageName()));
        }
    }

    /**
     * Process the data layer events
     *
     * @param dataEvents : Data events received
     */

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Walks the buffer once and handles each changed item by its path. The if-else chain
        // compares whole paths, so at most one branch runs per event and unmatched paths are only
        // logged. message holds the dialog text for the '/resetSensorView/null' case.
        String message = "";
        // Holds the temperature from parseTemperature for the tile being updated. Each sensor
        // branch assigns it before any colour check reads it, so no value carries over from one
        // tile to another.
        int tempRawValue;

        Log.d("CarListActivity Wear", "onDataChanged: " + dataEvents);

        // A failed buffer status ends processing for the whole batch, and no event in it is read.
        if (!dataEvents.getStatus().isSuccess()) {
            Log.e("CarListActivity Wear", "Error receiving data in onDataChanged.");
            return;
        }

        // Events are handled in buffer order. When a batch holds several items for the same tile,
        // later ones overwrite the views set by earlier ones. An event that calls finish() does
        // not stop the loop from handling the rest.
        for (DataEvent event : dataEvents) {
            // event type 1: data changed, 2: data deleted
            if (event.getType() == 1) {
                // Only the path part of the item URI is matched and the node part is ignored, so
                // an item from any connected node with a matching path is accepted.
                String path = event.getDataItem().getUri().getPath();
                Log.e("CarListActivity Wear", "Sensor Activity path " + path);

                // This is checked before the literal '/resetSensorView/null' branch. If carId is
                // null, the concatenation also yields '/resetSensorView/null', so such an item is
                // taken here as a reset list and the dialog branch below is never reached.
                if (path.equals("/resetSensorView/"+carId)) {
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.getDataItem());
                    // 'sensorView' lists the position codes that have a sensor installed;
                    // markMissingSensors blanks the tiles whose code is not in it.
                    ArrayList<String> sensorViewList = dataMap.getDataMap().getStringArrayList("sensorView");
                    // With a null list nothing is blanked and the tiles keep their current views.
                    if (sensorViewList != null) {
                        markMissingSensors(sensorViewList);
                    }
                } else if (path.equals("/resetSensorView/null")) {

                    DataMapItem.fromDataItem(event.getDataItem());

                    // The item content is not read here; the path alone causes the
                    // profile_error_wear text to be passed as 'warningMessage' to DialogActivity.
                    // finish() then removes this activity from the back stack, so leaving the
                    // dialog does not return here.
                    Intent intent = new Intent(this, DialogActivity.class);
                    message = getString(R.string.profile_error_wear);
                    intent.putExtra("warningMessage", message);
                    startActivity(intent);
                    finish();
                } else if (path.equals("/warning")) {
                    Log.e("CarListActivity Wear", "found path "+path);
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.getDataItem());
                    // The sender's text is passed unchanged as the 'warningMessage' extra.
                    String warningMessage = dataMap.getDataMap().getString("message");
                    // A missing timestamp defaults to 0, which makes the age below very large, so
                    // the warning is dropped.
                    Long timestamp = dataMap.getDataMap().getLong("timestamp", 0L);
                    Long currentTimestamp = getUtcEpoch();

                    // Both values are epoch seconds. For example, a timestamp of 1000 and a
                    // current time of 1008 give 8, so the dialog opens; a current time of 1011
                    // gives 11, so the warning is only logged. A timestamp ahead of the watch
                    // clock gives a negative age and always passes.
                    if (currentTimestamp - timestamp <= 10) {
                        // Starting the dialog and finishing are posted with runOnUiThread. The
                        // warning text is an effectively final local, so the runnable sees the
                        // value read here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent dialogIntent = new Intent(CarMainActivity.this, DialogActivity.class);
                                dialogIntent.putExtra("warningMessage", warningMessage);
                                startActivity(dialogIntent);
                                finish();
                            }
                        });
                    } else {
                        // A stale warning changes nothing on screen.
                        Log.e("CarListActivity Wear", "Not enough status timeout");
                    }
                } else if (path.equals("/sensor/"+carId+"/1")) {

                    // Tile 0 update. 'sensor' carries the reading, 'sensorView' carries the
                    // installed position codes for markMissingSensors, and 'zeroAlert' carries the
                    // flag read under status '0'. sensorData must be present, and so must
                    // zeroAlert when the status is '0', because both are dereferenced without a
                    // null check.
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.getDataItem());
                    String sensorData = dataMap.getDataMap().getString("sensor");
                    ArrayList<String> sensorViewList = dataMap.getDataMap().getStringArrayList("sensorView");
                    String zeroAlert   = dataMap.getDataMap().getString("zeroAlert");

                    // state:battery:temperature:pressure:status:activity
                    String[] arraySensorData = sensorData.split(":");

                    // split runs before this test. For an empty string it returns one empty
                    // element, so the test keeps the field reads below from running and the tile
                    // keeps its previous views, although markMissingSensors still runs.
                    if (!sensorData.equals("")) {

                        // Field 0 is the state. '0' and '3' show the disabled label and '2' shows
                        // the not-synced label; any other value goes on to read the remaining five
                        // fields.
                        if (arraySensorData[0].equals("0") || arraySensorData[0].equals("3")) {

                            sensorLayout0.setBackgroundColor(getColor(R.color.black));

                            batteryImage0.setVisibility(View.INVISIBLE);
                            temperatureText0.setVisibility(View.INVISIBLE);
                            pressureText0.setTextColor(Color.parseColor("#FFFFFF"));
                            // The disabled label is written into the pressure text, which stays
                            // visible as the tile's only content.
                            pressureText0.setText(getResources().getIdentifier("label_status_disable", "string", getPackageName()));
                        } else if (arraySensorData[0].equals("2")) {

                            sensorLayout0.setBackgroundColor(getColor(R.color.black));

                            batteryImage0.setVisibility(View.INVISIBLE);
                            temperatureText0.setVisibility(View.INVISIBLE);

                            pressureText0.setTextColor(Color.parseColor("#FFFFFF"));
                            // The not-synced state differs from the disabled one only in the label
                            // chosen.
                            pressureText0.setText(getResources().getIdentifier("label_status_not_synced", "string", getPackageName()));
                        } else {

                            // From here sensorData needs at least six colon-separated fields, for
                            // example '1:3:28C:32:0:1' for state 1, battery 3, temperature '28C',
                            // pressure '32', status '0' and activity '1'.
                            String sensorValue  = arraySensorData[1];
                            String temperature  = arraySensorData[2];
                            String pressure     = arraySensorData[3];
                            String status       = arraySensorData[4];
                            String activity     = arraySensorData[5];
                            // Parsed on every update, even for statuses that never compare it.
                            // '--' yields 0, so a missing temperature never reaches the red
                            // threshold.
                            tempRawValue        = parseTemperature(temperature);

                            // The status field picks the colour scheme. '4' is all white with a
                            // special no-pressure case, '0' gives red pressure only when zeroAlert
                            // is '1', '8' shows the error label, '9' is all white, '10' gives red
                            // temperature, and any other value gives red pressure. The 70-degree
                            // check applies only to '0' and to the fallback.
                            if (status.equals("4")) {

                                batteryImage0.setVisibility(View.VISIBLE);
                                temperatureText0.setVisibility(View.VISIBLE);
                                pressureText0.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText0.setTextColor(Color.parseColor("#FFFFFF"));

                                // A pressure of '-1' replaces both texts with
                                // label_sensor_pressure and forces a black background, whatever
                                // the activity field says. The battery icon is still updated.
                                if (pressure.equals("-1")) {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                    // The battery icon is looked up by name, so a battery field of
                                    // '3' gives the mipmap 'batt_3'. The same lookup is repeated
                                    // in every branch that shows the icon.
                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage0.setImageResource(idBattery);

                                    // Both texts get the same label string, including the
                                    // temperature text that was just made visible.
                                    temperatureText0.setText(getString(R.string.label_sensor_pressure));
                                    pressureText0.setText(getString(R.string.label_sensor_pressure));
                                } else {
                                    int idBattery = getResources().getIdentifier("batt_" + sensorValue, "mipmap", getPackageName());
                                    batteryImage0.setImageResource(idBattery);

                                    temperatureText0.setText(temperature);
                                    pressureText0.setText(pressure);
                                    // Activity '1' makes the tile grey; any other value, including
                                    // '0', leaves it black.
                                    if (activity.equals("1")) {
                                        sensorLayout0.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                    }
                                }
                            } else if (status.equals("0")) {

                                // Trace for '1:3:28C:32:0:1' with zeroAlert '0': both texts are
                                // white because 28 is below 70, the icon is 'batt_3', the texts
                                // show '28C' and '32', and the background is grey because activity
                                // is '1'.
                                batteryImage0.setVisibility(View.VISIBLE);
                                temperatureText0.setVisibility(View.VISIBLE);

                                // Only the pressure colour depends on zeroAlert; both arms set the
                                // same icon, texts and background.
                                if (zeroAlert.equals("1")) {

                                    pressureText0.setTextColor(Color.parseColor("#FF0000"));

                                    // Threshold on the parsed value: '70C' gives 70 and turns red,
                                    // while '69C' stays white. For Fahrenheit, '160F' gives 70 and
                                    // turns red.
                                    if (tempRawValue >= 70) {
                                        temperatureText0.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText0.setTextColor(Color.parseColor("#FFFFFF"));
                                    }

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage0.setImageResource(idBattery);
                                    temperatureText0.setText(temperature);
                                    pressureText0.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout0.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                    }
                                } else {

                                    // Without zeroAlert the pressure stays white under status '0',
                                    // while the temperature still follows the 70-degree rule.
                                    pressureText0.setTextColor(Color.parseColor("#FFFFFF"));

                                    if (tempRawValue >= 70) {
                                        temperatureText0.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText0.setTextColor(Color.parseColor("#FFFFFF"));
                                    }

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage0.setImageResource(idBattery);
                                    temperatureText0.setText(temperature);
                                    pressureText0.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout0.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                    }
                                }
                            } else if (status.equals("8")) {
                                // Hide battery and temperature, show the error label

                                batteryImage0.setVisibility(View.INVISIBLE);
                                temperatureText0.setVisibility(View.INVISIBLE);

                                pressureText0.setTextColor(Color.parseColor("#FF0000"));
                                // The error label replaces the pressure reading, and the
                                // background is forced black whatever the activity field says.
                                pressureText0.setText(getResources().getIdentifier("label_status_err", "string", getPackageName()));
                                sensorLayout0.setBackgroundColor(getColor(R.color.black));
                            } else if (status.equals("9")) {

                                // Status '9' shows the readings in white without checking the
                                // temperature threshold.
                                batteryImage0.setVisibility(View.VISIBLE);
                                temperatureText0.setVisibility(View.VISIBLE);

                                pressureText0.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText0.setTextColor(Color.parseColor("#FFFFFF"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage0.setImageResource(idBattery);
                                temperatureText0.setText(temperature);
                                pressureText0.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                }

                            } else if (status.equals("10")) {

                                // Status '10' always colours the temperature red, whatever the
                                // parsed value.
                                batteryImage0.setVisibility(View.VISIBLE);
                                temperatureText0.setVisibility(View.VISIBLE);

                                pressureText0.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText0.setTextColor(Color.parseColor("#FF0000"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage0.setImageResource(idBattery);
                                temperatureText0.setText(temperature);
                                pressureText0.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                }

                            } else {

                                // Fallback for every other status value, including unknown ones:
                                // the pressure is always red and the temperature is red from 70
                                // upward.
                                batteryImage0.setVisibility(View.VISIBLE);
                                temperatureText0.setVisibility(View.VISIBLE);

                                // Pressure is red for every status not listed above, whatever the
                                // temperature.
                                pressureText0.setTextColor(Color.parseColor("#FF0000"));

                                if (tempRawValue >= 70) {
                                    temperatureText0.setTextColor(Color.parseColor("#FF0000"));
                                } else {
                                    temperatureText0.setTextColor(Color.parseColor("#FFFFFF"));
                                }


                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage0.setImageResource(idBattery);
                                temperatureText0.setText(temperature);
                                pressureText0.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout0.setBackgroundColor(getColor(R.color.black));
                                }

                            }

                        }

                    }

                    // Runs after the tile update, so if this tile's own code ('FR') is absent from
                    // 'sensorView', the values just written are blanked again with the no-install
                    // label. Unlike the reset branch there is no null check here, so sensor items
                    // must carry 'sensorView'.
                    markMissingSensors(sensorViewList);

                } else if (path.equals("/sensor/"+carId+"/2")) {

                    // Tile 1 update, with the same field layout and status rules as tile 0.
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.getDataItem());
                    String sensorData = dataMap.getDataMap().getString("sensor");
                    ArrayList<String> sensorViewList = dataMap.getDataMap().getStringArrayList("sensorView");
                    // zeroAlert is read from this item and used only under status '0', so each
                    // tile's update carries its own flag.
                    String zeroAlert   = dataMap.getDataMap().getString("zeroAlert");

                    String[] arraySensorData = sensorData.split(":");

                    if (!sensorData.equals("")) {

                        if (arraySensorData[0].equals("0") || arraySensorData[0].equals("3")) {

                            // Unlike the other tiles, the disabled and not-synced cases for tile 1
                            // leave the background colour unchanged, so a grey tile stays grey
                            // under the label.
                            batteryImage1.setVisibility(View.INVISIBLE);
                            temperatureText1.setVisibility(View.INVISIBLE);
                            pressureText1.setTextColor(Color.parseColor("#FFFFFF"));
                            pressureText1.setText(getResources().getIdentifier("label_status_disable", "string", getPackageName()));
                        } else if (arraySensorData[0].equals("2")) {

                            batteryImage1.setVisibility(View.INVISIBLE);
                            temperatureText1.setVisibility(View.INVISIBLE);

                            pressureText1.setTextColor(Color.parseColor("#FFFFFF"));
                            pressureText1.setText(getResources().getIdentifier("label_status_not_synced", "string", getPackageName()));
                        } else {

                            String sensorValue  = arraySensorData[1];
                            String temperature  = arraySensorData[2];
                            String pressure     = arraySensorData[3];
                            String status       = arraySensorData[4];
                            String activity     = arraySensorData[5];
                            tempRawValue        = parseTemperature(temperature);

                            // These status branches mirror tile 0 and differ only in the view
                            // suffix. A change to the rules must be made in all four tile blocks.
                            if (status.equals("4")) {

                                batteryImage1.setVisibility(View.VISIBLE);
                                temperatureText1.setVisibility(View.VISIBLE);
                                pressureText1.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText1.setTextColor(Color.parseColor("#FFFFFF"));

                                if (pressure.equals("-1")) {

                                    sensorLayout1.setBackgroundColor(getColor(R.color.black));

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage1.setImageResource(idBattery);

                                    temperatureText1.setText(getString(R.string.label_sensor_pressure));
                                    pressureText1.setText(getString(R.string.label_sensor_pressure));
                                } else {

                                    int idBattery = getResources().getIdentifier("batt_" + sensorValue, "mipmap", getPackageName());
                                    batteryImage1.setImageResource(idBattery);

                                    temperatureText1.setText(temperature);
                                    pressureText1.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout1.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout1.setBackgroundColor(getColor(R.color.black));
                                    }

                                }
                            } else if (status.equals("0")) {

                                batteryImage1.setVisibility(View.VISIBLE);
                                temperatureText1.setVisibility(View.VISIBLE);

                                if (zeroAlert.equals("1")) {

                                    pressureText1.setTextColor(Color.parseColor("#FF0000"));

                                    if (tempRawValue >= 70) {
                                        temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText1.setTextColor(Color.parseColor("#FFFFFF"));
                                    }


                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage1.setImageResource(idBattery);
                                    temperatureText1.setText(temperature);
                                    pressureText1.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout1.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout1.setBackgroundColor(getColor(R.color.black));
                                    }

                                } else {

                                    pressureText1.setTextColor(Color.parseColor("#FFFFFF"));

                                    if (tempRawValue >= 70) {
                                        temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText1.setTextColor(Color.parseColor("#FFFFFF"));
                                    }

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage1.setImageResource(idBattery);
                                    temperatureText1.setText(temperature);
                                    pressureText1.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout1.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout1.setBackgroundColor(getColor(R.color.black));
                                    }

                                }
                            } else if (status.equals("8")) {

                                batteryImage1.setVisibility(View.INVISIBLE);
                                temperatureText1.setVisibility(View.INVISIBLE);

                                pressureText1.setTextColor(Color.parseColor("#FF0000"));
                                // Error label for tile 1. Unlike the disabled case, this branch
                                // does set the background black.
                                pressureText1.setText(getResources().getIdentifier("label_status_err", "string", getPackageName()));
                                sensorLayout1.setBackgroundColor(getColor(R.color.black));

                            } else if (status.equals("9")) {
                                batteryImage1.setVisibility(View.VISIBLE);
                                temperatureText1.setVisibility(View.VISIBLE);

                                pressureText1.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText1.setTextColor(Color.parseColor("#FFFFFF"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage1.setImageResource(idBattery);
                                temperatureText1.setText(temperature);
                                pressureText1.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout1.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout1.setBackgroundColor(getColor(R.color.black));
                                }

                            } else if (status.equals("10")) {

                                batteryImage1.setVisibility(View.VISIBLE);
                                temperatureText1.setVisibility(View.VISIBLE);

                                pressureText1.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText1.setTextColor(Color.parseColor("#FF0000"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage1.setImageResource(idBattery);
                                temperatureText1.setText(temperature);
                                pressureText1.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout1.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout1.setBackgroundColor(getColor(R.color.black));
                                }

                            } else {

                                batteryImage1.setVisibility(View.VISIBLE);
                                temperatureText1.setVisibility(View.VISIBLE);

                                pressureText1.setTextColor(Color.parseColor("#FF0000"));

                                if (tempRawValue >= 70) {
                                    temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                                } else {
                                    temperatureText1.setTextColor(Color.parseColor("#FFFFFF"));
                                }


                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage1.setImageResource(idBattery);
                                temperatureText1.setText(temperature);
                                pressureText1.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout1.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout1.setBackgroundColor(getColor(R.color.black));
                                }

                            }
                        }
                    }

                    // Same re-blanking as after tile 0: tile 1 is cleared again if 'RR' is
                    // missing.
                    markMissingSensors(sensorViewList);

                } else if (path.equals("/sensor/"+carId+"/3")) {

                    // Tile 2 update, handled the same way as tile 0, including the black
                    // background on label states.
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.getDataItem());
                    String sensorData = dataMap.getDataMap().getString("sensor");
                    ArrayList<String> sensorViewList = dataMap.getDataMap().getStringArrayList("sensorView");
                    // Each sensor item brings its own copy of the installed-position list, so the
                    // last item processed in a batch decides which tiles stay blanked.
                    String zeroAlert   = dataMap.getDataMap().getString("zeroAlert");

                    String[] arraySensorData = sensorData.split(":");

                    if (!sensorData.equals("")) {

                        if (arraySensorData[0].equals("0") || arraySensorData[0].equals("3")) {

                            sensorLayout2.setBackgroundColor(getColor(R.color.black));

                            batteryImage2.setVisibility(View.INVISIBLE);
                            temperatureText2.setVisibility(View.INVISIBLE);
                            pressureText2.setTextColor(Color.parseColor("#FFFFFF"));
                            pressureText2.setText(getResources().getIdentifier("label_status_disable", "string", getPackageName()));
                        } else if (arraySensorData[0].equals("2")) {

                            sensorLayout2.setBackgroundColor(getColor(R.color.black));

                            batteryImage2.setVisibility(View.INVISIBLE);
                            temperatureText2.setVisibility(View.INVISIBLE);

                            pressureText2.setTextColor(Color.parseColor("#FFFFFF"));
                            pressureText2.setText(getResources().getIdentifier("label_status_not_synced", "string", getPackageName()));
                        } else {

                            String sensorValue  = arraySensorData[1];
                            String temperature  = arraySensorData[2];
                            String pressure     = arraySensorData[3];
                            String status       = arraySensorData[4];
                            String activity     = arraySensorData[5];
                            tempRawValue        = parseTemperature(temperature);

                            if (status.equals("4")) {

                                batteryImage2.setVisibility(View.VISIBLE);
                                temperatureText2.setVisibility(View.VISIBLE);
                                pressureText2.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText2.setTextColor(Color.parseColor("#FFFFFF"));

                                if (pressure.equals("-1")) {

                                    sensorLayout2.setBackgroundColor(getColor(R.color.black));

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage2.setImageResource(idBattery);

                                    temperatureText2.setText(getString(R.string.label_sensor_pressure));
                                    pressureText2.setText(getString(R.string.label_sensor_pressure));
                                } else {

                                    int idBattery = getResources().getIdentifier("batt_" + sensorValue, "mipmap", getPackageName());
                                    batteryImage2.setImageResource(idBattery);

                                    temperatureText2.setText(temperature);
                                    pressureText2.setText(pressure);
                                    if (activity.equals("1")) {
                                        sensorLayout2.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout2.setBackgroundColor(getColor(R.color.black));
                                    }

                                }
                            } else if (status.equals("0")) {

                                batteryImage2.setVisibility(View.VISIBLE);
                                temperatureText2.setVisibility(View.VISIBLE);

                                if (zeroAlert.equals("1")) {

                                    pressureText2.setTextColor(Color.parseColor("#FF0000"));

                                    if (tempRawValue >= 70) {
                                        temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText2.setTextColor(Color.parseColor("#FFFFFF"));
                                    }


                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage2.setImageResource(idBattery);
                                    temperatureText2.setText(temperature);
                                    pressureText2.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout2.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout2.setBackgroundColor(getColor(R.color.black));
                                    }

                                } else {

                                    pressureText2.setTextColor(Color.parseColor("#FFFFFF"));

                                    if (tempRawValue >= 70) {
                                        temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText2.setTextColor(Color.parseColor("#FFFFFF"));
                                    }

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage2.setImageResource(idBattery);
                                    temperatureText2.setText(temperature);
                                    pressureText2.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout2.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout2.setBackgroundColor(getColor(R.color.black));
                                    }

                                }
                            } else if (status.equals("8")) {

                                batteryImage2.setVisibility(View.INVISIBLE);
                                temperatureText2.setVisibility(View.INVISIBLE);

                                pressureText2.setTextColor(Color.parseColor("#FF0000"));
                                pressureText2.setText(getResources().getIdentifier("label_status_err", "string", getPackageName()));
                                sensorLayout2.setBackgroundColor(getColor(R.color.black));

                            } else if (status.equals("9")) {
                                batteryImage2.setVisibility(View.VISIBLE);
                                temperatureText2.setVisibility(View.VISIBLE);

                                pressureText2.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText2.setTextColor(Color.parseColor("#FFFFFF"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage2.setImageResource(idBattery);
                                temperatureText2.setText(temperature);
                                pressureText2.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout2.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout2.setBackgroundColor(getColor(R.color.black));
                                }

                            } else if (status.equals("10")) {
                                batteryImage2.setVisibility(View.VISIBLE);
                                temperatureText2.setVisibility(View.VISIBLE);

                                pressureText2.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText2.setTextColor(Color.parseColor("#FF0000"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage2.setImageResource(idBattery);
                                temperatureText2.setText(temperature);
                                pressureText2.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout2.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout2.setBackgroundColor(getColor(R.color.black));
                                }

                            } else {

                                batteryImage2.setVisibility(View.VISIBLE);
                                temperatureText2.setVisibility(View.VISIBLE);

                                pressureText2.setTextColor(Color.parseColor("#FF0000"));

                                if (tempRawValue >= 70) {
                                    temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                                } else {
                                    temperatureText2.setTextColor(Color.parseColor("#FFFFFF"));
                                }


                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage2.setImageResource(idBattery);
                                temperatureText2.setText(temperature);
                                pressureText2.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout2.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout2.setBackgroundColor(getColor(R.color.black));
                                }

                            }
                        }
                    }

                    // Tile 2 is blanked again if 'RL' is missing.
                    markMissingSensors(sensorViewList);

                } else if (path.equals("/sensor/"+carId+"/4")) {

                    // Tile 3 update, the last of the four, following the same rules as tile 0.
                    DataMapItem dataMap = DataMapItem.fromDataItem(event.getDataItem());
                    String sensorData = dataMap.getDataMap().getString("sensor");
                    ArrayList<String> sensorViewList = dataMap.getDataMap().getStringArrayList("sensorView");
                    // As for the other tiles, sensorData must be present, and zeroAlert must be
                    // present under status '0'.
                    String zeroAlert   = dataMap.getDataMap().getString("zeroAlert");

                    String[] arraySensorData = sensorData.split(":");

                    if (!sensorData.equals("")) {

                        if (arraySensorData[0].equals("0") || arraySensorData[0].equals("3")) {

                            sensorLayout3.setBackgroundColor(getColor(R.color.black));

                            batteryImage3.setVisibility(View.INVISIBLE);
                            temperatureText3.setVisibility(View.INVISIBLE);
                            pressureText3.setTextColor(Color.parseColor("#FFFFFF"));
                            pressureText3.setText(getResources().getIdentifier("label_status_disable", "string", getPackageName()));
                        } else if (arraySensorData[0].equals("2")) {

                            sensorLayout3.setBackgroundColor(getColor(R.color.black));

                            batteryImage3.setVisibility(View.INVISIBLE);
                            temperatureText3.setVisibility(View.INVISIBLE);

                            pressureText3.setTextColor(Color.parseColor("#FFFFFF"));
                            pressureText3.setText(getResources().getIdentifier("label_status_not_synced", "string", getPackageName()));
                        } else {

                            String sensorValue  = arraySensorData[1];
                            String temperature  = arraySensorData[2];
                            String pressure     = arraySensorData[3];
                            String status       = arraySensorData[4];
                            String activity     = arraySensorData[5];
                            tempRawValue        = parseTemperature(temperature);

                            // For tile 3 too, status '4' ignores zeroAlert and the temperature
                            // threshold; only a pressure of '-1' changes what is shown.
                            if (status.equals("4")) {
                                batteryImage3.setVisibility(View.VISIBLE);
                                temperatureText3.setVisibility(View.VISIBLE);

                                pressureText3.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText3.setTextColor(Color.parseColor("#FFFFFF"));

                                if (pressure.equals("-1")) {

                                    sensorLayout3.setBackgroundColor(getColor(R.color.black));

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage3.setImageResource(idBattery);

                                    temperatureText3.setText(getString(R.string.label_sensor_pressure));
                                    pressureText3.setText(getString(R.string.label_sensor_pressure));
                                } else {

                                    int idBattery = getResources().getIdentifier("batt_" + sensorValue, "mipmap", getPackageName());
                                    batteryImage3.setImageResource(idBattery);

                                    temperatureText3.setText(temperature);
                                    pressureText3.setText(pressure);
                                    if (activity.equals("1")) {
                                        sensorLayout3.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout3.setBackgroundColor(getColor(R.color.black));
                                    }
                                }
                            } else if (status.equals("0")) {

                                batteryImage3.setVisibility(View.VISIBLE);
                                temperatureText3.setVisibility(View.VISIBLE);

                                if (zeroAlert.equals("1")) {

                                    pressureText3.setTextColor(Color.parseColor("#FF0000"));

                                    if (tempRawValue >= 70) {
                                        temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText3.setTextColor(Color.parseColor("#FFFFFF"));
                                    }


                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage3.setImageResource(idBattery);
                                    temperatureText3.setText(temperature);
                                    pressureText3.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout3.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout3.setBackgroundColor(getColor(R.color.black));
                                    }

                                } else {

                                    pressureText3.setTextColor(Color.parseColor("#FFFFFF"));

                                    if (tempRawValue >= 70) {
                                        temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                                    } else {
                                        temperatureText3.setTextColor(Color.parseColor("#FFFFFF"));
                                    }

                                    int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                    batteryImage3.setImageResource(idBattery);
                                    temperatureText3.setText(temperature);
                                    pressureText3.setText(pressure);

                                    if (activity.equals("1")) {
                                        sensorLayout3.setBackgroundColor(getColor(R.color.grey));
                                    } else {
                                        sensorLayout3.setBackgroundColor(getColor(R.color.black));
                                    }

                                }
                            } else if (status.equals("8")) {

                                batteryImage3.setVisibility(View.INVISIBLE);
                                temperatureText3.setVisibility(View.INVISIBLE);

                                pressureText3.setTextColor(Color.parseColor("#FF0000"));
                                pressureText3.setText(getResources().getIdentifier("label_status_err", "string", getPackageName()));
                                sensorLayout3.setBackgroundColor(getColor(R.color.black));

                            } else if (status.equals("9")) {
                                batteryImage3.setVisibility(View.VISIBLE);
                                temperatureText3.setVisibility(View.VISIBLE);

                                pressureText3.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText3.setTextColor(Color.parseColor("#FFFFFF"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage3.setImageResource(idBattery);
                                temperatureText3.setText(temperature);
                                pressureText3.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout3.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout3.setBackgroundColor(getColor(R.color.black));
                                }

                            } else if (status.equals("10")) {
                                batteryImage3.setVisibility(View.VISIBLE);
                                temperatureText3.setVisibility(View.VISIBLE);

                                pressureText3.setTextColor(Color.parseColor("#FFFFFF"));
                                temperatureText3.setTextColor(Color.parseColor("#FF0000"));

                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage3.setImageResource(idBattery);
                                temperatureText3.setText(temperature);
                                pressureText3.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout3.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout3.setBackgroundColor(getColor(R.color.black));
                                }

                            } else {

                                batteryImage3.setVisibility(View.VISIBLE);
                                temperatureText3.setVisibility(View.VISIBLE);

                                pressureText3.setTextColor(Color.parseColor("#FF0000"));

                                if (tempRawValue >= 70) {
                                    temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                                } else {
                                    temperatureText3.setTextColor(Color.parseColor("#FFFFFF"));
                                }


                                int idBattery = getResources().getIdentifier("batt_"+ sensorValue,"mipmap", getPackageName());
                                batteryImage3.setImageResource(idBattery);
                                temperatureText3.setText(temperature);
                                pressureText3.setText(pressure);

                                if (activity.equals("1")) {
                                    sensorLayout3.setBackgroundColor(getColor(R.color.grey));
                                } else {
                                    sensorLayout3.setBackgroundColor(getColor(R.color.black));
                                }

                            }
                        }
                    }

                    // Tile 3 is blanked again if 'FL' is missing.
                    markMissingSensors(sensorViewList);

                } else {
                    // Any other path is only logged. This includes sensor items for a different
                    // car id and an index outside 1 to 4.
                    Log.e("CarListActivity Wear", "Other path: " + path);
                }
            } else if (event.getType() == 2) {
                // Deleted items leave the tiles unchanged.
                Log.v("CarListActivity Wear", "Data deleted : " + event.getDataItem().toString());
            } else {
                Log.v("CarListActivity Wear", "Unknown data type");
            }
        }
    }

    /**
     * Turns the temperature text into whole degrees Celsius for the 70-degree checks. '--' gives
     * 0, text ending in 'F' is converted from Fahrenheit, and anything else is read as Celsius
     * from its digits. flag only records which of the three cases applies.
     */
    private int parseTemperature(String temperature) {

        int flag, raw;

        if (temperature.equals("--")) {
            flag = 0;
            return flag;
        }

        // Only an upper-case final 'F' selects Fahrenheit. For example, '158F ' with a trailing
        // space falls through to the digit branch and gives 158.
        if (temperature.endsWith("F")) {
            flag = 1;
        } else {
            flag = 2;
        }

        if (flag == 1) {
            // Convert Fahrenheit to an approximate Celsius value
            String fahrenheit = temperature.replaceAll("[^\\d.]", "");
            // Digits and dots are kept before parsing, so '158.5F' parses as 158.5. The remaining
            // text must be a valid number, or parseDouble throws NumberFormatException.
            Double doubleFahrenheit = Double.parseDouble(fahrenheit);
            double celsius = doubleFahrenheit - 32;
            // Subtract 32, then scale by 0.55: '158F' gives 126 and then 69.3, and '160F' gives
            // 128 and then 70.4.
            double temper = celsius * 0.55;
            // The cast truncates toward zero, so 69.3 becomes 69 and 70.4 becomes 70. A value
            // below 32F gives a negative result; for example, '14F' gives -18 times 0.55, which is
            // -9.9, truncated to -9.
            raw = (int) temper;

            return raw;
        }

        // Every non-digit character is dropped before parsing, so '28C' gives 28. At least one
        // digit must remain, because an empty string makes Integer.valueOf throw
        // NumberFormatException.
        String digits = temperature.replaceAll("[^0-9]", "");

        return Integer.valueOf(digits);
    }

    /**
     * Current time in whole seconds since the Unix epoch, the same unit as the 'timestamp' put by
     * sendSensorRequest and compared against warning timestamps. System.currentTimeMillis is
     * already measured from the UTC epoch, so no time zone conversion is involved.
     */
    public long getUtcEpoch() {
        Log.e("CarListActivity Wear", "Get UTC Epoch");
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Publishes a request at '/sensor' holding the current car id. The call returns at once and
     * the Task listeners only log, so a failed put is not retried except by the next heartbeat.
     */
    public void sendSensorRequest() {
        Log.e("CarListActivity Wear", "Sending Data to mobile in CarMainActivity");
        // The path is fixed, so each put replaces the same data item from this node instead of
        // creating a new one per request.
        PutDataMapRequest putDataReq = PutDataMapRequest.create("/sensor");
        // A new seconds value makes the item content differ from the last put, because the data
        // layer only delivers items whose content changed. Two puts within the same second with
        // the same car id carry identical content.
        putDataReq.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000L);
        putDataReq.getDataMap().putString("inCarId", carId);

        PutDataRequest request = putDataReq.asPutDataRequest();
        // Marked urgent so the data layer syncs the item right away instead of batching it.
        request.setUrgent();

        // putDataItem returns a Task at once; the listeners added below run when it completes.
        Task<DataItem> sendTask = Wearable.getDataClient(this).putDataItem(request);
        // Success and failure are both only logged, and nothing on screen depends on the outcome.
        sendTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.d("CarListActivity Wear", "Sending message was successful: " + dataItem);

            }
        });
        sendTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception e) {
                Log.e("CarListActivity Wear", "Sending message failed: " + e);
            }
        });
    }

    /**
     * Sets up the layout, reads the car id from the intent and binds the sensor views.
     *
     * @param savedInstanceState A Bundle object containing the activity's previous state, if it was
     *                           captured.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the content view must be set before findViewById, and carId must be
        // read before onResume starts the heartbeat that sends it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_main);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that null replaces the empty
        // default.
        carId = intent.getStringExtra("inCarId");
        Log.e("CarListActivity Wear", "InCar ID Received: "+ carId);

        // Binds the four views of each tile. onDataChanged reads these fields and can only run
        // after onResume registers the listener, so they are set by then.
        pressureText0 = findViewById(R.id.pressureTextView_0);
        pressureText1 = findViewById(R.id.pressureTextView_1);
        pressureText2 = findViewById(R.id.pressureTextView_2);
        pressureText3 = findViewById(R.id.pressureTextView_3);

        temperatureText0 = findViewById(R.id.temperatureTextView_0);
        temperatureText1 = findViewById(R.id.temperatureTextView_1);
        temperatureText2 = findViewById(R.id.temperatureTextView_2);
        temperatureText3 = findViewById(R.id.temperatureTextView_3);

        batteryImage0 = findViewById(R.id.batteryImageView_0);
        batteryImage1 = findViewById(R.id.batteryImageView_1);
        batteryImage2 = findViewById(R.id.batteryImageView_2);
        batteryImage3 = findViewById(R.id.batteryImageView_3);

        sensorLayout0 = findViewById(R.id.sensorView_0);
        sensorLayout1 = findViewById(R.id.sensorView_1);
        sensorLayout2 = findViewById(R.id.sensorView_2);
        sensorLayout3 = findViewById(R.id.sensorView_3);

        // The handler and runnable are created here but not started; onResume posts the first
        // beat.
        handler = new Handler();
        heartbeatTask = new HeartbeatRunnable();
        // Turns on ambient mode for this WearableActivity; no ambient callbacks are overridden in
        // this class.
        setAmbientEnabled();
    }

    /**
     * Repeats the cleanup done in onPause, so no heartbeat post or listener registration outlives
     * the activity.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(heartbeatTask);
        Wearable.getDataClient(this).removeListener(this);

        super.onDestroy();
    }

    /**
     * Stops the heartbeat and detaches the listener whenever the activity is paused, so no
     * requests are sent and no views are updated until the next onResume.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacks(heartbeatTask);
        Wearable.getDataClient(this).removeListener(this);

        super.onPause();
    }

    /**
     * Posts the first beat immediately rather than after a delay, so a request goes out as soon as
     * the screen is resumed, and then registers for data changes. onPause removed the previous
     * chain, so each resume starts one new chain.
     */
    @Override
    protected void onResume() {
        handler.post(heartbeatTask);
        Wearable.getDataClient(this).addListener(this);

        super.onResume();
    }

    /**
     * Heartbeat runnable that requests sensor data every 3 seconds
     */

    private class HeartbeatRunnable implements Runnable {
        /**
         * Each run sends one request and then schedules itself again on the same handler.
         */
        @Override
        public void run() {
            Log.e("heartbeat", "heartbeat");
            // Runs on the main thread because the handler was created there; the put itself
            // returns without waiting.
            sendSensorRequest();
            // The 3000 ms delay counts from the end of each run rather than at a fixed rate.
            // Reposting from inside run keeps one pending post at a time, so removeCallbacks in
            // onPause ends the loop.
            handler.postDelayed(this, 3000);
        }
    }


}
