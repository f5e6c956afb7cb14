/*
 * Shows a list of vehicles for picking the one a widget follows, checking the row whose airpair
 * equals the stored WIDGET_INCAR_ID preference. onCreateViewHolder inflates one item layout per
 * holder, and onBindViewHolder passes through bindItem to the holder's bind, which fills the
 * labels and attaches the click handler. A click only reports the row's airpair to the listener.
 * Nothing here writes that preference, so the checked row moves only after the caller stores the
 * new id and rebinds, for example through updateList.
 */
package my.com.valletra.fobotire2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

public class WidgetVehicleAdapter extends RecyclerView.Adapter<WidgetVehicleAdapter.VehicleViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list object, so updateList clears
     * and refills that same object and the caller sees the change too.
     */
    private List vehicles = new ArrayList();
    private Context context;
    private VehicleSelectListener listener;

    public WidgetVehicleAdapter(Context context, List vehicles, VehicleSelectListener listener) {
        this.context = context;
        this.vehicles = vehicles;
        this.listener = listener;
        Log.e("checkk", "InCarAdapter: start wheelchairList size = " + vehicles.size());
    }

    /**
     * Replaces the contents in place and redraws every row; the rebinding also rereads the stored
     * selection, so a new selected id shows up here.
     */
    public void updateList(List newList) {
        Log.e("checkk", "updateAdapter: triggered mWheelchairList size = " + newList.size());
        vehicles.clear();
        vehicles.addAll(newList);
        notifyDataSetChanged();
        Log.e("WidgetWheelchairAdapter", "updateAdapter: end");
    }

    @Override
    public int getItemCount() {
        return vehicles != null ? vehicles.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull VehicleViewHolder holder, int i) {
        bindItem(holder, i);
    }

    public void bindItem(VehicleViewHolder holder, int i) {
        // The list is untyped, so an element that is not an InCar fails here with a
        // ClassCastException.
        InCar car = (InCar) vehicles.get(i);
        holder.bind(car, listener);
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_widget_car, parent, false);
        return new VehicleViewHolder(view);
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rlSelectWidgetCar)
        RelativeLayout rlSelectWidgetCar;

        @BindView(R.id.tagNameLabel)
        TextView tagNameLabel;

        @BindView(R.id.tagAirPairLabel)
        TextView tagAirPairLabel;

        @BindView(R.id.ivImage)
        ImageView ivImage;

        @BindView(R.id.ivShare)
        ImageView ivShare;

        @BindView(R.id.cbSelect)
        MaterialCheckBox cbSelect;

        @BindView(R.id.rlCarItem)
        RelativeLayout rlCarItem;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from itemView; bind depends on them, so this must run
            // before any bind call.
            ButterKnife.bind(this, itemView);
        }

        public void bind(InCar car, VehicleSelectListener listener) {
            final String carName = car.getName();
            final String airPair = car.getAirpair();

            // Read again on every bind, so a rebind reflects the current selection.
            final String carIdSelected = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");

            tagNameLabel.setText(carName);
            tagAirPairLabel.setText(airPair);

            // Both branches set visibility because holders are reused; without the else branch a
            // recycled row could keep the share icon of an earlier car.
            if (!car.isSharee()) {
                ivShare.setVisibility(View.GONE);
            } else {
                ivShare.setVisibility(View.VISIBLE);
            }

            // The checkbox and background are likewise set in both branches to clear state left
            // over from recycling; only a row whose airpair equals the stored id is checked and
            // tinted.
            if (airPair.equals(carIdSelected)) {
                cbSelect.setChecked(true);
                rlSelectWidgetCar.setBackgroundColor(Color.parseColor("#E5F1FF"));
            } else {
                cbSelect.setChecked(false);
                rlSelectWidgetCar.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
            }

            // Each bind replaces the previous click listener, so a recycled row reports its
            // current car's airpair; with a null listener, clicks do nothing.
            rlCarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVehicleSelected(airPair);
                    }
                }
            });
        }
    }

    /**
     * Receives the airpair, which is the same value that bind compares against WIDGET_INCAR_ID.
     */
    public interface VehicleSelectListener {
        void onVehicleSelected(String airPair);
    }
}
