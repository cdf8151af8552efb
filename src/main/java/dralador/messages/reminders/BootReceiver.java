package dralador.messages.reminders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dralador.messages.AppUtils;

/**
 * Disabled in the manifest until RemindersWakefulReceiver schedules an alarm. A reboot clears the
 * alarms, so on BOOT_COMPLETED the finish-setup reminder is set again while setup is incomplete.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
                return;
            // "finish_stepper_set" outlives the reboot: true means a finish-setup reminder was set
            // and is now gone. Clearing it lets addFinishStepperTask schedule it again (one day
            // from now).
            if (!AppUtils.isSetupComplete(context) && AppUtils.getBooleanPref(context, "finish_stepper_set", false)) {
                AppUtils.putBooleanPref(context, "finish_stepper_set", false);
                new ReminderHelper().addFinishStepperTask(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
