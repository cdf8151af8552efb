/*
 * Builds reminder tasks and the heads-up notifications they turn into. addFinishStepperTask
 * schedules a type 2 task one day ahead through RemindersWakefulReceiver, once while its stored
 * flag stays set. When that alarm fires, a receiver calls showHeadUpNotification. It copies the
 * task's text, icon and intent extra into a notification that opens the given class.
 */
package dralador.messages.reminders;

import android.content.Context;

import dralador.messages.AppUtils;
import dralador.messages.Entities;
import dralador.messages.R;

import java.util.Random;

public class ReminderHelper {

    public void addFinishStepperTask(Context context) {
        // The flag is written only after scheduling succeeds, so a call that throws earlier leaves
        // it unset and a later call tries again.
        if (AppUtils.getBooleanPref(context, "finish_stepper_set", false))
            return;
        Entities.Task task = new Entities.Task();
        // Type 2 is the only type the reminder receivers turn into a notification.
        task.type=2;
        task.title = context.getString(R.string.task_finish_stepper_1);
        task.subtitle = context.getString(R.string.task_finish_stepper_2);
        task.iconDrawable = R.mipmap.ic_launcher;
        task.dateInMills = AppUtils.addDays(AppUtils.getCurrentDate(), 1).getTime();
        RemindersWakefulReceiver wakefulReceiver = new RemindersWakefulReceiver();
        wakefulReceiver.scheduleTaskReminder(context, task);
        AppUtils.putBooleanPref(context, "finish_stepper_set", true);
    }


    public void showHeadUpNotification(Context context, Entities.Task task, String linkClass) {
        Entities.HeadUpNotificationNew notification = new Entities.HeadUpNotificationNew();
        // A random id from 0 to 999999, so repeated reminders usually get separate notifications.
        notification.id = String.valueOf(new Random().nextInt(1000000));
        notification.title = task.title;
        notification.body = task.subtitle;
        notification.iconDrawable = task.iconDrawable;
        // With action "activity", the link holds the class name passed in.
        notification.actionLink = linkClass;
        notification.action = "activity";
        notification.intentExtraName = task.intentExtraName;
        notification.intentExtraValue = task.intentExtraValue;
        AppUtils.showHeadUpNotification(context, notification);
    }
}
