/*
 * Shows toasts through one shared static Toast, cancelling the previous one first so a new message
 * replaces it at once instead of queuing behind it; a null context shows nothing.
 */
package app.document;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastHelper {

    private static Toast toast;

    public static void showToast(Context context, String message, boolean longToast) {
        if(context != null) {
            if (toast != null) {
                toast.cancel();
            }

            if (longToast) {
                toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }
}
