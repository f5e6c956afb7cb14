/*
 * Binds the watch's car-list rows from three parallel lists that share one position index. Each
 * bind sets the row's name and tints the car picture by status. It also attaches a click that
 * starts CarMainActivity with the id in the "inCarId" extra. The item count comes from the id list
 * at each call, so the rows follow whatever the owner has put in the lists.
 */
package com.norrarix.fobotire2.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.fobotire2.activities.CarMainActivity;

import java.util.ArrayList;

import my.com.valletra.fobotire2.R;

/**
 * Rows of the watch's car list, one CarLinearLayoutHelper per car. The three lists are the ones
 * CarListActivity refills in place: car ids, display names and retreat statuses ("0" normal, "1"
 * alert, "2" greyed out), which colour the car picture. Tapping a row opens CarMainActivity for
 * that car id.
 */
public class CarListAdapter extends WearableListView.Adapter {

    private final Context context;
    /**
     * All three lists must be the same length. getItemCount uses carNames, so a shorter
     * display-name or status list throws when a row is bound.
     */
    private final ArrayList<String> carNames, carDisplayNames, retreatStatuses;

    public CarListAdapter(Context context, ArrayList<String> carNames, ArrayList<String> carDisplayNames, ArrayList<String> retreatStatuses) {
        this.context = context;
        this.carNames = carNames;
        this.carDisplayNames = carDisplayNames;
        this.retreatStatuses = retreatStatuses;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WearableListView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_watch_car, parent, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        TextView nameView = holder.itemView.findViewById(R.id.car_name);
        ImageView pictureView = holder.itemView.findViewById(R.id.car_picture);
        nameView.setText(carDisplayNames.get(position));

        String status = retreatStatuses.get(position);
        // Any status other than "1" or "2", including an unexpected value, falls through to green.
        if (status.equals("1")) {
            pictureView.setColorFilter(context.getColor(R.color.status_red_color));
        } else if (status.equals("2")) {
            pictureView.setColorFilter(context.getColor(R.color.grey));
        } else {
            pictureView.setColorFilter(context.getColor(R.color.green));
        }

        // Captured as final so each row's listener opens the car it was bound with. A recycled
        // holder gets a fresh listener on rebind.
        final String carId = carNames.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CarMainActivity.class);
                intent.putExtra("inCarId", carId);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return carNames.size();
    }
}
