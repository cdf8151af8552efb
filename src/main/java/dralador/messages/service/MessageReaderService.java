/*
 * Runs drive mode as a foreground service from onCreate to onDestroy. onCreate applies the saved
 * language, publishes the instance and posts the ongoing notification. It starts the notification
 * listener and location tracking when enabled, restores purchases, sets the media volume and may
 * hold a screen wake lock. onDestroy restores the volume and releases the lock. The notification's
 * buttons go to MyTestBroadcastReceiver and NotificationReceiver, which start reading messages or
 * stop drive mode.
 */
package dralador.messages.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import dralador.messages.AppUtils;
import dralador.messages.ApiClient;
import dralador.messages.BillingManager;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.R;
import dralador.messages.activity.MessagesReader;
import dralador.messages.activity.MinimizeSettingsActivity;
import dralador.messages.analytics.AnalyticsTracker;

public class MessageReaderService extends Service {

    /**
     * Set by onStartCommand when an intent carries isBluetoothActivation, and this class only ever
     * sets it to true. While it is true, removing the app task leaves drive mode running.
     */
    public static boolean bluetoothActivated;
    /**
     * The music volume from before drive mode, put back on destroy.
     */
    static int savedVolume;
    private static final String TAG = MessageReaderService.class.getSimpleName();

    private static MessageReaderService instance;
    /** Keeps the screen on while drive mode runs, when the "screen_on" setting is on. */
    private PowerManager.WakeLock screenLock;


    /**
     * Set in onCreate and cleared in onDestroy, so this returns null whenever the service is not
     * running.
     */
    public static MessageReaderService getInstance() {
        return instance;
    }


    private void startNotificationManager() {
        // Location tracking starts only if the setting is on, fine location permission is granted
        // and location services are on; if any check fails, it is skipped silently.
        if (AppUtils.getBooleanPref(instance, "enableNotificationManger", false)
                && ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                && AppUtils.isLocationEnabled(instance))
            new MessagesReader().startLocationTracking(instance);
    }


    private void startNotificationListener(Context context) {
        try {
            // Starts the listener service only if it is not already running; the enabled flag is
            // set in either case.
            if (!AppUtils.isServiceRunning(WhatsAppNotificationsListener3.class, context)) {
                context.startService(new Intent(context, WhatsAppNotificationsListener3.class));
                Log.e(TAG, "notification listener not running");
            }
            WhatsAppNotificationsListener3.listenerEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With false, sets the music stream back to savedVolume and returns. With true, saves the
     * current level and applies the drive mode level. With localSound on and music_vol 5, the
     * level becomes 5; with localSound off, the current level is reused. When the chosen level is
     * 0, a saved level of 3 is raised to 8, while 10 is left alone.
     */
    private void adjustMediaVolume(boolean toUserVolume) {
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(
                    Context.AUDIO_SERVICE
            );
            if (!toUserVolume) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        savedVolume, 0
                );
                return;
            }
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            int volume = AppUtils.getIntPref(this, "music_vol", 0);
            if (!AppUtils.getBooleanPref(this, "localSound", false))
                volume = savedVolume;
            if (volume != 0)
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volume, 0
                );
            else
                if (savedVolume < 8)
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        8, 0
                );
        } catch (Exception e) {
            new ApiClient().logException(e, "", instance);
            e.printStackTrace();
        }
    }

    // Provide the identifier for the notification shown for the Foreground Service
    final static String CHANNEL_ID_DRIVE_MODE = "Drive Mode";

    // Start with startForeground() to create the notification
    private void startDriveModeForeground() {
        // From O on, a channel is required. The service first enters the foreground with a blank
        // notification on that channel. It then builds the real notification and calls
        // startForeground again with the same id, which replaces the blank one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID_DRIVE_MODE,
                    "Drive Mode Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID_DRIVE_MODE);

            mBuilder.setContentTitle("");
            mBuilder.setContentText("");
            startForeground(666225, mBuilder.build());

            RemoteViews collapsedView = new RemoteViews(getPackageName(), R.layout.custom_notification_drive_mode);


            // The play button broadcasts the action "reader.start.app" to MyTestBroadcastReceiver.
            collapsedView.setOnClickPendingIntent(R.id.play, createActionPendingIntent("reader.start.app"));
            final Intent shutdownIntent = new Intent(this, NotificationReceiver.class);
            shutdownIntent.putExtra("event", "cancel");

            // createActionPendingIntent also uses request code 3, but the two intents target
            // different receivers, so their PendingIntents stay separate.
            PendingIntent shutDownPendingIntent =
                    PendingIntent.getBroadcast(this, 3, shutdownIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the notification body opens MinimizeSettingsActivity; FLAG_CANCEL_CURRENT
            // replaces any earlier PendingIntent for it.
            PendingIntent activityPendingIntent =
                    PendingIntent.getActivity(this, 4, new Intent(this, MinimizeSettingsActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);


            NotificationCompat.Builder displayNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID_DRIVE_MODE);
            displayNotificationBuilder.setOngoing(true);
            displayNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            displayNotificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            displayNotificationBuilder.setCustomContentView(collapsedView);
            displayNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            displayNotificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            displayNotificationBuilder.addAction(R.drawable.ic_close, getResources().getString(R.string.shutdown), shutDownPendingIntent);
            displayNotificationBuilder.setContentIntent(activityPendingIntent);

            Notification notification = displayNotificationBuilder.build();

            // From Q on, the foreground service is declared as a location type, matching the
            // location tracking it can start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(666225, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(666225, notification);
            }
        } else {
            // Below O no channel is needed, so an empty Notification is used.
            startForeground(666225, new Notification());
        }
    }

    protected PendingIntent createActionPendingIntent(String action) {

        // create an intent that will be received by the
        // broadcast receiver declared..
        final Intent intent = new Intent(this, MyTestBroadcastReceiver.class);

        // set an action was else we wont be able to differentiate the various intents
        intent.setAction(action);
        // MyTestBroadcastReceiver ignores any broadcast without this exact code extra.
        intent.putExtra("code", "driveIsGreat!");

        // Now we create a pending intent.
        // PendingIntent.getBroadcast(Context context, int requestCode, Intent intent, int flags)
        return PendingIntent.getBroadcast(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            LanguageHelper.setLanguage(AppUtils.getLanguage(this), this);

            // Set before the steps below, because startNotificationManager and exception logging
            // read instance.
            instance = this;

            startDriveModeForeground();


            if (MessagingHelper.isNotificationListenerEnabled(this))
                startNotificationListener(this);

            BillingManager billingManager = new BillingManager();
            billingManager.restorePurchases(this, null);

            // Runs before any other volume change, so savedVolume holds the user's level for
            // onDestroy.
            adjustMediaVolume(true);
            // Defaults to on; the lock is held for the service's lifetime.
            if (AppUtils.getBooleanPref(this, "screen_on", true)) {
                screenLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "messages:screen_on");
                screenLock.acquire();
            }
            startNotificationManager();
            onServiceReady();
            new AppUtils().showColoredMessage(getApplicationContext(), getResources().getString(R.string.drive_mode), "#ff5722", 4000);
            new AnalyticsTracker().init(this);
        } catch (Exception e) {
            // A failure in any step skips the steps after it and reports the exception to the
            // server; the service keeps running.
            new ApiClient().logException(e, "", instance);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            adjustMediaVolume(false);
            // Releases the lock only while it is held, so a lock that was never acquired is left
            // alone.
            if (screenLock != null && screenLock.isHeld())
                screenLock.release();
            instance = null;
        } catch (Exception e) {
            new ApiClient().logException(e, "", instance);
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (intent != null) {
            Bundle params = intent.getExtras();
            if (params != null) {
                boolean bluetoothActivation = params.getBoolean("isBluetoothActivation", false);
                if (bluetoothActivation)
                    bluetoothActivated = true;
            }
        }

        // Makes the system restart a killed service and deliver the last intent again, so the
        // Bluetooth flag is set again.
        return START_REDELIVER_INTENT;
    }

    public void onServiceReady() {

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app task stops drive mode unless Bluetooth started it.
        if (!bluetoothActivated)
            AppUtils.stopDriveMode(instance, true);
    }


}
