/*
 * Renders a home-screen widget with four tire slots for the vehicle whose id is stored under the
 * WIDGET_INCAR_ID preference, and keeps it current with a self-repeating 3-second loop.
 * updateAppWidget builds fresh RemoteViews and stores them, the widget id and the context in
 * static fields. It then starts the loop through scheduleRefresh, fills the title and slots
 * through updateInCarInfo and updateSensorViews, and pushes the views. Each tick of the loop
 * broadcasts an update intent back to this provider, which onReceive routes to onUpdate, so every
 * tick rebuilds the widget from the current InCar and Sensor data. resetToDefaultView and
 * refreshWidgetView only edit or push the last stored views. stopRefresh clears the loop when the
 * vehicle id is empty or released and from onDeleted, so a later scheduleRefresh can start a new
 * one.
 */
package my.com.valletra.fobotire2.widgets;

import app.pager.MainTyresFragment;

import app.document.UnitConverter;
import app.document.GaugePressureHelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.services.FoboService;

/**
 * Implementation of App Widget functionality.
 */
public class TireWidgetProvider extends AppWidgetProvider {
    /**
     * Written by each full-reading branch of updateSensorViews right before that branch shows it
     * as the temperature unit.
     */
    private static String tempUnitText;
    /**
     * Views from the latest updateAppWidget call, null until the first such call in this process;
     * resetToDefaultView, refreshWidgetView and updateInCarInfo edit this object.
     */
    private static RemoteViews widgetViews;
    /**
     * Id from the latest updateAppWidget call; the refresh loop and refreshWidgetView target only
     * this id.
     */
    public static int widgetId;
    /**
     * Non-null while a refresh loop is scheduled; scheduleRefresh starts a loop only when this is
     * null, and stopRefresh sets it back to null.
     */
    private static Runnable refreshTask;
    /**
     * Handler that the loop posts to; created lazily in scheduleRefresh and set to null by
     * stopRefresh.
     */
    private static Handler handler;
    /**
     * Context from the latest onUpdate or updateAppWidget call, used for the hint strings and for
     * sending the loop's broadcast.
     */
    private static Context appContext;
    /**
     * Turns a last-seen time in epoch seconds into a short localized age label, picking the
     * largest unit whose count is at least one: months (counted as 4 weeks), weeks, days, hours,
     * minutes, then seconds. Each count is floored by integer division and passed as a String into
     * the format resource. Example: a timestamp 40 days old gives 57600 minutes, 960 hours, 40
     * days, 5 weeks and 1 month, so the mo1 format gets "1".
     */
    public static String formatTimeAgo(long timestamp) {
        // Integer division truncates toward zero, so any age under 60 s, and a timestamp up to 59
        // s in the future, gives 0 minutes.
        long minutes = (new Date().getTime() / 1000 - timestamp) / 60;
        long secondsAgo = new Date().getTime() / 1000 - timestamp;
        // Example: 90000 s old gives 1500 minutes, 25 hours and 1 day with 0 weeks, so the days1
        // format gets "1".
        if (minutes / 60 > 0) { // if have hours ago
            if (minutes / 60 / 24 > 0) { // if have days ago
                if ((minutes / 60 / 24 / 7) > 0) { // if hav weeks ago
                    if ((minutes / 60 / 24 / 7 / 4) > 0) {
                        return String.format(FoboApplication.instance.getString(R.string.mo1), String.valueOf(((minutes / 60 / 24 / 7 / 4))));
                    } else {
                        return String.format(FoboApplication.instance.getString(R.string.w), String.valueOf(((minutes / 60 / 24 / 7))));
                    }
                } else {
                    return String.format(FoboApplication.instance.getString(R.string.days1), String.valueOf(((minutes / 60 / 24))));
                }
            } else {
                return String.format(FoboApplication.instance.getString(R.string.h), String.valueOf((minutes / 60)));
            }
        } else {
            // Reached for ages under one hour and for any future timestamp, since minutes / 60 is
            // then zero or negative. A future timestamp makes secondsAgo negative, which passes
            // the <= 4 test and shows the just-now text.
            if (minutes < 1) {
                // Example: 3 s old gives the just-now text; 45 s old gives the ss format with
                // "45".
                if (secondsAgo <= 4) {
                    return FoboApplication.instance.getString(R.string.justNow);
                } else {
                    return String.format(FoboApplication.instance.getString(R.string.ss), String.valueOf(secondsAgo));
                }
            } else {
                // Example: 1500 s old gives 25 minutes here.
                return String.format(FoboApplication.instance.getString(R.string.m), String.valueOf(minutes));
            }
        }
    }
    /**
     * Only edits the shared RemoteViews and pushes nothing to the launcher. The change shows on
     * the next AppWidgetManager.updateAppWidget call. Does nothing until updateAppWidget has
     * created widgetViews.
     * WIDGET_NOT_SELECTED_INCAR is checked before WIDGET_INCAR_RELEASE, so when both are set the
     * release flag stays stored.
     */
    public static void resetToDefaultView() {
        if (widgetViews != null) {
            Log.e("WidgetProvider", "resetToDefaultView");
            // Clears the vehicle title and paints all four tire circles with the inactive
            // background, whichever branch follows.
            widgetViews.setTextViewText(R.id.result_title, "");
            widgetViews.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_inactive);
            widgetViews.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_inactive);
            widgetViews.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_inactive);
            widgetViews.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_inactive);
            // WIDGET_NOT_SELECTED_INCAR takes priority over the release flag. Each branch hides
            // the four reading views and shows the four battery labels with dashes; the branches
            // differ only in the hint they write.
            if (FoboApplication.instance.getBooleanPreference("WIDGET_NOT_SELECTED_INCAR", false)) {
                widgetViews.setViewVisibility(R.id.frontLeftInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.rearLeftInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.frontRightInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.rearRightInactive, View.INVISIBLE);

                widgetViews.setViewVisibility(R.id.frontLeftBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.rearLeftBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.frontRightBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.rearRightBatt, View.VISIBLE);

                widgetViews.setTextViewText(R.id.frontLeftBatt, "--");
                widgetViews.setTextViewText(R.id.rearLeftBatt, "--");
                widgetViews.setTextViewText(R.id.frontRightBatt, "--");
                widgetViews.setTextViewText(R.id.rearRightBatt, "--");
                widgetViews.setViewVisibility(R.id.txtHint, View.VISIBLE);
                // appContext is assigned together with widgetViews in updateAppWidget, so it is
                // set whenever this branch can run.
                widgetViews.setTextViewText(R.id.txtHint, appContext.getString(R.string.no_car_found));
            } else if (FoboApplication.instance.getBooleanPreference("WIDGET_INCAR_RELEASE", false)) {
                // The release flag is consumed here, so a later reset falls through to the last
                // branch unless the flag is set again.
                FoboApplication.instance.removePreference("WIDGET_INCAR_RELEASE");
                widgetViews.setViewVisibility(R.id.frontLeftInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.rearLeftInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.frontRightInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.rearRightInactive, View.INVISIBLE);

                widgetViews.setViewVisibility(R.id.frontLeftBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.rearLeftBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.frontRightBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.rearRightBatt, View.VISIBLE);

                widgetViews.setTextViewText(R.id.frontLeftBatt, "--");
                widgetViews.setTextViewText(R.id.rearLeftBatt, "--");
                widgetViews.setTextViewText(R.id.frontRightBatt, "--");
                widgetViews.setTextViewText(R.id.rearRightBatt, "--");
                widgetViews.setViewVisibility(R.id.txtHint, View.VISIBLE);
                widgetViews.setTextViewText(R.id.txtHint, appContext.getString(R.string.not_linked_to_car));
            } else {
                // Leaves txtHint as it is, so a hint written earlier into the same views stays
                // visible.
                widgetViews.setViewVisibility(R.id.frontLeftInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.rearLeftInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.frontRightInactive, View.INVISIBLE);
                widgetViews.setViewVisibility(R.id.rearRightInactive, View.INVISIBLE);

                widgetViews.setViewVisibility(R.id.frontLeftBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.rearLeftBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.frontRightBatt, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.rearRightBatt, View.VISIBLE);

                widgetViews.setTextViewText(R.id.frontLeftBatt, "--");
                widgetViews.setTextViewText(R.id.rearLeftBatt, "--");
                widgetViews.setTextViewText(R.id.frontRightBatt, "--");
                widgetViews.setTextViewText(R.id.rearRightBatt, "--");
            }
        }
    }

    /**
     * Draws one tire slot picked by tire position 1–4 (1 FR, 2 RR, 3 RL, 4 FL, as in
     * Sensor.getTirePositionLabel). Any other position is ignored. A status
     * other than 1 shows the inactive label. A pressure of -1 shows dashes and the unknown battery
     * icon. Any pressure of 1023 or above, 2047 included, shows the placeholder and leaves
     * temperature and battery untouched.
     */
    private static void updateSensorViews(Context context, Sensor sensorInfo, boolean isHasLastAlert, boolean lostConnection, RemoteViews views) {
        Log.e("WidgetProvider", "sensorInfo");
        // Each position branch writes only its own slot's views, and all four branches run the
        // same cases on different view ids.
        if (sensorInfo.getTirePosition() == 4) { // front left
            if (sensorInfo.getStatus() == 1) {
                // frontLeftInactive is shown only for a full reading, and frontLeftBatt is shown
                // in every other case, so exactly one of the pair is visible after any branch.
                if (sensorInfo.getPressure() == -1) { // online but haven't get sensor reading
                    views.setViewVisibility(R.id.frontLeftInactive, View.GONE);
                    views.setViewVisibility(R.id.frontLeftBatt, View.VISIBLE);
                    views.setTextViewText(R.id.frontLeftBatt, "--");
                    views.setTextViewText(R.id.frontLeftTemperatureValue, "--");
                    views.setTextViewText(R.id.frontLeftTemperatureUnit, "");
                    views.setImageViewResource(R.id.iv_batt_front_left, FoboApplication.getResourceId("batt_unknown", "drawable"));
                    views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_inactive);
                } else if (sensorInfo.getPressure() == 2047 || sensorInfo.getPressure() >= 1023) {
                    views.setViewVisibility(R.id.frontLeftInactive, View.GONE);
                    views.setViewVisibility(R.id.frontLeftBatt, View.VISIBLE);
                    views.setTextViewText(R.id.frontLeftBatt, context.getString(R.string.placeholder));
                    views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_inactive);
                } else { // online and have pressure reading and tempo reading
                    views.setViewVisibility(R.id.frontLeftInactive, View.VISIBLE);
                    views.setViewVisibility(R.id.frontLeftBatt, View.GONE);
                    // An active alert colors the pressure text with critical_pressure, and the
                    // circle then varies only with lostConnection. Without an alert, both the text
                    // color and the circle follow lostConnection.
                    if (isHasLastAlert) {
                        views.setTextColor(R.id.frontLeftPressureValue, context.getResources().getColor(R.color.critical_pressure));
                        if (lostConnection) {
                            views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_critical_lost);
                        } else {
                            views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_critical_got);
                        }
                    } else {
                        if (lostConnection) {
                            views.setTextColor(R.id.frontLeftPressureValue, context.getResources().getColor(R.color.default_text_lost_timelog));
                            views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_active_lost);
                        } else {
                            views.setTextColor(R.id.frontLeftPressureValue, context.getResources().getColor(R.color.default_text_got_timelog));
                            views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_active_got);
                        }
                    }
                    // The temperature is formatted from its string form by UnitConverter. The unit
                    // label is chosen separately from TEMP_UNIT, where any value other than
                    // "celsius" selects the Fahrenheit label.
                    String unformattedtemperature = String.valueOf(sensorInfo.getTemperature());
                    String temperature = UnitConverter.formatTemperature(unformattedtemperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        tempUnitText = context.getString(R.string.celsius_unit);
                    } else {
                        tempUnitText = context.getString(R.string.fahrenheit_unit);
                    }
                    int pressure;
                    // Raw readings below 10 display as 0 without the gauge offset; all others get
                    // the gauge pressure, rounded up, added. Example: raw 220 with a gauge
                    // pressure of 14.2 gives 220 + 15 = 235, which formatPressure then renders.
                    if (sensorInfo.getPressure() < 10) {
                        pressure = 0;
                    } else {
                        pressure = sensorInfo.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure());
                    }
                    String formattedPressure = UnitConverter.formatPressure(pressure);
                    views.setTextViewText(R.id.frontLeftPressureValue, formattedPressure);
                    views.setTextViewText(R.id.frontLeftTemperatureValue, temperature);
                    views.setTextViewText(R.id.frontLeftTemperatureUnit, tempUnitText);
                    // The age label comes from formatTimeAgo applied to the sensor's last-seen
                    // time in seconds.
                    views.setTextViewText(R.id.frontleftpress, formatTimeAgo(sensorInfo.getLastSeenTimestamp()));
                    // Builds a drawable name from a prefix plus the level that
                    // MainTyresFragment.getBatteryLevel returns, using the grey prefix when the
                    // connection is lost, and resolves it by name through getResourceId.
                    views.setImageViewResource(R.id.iv_batt_front_left, FoboApplication.getResourceId((lostConnection ? "ic_batt_grey_" : "ic_batt_") + MainTyresFragment.getBatteryLevel(sensorInfo.getBattery(), sensorInfo.getTemperature(), sensorInfo.getType()), "drawable"));
                }
            } else {
                // Any status other than 1 writes the inactivetire text into the battery label and
                // leaves the reading views untouched.
                views.setViewVisibility(R.id.frontLeftInactive, View.GONE);
                views.setViewVisibility(R.id.frontLeftBatt, View.VISIBLE);
                views.setTextViewText(R.id.frontLeftBatt, context.getString(R.string.inactivetire));
                views.setInt(R.id.tire_front_left, "setBackgroundResource", R.drawable.circle_inactive);
            }
        } else if (sensorInfo.getTirePosition() == 3) { // back left
            // Rear-left slot (position 3): the same cases and steps as the front-left branch,
            // applied to the rearLeft and tire_rear_left views.
            if (sensorInfo.getStatus() == 1) {
                if (sensorInfo.getPressure() == -1) { // no readings
                    views.setViewVisibility(R.id.rearLeftInactive, View.GONE);
                    views.setViewVisibility(R.id.rearLeftBatt, View.VISIBLE);
                    views.setTextViewText(R.id.rearLeftBatt, "--");
                    views.setTextViewText(R.id.rearLeftTemperatureValue, "--");
                    views.setTextViewText(R.id.rearLeftTemperatureUnit, "");
                    views.setImageViewResource(R.id.iv_batt_rear_left, FoboApplication.getResourceId("batt_unknown", "drawable"));
                    views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_inactive);
                } else if (sensorInfo.getPressure() == 2047 || sensorInfo.getPressure() >= 1023) {
                    views.setViewVisibility(R.id.rearLeftInactive, View.GONE);
                    views.setViewVisibility(R.id.rearLeftBatt, View.VISIBLE);
                    views.setTextViewText(R.id.rearLeftBatt, context.getString(R.string.placeholder));
                    views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_inactive);
                } else { // online and have gotten pressure readings and temperature reading
                    views.setViewVisibility(R.id.rearLeftInactive, View.VISIBLE);
                    views.setViewVisibility(R.id.rearLeftBatt, View.GONE);
                    if (isHasLastAlert) {
                        views.setTextColor(R.id.rearLeftPressureValue, context.getResources().getColor(R.color.critical_pressure));
                        if (lostConnection) {
                            views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_critical_lost);
                        } else {
                            views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_critical_got);
                        }
                    } else {
                        if (lostConnection) {
                            views.setTextColor(R.id.rearLeftPressureValue, context.getResources().getColor(R.color.default_text_lost_timelog));
                            views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_active_lost);
                        } else {
                            views.setTextColor(R.id.rearLeftPressureValue, context.getResources().getColor(R.color.default_text_got_timelog));
                            views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_active_got);
                        }
                    }
                    String unformattedtemperature = String.valueOf(sensorInfo.getTemperature());
                    String temperature = UnitConverter.formatTemperature(unformattedtemperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        tempUnitText = context.getString(R.string.celsius_unit);
                    } else {
                        tempUnitText = context.getString(R.string.fahrenheit_unit);
                    }
                    int pressure;
                    if (sensorInfo.getPressure() < 10) {
                        pressure = 0;
                    } else {
                        pressure = sensorInfo.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure());
                    }
                    String formattedPressure = UnitConverter.formatPressure(pressure);
                    views.setTextViewText(R.id.rearLeftPressureValue, formattedPressure);
                    views.setTextViewText(R.id.rearLeftTemperatureValue, temperature);
                    views.setTextViewText(R.id.rearLeftTemperatureUnit, tempUnitText);
                    views.setTextViewText(R.id.rearleftpress, formatTimeAgo(sensorInfo.getLastSeenTimestamp()));
                    views.setImageViewResource(R.id.iv_batt_rear_left, FoboApplication.getResourceId((lostConnection ? "ic_batt_grey_" : "ic_batt_") + MainTyresFragment.getBatteryLevel(sensorInfo.getBattery(), sensorInfo.getTemperature(), sensorInfo.getType()), "drawable"));
                }
            } else {
                views.setViewVisibility(R.id.rearLeftInactive, View.GONE);
                views.setViewVisibility(R.id.rearLeftBatt, View.VISIBLE);
                views.setTextViewText(R.id.rearLeftBatt, context.getString(R.string.inactivetire));
                views.setInt(R.id.tire_rear_left, "setBackgroundResource", R.drawable.circle_inactive);
            }
        } else if (sensorInfo.getTirePosition() == 1) { // front right
            // Front-right slot (position 1): the same cases and steps as the front-left branch,
            // applied to the frontRight and tire_front_right views.
            if (sensorInfo.getStatus() == 1) {
                if (sensorInfo.getPressure() == -1) { // no readings
                    views.setViewVisibility(R.id.frontRightInactive, View.GONE);
                    views.setViewVisibility(R.id.frontRightBatt, View.VISIBLE);
                    views.setTextViewText(R.id.frontRightBatt, "--");
                    views.setTextViewText(R.id.frontRightTemperatureValue, "--");
                    views.setTextViewText(R.id.frontRightTemperatureUnit, "");
                    views.setImageViewResource(R.id.iv_batt_front_right, FoboApplication.getResourceId("batt_unknown", "drawable"));
                    views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_inactive);
                } else if (sensorInfo.getPressure() == 2047 || sensorInfo.getPressure() >= 1023) {
                    views.setViewVisibility(R.id.frontRightInactive, View.GONE);
                    views.setViewVisibility(R.id.frontRightBatt, View.VISIBLE);
                    views.setTextViewText(R.id.frontRightBatt, context.getString(R.string.placeholder));
                    views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_inactive);
                } else { // online and have gotten pressure readings and temperature reading
                    views.setViewVisibility(R.id.frontRightInactive, View.VISIBLE);
                    views.setViewVisibility(R.id.frontRightBatt, View.GONE);
                    if (isHasLastAlert) {
                        views.setTextColor(R.id.frontRightPressureValue, context.getResources().getColor(R.color.critical_pressure));
                        if (lostConnection) {
                            views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_critical_lost);
                        } else {
                            views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_critical_got);
                        }
                    } else {
                        if (lostConnection) {
                            views.setTextColor(R.id.frontRightPressureValue, context.getResources().getColor(R.color.default_text_lost_timelog));
                            views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_active_lost);
                        } else {
                            views.setTextColor(R.id.frontRightPressureValue, context.getResources().getColor(R.color.default_text_got_timelog));
                            views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_active_got);
                        }
                    }
                    String unformattedtemperature = String.valueOf(sensorInfo.getTemperature());
                    String temperature = UnitConverter.formatTemperature(unformattedtemperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        tempUnitText = context.getString(R.string.celsius_unit);
                    } else {
                        tempUnitText = context.getString(R.string.fahrenheit_unit);
                    }
                    int pressure;
                    if (sensorInfo.getPressure() < 10) {
                        pressure = 0;
                    } else {
                        pressure = sensorInfo.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure());
                    }

                    String formattedPressure = UnitConverter.formatPressure(pressure);
                    views.setTextViewText(R.id.frontRightPressureValue, formattedPressure);
                    views.setTextViewText(R.id.frontRightTemperatureValue, temperature);
                    views.setTextViewText(R.id.frontRightTemperatureUnit, tempUnitText);
                    views.setTextViewText(R.id.frontrightpress, formatTimeAgo(sensorInfo.getLastSeenTimestamp()));
                    views.setImageViewResource(R.id.iv_batt_front_right, FoboApplication.getResourceId((lostConnection ? "ic_batt_grey_" : "ic_batt_") + MainTyresFragment.getBatteryLevel(sensorInfo.getBattery(), sensorInfo.getTemperature(), sensorInfo.getType()), "drawable"));
                }
            } else {
                views.setViewVisibility(R.id.frontRightInactive, View.GONE);
                views.setViewVisibility(R.id.frontRightBatt, View.VISIBLE);
                views.setTextViewText(R.id.frontRightBatt, context.getString(R.string.inactivetire));
                views.setInt(R.id.tire_front_right, "setBackgroundResource", R.drawable.circle_inactive);
            }
        } else if (sensorInfo.getTirePosition() == 2) { // back right
            // Rear-right slot (position 2): the same cases and steps as the front-left branch,
            // applied to the rearRight and tire_rear_right views.
            if (sensorInfo.getStatus() == 1) {
                if (sensorInfo.getPressure() == -1) { // no readings
                    views.setViewVisibility(R.id.rearRightInactive, View.GONE);
                    views.setViewVisibility(R.id.rearRightBatt, View.VISIBLE);
                    views.setTextViewText(R.id.rearRightBatt, "--");
                    views.setTextViewText(R.id.rearRightTemperatureValue, "--");
                    views.setTextViewText(R.id.rearRightTemperatureUnit, "");
                    views.setImageViewResource(R.id.iv_batt_rear_right, FoboApplication.getResourceId("batt_unknown", "drawable"));
                    views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_inactive);
                } else if (sensorInfo.getPressure() == 2047 || sensorInfo.getPressure() >= 1023) {
                    views.setViewVisibility(R.id.rearRightInactive, View.GONE);
                    views.setViewVisibility(R.id.rearRightBatt, View.VISIBLE);
                    views.setTextViewText(R.id.rearRightBatt, context.getString(R.string.placeholder));
                    views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_inactive);
                } else { // online and have gotten pressure readings and temperature reading
                    views.setViewVisibility(R.id.rearRightInactive, View.VISIBLE);
                    views.setViewVisibility(R.id.rearRightBatt, View.GONE);
                    if (isHasLastAlert) {
                        views.setTextColor(R.id.rearRightPressureValue, context.getResources().getColor(R.color.critical_pressure));
                        if (lostConnection) {
                            views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_critical_lost);
                        } else {
                            views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_critical_got);
                        }
                    } else {
                        if (lostConnection) {
                            views.setTextColor(R.id.rearRightPressureValue, context.getResources().getColor(R.color.default_text_lost_timelog));
                            views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_active_lost);
                        } else {
                            views.setTextColor(R.id.rearRightPressureValue, context.getResources().getColor(R.color.default_text_got_timelog));
                            views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_active_got);
                        }
                    }
                    String unformattedtemperature = String.valueOf(sensorInfo.getTemperature());
                    String temperature = UnitConverter.formatTemperature(unformattedtemperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        tempUnitText = context.getString(R.string.celsius_unit);
                    } else {
                        tempUnitText = context.getString(R.string.fahrenheit_unit);
                    }
                    int pressure;
                    if (sensorInfo.getPressure() < 10) {
                        pressure = 0;
                    } else {
                        pressure = sensorInfo.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure());
                    }

                    String formattedPressure = UnitConverter.formatPressure(pressure);
                    views.setTextViewText(R.id.rearRightPressureValue, formattedPressure);
                    views.setTextViewText(R.id.rearRightTemperatureValue, temperature);
                    views.setTextViewText(R.id.rearRightTemperatureUnit, tempUnitText);
                    views.setTextViewText(R.id.rearrightpress, formatTimeAgo(sensorInfo.getLastSeenTimestamp()));
                    views.setImageViewResource(R.id.iv_batt_rear_right, FoboApplication.getResourceId((lostConnection ? "ic_batt_grey_" : "ic_batt_") + MainTyresFragment.getBatteryLevel(sensorInfo.getBattery(), sensorInfo.getTemperature(), sensorInfo.getType()), "drawable"));
                }
            } else {
                views.setViewVisibility(R.id.rearRightInactive, View.GONE);
                views.setViewVisibility(R.id.rearRightBatt, View.VISIBLE);
                views.setTextViewText(R.id.rearRightBatt, context.getString(R.string.inactivetire));
                views.setInt(R.id.tire_rear_right, "setBackgroundResource", R.drawable.circle_inactive);
            }
        }
    }


    /**
     * Optionally shows the inactive_widget overlay, then pushes the stored views to the stored
     * widget id. With setInactiveWidget true the overlay is shown unconditionally; with false it
     * is shown only when FoboService is not running. Neither path hides the overlay. The push
     * happens even when widgetViews is null, and any Exception it throws is printed and swallowed.
     */
    public static void refreshWidgetView(boolean setInactiveWidget) {
        try {
            if (widgetViews != null) {
                if (!setInactiveWidget) {
                    if (!FoboService.isServiceRunning(FoboService.class.getName())) {
                        widgetViews.setViewVisibility(R.id.inactive_widget, View.VISIBLE);
                        Log.e("WidgetProvider", "setInactiveWidget: true");
                    }
                } else {
                    widgetViews.setViewVisibility(R.id.inactive_widget, View.VISIBLE);
                    Log.e("WidgetProvider", "setInactiveWidget: true");
                }
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext());
            appWidgetManager.updateAppWidget(widgetId, widgetViews);
        } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Starts or stops the 3-second refresh loop based on the stored preferences. A pending release
     * removes the stored vehicle id, resets the views and stops the loop. An empty id also resets
     * and stops. Otherwise a loop starts if none exists. Only edits views and schedules; pushing
     * is left to updateAppWidget or refreshWidgetView.
     */
    public static void scheduleRefresh() {
        String incarid = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");
        if (FoboApplication.instance.getBooleanPreference("WIDGET_INCAR_RELEASE", false)) {
            if (!incarid.equals("")) {
                FoboApplication.instance.removePreference("WIDGET_INCAR_ID");
            }
            // resetToDefaultView consumes the release flag and writes the not-linked hint, unless
            // WIDGET_NOT_SELECTED_INCAR is set. The reset that stopRefresh performs then takes the
            // plain branch, which keeps that hint.
            resetToDefaultView();
                stopRefresh();
        } else {
            if (!incarid.equals("")) {
                if (handler == null) {
                    // Created on the thread of the first call, so the loop's ticks run on that
                    // thread's looper.
                    handler = new Handler();
                }
                // Only one loop may exist. A non-null refreshTask means a loop is already posted,
                // so repeated calls from updateAppWidget every 3 s add nothing. stopRefresh must
                // null it before a new loop can start.
                if (refreshTask == null) {

                    refreshTask = new Runnable() {
                        public void run() {
                            refreshTask = this;
                            // An explicit broadcast to this provider, carrying the stored widget
                            // id under the widgetupdateprovider key that onReceive checks.
                            Intent intent = new Intent(appContext, TireWidgetProvider.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            int[] ids = new int[]{widgetId};
                            intent.putExtra("widgetupdateprovider", ids);
                            appContext.sendBroadcast(intent);
                            // Reposts itself so ticks repeat every 3000 ms until stopRefresh
                            // removes the pending callback.
                            handler.postDelayed(refreshTask, 3000 /*refresh interval 3s*/);
                        }
                    };
                    // The first tick runs as soon as the handler's looper reaches it, without the
                    // 3000 ms delay.
                    handler.post(refreshTask);
                }

            } else {
                resetToDefaultView();
                stopRefresh();
            }
        }
    }

    /**
     * Does nothing unless a loop exists. Otherwise it resets the stored views, removes the pending
     * tick and sets both refreshTask and handler to null, so the next scheduleRefresh creates a
     * new handler and loop. The reset is not pushed here.
     */
    public static void stopRefresh() {
        if (refreshTask != null) {
            resetToDefaultView();
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
            handler = null;
        }
    }

    /**
     * Rebuilds the widget for one id from the layout, so anything not set below shows the layout
     * defaults. The views, id and context are kept in the static fields for the other methods.
     * When onUpdate passes several ids, the fields end up holding the last one, and that is the
     * only id the refresh loop broadcasts.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.e("WidgetProvider", "update App Widget");
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tire_widget);
        widgetViews = views;
        widgetId = appWidgetId;
        appContext = context;
        String incarId = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");
        if (!incarId.equals("")) {
            Log.e("WidgetProvider", "inCarId not empty");
            // Called before the vehicle checks, so a loop is started whenever an id is stored,
            // even if this pass then removes that id.
            scheduleRefresh();
            // Vehicle details are drawn when FoboService is not running or InCar.getIncarList()
            // holds the id. With the service running and the id absent, this pass draws no vehicle
            // data and keeps the id.
            if (!FoboService.isServiceRunning(FoboService.class.getName()) || InCar.getIncarList().containsKey(incarId)) {
                InCar incar = InCar.getInstance(incarId);
                // A vehicle missing its instance, airpair or name loses its stored id, so later
                // updates take the no-vehicle path.
                if (incar != null && incar.getAirpair() != null && incar.getName() != null) {
                    Log.e("WidgetProvider", "inCar not null " + incarId);
                    updateInCarInfo(context, views);
                } else {
                    Log.e("WidgetProvider", "inCar is null");
                    FoboApplication.instance.removePreference("WIDGET_INCAR_ID");
                }
            }
        } else {
            // No vehicle: the views pushed below carry the reset look and its no-car hint.
            resetToDefaultView();
        }
        // Instruct the widget manager to update the widget
        Intent intent = new Intent(context, ChangeVehicleWidgetActivity.class);
        // On every path above, tapping the vehicle area opens ChangeVehicleWidgetActivity with
        // this widget's id and isRepicked set.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("isRepicked", true);
        PendingIntent pendingIntent = null;
        // Apps targeting Android 12 (S) and later must state PendingIntent mutability, so
        // FLAG_IMMUTABLE is used there; earlier versions get FLAG_UPDATE_CURRENT.
        if (FoboBaseActivity.isSOrLater()) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.layout_vehicle_type, pendingIntent);
        // The push. Any edits made to widgetViews after this point appear only on a later push.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills the vehicle title, the service overlay and the tire slots into views, reading the
     * stored id again rather than taking it from the caller. An empty id, an id missing from
     * InCar.getIncarList(), or a vehicle without an instance or airpair instead resets the views
     * and stops the loop. Only edits views; updateAppWidget pushes them afterwards.
     */
    private static void updateInCarInfo(Context context, RemoteViews views) {
        Log.e("WidgetProvider", "updateInCarInfo");
        String incarid = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");
        if (!incarid.equals("")) {
            // widgetViews and views are the same object when called from updateAppWidget, which
            // assigns both before calling here.
            widgetViews.setViewVisibility(R.id.txtHint, View.GONE);
            if (InCar.getIncarList().containsKey(incarid)) {
                final InCar incar = InCar.getInstance(incarid);
                if (incar == null || incar.getAirpair() == null) {
                    resetToDefaultView();
                    stopRefresh();
                    return;
                }
                // The overlay follows the service state on each pass: shown while FoboService is
                // not running, hidden otherwise.
                if (!FoboService.isServiceRunning(FoboService.class.getName())) {
                    widgetViews.setViewVisibility(R.id.inactive_widget, View.VISIBLE);
                } else {
                    widgetViews.setViewVisibility(R.id.inactive_widget, View.GONE);
                }

                // Names longer than 7 characters are cut to 5 plus an ellipsis, so "Highlander"
                // becomes "Highl...", while a 7-character name is shown whole. Without a name, the
                // airpair is shortened the same way, and an empty airpair gives an empty title.
                if (incar.getName() != null && !incar.getName().equals("")) {
                    views.setTextViewText(R.id.result_title, incar.getName().length() > 7 ? incar.getName().substring(0, 5) + "..." : incar.getName());
                } else {
                    views.setTextViewText(R.id.result_title, incar.getAirpair() != null ? (!incar.getAirpair().equals("") ? (incar.getAirpair().length() > 7 ? incar.getAirpair().substring(0, 5) + "..." : incar.getAirpair()) : "") : "");
                }

                // The map's values, not its keys, are the sensor ids passed to Sensor.getInstance.
                // Ids with no instance are skipped, and slots with no sensor keep the layout
                // defaults of this pass's fresh views. If two sensors share a position, the one
                // iterated later overwrites the slot.
                final Map<String, String> sensors = incar.getSensors();

                if (sensors != null) {
                    for (String sensorKey : sensors.values()) {
                        final Sensor sensor = Sensor.getInstance(sensorKey);
                        if (sensor != null) {
                            // Any alert type other than NORMAL, BAT_LOW and ZERO counts as an
                            // alert; a ZERO alert counts only when the vehicle's isGetZeroAlert()
                            // is true.
                            boolean isHasLastAlert = true;
                            if (sensor.getAlertType() == Sensor.NORMAL || sensor.getAlertType() == Sensor.BAT_LOW) {
                                isHasLastAlert = false;
                            } else if (sensor.getAlertType() == Sensor.ZERO) {
                                isHasLastAlert = incar.isGetZeroAlert();
                            }
                            // Lost means last seen more than 300 s ago: 301 s counts as lost, 300
                            // s does not.
                            boolean lostConnection = (new Date().getTime() / 1000 - sensor.getLastSeenTimestamp() > 300);
                            updateSensorViews(context, sensor, isHasLastAlert, lostConnection, views);
                        }
                    }

                }
            } else {
                resetToDefaultView();
                stopRefresh();
            }
        } else {
            resetToDefaultView();
            stopRefresh();
        }
    }

    /**
     * Entry point both for system update requests and for the loop's broadcasts routed here by
     * onReceive. appContext is assigned before the loop, so it is set even when appWidgetIds is
     * empty.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        appContext = context;
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

    }

    /**
     * No setup here; the refresh loop is started from updateAppWidget and ended through
     * stopRefresh.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Clears the three widget preferences before stopRefresh, so the reset inside stopRefresh
     * takes the plain branch and writes no hint. It then ends any running loop, so no more ticks
     * are broadcast.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.e("WidgetProvider", "onDeleted");
        FoboApplication.instance.removePreference("WIDGET_INCAR_ID");
        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_INCAR");
        FoboApplication.instance.removePreference("WIDGET_INCAR_RELEASE");
        stopRefresh();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Broadcasts from the refresh loop carry widgetupdateprovider and go straight to onUpdate with
     * those ids. The base AppWidgetProvider dispatch looks for EXTRA_APPWIDGET_IDS, which these
     * broadcasts do not set. Every other intent, including system update requests, goes to that
     * base dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("widgetupdateprovider")) {
            int[] extra = intent.getExtras().getIntArray("widgetupdateprovider");
            onUpdate(context, AppWidgetManager.getInstance(context), extra);
        } else {
            super.onReceive(context, intent);
        }
    }
}
