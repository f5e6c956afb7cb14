/*
 * Passes touches that fall outside a dialog's content area on to the dialog as outside touches.
 * The constructor keeps the content offset and the window touch slop. onTouch builds the content
 * bounds from them, lets inside touches go on, and hands a rewritten copy of other touches to
 * Dialog.onTouchEvent.
 */
package app.dialog2;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {
    private final int insetLeft;

    private final int insetTop;
    private final int touchSlop;

    private final Dialog dialog;

    public OutsideTouchListener(Dialog dialog, Rect dialogRect) {
        this.dialog = dialog;
        this.insetLeft = dialogRect.left;
        this.insetTop = dialogRect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        View contentView = view.findViewById(android.R.id.content);
        int left = contentView.getLeft() + insetLeft;
        int top = contentView.getTop() + insetTop;
        // Example: content at (0,0) sized 300x400 with insets 24 and 48 gives bounds
        // (24,48)-(324,448), so a touch at (10,100) counts as outside.
        RectF contentRect = new RectF(left, top, left + contentView.getWidth(), top + contentView.getHeight());
        if (contentRect.contains(event.getX(), event.getY())) {
            // Returning false leaves touches inside the content to normal view handling.
            return false;
        }
        MotionEvent hackEvent = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hackEvent.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Move the event just outside the window so the dialog sees it as an outside touch.
            hackEvent.setAction(MotionEvent.ACTION_DOWN);
            hackEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(hackEvent);
    }
}
