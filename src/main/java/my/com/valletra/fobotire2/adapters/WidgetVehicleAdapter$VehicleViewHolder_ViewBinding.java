/*
 * Looks up each of the holder's seven view fields in the inflated item view by resource id and
 * assigns it, checking that it has the expected widget type. Unbinding only drops the stored
 * holder reference and leaves the assigned view fields in place.
 */
package my.com.valletra.fobotire2.adapters;

import my.com.valletra.fobotire2.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.checkbox.MaterialCheckBox;

public class WidgetVehicleAdapter$VehicleViewHolder_ViewBinding implements Unbinder {
    private WidgetVehicleAdapter.VehicleViewHolder target;

    /**
     * Utils.findRequiredViewAsType throws if an id is absent from the source view or names a view
     * of another class, so a layout lacking any of these seven ids fails when the holder is built
     * rather than later during binding.
     */
    public WidgetVehicleAdapter$VehicleViewHolder_ViewBinding(WidgetVehicleAdapter.VehicleViewHolder target, View source) {
        this.target = target;
        target.rlSelectWidgetCar = Utils.findRequiredViewAsType(source, R.id.rlSelectWidgetCar, "field 'rlSelectWidgetCar'", RelativeLayout.class);
        target.tagNameLabel = Utils.findRequiredViewAsType(source, R.id.tagNameLabel, "field 'tagNameLabel'", TextView.class);
        target.tagAirPairLabel = Utils.findRequiredViewAsType(source, R.id.tagAirPairLabel, "field 'tagAirPairLabel'", TextView.class);
        target.ivImage = Utils.findRequiredViewAsType(source, R.id.ivImage, "field 'ivImage'", ImageView.class);
        target.ivShare = Utils.findRequiredViewAsType(source, R.id.ivShare, "field 'ivShare'", ImageView.class);
        target.cbSelect = Utils.findRequiredViewAsType(source, R.id.cbSelect, "field 'cbSelect'", MaterialCheckBox.class);
        target.rlCarItem = Utils.findRequiredViewAsType(source, R.id.rlCarItem, "field 'rlCarItem'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        this.target = null;
    }
}
