/*
 * Builds both lists from the full car_models arrays; filter rebuilds them from a case-insensitive
 * prefix match, and bindItem fills each row from the pair at its position. selectedPosition ties
 * the selection marker and the info button to one row. A row click moves the selection and reports
 * the pick, while an info click reports the pick and asks the listener to refresh. filter clears
 * the selection because positions shift, and iconArray is read on every filter until it is
 * released when the adapter detaches.
 */
package app.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Lists the flag picker's country names with their flags, taken from two resource arrays read by
 * the same index.
 * filteredNames and filteredIcons must stay the same length and aligned, since a row reads both at
 * its position.
 */
public class FilterableIconAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final SelectionListener listener;
    private final List filteredNames;
    private final List filteredIcons;
    /**
     * -1 means no row is selected; the value is a position in the filtered lists, not in names.
     */
    private int selectedPosition;
    private final String[] names;
    /**
     * Parallel to names by index; an index with no resource falls back to the baseline car
     * drawable.
     */
    private TypedArray iconArray;

    public interface SelectionListener {
        void onSelected(String name, int iconResId);

        void onRefresh();
    }

    public FilterableIconAdapter(Context context, SelectionListener selectionListener) {
        this.selectedPosition = -1;
        this.filteredNames = new ArrayList();
        this.filteredIcons = new ArrayList();
        this.context = context;
        this.listener = selectionListener;
        this.names = context.getResources().getStringArray(R.array.car_models);
        this.iconArray = context.getResources().obtainTypedArray(R.array.car_models_icons);

        for (int i = 0; i < names.length; ++i) {
            this.filteredNames.add(names[i]);
            this.filteredIcons.add(this.iconArray.getResourceId(i, R.drawable.baseline_directions_car_24));
        }

    }

    /**
     * Shrinks the title to 12 sp once it wraps to two or more lines and otherwise uses 16 sp; it
     * reads getLineCount, so it has to run after the text is laid out.
     */
    private static void adjustTextSize(ViewHolder holder) {
        int lineCount = holder.titleView.getLineCount();
        holder.titleView.setTextSize(lineCount > 1 ? 12.0F : 16.0F);
    }

    private void onInfoClicked(String modelName, int iconResId, View v) {
        listener.onSelected(modelName, iconResId);
        listener.onRefresh();
    }

    /**
     * Both the old and the new position are rebound so the marker and the info button move:
     * picking row 2 while row 5 is selected hides them on 5 and shows them on 2.
     */
    private void onItemSelected(int adapterPosition, String modelName, int iconResId, View v) {
        int previousPosition = selectedPosition;
        selectedPosition = adapterPosition;
        this.notifyItemChanged(previousPosition);
        this.notifyItemChanged(selectedPosition);
        listener.onSelected(modelName, iconResId);
    }

    public void filter(String query) {
        filteredNames.clear();
        filteredIcons.clear();
        // A null or empty query restores every entry; otherwise "ca" keeps names starting with
        // "Ca", "CA" or "ca".
        if (query != null && !query.isEmpty()) {
            for (int i = 0; i < names.length; ++i) {
                String name = names[i];
                if (name.toLowerCase().startsWith(query.toLowerCase())) {
                    this.filteredNames.add(this.names[i]);
                    this.filteredIcons.add(this.iconArray.getResourceId(i, R.drawable.baseline_directions_car_24));
                }
            }
        } else {
            for (int i = 0; i < names.length; ++i) {
                this.filteredNames.add(this.names[i]);
                this.filteredIcons.add(this.iconArray.getResourceId(i, R.drawable.baseline_directions_car_24));
            }
        }

        // Reset because the filtered positions no longer match the old selection.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void bindItem(ViewHolder holder, int position) {
        String modelName = (String) this.filteredNames.get(position);
        int iconResId = (Integer) this.filteredIcons.get(position);
        holder.titleView.setText(modelName);
        holder.iconView.setImageResource(iconResId);
        holder.selectedMarker.setVisibility(this.selectedPosition == position ? View.VISIBLE : View.GONE);
        // Posted so the line count is measured after layout, when the wrapped text actually has
        // lines.
        holder.titleView.post(() -> {
            adjustTextSize(holder);
        });
        ImageView stripImageView = holder.itemView.findViewById(R.id.stripImageView);
        int themeId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
        // Theme 0 uses the green strip and theme 1 the red one; any other value leaves the strip
        // image from the layout or from the last binding.
        if (themeId == 0) {
            stripImageView.setImageResource(R.drawable.vehicle_strip_green);
        } else if (themeId == 1) {
            stripImageView.setImageResource(R.drawable.vehicle_strip_red);
        }

        holder.infoButton.setVisibility(this.selectedPosition == position ? View.VISIBLE : View.GONE);
        // The listeners capture this binding's position and values, so a row rebound after filter
        // reports its new contents.
        holder.infoButton.setOnClickListener((v) -> {
            this.onInfoClicked(modelName, iconResId, v);
        });
        holder.itemView.setOnClickListener((v) -> {
            this.onItemSelected(position, modelName, iconResId, v);
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_icon_item_with_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.filteredNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindItem((ViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The TypedArray is released here, so filter must not run on this adapter afterwards.
        this.iconArray.recycle();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        View selectedMarker;
        Button infoButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.iconImageView);
            this.titleView = itemView.findViewById(R.id.titleTextView);
            this.selectedMarker = itemView.findViewById(R.id.selectedMarker);
            this.infoButton = itemView.findViewById(R.id.infoButton);
        }
    }
}
