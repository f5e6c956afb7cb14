/*
 * Abstract RecyclerView view holder; its one protected constructor hands the superclass a null
 * item view.
 */
package my.com.valletra.fobotire2.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AutoSpareTireAdapter$AutoSpareTireViewHolder extends RecyclerView.ViewHolder {
    protected AutoSpareTireAdapter$AutoSpareTireViewHolder() {
        super(null);
    }
}
