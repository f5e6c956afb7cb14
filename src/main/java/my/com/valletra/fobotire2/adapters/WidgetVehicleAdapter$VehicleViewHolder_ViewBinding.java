package my.com.valletra.fobotire2.adapters;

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
     * Each lookup is required, so a missing view or a wrong view type throws here. The row layout
     * must contain all seven views with these types.
     */
    public WidgetVehicleAdapter$VehicleViewHolder_ViewBinding(WidgetVehicleAdapter.VehicleViewHolder target, View source) {
        this.target = target;
        target.rlSelectWidgetCar = (RelativeLayout) Utils.findRequiredViewAsType(source, 2131297200, "field 'rlSelectWidgetCar'", RelativeLayout.class);
        target.tagNameLabel = (TextView) Utils.findRequiredViewAsType(source, 2131297438, "field 'tagNameLabel'", TextView.class);
        target.tagAirPairLabel = (TextView) Utils.findRequiredViewAsType(source, 2131297435, "field 'tagAirPairLabel'", TextView.class);
        target.ivImage = (ImageView) Utils.findRequiredViewAsType(source, 2131296772, "field 'ivImage'", ImageView.class);
        target.ivShare = (ImageView) Utils.findRequiredViewAsType(source, 2131296783, "field 'ivShare'", ImageView.class);
        target.cbSelect = (MaterialCheckBox) Utils.findRequiredViewAsType(source, 2131296504, "field 'cbSelect'", MaterialCheckBox.class);
        target.rlCarItem = (RelativeLayout) Utils.findRequiredViewAsType(source, 2131297192, "field 'rlCarItem'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // Only drops the holder reference; the holder's view fields stay set.
        this.target = null;
    }
}
