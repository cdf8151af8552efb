/*
 * Tests for the finish-setup reminder. Scheduling it creates one alarm a day ahead and enables
 * BootReceiver. The alarm's broadcast posts a notification only while the process is not in the
 * foreground. A boot re-arms the reminder only while setup is unfinished. setUp keeps the shadow
 * AlarmManager and the NotificationManager for inspection, and setForeground sets the process
 * importance that decides whether the reminder notifies.
 */
package dralador.messages.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import dralador.messages.AppUtils;
import dralador.messages.R;
import dralador.messages.activity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
    }

    private void setForeground(boolean foreground) {
        // The shadow ActivityManager reports only the processes given to it. A single entry for
        // this package, with either FOREGROUND or CACHED importance, is enough to flip the check.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    @Test
    public void finishSetupReminderNotifiesOnlyInBackground() throws Exception {
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        // BootReceiver starts in its manifest default state and becomes enabled only through
        // scheduling.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(boot));
        long now = System.currentTimeMillis();
        new ReminderHelper().addFinishStepperTask(app);
        new ReminderHelper().addFinishStepperTask(app);
        // Adding the task twice still leaves one alarm, so a repeat call does not stack a second
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger is 86,400,000 ms, or 24 hours, after now, with a minute of slack for test
        // run time.
        assertEquals(now + 86_400_000L, alarm.getTriggerAtMs(), 60_000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        setForeground(true);
        // Sending the PendingIntent queues the broadcast, and idling the main looper delivers it
        // before the check.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        setForeground(false);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.task_finish_stepper_1), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Passing the alarm's saved intent straight to RemindersWakefulReceiver shows that
        // receiver is the alarm's target. It posts one more notification.
        new RemindersWakefulReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void bootReArmsReminderOnlyWhileSetupIncomplete() {
        Intent booted = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With finish_stepper_set true, a boot schedules the alarm and leaves the flag set.
        AppUtils.putBooleanPref(app, "finish_stepper_set", true);
        new BootReceiver().onReceive(app, booted);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(AppUtils.getBooleanPref(app, "finish_stepper_set", false));

        // Once the intro has passed and listener access is granted, the test expects a second boot
        // to leave the alarm count at one.
        AppUtils.putBooleanPref(app, "pass_intro", true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "dralador.messages/dralador.messages.service.WhatsAppNotificationsListener3");
        new BootReceiver().onReceive(app, booted);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
