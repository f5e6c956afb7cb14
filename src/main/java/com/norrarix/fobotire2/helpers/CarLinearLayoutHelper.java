/*
 * Row layout for a WearableListView that highlights the centred car. The centred row shows its
 * picture and name at full opacity with 20dip text. Other rows drop to half opacity with 16dip
 * text.
 */
package com.norrarix.fobotire2.helpers;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import my.com.valletra.fobotire2.R;

/**
 * Custom view class that works with a WearableListView.
 */
public class CarLinearLayoutHelper extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private TextView nameView;
    private ImageView pictureView;

    public CarLinearLayoutHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onCenterPosition(boolean selected) {
        // The selected flag is ignored; any row reported as centred gets the full highlight.
        pictureView.setAlpha(1f);
        nameView.setAlpha(1f);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    }

    @Override
    public void onNonCenterPosition(boolean centered) {
        pictureView.setAlpha(0.5f);
        nameView.setAlpha(0.5f);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    }

    /**
     * The child views are looked up once, after inflation, so the proximity callbacks can use them
     * without searching each time.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pictureView = findViewById(R.id.car_picture);
        nameView = findViewById(R.id.car_name);
    }
}
