// Stand-in for PinField of the com.poovam pinedittextfield library (not served by Maven Central),
// with only the members this app calls: a numeric EditText that takes a code of fixed length and
// hands it to its OnTextCompleteListener once the last digit is typed.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PinField extends AppCompatEditText {

    public interface OnTextCompleteListener {
        /** content is the full code. This app returns false and nothing here reads the result. */
        boolean onTextComplete(String content);
    }

    /** The migration codes this app checks have six digits. */
    private static final int NUMBER_OF_FIELDS = 6;

    private OnTextCompleteListener onTextCompleteListener;

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The library takes the field count from the layout and draws a box per digit. Here the
        // count is fixed and nothing extra is drawn.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(NUMBER_OF_FIELDS)});
    }

    public void setOnTextCompleteListener(OnTextCompleteListener listener) {
        this.onTextCompleteListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (text.length() == NUMBER_OF_FIELDS && onTextCompleteListener != null) {
            onTextCompleteListener.onTextComplete(text.toString());
        }
    }
}
