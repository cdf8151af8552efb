package dralador.messages.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;

public class InternetConnectionReceiver extends BroadcastReceiver {

    /**
     * Static because the system creates a new receiver instance for each broadcast, and the state
     * and listeners must outlive it.
     */
    static ArrayList<ConnectivityListener> listeners;
    static boolean connected;

    public interface ConnectivityListener {
        void onConnectivityChanged(final boolean connected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            boolean isoff =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (isoff != connected) {
                if (listeners != null) {
                    if (listeners.size() > 0)
                        for (ConnectivityListener l : listeners)
                            l.onConnectivityChanged(!isoff);
                }
            }
            connected = isoff;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
