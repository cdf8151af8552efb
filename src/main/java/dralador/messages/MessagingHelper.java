/*
 * Helpers for the app's dealings with the device: stopping the notification listener service and
 * clearing its stored data, checking that the notification listener is enabled, choosing the
 * startup screen, opening a WhatsApp chat with prefilled text, and taking or releasing audio
 * focus. SoundPlayer.routeAudio creates a throwaway instance to call requestAudioFocus, so the
 * focus request and listener live in static fields that every instance shares. Requesting and
 * abandoning must reuse the same objects.
 */
package dralador.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import dralador.messages.activity.IntroActivity;
import dralador.messages.activity.MainActivity;
import dralador.messages.service.WhatsAppNotificationsListener3;

import java.net.URLEncoder;

public class MessagingHelper {
    /**
     * Built anew on each focus request on API 26 and above and kept, so a later release abandons
     * that exact request.
     */
    static AudioFocusRequest focusRequest;
    /**
     * Created once and reused; on older APIs abandonAudioFocus matches the listener that was
     * passed to requestAudioFocus.
     */
    static AudioManager.OnAudioFocusChangeListener focusListener;

    public static void stopNotificationService(Context context) {
        try {
            // The static flag is cleared first, so it is already false even if a later step
            // throws.
            WhatsAppNotificationsListener3.listenerEnabled = false;

            SharedPreferences.Editor editor = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
            editor.remove("notifications");
            editor.apply();

            Intent intent = new Intent(context, WhatsAppNotificationsListener3.class);
            context.stopService(intent);

        } catch (Exception ex) {
            new ApiClient().logException(ex, "", context);
            ex.printStackTrace();
        }
    }

    public static void clearDrivePrompts(Context context) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("drive_prompts", Context.MODE_PRIVATE).edit();
            editor.remove("drive_prompts");
            editor.apply();

        } catch (Exception ex) {
            new ApiClient().logException(ex, "", context);
            ex.printStackTrace();
        }
    }

    /**
     * Reads the secure setting that holds the enabled listeners as one string; a substring match
     * on the package name counts as enabled, and a null setting or any exception yields false.
     */
    public static boolean isNotificationListenerEnabled(Context context)
    {
        try {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (flat != null) {
                if (flat.contains(pkgName)) {
                    return true;
                }
            }
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Raises MainActivity.isStartupChecked for three seconds, with the reset posted to the main
     * looper; it is called after a WhatsApp launch triggered by a notification.
     */
    private void setMainActivityBusy() {
        try {
            MainActivity.isStartupChecked = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.isStartupChecked = false;
                }
            }, 3000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when setup is complete, leaving navigation to the caller. Otherwise starts
     * IntroActivity, or MainActivity when the "pass_intro" preference is set, and returns false; a
     * logged exception also returns false.
     */
    public boolean openAppScreen(Activity activity)
    {
        try
        {
            boolean isPassedIntro = AppUtils.isSetupComplete(activity);

            if(!isPassedIntro)
            {
                Intent intent = new Intent(activity, IntroActivity.class);

                boolean passIntro = AppUtils.getBooleanPref(activity, "pass_intro", false);
                if(passIntro)
                {
                    intent = new Intent(activity, MainActivity.class);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            new ApiClient().logException(e,"",activity);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Normalises the number and opens a WhatsApp chat with the text prefilled, targeting the
     * business package when "set_wb_as_default" is true. Returns true only when startActivity
     * succeeds.
     */
    public boolean openWhatsApp(String number, String messageText, Context context, boolean isNotificationEvent)
    {
        // Numbers starting with "05" become international: "0521234567" gives "9725" + "21234567"
        // = "972521234567".
        if(number.startsWith("05"))
        {
            number = "9725" + number.substring(2);
        }

        // Plus signs are removed, so "+972521234567" becomes "972521234567".
        number = number.replace("+", "");

        if(messageText != null)
        {
            messageText = messageText.trim();
        }

        try {
            Intent mainIntent = new Intent(Intent.ACTION_VIEW);
            // The text is URL-encoded as UTF-8 so spaces and non-Latin characters survive in the
            // query string.
            String url = "https://api.whatsapp.com/send?phone=" + number + "&text=" + URLEncoder.encode(messageText, "UTF-8");
            mainIntent.setPackage(AppUtils.getBooleanPref(context, "set_wb_as_default", false) ? "com.whatsapp.w4b" : "com.whatsapp");
            mainIntent.setData(Uri.parse(url));
            try {
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);

                if(isNotificationEvent)
                    setMainActivityBusy();

                return true;
            } catch (Exception e) {
                SoundPlayer.playPrompt("app_not_installed", null, context, new SoundPlayer.PlaybackDoneCallback() {
                    @Override
                    public void onDone(int resultCode) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Posts the work to the main looper, so the caller returns at once and the request or release
     * happens later on the main thread. With isFocus true it requests transient focus that lets
     * other audio duck; with false it abandons that focus.
     */
    public void requestAudioFocus(final boolean isFocus, final Context context)
    {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        if(context==null)
                        {
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    AudioManager localManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    if (focusListener == null) {
                        focusListener = new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {

                            }
                        };
                    }

                    // API 26 and above need an AudioFocusRequest object; each request replaces the
                    // stored one, and the release path abandons whichever was stored last.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (isFocus) {
                            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build();
                            // new Handler() here binds to the main looper, because this runnable
                            // runs there.
                            focusRequest =
                                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                            .setAudioAttributes(audioAttributes)
                                            .setAcceptsDelayedFocusGain(true)
                                            .setOnAudioFocusChangeListener(focusListener, new Handler())
                                            .build();
                            localManager.requestAudioFocus(focusRequest);
                        } else {
                            if (localManager != null && focusRequest != null) {
                                localManager.abandonAudioFocusRequest(focusRequest);
                            }
                        }
                    } else {
                        // Older APIs identify the request by the listener, which is why the same
                        // static listener is used for both calls.
                        if (isFocus) {
                            localManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                        } else {
                            localManager.abandonAudioFocus(focusListener);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
