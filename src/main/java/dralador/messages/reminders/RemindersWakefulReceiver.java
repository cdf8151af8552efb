/*
 * Schedules exact wake-up alarms and, below Android O, also receives them. Both scheduling methods
 * build a broadcast intent and put a reminderId in its extras, plus the task as JSON for task
 * reminders. They set it with AlarmManager and enable BootReceiver. The intent targets this class,
 * or RemindersOreoReceiver from O on. onReceive parses the extras the same way the O receiver
 * does.
 */
package dralador.messages.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.gson.Gson;

import dralador.messages.AppUtils;
import dralador.messages.Entities;
import dralador.messages.activity.SplashActivity;

import java.util.Random;

public class RemindersWakefulReceiver extends WakefulBroadcastReceiver {

    public void scheduleReminder(Context context, long time, String from) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RemindersWakefulReceiver.class);
        // Same extras either way; only the receiving class changes, so both receivers must parse
        // them alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(context, RemindersOreoReceiver.class);
        }
        Bundle b = new Bundle();
        b.putString("reminderId", from);
        intent.putExtras(b);

        int flags = 0;
        // A random request code from 0 to 99999 makes each PendingIntent distinct, so a new alarm
        // does not replace an earlier one unless two draws match.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, new Random().nextInt(100000), intent, flags);

        // No alarm is set below KITKAT. The time is wall-clock milliseconds, and RTC_WAKEUP wakes
        // the device at that moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }


        // Enables the BootReceiver component; DONT_KILL_APP keeps the app process alive while the
        // setting changes.
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void scheduleTaskReminder(Context context, Entities.Task task) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RemindersWakefulReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(context, RemindersOreoReceiver.class);
        }

        Bundle b = new Bundle();
        // Stores the whole task as JSON under "task1"; "new_task" is the reminderId both receivers
        // check before reading it back.
        b.putString("task1", new Gson().toJson(task));
        b.putString("reminderId", "new_task");
        intent.putExtras(b);

        int flags = 0;
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, new Random().nextInt(100000), intent, flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Fires at the task's own dateInMills, for example one day after scheduling for the
            // task ReminderHelper builds.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, task.dateInMills, alarmIntent);
        }


        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Releases any wake lock tied to this intent; the rest of the handling runs synchronously
        // in this call.
        completeWakefulIntent(intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            String reminderId = b.getString("reminderId", "");
            if (reminderId.equals("new_task")) {
                String taskData = b.getString("task1", null);
                if (taskData == null)
                    return;
                Entities.Task task = new Gson().fromJson(taskData, Entities.Task.class);
                // Only a type 2 task shown while the app is in the background produces a
                // notification.
                if (task.type == 2
                        && !AppUtils.isAppInForeground(context))
                    new ReminderHelper().showHeadUpNotification(context, task, SplashActivity.class.getName());
            }
        }
    }
}
