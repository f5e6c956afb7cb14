/*
 * Binds the eight view fields of a VehicleAdapter.VehicleHolder to children of a row view by
 * resource id. Each lookup goes through ButterKnife's required-view helper, which fails when the
 * id is absent or the view has another type. The holder's ButterKnife.bind call finds this class
 * by its name and runs the constructor.
 */
package my.com.valletra.fobotire2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import my.com.valletra.fobotire2.R;

public class VehicleAdapter$VehicleHolder_ViewBinding implements Unbinder {
  public VehicleAdapter$VehicleHolder_ViewBinding(@UiThread final VehicleAdapter.VehicleHolder target,
                                                  View source) {
    target.tagNameLabel = Utils.findRequiredViewAsType(source, R.id.tagNameLabel,
            "field 'tagNameLabel'", TextView.class
    );
    target.tagAirPairLabel = Utils.findRequiredViewAsType(source, R.id.tagAirPairLabel,
            "field 'tagAirPairLabel'", TextView.class
    );
    target.tagMileageLabel = Utils.findRequiredViewAsType(source, R.id.tagMileageLabel,
            "field 'tagMileageLabel'", TextView.class
    );
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage,
            "field 'ivImage'", ImageView.class
    );
    target.ivShare = Utils.findRequiredViewAsType(source, R.id.ivShare,
            "field 'ivShare'", ImageView.class
    );
    target.status = Utils.findRequiredViewAsType(source, R.id.status,
            "field 'status'", ImageView.class
    );
    target.batteryStatus = Utils.findRequiredViewAsType(source, R.id.batteryStatus,
            "field 'batteryStatus'", ImageView.class
    );
    target.rlCarItem = Utils.findRequiredViewAsType(source, R.id.rlCarItem,
            "field 'rlCarItem'", RelativeLayout.class
    );
  }

  /**
   * Nothing is cleared here, so the holder's fields keep their view references after unbind.
   */
  @Override
  @CallSuper
  public void unbind() {
  }
}
