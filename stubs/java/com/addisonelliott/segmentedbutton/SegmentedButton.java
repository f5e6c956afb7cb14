// Stand-in for SegmentedButton of the com.addisonelliott SegmentedButton library (not served by
// Maven Central), with only the members this app calls: a clickable segment that, inside a
// SegmentedButtonGroup, becomes the group's selected position before its click listener runs.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SegmentedButton extends TextView {

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setGravity(Gravity.CENTER);
    }

    @Override
    public boolean performClick() {
        if (getParent() instanceof SegmentedButtonGroup) {
            SegmentedButtonGroup group = (SegmentedButtonGroup) getParent();
            group.setPosition(group.indexOfChild(this), true);
        }
        return super.performClick();
    }

    /** The selected segment is drawn fully opaque, the others dimmed. */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The library shows the selection with its own selected background and text colours, not
        // by dimming the other segments.
        setAlpha(selected ? 1f : 0.5f);
    }
}
