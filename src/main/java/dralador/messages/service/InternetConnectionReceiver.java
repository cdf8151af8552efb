/*
 * Turns connectivity broadcasts into callbacks on a static list of listeners, and fires only when
 * the state changes. The static wasDisconnected holds the last seen state and starts false. So the
 * first broadcast reporting no connection notifies listeners with false, and a later one reporting
 * a connection notifies them with true.
 */
package dralador.messages.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;

public class InternetConnectionReceiver extends BroadcastReceiver {

    static ArrayList<ConnectivityListener> listeners;
    static boolean wasDisconnected;

    public interface ConnectivityListener {
        void onConnectivityChanged(final boolean connected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Two "no connectivity" broadcasts in a row notify only once; the second matches
            // wasDisconnected and is skipped.
            if (noConnectivity != wasDisconnected) {
                if (listeners != null) {
                    if (listeners.size() > 0)
                        for (ConnectivityListener l : listeners)
                            l.onConnectivityChanged(!noConnectivity);
                }
            }
            // Updated even when there are no listeners, so the next broadcast compares against the
            // real last state.
            wasDisconnected = noConnectivity;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
