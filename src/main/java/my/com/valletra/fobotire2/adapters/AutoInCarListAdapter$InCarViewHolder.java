/*
 * Abstract RecyclerView holder whose only constructor passes a null item view to its superclass.
 */
package my.com.valletra.fobotire2.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AutoInCarListAdapter$InCarViewHolder extends RecyclerView.ViewHolder {
    protected AutoInCarListAdapter$InCarViewHolder() {
        super(null);
    }
}
