package com.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import dralador.messages.AppUtils;
import dralador.messages.service.MessageReaderService;

import java.util.Set;

/**
 * Receives Bluetooth connect/disconnect broadcasts. It keeps whether a device is connected, and
 * a connected device whose name the user authorized ("btAuthorized") starts drive mode for a Pro user.
 */
public class BluetoothInputDeviceReceiver extends BroadcastReceiver {

    /** Set by the last ACL broadcast; false until a device connects. */
    private static boolean headsetConnected;

    public static boolean isHeadsetConnected() {
        return headsetConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                headsetConnected = false;
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                headsetConnected = true;

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The Bluetooth screens store device names, not addresses.
                Set<String> authorized = context.getSharedPreferences("btAuthorized", Context.MODE_PRIVATE).getStringSet("btAuthorized", null);
                if (device != null && authorized != null && authorized.contains(device.getName())
                        && AppUtils.isProUnlocked(context)
                        && !AppUtils.isServiceRunning(MessageReaderService.class, context)) {
                    Intent serviceIntent = new Intent(context, MessageReaderService.class);
                    serviceIntent.putExtra("isBluetoothActivation", true);
                    ContextCompat.startForegroundService(context, serviceIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
