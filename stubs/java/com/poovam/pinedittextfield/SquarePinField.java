// Stand-in for SquarePinField of the com.poovam pinedittextfield library (not served by Maven
// Central), with only the members this app calls: the PinField that the layouts inflate.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's class, this draws no squares; it is a plain PinField.
 */
public class SquarePinField extends PinField {

    public SquarePinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
