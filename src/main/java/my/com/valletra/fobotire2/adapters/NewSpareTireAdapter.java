/*
 * Shows a list of spare tyre sensors in a RecyclerView, one row per Sensor, with name, pressure,
 * recommended and reference pressure, temperature, battery icon, status icon and last-seen time.
 * onBindViewHolder hands each row to bindSensorAt, which calls the holder's bind for the first
 * draw and then starts a Handler loop that calls refreshSensor every 5 seconds. refreshSensor
 * reloads the Sensor by its bda and redraws through readSensor, and attaching or detaching a row
 * restarts or cancels that loop. readSensor also registers or clears alerts in AlertUtils. It
 * reads the InCar and unit strings from adapter fields, so all rows share them and each draw
 * overwrites them.
 */
package my.com.valletra.fobotire2.adapters;

import app.pager.MainTyresFragment;
import app.document.GaugePressureHelper;
import app.document.AlertUtils;
import app.document.UnitConverter;
import app.document.ValueScaler;
import com.google.android.material.color.MaterialColors;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

public class NewSpareTireAdapter extends RecyclerView.Adapter {

    /**
     * The constructor stores the caller's list by reference, so updateSensorList empties and
     * refills that same list rather than a copy; items are cast to Sensor when read.
     */
    private List sensors = new ArrayList<>();
    private Context context;
    /**
     * Overwritten with UnitConverter.getPressureUnitLabel() on every normal-status draw, so this
     * initial value only matters before the first such draw.
     */
    private String pressureUnit = "kpa";
    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * Scratch values shared by every row: readSensor writes them and reads them back within the
     * same call, so no row depends on what another row left here.
     */
    private String tempUnitSymbol;
    private String recPressureText;
    private String refPressureText;
    private String pressureText;

    private final OnSensorLongClickListener listener;
    /**
     * inCarId chooses the car fetched in bind, but inCar is one field for the whole adapter.
     * Whichever row bound last decides the InCar that every later readSensor uses for pressure
     * settings and the zero-alert flag.
     */
    private String inCarId;
    private InCar inCar;

    public NewSpareTireAdapter(Context context, String inCarId, List sensors, OnSensorLongClickListener listener) {
        this.context = context;
        this.inCarId = inCarId;
        this.sensors = sensors;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sensors.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply the positions, so an item's id changes whenever it moves in the list.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSensorAt((NewSpareTireViewHolder) holder, position);
    }

    /**
     * Turns a Unix timestamp in seconds into a localized relative time by cascading integer
     * divisions and picking the largest unit that is at least 1: minutes, then hours (÷60), days
     * (÷24), weeks (÷7) and months (÷4 weeks). For 35 days ago, hours is 840, days 35, weeks 5 and
     * months 1, giving the months text with 1. For 90 minutes it gives the hours text with 1.
     * Under a minute it shows seconds, or the now text at 4 seconds or fewer.
     */
    public String formatTimeAgo(long timestamp) {
        String timeString = "";
        // The two differences read the clock separately: timeAgo is whole minutes and secondsAgo
        // whole seconds. A future timestamp makes both zero or negative, so it falls through to
        // the now text.
        long timeAgo = (new Date().getTime() / 1000 - timestamp) / 60;
        long secondsAgo = new Date().getTime() / 1000 - timestamp;

        long hours = timeAgo / 60;
        if (hours > 0) {
            long days = hours / 24;
            if (days > 0) {
                long weeks = days / 7;
                if (weeks > 0) {
                    long months = weeks / 4;
                    if (months > 0) {
                        timeString = String.format(FoboApplication.instance.getString(R.string.months_ago), String.valueOf(months));
                    } else {
                        timeString = String.format(FoboApplication.instance.getString(R.string.weeks_ago), String.valueOf(weeks));
                    }
                } else {
                    timeString = String.format(FoboApplication.instance.getString(R.string.days_ago), String.valueOf(days));
                }
            } else {
                timeString = String.format(FoboApplication.instance.getString(R.string.hours_ago), String.valueOf(hours));
            }
        } else {
            if (timeAgo < 1) {
                if (secondsAgo <= 4) {
                    timeString = FoboApplication.instance.getString(R.string.now);
                } else {
                    timeString = String.format(FoboApplication.instance.getString(R.string.sec_ago), String.valueOf(secondsAgo));
                }
            } else {
                timeString = String.format(FoboApplication.instance.getString(R.string.mins_ago), String.valueOf(timeAgo));
            }
        }
        return timeString;
    }

    @Override
    public NewSpareTireAdapter.NewSpareTireViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_new_spare_tire, parent, false);
        return new NewSpareTireAdapter.NewSpareTireViewHolder(view);
    }

    /**
     * Draws the row at position and restarts its refresh loop. A position at or past the end only
     * stops any loop the holder still carries.
     */
    public void bindSensorAt(NewSpareTireViewHolder holder, int position) {
        if (position < getItemCount()) {
            holder.bind((Sensor) sensors.get(position), listener);

            // A recycled holder still carries the loop from its previous position. Removing that
            // loop first keeps one loop per holder; otherwise two runnables would alternately draw
            // different positions into the same views.
            if(holder.refreshHandler != null && holder.refreshRunnable != null)
                holder.refreshHandler.removeCallbacks(holder.refreshRunnable);

            // Refreshes the row every 5 seconds while it is bound
            holder.refreshHandler = new Handler();
            // The runnable captures position and re-posts itself after each run, so it keeps
            // redrawing that index until a rebind or a detach removes it.
            holder.refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    holder.refreshSensor(position);
                    holder.refreshHandler.postDelayed(this, 5000);
                }
            };
            // The first run is also delayed by 5000 ms, since bind has just drawn the row.
            holder.refreshHandler.postDelayed(holder.refreshRunnable, 5000);

        }else {
            if (holder.refreshHandler != null && holder.refreshRunnable != null)
                holder.refreshHandler.removeCallbacks(holder.refreshRunnable);
        }
    }

    /**
     * Replaces the list contents in place and redraws every row through notifyDataSetChanged,
     * which rebinds the visible holders and restarts their loops through bindSensorAt.
     */
    public void updateSensorList(List sensors) {
        Log.e("NewSpareTireAdapter", "updateAdapter: mSensorList = " + sensors);
        this.sensors.clear();
        this.sensors.addAll(sensors);
        notifyDataSetChanged();
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden view's space, so the row layout does not shift
     * between status states; a null view is ignored.
     */
    public void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds one row's views plus its refresh Handler and Runnable, which start null and are set by
     * bindSensorAt.
     */
    public class NewSpareTireViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.rlSensor)        RelativeLayout rlSensor;
        @BindView(R.id.tvName)          TextView tvName;
        @BindView(R.id.tvPressure)      TextView tvPressure;
        @BindView(R.id.tvRefPressure)   TextView tvRefPressure;
        @BindView(R.id.tvRecPressure)   TextView tvRecPressure;
        @BindView(R.id.tvUnit)          TextView tvUnit;

        @BindView(R.id.tvTemp)          TextView tvTemp;
        @BindView(R.id.ivBatt)          ImageView ivBatt;
        @BindView(R.id.ivStatus)        ImageView ivStatus;
        @BindView(R.id.tvLastSeen)      TextView tvLastSeen;

        Runnable refreshRunnable;
        Handler refreshHandler;

        public NewSpareTireViewHolder(View itemView) {
            super(itemView);
            // The binding object is discarded once it has filled the annotated fields, so they
            // stay set for the holder's life.
            new NewSpareTireAdapter$NewSpareTireViewHolder_ViewBinding(this, itemView);
            // Ties the refresh loop to visibility. Detaching cancels pending refreshes. Attaching
            // removes and then re-posts the runnable, so it is never queued twice.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (refreshHandler != null && refreshRunnable != null) {
                        refreshHandler.removeCallbacks(refreshRunnable);
                        refreshHandler.postDelayed(refreshRunnable, 5000);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (refreshHandler != null && refreshRunnable != null)
                        refreshHandler.removeCallbacks(refreshRunnable);
                }
            });
        }

        private void refreshSensor(int position) {
            // Re-reads the sensor for position through Sensor.getInstance by its bda, so the row
            // shows the latest stored values rather than the list item. It then updates the
            // last-seen text and redraws through readSensor without running bind.
            if (position < NewSpareTireAdapter.this.getItemCount() && position >= -1) {
                Sensor sensor = Sensor.getInstance(((Sensor) NewSpareTireAdapter.this.sensors.get(position)).getBda());
                if(this.tvLastSeen != null)
                    this.tvLastSeen.setText(formatTimeAgo(sensor.getLastSeenTimestamp()));
                readSensor(sensor);
            }
        }

        /**
         * Fetches the adapter-wide InCar for inCarId and draws only when that car, its airpair,
         * the sensor and its bda are all present. Otherwise the views keep what they last showed,
         * and any long-click listener from an earlier bind stays attached.
         */
        public void bind(Sensor sensor, final OnSensorLongClickListener listener) {
            inCar = InCar.getInstance(inCarId);
            if (inCar != null && inCar.getAirpair() != null && sensor != null && sensor.getBda() != null) {
                Log.e("NewSpareTireAdapter", "bind: sensor = " + sensor.getName() + " " + sensor.getPressure() + " " + inCarId + " " + inCar.getPressureSettings());

                this.tvName.setText(sensor.getName());
                // These raw values are replaced moments later by readSensor, which formats or
                // hides them according to status.
                this.tvPressure.setText(String.valueOf(sensor.getPressure()));
                this.tvTemp.setText(String.valueOf(sensor.getTemperature()));

                readSensor(sensor);

                Sensor.checkAlertType(sensor);

                // The listener gets the sensor captured by this bind and the isSharee flag of the
                // adapter's current InCar. Returning false reports the long click as not consumed.
                this.rlSensor.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (listener != null)
                            listener.onSensorLongClick(sensor, inCar.isSharee());

                        return false;
                    }
                });
            }
        }

        /**
         * Picks one of three layouts by sensor status: 0 or 3 shows only the name and the disabled
         * text, 2 shows only the name and the not-synced text, and any other value shows every
         * reading. In the full layout, colours and icons follow the alert type and the age of the
         * last reading. The first two layouts clear the sensor's alert in AlertUtils; the third
         * adds or clears it from the computed flags.
         */
        private void readSensor(Sensor sensor) {
            boolean isAlert;
            boolean isPressureAlert;
            boolean isTempAlert;
            boolean stale;

            Log.e("NewSpareTireAdapter", "readSensor: status = " + sensor.getStatus());
            if (sensor.getStatus() == 0 || sensor.getStatus() == 3) {
                AlertUtils.clearAlert(sensor.getBda());
                showView(this.tvName);
                showView(this.tvPressure);
                hideView(this.tvRefPressure);
                hideView(this.tvRecPressure);
                hideView(this.tvTemp);
                hideView(this.tvLastSeen);
                hideView(this.tvUnit);
                hideView(this.ivBatt);
                hideView(this.ivStatus);

                this.tvName.setText(sensor.getName());
                this.tvPressure.setText(FoboApplication.instance.getString(R.string.disabled));
                // MaterialColors.getColor resolves a theme attribute against the row, and its last
                // argument is the colour used when the theme does not define that attribute.
                this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                this.rlSensor.setBackgroundColor(MaterialColors.getColor(itemView, R.attr.appBackgroundColor, -16777216));

            } else {
                if (sensor.getStatus() == 2) {
                    AlertUtils.clearAlert(sensor.getBda());
                    showView(this.tvName);
                    showView(this.tvPressure);
                    hideView(this.tvRefPressure);
                    hideView(this.tvRecPressure);
                    hideView(this.tvTemp);
                    hideView(this.tvLastSeen);
                    hideView(this.tvUnit);
                    hideView(this.ivBatt);
                    hideView(this.ivStatus);

                    this.tvName.setText(sensor.getName());
                    this.tvPressure.setText(FoboApplication.instance.getString(R.string.not_sync));
                    this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                    this.rlSensor.setBackgroundColor(MaterialColors.getColor(itemView, R.attr.appBackgroundColor, -16777216));

                } else {

                    showView(this.tvName);
                    showView(this.tvTemp);
                    showView(this.tvPressure);
                    showView(this.tvRefPressure);
                    showView(this.tvRecPressure);
                    showView(this.tvLastSeen);
                    showView(this.tvUnit);
                    showView(this.ivBatt);
                    showView(this.ivStatus);

                    pressureUnit = UnitConverter.getPressureUnitLabel();

                    // Any stored temperature unit other than "celsius" is shown as °F. The
                    // preference is read again on every draw, including the 5-second refreshes.
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius"))
                        tempUnitSymbol = "°C";
                    else
                        tempUnitSymbol = "°F";

                    tvName.setText(sensor.getName());

                    // Readings under 10 show zero for both the main and reference values.
                    // Otherwise the current gauge pressure is rounded up and added to both. For
                    // example, a reading of 230 with a gauge pressure of 1.2 adds 2, so the main
                    // text formats 232. The reference text adds the same 2 to the value
                    // ValueScaler computes from pressure and temperature.
                    if (sensor.getPressure() < 10) {
                        pressureText = UnitConverter.formatPressure(0);
                        refPressureText = UnitConverter.formatPressureFloat(0f);
                    } else{
                        float tirePressure = ValueScaler.scaleFromString(String.valueOf(sensor.getPressure()), String.valueOf(sensor.getTemperature()));

                        int currentGaugePressure = (int) Math.ceil(GaugePressureHelper.getGaugePressure());

                        float pressure = tirePressure + currentGaugePressure;

                        refPressureText = UnitConverter.formatPressureFloat(pressure);

                        pressureText = UnitConverter.formatPressure(sensor.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                    }
                    tvPressure.setText(pressureText);
                    tvRefPressure.setText(refPressureText + " " + pressureUnit);
                    tvLastSeen.setText(formatTimeAgo(sensor.getLastSeenTimestamp()));
                    tvTemp.setText(UnitConverter.formatTemperature(String.valueOf(sensor.getTemperature())) + tempUnitSymbol);
                    tvUnit.setText(pressureUnit);

                    // The recommended pressure is the rec field of the spareTires entry keyed by
                    // the sensor's bda. A missing spareTires map or a missing entry leaves it at
                    // 0.
                    Map spareTiresMap = (Map<String, Object>) inCar.getPressureSettings().get("spareTires");
                    Log.e("NewSpareTireAdapter", "readSensor: spareTiresPressureSettingsSecondKey = " + spareTiresMap);
                    String recommendPressure = "0";

                    if (spareTiresMap != null) {
                        Map selectedSensorMap = (Map<String, Object>) spareTiresMap.get(sensor.getBda());
                        if (selectedSensorMap != null)
                            recommendPressure = String.valueOf(selectedSensorMap.get("rec"));
                        else
                            recommendPressure = "0";
                    }

                    recPressureText = UnitConverter.formatPressureWhole(Integer.valueOf(recommendPressure));
                    Log.e("NewSpareTireAdapter", "readSensor: recommendPressure = " + recPressureText);
                    tvRecPressure.setText(String.format(FoboApplication.instance.getString(R.string.tire_strp), recPressureText, pressureUnit));

                    // Default colours are set first, so every alert branch below starts from the
                    // same state and overrides only what it needs.
                    tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                    tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                    rlSensor.setBackgroundColor(MaterialColors.getColor(itemView, R.attr.appBackgroundColor, -16777216));

                    // Text and background colors depend on the alert type and on whether the sensor was seen in the last 5 minutes
                    Log.e("NewSpareTireAdapter", "readSensor: alertType = " + sensor.getAlertType());
                    // Every branch except MISSING treats a sensor as recent when it was seen 300
                    // seconds or less ago. An older reading gets the red inactive background, and
                    // for enabled zero alerts and the L1 to L3 alerts also a red pressure text.
                    // The zero, L1 to L3 and default branches colour temperatures of 70 or more.
                    if (sensor.getAlertType() == Sensor.ZERO) {
                        // With zero alerts enabled on the car, a recent zero reading gets the
                        // orange background and hot pressure text. Without them the row is drawn
                        // exactly like the default branch.
                        if (inCar.isGetZeroAlert()) {
                            if (sensor.getTemperature() >= 70)
                                this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                            else
                                this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                            if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                                this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                                this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_orange_ready_bgColor, -16777216));
                            } else {
                                this.tvPressure.setTextColor(this.itemView.getResources().getColor(R.color.status_red_color));
                                this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                            }

                        } else{
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.appBackgroundColor, -16777216));

                            if (sensor.getTemperature() >= 70)
                                this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                            else
                                this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                            if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                                this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));
                                this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.appBackgroundColor, -16777216));
                            } else {
                                this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                                this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                            }
                        }
                    } else if (sensor.getAlertType() == Sensor.MISSING) {
                        // A missing sensor gets an orange background and hot-coloured pressure and
                        // temperature, however long ago it was seen.
                        this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                        this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                        this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_orange_ready_bgColor, -16777216));
                    } else if (sensor.getAlertType() == Sensor.BAT_LOW) {
                        // A low battery keeps the normal text colours; only a reading older than
                        // 300 seconds changes the look.
                        this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));
                        this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                        if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.appBackgroundColor, -16777216));
                        }else {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                        }
                    } else if (sensor.getAlertType() == Sensor.TEMP_HIGH) {
                        // A high-temperature alert always colours the temperature hot, even below
                        // 70.
                        this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                        if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.appBackgroundColor, -16777216));
                        }else {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                        }
                    } else if (sensor.getAlertType() == Sensor.L3_LOW || sensor.getAlertType() == Sensor.L3_HIGH) {
                        // The three pressure levels differ only in colours: L3 uses hot text on
                        // the orange ready background, L2 warning text on the orange active
                        // background, and L1 critical text on the warning background.
                        this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));

                        if (sensor.getTemperature() >= 70)
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                        else
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                        if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_orange_ready_bgColor, -16777216));
                        } else {
                            this.tvPressure.setTextColor(this.itemView.getResources().getColor(R.color.status_red_color));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                        }
                    } else if (sensor.getAlertType() == Sensor.L2_LOW || sensor.getAlertType() == Sensor.L2_HIGH) {
                        this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempWarning, -16777216));

                        if (sensor.getTemperature() >= 70)
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempWarning, -16777216));
                        else
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                        if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempWarning, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_orange_active_bgColor, -16777216));
                        } else {
                            this.tvPressure.setTextColor(this.itemView.getResources().getColor(R.color.status_red_color));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                        }
                    } else if (sensor.getAlertType() == Sensor.L1_LOW || sensor.getAlertType() == Sensor.L1_HIGH) {
                        this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempCritical, -16777216));

                        if (sensor.getTemperature() >= 70)
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempCritical, -16777216));
                        else
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                        if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300) {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempCritical, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_warning_active_bgColor, -16777216));
                        } else {
                            this.tvPressure.setTextColor(this.itemView.getResources().getColor(R.color.status_red_color));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                        }
                    } else {
                        if (sensor.getTemperature() >= 70)
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.textColorTempHot, -16777216));
                        else
                            this.tvTemp.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));

                        if ((new Date().getTime() / 1000 - sensor.getLastSeenTimestamp()) <= 300){
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColor, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.appBackgroundColor, -16777216));
                        } else {
                            this.tvPressure.setTextColor(MaterialColors.getColor(this.itemView, R.attr.titleColorInactive, -16777216));
                            this.rlSensor.setBackgroundColor(MaterialColors.getColor(this.itemView, R.attr.status_red_inactive_bgColor, -16777216));
                        }
                    }

                    // A zero alert counts only when the sensor's own car has zero alerts enabled;
                    // that car is looked up by the sensor's incarId, not taken from the adapter's
                    // InCar. Battery and high-temperature types are alerts without a pressure
                    // alert, and every other non-normal type is both. A temperature above 70 adds
                    // a temperature alert, so a reading of exactly 70 is coloured above but raises
                    // none.
                    if (sensor.getAlertType() != Sensor.NORMAL) {
                        if (sensor.getAlertType() == Sensor.ZERO) {
                            InCar inCar = InCar.getInstance(sensor.getIncarId());

                            if (inCar != null && inCar.isGetZeroAlert()) {
                                isAlert = true;
                                isPressureAlert = true;
                            } else {
                                isAlert = false;
                                isPressureAlert = false;
                            }

                        } else if (sensor.getAlertType() == Sensor.BAT_LOW || sensor.getAlertType() == Sensor.TEMP_HIGH) {
                            isAlert = true;
                            isPressureAlert = false;
                        } else {
                            isAlert = true;
                            isPressureAlert = true;
                        }

                        if (sensor.getTemperature() > 70) {
                            isTempAlert = true;
                            isAlert = true;
                        } else {
                            isTempAlert = false;
                        }

                    } else {
                        isAlert = false;
                        isPressureAlert = false;
                        isTempAlert = false;
                    }

                    // Not seen for more than 3 minutes
                    stale = (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp()) / 60) > 3;

                    // Any alert registers the bda with AlertUtils and notifies it on every draw,
                    // which includes each 5-second refresh. The danger icon is shown when a
                    // pressure or temperature alert is set.
                    if (isAlert == true || isTempAlert == true) {
                        AlertUtils.addAlert(sensor.getBda());
                        AlertUtils.notifyAlert(sensor.getBda());
                        if (isPressureAlert == true)
                            this.ivStatus.setImageResource(R.drawable.status_danger);

                        if (isTempAlert == true)
                            this.ivStatus.setImageResource(R.drawable.status_danger);

                        // A battery or temperature warning (types 9 and 10) at 70 degrees or less
                        // keeps the icon of a normal row.
                        if (isPressureAlert == false && isTempAlert == false)
                            this.ivStatus.setImageResource(stale ? R.drawable.status_gok : R.drawable.status_ok);
                    } else {
                        // With no alert the bda is removed from AlertUtils and staleness picks the
                        // icon. The elapsed seconds are divided by 60 with truncation, so 239
                        // seconds gives 3 and still shows status_ok, while 240 gives 4 and shows
                        // status_gok.
                        AlertUtils.clearAlert(sensor.getBda());

                        if (stale)
                            this.ivStatus.setImageResource(R.drawable.status_gok);
                        else
                            this.ivStatus.setImageResource(R.drawable.status_ok);
                    }

                    // The battery drawable name is this prefix, or the grey one when stale,
                    // followed by the level that MainTyresFragment.getBatteryLevel returns for
                    // battery, temperature and sensor type. The full name is passed to
                    // FoboApplication.getDrawable2.
                    String battImageName = "ic_batt_";

                    if (stale)
                        battImageName = "ic_batt_grey_";

                    this.ivBatt.setImageDrawable(FoboApplication.getDrawable2(battImageName + MainTyresFragment.getBatteryLevel(sensor.getBattery(), sensor.getTemperature(), sensor.getType())));
                }
            }
        }

    }

    /**
     * Receives long presses on a row; isShared is the isSharee value of the adapter's current
     * InCar.
     */
    public interface OnSensorLongClickListener {
        void onSensorLongClick(Sensor sensor, boolean isShared);
    }
}
