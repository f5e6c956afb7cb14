/*
 * Binds the view fields of a NewSpareTireViewHolder to the child views of its row layout and later
 * clears them. The constructor looks up each id in the inflated row, casts the view to its type
 * and stores it in the holder. It also keeps the holder so that unbind can null the same ten
 * fields. Unbind may run only once per instance; a second call throws.
 */
package my.com.valletra.fobotire2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import my.com.valletra.fobotire2.R;

public class NewSpareTireAdapter$NewSpareTireViewHolder_ViewBinding implements Unbinder {
    private NewSpareTireAdapter.NewSpareTireViewHolder holder;

    /**
     * Each lookup goes through ButterKnife's Utils.findRequiredViewAsType, which fails with the
     * quoted field description when the layout lacks the id or the view has another type. A layout
     * change that drops or retypes one of these views therefore fails when the row is created.
     */
    public NewSpareTireAdapter$NewSpareTireViewHolder_ViewBinding(NewSpareTireAdapter.NewSpareTireViewHolder holder, View source) {
        this.holder = holder;

        holder.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
        holder.tvPressure = Utils.findRequiredViewAsType(source, R.id.tvPressure, "field 'tvPressure'", TextView.class);
        holder.tvRefPressure = Utils.findRequiredViewAsType(source, R.id.tvRefPressure, "field 'tvRefPressure'", TextView.class);
        holder.tvRecPressure = Utils.findRequiredViewAsType(source, R.id.tvRecPressure, "field 'tvRecPressure'", TextView.class);
        holder.tvTemp = Utils.findRequiredViewAsType(source, R.id.tvTemp, "field 'tvTemp'", TextView.class);
        holder.ivBatt = Utils.findRequiredViewAsType(source, R.id.ivBatt, "field 'ivBatt'", ImageView.class);
        holder.ivStatus = Utils.findRequiredViewAsType(source, R.id.ivStatus, "field 'ivStatus'", ImageView.class);
        holder.tvLastSeen = Utils.findRequiredViewAsType(source, R.id.tvLastSeen, "field 'tvLastSeen'", TextView.class);
        holder.tvUnit = Utils.findRequiredViewAsType(source, R.id.tvUnit, "field 'tvUnit'", TextView.class);
        holder.rlSensor = Utils.findRequiredViewAsType(source, R.id.rlSensor, "field 'rlSensor'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // Setting holder to null is what marks the bindings as cleared, and the null check turns a
        // repeated unbind into an IllegalStateException instead of a silent second pass.
        NewSpareTireAdapter.NewSpareTireViewHolder viewHolder = this.holder;
        if (viewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.holder = null;
            viewHolder.tvName = null;
            viewHolder.tvPressure = null;
            viewHolder.tvRefPressure = null;
            viewHolder.tvRecPressure = null;
            viewHolder.tvTemp = null;
            viewHolder.ivBatt = null;
            viewHolder.ivStatus = null;
            viewHolder.tvLastSeen = null;
            viewHolder.tvUnit = null;
            viewHolder.rlSensor = null;
        }
    }
}
