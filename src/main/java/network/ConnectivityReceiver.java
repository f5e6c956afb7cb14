/*
 * Receives connectivity-change broadcasts and reports to one listener whether the active network
 * is connected. The screen that registers the receiver sets the listener, and broadcasts that
 * arrive before then are ignored.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by a screen for ConnectivityManager.CONNECTIVITY_ACTION; tells its listener whether
 * a network is connected after each change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnectionChanged(boolean isConnected);
    }

    /**
     * This field holds a single listener, so a second call to setConnectivityListener replaces the
     * first.
     */
    private ConnectivityListener listener;

    public void setConnectivityListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no network, and that case is
            // reported as false.
            listener.onConnectionChanged(network != null && network.isConnected());
        }
    }
}
