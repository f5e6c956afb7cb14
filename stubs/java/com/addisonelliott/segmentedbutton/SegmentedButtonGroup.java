// Stand-in for SegmentedButtonGroup of the com.addisonelliott SegmentedButton library (not served
// by Maven Central), with only the members this app calls: a row of SegmentedButton children of
// which one, at "position", is selected.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    private int position;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The library reads the starting position from the layout, but this constructor ignores
        // attrs, so the first child always starts selected.
        setPosition(position, false);
    }

    /** Selects the child button at position and unselects the others; there is no animation. */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public int getPosition() {
        return position;
    }
}
