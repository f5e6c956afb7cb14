package my.com.valletra.fobotire2.adapters;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import my.com.valletra.fobotire2.R;

public class AutoInCarListAdapter$InCarViewHolder_ViewBinding implements Unbinder {
    /**
     * Never completes: the view lookup runs, then throw null raises NullPointerException, so no
     * instance of this binding exists.
     */
    public AutoInCarListAdapter$InCarViewHolder_ViewBinding(AutoInCarListAdapter$InCarViewHolder target,
                                                             View source) {
        TextView tagNameLabel = Utils.findRequiredViewAsType(source, R.id.tvCarName, "field 'tagNameLabel'", TextView.class);
        // The holder has no field to receive the view, so binding always fails
        throw null;
    }

    public void unbind() {
        // Nothing is held by this binding
    }
}
