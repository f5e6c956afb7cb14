package app.document;

import android.content.Context;
import android.widget.Toast;

import ui.ToastFactory;

public abstract class ToastHelper {

    private static Toast toast;

    public static void showToast(Context context, String message, boolean longToast) {
        if(context != null) {
            if (toast != null) {
                toast.cancel();
            }

            if (longToast) {
                toast = ToastFactory.createToast(context, message, 30);
            } else {
                toast = ToastFactory.createDefaultToast(context, message);
            }
            toast.show();
        }
    }
}
