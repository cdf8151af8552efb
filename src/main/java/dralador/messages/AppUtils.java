package dralador.messages;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import dralador.messages.activity.MessagesReader;
import dralador.messages.activity.PermissionGenericActivity;
import dralador.messages.activity.WebViewActivity;
import dralador.messages.display.UiUtils;
import dralador.messages.service.FirebaseIDService;
import dralador.messages.service.MessageReaderService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: preferences, language, permissions, app state, toasts and drive mode.
 *
 * Preferences: every key is kept in a SharedPreferences file named after the key
 * (getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, ...)), as the rest of the app
 * reads and writes them, so a value written by one helper is seen by every other helper and by
 * direct reads.
 */
public class AppUtils {

    private static final String HEADS_UP_CHANNEL_ID = "heads_up";

    // ===== Preferences: String =====

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveSetting(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void setPreference(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return getString(context, key, defaultValue);
    }

    public static void putStringPref(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return getString(context, key, defaultValue);
    }

    /**
     * setPreference writes with apply(); this waits until the "language" file (the key
     * LanguageHelper.setLanguage sets) is on disk: commit() of an empty edit runs after the
     * pending apply().
     */
    public static void commitPreferences(Context context) {
        context.getSharedPreferences("language", Context.MODE_PRIVATE).edit().commit();
    }

    // ===== Preferences: boolean =====

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    // ===== Preferences: int =====

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void setPref(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getInt(context, key, defaultValue);
    }

    // ===== Language =====

    /**
     * The saved "language" code (e.g. "en-US" or "iw"). When none is saved, the detected one,
     * which is "en-US" when the device language has no supported variant.
     */
    public static String getLanguage(Context context) {
        String language = getString(context, "language", null);
        if (TextUtils.isEmpty(language)) {
            language = LanguageHelper.detectLanguage(context);
        }
        return language;
    }

    public static String getSavedLanguage(Context context) {
        return getLanguage(context);
    }

    /**
     * The string resource in the given language: the locale is made from the code's language part
     * ("en-US" gives "en", "iw" stays "iw").
     */
    public static String getLocalizedString(Context context, String language, int resId) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language.split("-")[0]));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    // ===== Pro and setup =====

    /**
     * True only when BillingManager stored a purchase token under "proversiontoken".
     */
    public static boolean isProUnlocked(Context context) {
        return !TextUtils.isEmpty(getString(context, "proversiontoken", null));
    }

    /**
     * The intro was passed and notification access is granted.
     */
    public static boolean isSetupComplete(Context context) {
        return getBoolean(context, "pass_intro", false)
                && MessagingHelper.isNotificationListenerEnabled(context);
    }

    // ===== Permissions =====

    public boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fine location granted. When it is not and request is true, PermissionGenericActivity is
     * started to ask for it, and false is returned.
     */
    public boolean checkLocationPermission(Activity activity, boolean request) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (request) {
            Intent intent = new Intent(activity, PermissionGenericActivity.class);
            intent.putExtra("Permission", "location");
            activity.startActivity(intent);
        }
        return false;
    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Do Not Disturb (notification policy) access. When it is missing and request is true, its
     * settings screen is opened. Returns the state at the time of the call.
     */
    public boolean checkDndPermission(Activity activity, boolean request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean granted = notificationManager.isNotificationPolicyAccessGranted();
        if (!granted && request) {
            activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        }
        return granted;
    }

    // ===== State =====

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This package's process is running with foreground importance.
     */
    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The GPS or the network location provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    // ===== UI =====

    /**
     * A toast of white text on the given colour ("#rrggbb"): LENGTH_LONG when durationMs is over
     * 2000, LENGTH_SHORT otherwise.
     */
    public void showColoredToast(Context context, String text, String color, int durationMs) {
        showCustomToast(context, text, color, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public void showColoredMessage(Context context, String text, String color, int durationMs) {
        showColoredToast(context, text, color, durationMs);
    }

    /**
     * A toast of white text on the given colour ("#rrggbb") with a Toast length. Shown on the main
     * looper, whichever thread calls.
     */
    public void showCustomToast(final Context context, final String text, final String color, final int toastLength) {
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                try {
                    TextView textView = new TextView(context);
                    textView.setText(text);
                    textView.setTextColor(Color.WHITE);
                    textView.setBackgroundColor(Color.parseColor(color));
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));

                    Toast toast = new Toast(context);
                    toast.setView(textView);
                    toast.setDuration(toastLength);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static String formatTime(long millis) {
        return UiUtils.formatTime(millis);
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    // ===== Ids =====

    /**
     * The install's id that the server gave on SaveUser ("imei1"), or null before it.
     */
    public static String getImei(Context context) {
        return getString(context, "imei1", null);
    }

    public static String getPushToken(Context context) {
        return getString(context, "push_token", null);
    }

    public static void saveLocation(double latitude, double longitude, Context context) {
        putString(context, "lastLatitude", String.valueOf(latitude));
        putString(context, "lastLongitude", String.valueOf(longitude));
    }

    // ===== Launch, links and drive mode =====

    /**
     * Launch-time work: fetches the push token (stored and sent by FirebaseIDService).
     */
    public void initialize(Activity activity) {
        try {
            FirebaseIDService.fetchPushToken(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * http(s) links open in WebViewActivity (extra "site"), other links with ACTION_VIEW.
     */
    public void openDeepLink(Context context, Uri uri) {
        try {
            Intent intent;
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("site", uri.toString());
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startReaderService(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, MessageReaderService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends drive mode: stops the notification listener, clears the drive prompts and releases the
     * overlay. stopReaderService true also stops MessageReaderService itself.
     */
    public static void stopDriveMode(Context context, boolean stopReaderService) {
        try {
            if (stopReaderService) {
                context.stopService(new Intent(context, MessageReaderService.class));
            }
            MessagingHelper.stopNotificationService(context);
            MessagingHelper.clearDrivePrompts(context);
            MessagesReader.releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A heads-up notification whose tap opens the activity class named by actionLink, with the
     * intentExtraName/intentExtraValue extra when a name is set. The id is parsed from
     * notification.id.
     */
    public static void showHeadUpNotification(Context context, Entities.HeadUpNotificationNew notification) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        HEADS_UP_CHANNEL_ID,
                        context.getString(R.string.heads_up_channel),
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }

            int notificationId = Integer.parseInt(notification.id);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, HEADS_UP_CHANNEL_ID);
            builder.setSmallIcon(notification.iconDrawable);
            builder.setContentTitle(notification.title);
            builder.setContentText(notification.body);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Before O a heads-up needs sound or vibration besides the high priority.
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

            if (!TextUtils.isEmpty(notification.actionLink)) {
                Intent intent = new Intent();
                intent.setClassName(context, notification.actionLink);
                if (!TextUtils.isEmpty(notification.intentExtraName)) {
                    intent.putExtra(notification.intentExtraName, notification.intentExtraValue);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            manager.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
