/*
 * Receives task reminder alarms from Android O on, where the scheduler targets this receiver
 * instead of the wakeful one. For a broadcast whose reminderId is "new_task", the Gson-encoded
 * task is read back from the "task1" extra. A type 2 task becomes a heads-up notification that
 * opens SplashActivity, but only while the app is not in the foreground. Any other reminderId is
 * ignored here.
 */
package dralador.messages.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import dralador.messages.AppUtils;
import dralador.messages.Entities;
import dralador.messages.activity.SplashActivity;

public class RemindersOreoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            String reminderId = b.getString("reminderId", "");
            if (reminderId.equals("new_task")) {
                String taskData = b.getString("task1", null);
                // A "new_task" broadcast without task data ends here without a notification.
                if (taskData == null)
                    return;
                Entities.Task task = new Gson().fromJson(taskData, Entities.Task.class);
                if (task.type == 2
                        && !AppUtils.isAppInForeground(context))
                    new ReminderHelper().showHeadUpNotification(context, task, SplashActivity.class.getName());
            }
        }
    }
}
