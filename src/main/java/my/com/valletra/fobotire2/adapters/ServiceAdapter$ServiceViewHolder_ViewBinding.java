/*
 * Connects a ServiceViewHolder to the four views of one inflated service row and releases them
 * again. ButterKnife.bind in the holder's constructor reaches this class by the holder's binary
 * name plus _ViewBinding, so all four fields are filled before the holder's bind() runs.
 */
package my.com.valletra.fobotire2.adapters;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import my.com.valletra.fobotire2.R;

public class ServiceAdapter$ServiceViewHolder_ViewBinding implements Unbinder {
  private ServiceAdapter.ServiceViewHolder target;

  public ServiceAdapter$ServiceViewHolder_ViewBinding(ServiceAdapter.ServiceViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the row layout lacks the id or holds a view of another class, so a
    // layout change fails when the holder is created rather than on a later bind.
    target.rlServiceItem = Utils.findRequiredViewAsType(source, R.id.rlServiceItem, "field 'rlServiceItem'", RelativeLayout.class);
    target.tvServiceName = Utils.findRequiredViewAsType(source, R.id.tvServiceName, "field 'tvServiceName'", TextView.class);
    target.tvServiceData = Utils.findRequiredViewAsType(source, R.id.tvServiceData, "field 'tvServiceData'", TextView.class);
    target.ivAlarmAlert = Utils.findRequiredViewAsType(source, R.id.ivAlarmAlert, "field 'ivAlarmAlert'", ImageView.class);
  }

  public void unbind() {
    ServiceAdapter.ServiceViewHolder target = this.target;
    // A second unbind throws instead of passing silently, and the holder reference is dropped
    // before its fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlServiceItem = null;
    target.tvServiceName = null;
    target.tvServiceData = null;
    target.ivAlarmAlert = null;
  }
}
