package my.com.valletra.fobotire2.adapters;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import my.com.valletra.fobotire2.R;

public class AutoSpareTireAdapter$AutoSpareTireViewHolder_ViewBinding implements Unbinder {
    /**
     * Never completes: the view lookup runs, then throw null raises NullPointerException, so no
     * instance of this binding is ever created.
     */
    public AutoSpareTireAdapter$AutoSpareTireViewHolder_ViewBinding(AutoSpareTireAdapter$AutoSpareTireViewHolder target,
                                                                    View source) {
        TextView spareTireName = Utils.findRequiredViewAsType(source, R.id.tv_spare_tire_name, "field 'tv_spare_tire_name'", TextView.class);
        // The holder has no field to receive the view, so binding always fails
        throw null;
    }

    public void unbind() {
        // Nothing is held by this binding
    }
}
