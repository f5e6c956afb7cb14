/*
 * Butter Knife binding for SpareTireAdapter.SpareTireViewHolder. ButterKnife.bind locates this
 * class by the holder's class name plus "_ViewBinding". The constructor fills all eleven annotated
 * holder fields from the row view.
 */
package my.com.valletra.fobotire2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import my.com.valletra.fobotire2.R;

public class SpareTireAdapter$SpareTireViewHolder_ViewBinding implements Unbinder {

  public SpareTireAdapter$SpareTireViewHolder_ViewBinding(SpareTireAdapter.SpareTireViewHolder holder, View view) {
    holder.tv_spare_tire_name = butterknife.b.a.c(view, R.id.tv_spare_tire_name, "field 'tv_spare_tire_name'", TextView.class);
    holder.tv_spare_tire_temperature = butterknife.b.a.c(view, R.id.tv_spare_tire_temperature, "field 'tv_spare_tire_temperature'", TextView.class);
    holder.tv_spare_tire_pressure = butterknife.b.a.c(view, R.id.tv_spare_tire_pressure, "field 'tv_spare_tire_pressure'", TextView.class);
    holder.tv_pressure_unit = butterknife.b.a.c(view, R.id.tv_pressure_unit, "field 'tv_pressure_unit'", TextView.class);
    holder.tv_reference_pressure = butterknife.b.a.c(view, R.id.tv_reference_pressure, "field 'tv_reference_pressure'", TextView.class);
    holder.tv_spare_tire_time = butterknife.b.a.c(view, R.id.tv_spare_tire_time, "field 'tv_spare_tire_time'", TextView.class);
    holder.tv_battValue = butterknife.b.a.c(view, R.id.tv_battValue, "field 'tv_battValue'", TextView.class);
    holder.tv_recommended_pressure = butterknife.b.a.c(view, R.id.tv_recommended_pressure, "field 'tv_recommended_pressure'", TextView.class);
    holder.iv_battery_status = butterknife.b.a.c(view, R.id.iv_battery_status, "field 'iv_battery_status'", ImageView.class);
    holder.iv_sensor_status = butterknife.b.a.c(view, R.id.iv_sensor_status, "field 'iv_sensor_status'", ImageView.class);
    holder.rl_SpareTire = butterknife.b.a.c(view, R.id.rl_SpareTire, "field 'rl_SpareTire'", RelativeLayout.class);
  }

  /**
   * Releases nothing, so the holder's view fields keep their references after unbind.
   */
  @Override
  public void unbind() {
    // Nothing to release
  }
}
