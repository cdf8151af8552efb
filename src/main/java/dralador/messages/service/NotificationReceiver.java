/*
 * Handles drive mode notification actions by the "event" extra: "cancel" stops drive mode and
 * "settings" opens MinimizeSettingsActivity. A null, empty or other value does nothing.
 */
package dralador.messages.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import dralador.messages.AppUtils;
import dralador.messages.activity.MinimizeSettingsActivity;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("event");
        Intent activityIntent;
        if (!TextUtils.isEmpty(event)) {
            if (event.equals("cancel")) {
                AppUtils.stopDriveMode(context, true);
            } else if (event.equals("settings")) {
                activityIntent = new Intent(context, MinimizeSettingsActivity.class);
                // A receiver context has no activity task, so NEW_TASK is needed to start the
                // activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }

        }
    }
}
