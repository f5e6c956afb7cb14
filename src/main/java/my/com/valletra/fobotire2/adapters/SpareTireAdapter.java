/*
 * Shows the spare-tire sensors of one car as RecyclerView rows, one row per sensor id from the
 * car's spare-tire list. Each bind looks up the Sensor for that id. bindSensor then picks one of
 * three layouts from the sensor's status: disabled, not synced, or full readings with alert
 * colouring and battery. Per-row Handler tasks re-post themselves every 5000 ms to rewrite only
 * the last-seen text. The bind, recycle and attach callbacks cancel and restart those tasks, and
 * binding also raises or clears the sensor's alert in SensorAlertManager.
 */
package my.com.valletra.fobotire2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.utils.PressureCompensator;
import my.com.valletra.fobotire2.utils.PressureFormatter;
import my.com.valletra.fobotire2.utils.OffsetProvider;
import my.com.valletra.fobotire2.utils.SensorAlertManager;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.User;

public class SpareTireAdapter extends RecyclerView.Adapter<SpareTireAdapter.SpareTireViewHolder> {

    /**
     * Row model: position i shows the sensor whose id is sensorIds.get(i). Only loadInCar, reload
     * and removeSensor change it, and each of those also drives the redraw.
     */
    private ArrayList<String> sensorIds = new ArrayList<>();
    /**
     * Holds "kpa" until the first full-readings bind replaces it with PressureFormatter.getUnit();
     * it is shared by every row, since it lives on the adapter.
     */
    private String pressureUnit = "kpa";
    private String recommendedPressure;
    private String temperatureUnit;
    private final CountChangeListener countListener;
    private final SensorLongClickListener sensorListener;
    /**
     * Adapter-level scratch values overwritten on each full-readings bind, so they only ever hold
     * the last row drawn.
     */
    private String formattedPressure;
    private String formattedReference;
    private final String incarId;
    /**
     * Passed to the long-click listener; loadInCar replaces the constructor value with
     * inCar.isSharee() when the car and its airpair are present.
     */
    private boolean shared = false;
    private InCar inCar;
    /**
     * Battery is read as millivolts and divided by 1000 before formatting, e.g. 3012 becomes
     * "3.01" and is shown as "3.01v".
     */
    DecimalFormat voltageFormat = new DecimalFormat("0.00");
    private User user;

    public SpareTireAdapter(Context context, String incarId, boolean shared, CountChangeListener countListener,
                            SensorLongClickListener sensorListener) {
        super();
        // One-decimal format, created but never used
        new DecimalFormat("0.0");
        this.countListener = countListener;
        this.sensorListener = sensorListener;
        this.incarId = incarId;
        this.shared = shared;
        // Runs last because it reads incarId, which must already be assigned.
        loadInCar();
    }

    /**
     * If the car is missing or has no airpair, the list stays empty and shared keeps the
     * constructor value.
     */
    private void loadInCar() {
        this.inCar = InCar.getInstance(incarId);
        if (inCar != null && inCar.getAirpair() != null) {
            sensorIds.addAll(this.inCar.getSpareTires());
            shared = inCar.isSharee();
        }
    }

    /**
     * milis is compared against the current time divided by 1000, so it must be in seconds. The
     * largest nonzero unit wins, and months are weeks / 4. Example: 100000 s ago gives min 1666,
     * hours 27, days 1, weeks 0, so days_ago is shown with "1". A future timestamp gives sec <= 4
     * or min < 1, so it shows "now".
     */
    public String formatTimeAgo(long milis) {
        long sec = (new Date().getTime() / 1000 - milis);
        long min = sec / 60;
        long hours;
        if ((hours = min / 60) > 0) {
            long days;
            if ((days = hours / 24) > 0) {
                long weeks;
                if ((weeks = days / 7) > 0) {
                    long months;
                    if ((months = weeks / 4) > 0) {
                        return String.format(FoboApplication.instance.getString(R.string.months_ago), String.valueOf(months));
                    } else {
                        return String.format(FoboApplication.instance.getString(R.string.weeks_ago), String.valueOf(weeks));
                    }
                } else {
                    return String.format(FoboApplication.instance.getString(R.string.days_ago), String.valueOf(days));
                }
            } else {
                return String.format(FoboApplication.instance.getString(R.string.hours_ago), String.valueOf(hours));
            }
        } else if (min < 1) {
            if (sec <= 4) {
                return FoboApplication.instance.getString(R.string.now);
            } else {
                return String.format(FoboApplication.instance.getString(R.string.sec_ago), String.valueOf(sec));
            }
        } else {
            return String.format(FoboApplication.instance.getString(R.string.mins_ago), String.valueOf(min));
        }
    }

    @Override
    public void onBindViewHolder(SpareTireViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Positions past the list only cancel any pending refresh task.
        if (position < getItemCount()) {
            holder.bind(sensorIds.get(position), sensorListener);
            // The old task must be removed before the handler is replaced; otherwise it keeps
            // re-posting itself on the old handler and two loops update the same row.
            if (holder.handler != null && holder.refreshTask != null){
                holder.handler.removeCallbacks(holder.refreshTask);
            }
            // A no-argument Handler uses the calling thread's Looper, which is the main thread for
            // RecyclerView binding, so the task may touch views.
            holder.handler =  new Handler();
            final  int delay = 5000; //milliseconds

            // The task captures the position from this bind; it rereads the Sensor on each tick
            // but not the row's other fields.
            holder.refreshTask = new Runnable(){
                public void run(){
                    // When the row is detached, the task returns without re-posting, which ends
                    // the loop; onViewAttachedToWindow starts it again.
                    if (holder.itemView.getWindowToken() == null) {
                        return;
                    }
                    holder.updateTime(position);
                    holder.handler.postDelayed(this, delay);
                }
            };
            holder.handler.postDelayed(holder.refreshTask, delay);
        } else {
            if (holder.handler != null && holder.refreshTask != null){
                holder.handler.removeCallbacks(holder.refreshTask);
            }
        }
    }

    @Override
    public void onViewRecycled(SpareTireViewHolder holder) {
        // A recycled holder goes back to the pool, so its loop is stopped before it can update a
        // row it no longer shows.
        super.onViewRecycled(holder);
        if (holder.handler != null && holder.refreshTask != null){
            holder.handler.removeCallbacks(holder.refreshTask);
        }
    }

    @Override
    public void onViewAttachedToWindow(SpareTireViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Removing first keeps a single chain running when the loop is still live, and it restarts
        // a loop that ended at the window-token check.
        if (holder.handler != null && holder.refreshTask != null){
            holder.handler.removeCallbacks(holder.refreshTask);
            holder.handler.postDelayed(holder.refreshTask, 5000);
        }
    }

    @Override
    public SpareTireViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spare_tire, parent, false);
        return new SpareTireViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sensorIds.size();
    }

    /**
     * ArrayList.remove(Object) drops only the first matching id. countListener is not called here;
     * notifyCountChanged reports the new size.
     */
    public void removeSensor(String bleDeviceId) {
        sensorIds.remove(bleDeviceId);
        notifyDataSetChanged();
    }

    public void notifyCountChanged() {
        countListener.onCountChanged(getItemCount());
    }

    public void releaseUser() {
        if (user != null) {
            user.deregisterUserInstanceCallback();
        }
    }

    public class SpareTireViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_spare_tire_name)
        TextView tv_spare_tire_name;
        @BindView(R.id.tv_spare_tire_temperature)
        TextView tv_spare_tire_temperature;
        @BindView(R.id.tv_spare_tire_pressure)
        TextView tv_spare_tire_pressure;
        @BindView(R.id.tv_pressure_unit)
        TextView tv_pressure_unit;
        @BindView(R.id.tv_reference_pressure)
        TextView tv_reference_pressure;
        @BindView(R.id.tv_spare_tire_time)
        TextView tv_spare_tire_time;
        @BindView(R.id.tv_battValue)
        TextView tv_battValue;
        @BindView(R.id.tv_recommended_pressure)
        TextView tv_recommended_pressure;
        @BindView(R.id.iv_battery_status)
        ImageView iv_battery_status;
        @BindView(R.id.iv_sensor_status)
        ImageView iv_sensor_status;
        @BindView(R.id.rl_SpareTire)
        RelativeLayout rl_SpareTire;
        /**
         * Both are created in onBindViewHolder and are null until the holder's first in-range
         * bind; the adapter callbacks check for that.
         */
        Handler handler;
        Runnable refreshTask;

        public SpareTireViewHolder(View view) {
            super(view);
            // Fills every @BindView field from the inflated list_item_spare_tire views by id.
            ButterKnife.bind(this, view);
        }

        private void updateTime(int position) {
            // Reads the Sensor again on each tick, so a newer last-seen timestamp shows without a
            // full rebind.
            if (position < getItemCount() && position >= -1) {
                Sensor sensor = Sensor.getInstance(sensorIds.get(position));
                tv_spare_tire_time.setText(formatTimeAgo(sensor.getLastSeenTimestamp()));
            }
        }

        /**
         * Draws the row first, then calls Sensor.checkAlertType on the same sensor instance.
         */
        public void bind(String sensorId, SensorLongClickListener listener) {
            Sensor sensor = Sensor.getInstance(sensorId);
            bindSensor(sensor);
            Sensor.checkAlertType(sensor);
            // The listener is replaced on each bind and reads the adapter's shared flag when the
            // click happens. Returning false leaves the long click unconsumed.
            rl_SpareTire.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onSensorLongClick(sensor, shared);
                    }
                    return false;
                }
            });
        }

        private void bindSensor(Sensor sensor) {
            // Statuses 0 and 3 show "disabled" and status 2 shows "not synced". Both clear any
            // alert for the sensor and hide every reading. Any other status falls through to the
            // full layout.
            if (sensor.getStatus() == 0 || sensor.getStatus() == 3) {
                SensorAlertManager.clearAlert(sensor.getBda());
                hideView(tv_reference_pressure);
                showView(tv_spare_tire_name);
                hideView(tv_spare_tire_temperature);
                hideView(tv_pressure_unit);
                hideView(tv_reference_pressure);
                hideView(tv_spare_tire_time);
                hideView(tv_recommended_pressure);
                hideView(iv_battery_status);
                hideView(tv_battValue);
                hideView(iv_sensor_status);
                showView(tv_spare_tire_pressure);

                tv_spare_tire_name.setText(sensor.getName());
                tv_spare_tire_pressure.setTextColor(Color.parseColor("#333333"));
                tv_spare_tire_pressure.setText(FoboApplication.instance.getString(R.string.disabled));
            } else if (sensor.getStatus() == 2) {
                SensorAlertManager.clearAlert(sensor.getBda());
                hideView(tv_reference_pressure);
                showView(tv_spare_tire_name);
                hideView(tv_spare_tire_temperature);
                hideView(tv_pressure_unit);
                hideView(tv_reference_pressure);
                hideView(tv_spare_tire_time);
                hideView(tv_recommended_pressure);
                hideView(iv_battery_status);
                hideView(tv_battValue);
                hideView(iv_sensor_status);
                showView(tv_spare_tire_pressure);

                tv_spare_tire_name.setText(sensor.getName());
                tv_spare_tire_pressure.setTextColor(Color.parseColor("#333333"));
                tv_spare_tire_pressure.setText(FoboApplication.instance.getString(R.string.not_sync));
            } else {
                // Every view is made visible again, because a recycled holder may still have the
                // hidden layout from a disabled or unsynced sensor.
                showView(tv_spare_tire_name);
                showView(tv_spare_tire_temperature);
                showView(tv_pressure_unit);
                showView(tv_reference_pressure);
                showView(tv_spare_tire_time);
                showView(tv_recommended_pressure);
                showView(iv_battery_status);
                showView(tv_battValue);
                showView(iv_sensor_status);
                showView(tv_spare_tire_pressure);

                pressureUnit = PressureFormatter.getUnit();
                // Any stored value other than "celsius" is shown as °F.
                String tempUnit = FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius");
                temperatureUnit = tempUnit.equals("celsius")? "°C":"°F";
                tv_spare_tire_name.setText(sensor.getName());
                // A raw pressure below 10 is drawn as zero plus the offset. The offset is rounded
                // up, e.g. 1.2 becomes 2, so a raw 230 is formatted from 232.
                if (sensor.getPressure() < 10) {
                    formattedPressure = PressureFormatter.formatPressure((0 + (int) Math.ceil(OffsetProvider.getOffset())));
                    formattedReference = PressureFormatter.formatReference((0 + (int) Math.ceil(OffsetProvider.getOffset())));
                } else {
                    // The reference value is the pressure compensated by the sensor's temperature,
                    // plus the same rounded-up offset as the live pressure.
                    formattedReference = PressureFormatter.formatReference(PressureCompensator
                            .compensate(String.valueOf(sensor.getPressure()), String.valueOf(sensor.getTemperature())) + (int) Math.ceil(OffsetProvider.getOffset()));
                    formattedPressure = PressureFormatter.formatPressure(sensor.getPressure() + (int) Math.ceil(OffsetProvider.getOffset()));
                }

                tv_spare_tire_pressure.setText(formattedPressure);
                tv_reference_pressure.setText(formattedReference + " " + pressureUnit);
                tv_spare_tire_time.setText(formatTimeAgo(sensor.getLastSeenTimestamp()));
                tv_spare_tire_temperature.setText(PressureFormatter.formatTemperature(String.valueOf(sensor.getTemperature())) + temperatureUnit);
                tv_pressure_unit.setText(pressureUnit);

                // Expected shape: "spareTires" maps each sensor bda to a map holding "rec". If
                // either level is missing, recommended stays "0".
                Map<String, Object> prevKeyStringObjectMap = (Map<String, Object>) inCar.getPressureSettings().get("spareTires");
                String recommended = "0";
                if (prevKeyStringObjectMap != null) {
                    Map<String, Object> map = (Map<String, Object>) prevKeyStringObjectMap.get(sensor.getBda());
                    if(map!=null)
                        recommended = String.valueOf(map.get("rec"));
                }
                recommendedPressure = PressureFormatter.formatRecommended(Integer.valueOf(recommended));
                tv_recommended_pressure.setText(String.format(FoboApplication.instance.getString(R.string.tire_strp), recommendedPressure, pressureUnit));

                // Alert type 4 skips every flag, including the temperature check. Type 0 is
                // pressure danger only when the car has zero alerts enabled, 9 or 10 is a warning,
                // and any other type is pressure danger. Above 70 degrees, temperature danger is
                // added.
                boolean pDanger = false;
                boolean tDanger = false;
                boolean danger = false;
                boolean warn = false;

                // Both texts are reset to the default grey before the danger checks recolour them,
                // so a recycled row does not keep red from an earlier sensor.
                tv_spare_tire_temperature.setTextColor(Color.parseColor("#333333"));
                tv_spare_tire_pressure.setTextColor(Color.parseColor("#333333"));
                if(sensor.getAlertType()!= 4) {
                    if(sensor.getAlertType()== 0){
                        InCar inCar = InCar.getInstance(sensor.getIncarId());
                        if(inCar!=null && inCar.isGetZeroAlert()){
                            pDanger = true;
                            danger = true;
                        }
                    }else if(sensor.getAlertType()== 9 || sensor.getAlertType()== 10) {
                        warn = true;
                    } else{
                        pDanger = true;
                        danger = true;
                    }
                    if(sensor.getTemperature()>70){
                        tDanger = true;
                        danger = true;
                    }
                }
                // Stale means more than 3 whole minutes since last seen: 239 s gives min 3, so not
                // stale; 240 s gives min 4, so stale. Stale rows use the status_gok icon.
                boolean tik = false;
                long sec = (new Date().getTime() / 1000 - sensor.getLastSeenTimestamp());
                long min = sec / 60;
                if (min > 3) {
                    tik = true;
                }

                // A warning alone still raises and notifies the alert but leaves both texts grey,
                // and it picks its icon by staleness.
                if (danger || warn) {
                    SensorAlertManager.raiseAlert(sensor.getBda());
                    SensorAlertManager.notifyAlert(sensor.getBda());
                    if (pDanger) {
                        iv_sensor_status.setImageResource(R.drawable.status_danger);
                        tv_spare_tire_pressure.setTextColor(Color.parseColor("#D31000"));
                    }
                    if (tDanger) {
                        tv_spare_tire_temperature.setTextColor(Color.parseColor("#D31000"));
                        iv_sensor_status.setImageResource(R.drawable.status_danger);
                    }
                    if (!pDanger && !tDanger) {
                        iv_sensor_status.setImageResource(tik ? R.drawable.status_gok : R.drawable.status_ok);
                    }
                } else {
                    // With no danger or warning, the alert is cleared and only staleness decides
                    // the icon.
                    SensorAlertManager.clearAlert(sensor.getBda());
                    tv_spare_tire_pressure.setTextColor(Color.parseColor("#333333"));
                    if (tik) {
                        iv_sensor_status.setImageResource(R.drawable.status_gok);
                    } else {
                        iv_sensor_status.setImageResource(R.drawable.status_ok);
                    }
                }

                // The icon is looked up by name, "batt_" followed by the status string from
                // Sensor.checkBatteryStatus for this battery, temperature and type.
                iv_battery_status.setImageDrawable(FoboApplication.getDrawableByName("batt_"+Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), sensor.getType())));

                tv_battValue.setText(voltageFormat.format((sensor.getBattery() / 1000.0)) + "v");
                // In "warn" state the voltage text is aligned to the end with a 10 px right
                // margin; otherwise it is centred with no margin. Both branches set margins, so a
                // recycled row never keeps the other branch's margin.
                if(Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), sensor.getType()).equals("warn")){
                    tv_battValue.setGravity( Gravity.END| Gravity.CENTER_VERTICAL);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_battValue.getLayoutParams();
                    params.setMargins(0,0,10,0);
                    tv_battValue.setLayoutParams(params);
                }else{
                    tv_battValue.setGravity( Gravity.CENTER);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_battValue.getLayoutParams();
                    params.setMargins(0,0,0,0);
                    tv_battValue.setLayoutParams(params);
                }
            }
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Re-reads the car and replaces the whole id list, then redraws every row.
     */
    public void reload() {
        this.inCar = InCar.getInstance(incarId);
        sensorIds.clear();
        sensorIds.addAll(this.inCar.getSpareTires());
        notifyDataSetChanged();
    }

    /**
     * Receives getItemCount() whenever notifyCountChanged is called.
     */
    public interface CountChangeListener {
        void onCountChanged(int count);
    }

    /**
     * Receives the long-pressed row's Sensor and the adapter's shared flag at the moment of the
     * click.
     */
    public interface SensorLongClickListener {
        void onSensorLongClick(Sensor sensor, boolean isSharedUser);
    }

    /**
     * INVISIBLE keeps the view's layout space, so hiding readings does not shift the row's other
     * views; null views are skipped.
     */
    public void hideView(View view){
        if(view!=null)
        view.setVisibility(View.INVISIBLE);
    }
    public void showView(View view){
        if(view!=null)
            view.setVisibility(View.VISIBLE);
    }
}
