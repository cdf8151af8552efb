package dralador.messages;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dralador.messages.Entities.GenericNotification;

import java.util.ArrayList;

/**
 * Reads the captured messages aloud. The unread ones are kept, oldest first, as a Gson JSON list
 * of GenericNotification under the key "notifications" of the preference file "notifications";
 * MessagingHelper.stopNotificationService removes it when drive mode ends.
 */
public class MessageManager {

    /** True from the speech request of readUnread until its callback. */
    public static boolean sending;

    /** Appends a captured message to the unread ones. */
    public static void addUnread(Context context, GenericNotification notif) {
        ArrayList<GenericNotification> unread = loadUnread(context);
        unread.add(notif);
        saveUnread(context, unread);
    }

    /**
     * Reads every unread message in one speech request, then marks them read.
     *
     * @param announceEmpty with nothing unread, play the "no_result" prompt (the user asked to
     *                      hear the messages) instead of staying silent
     * @param reserved      not used; kept because MyTestBroadcastReceiver passes it
     */
    public void readUnread(Context context, boolean announceEmpty, boolean reserved) {
        try {
            ArrayList<GenericNotification> unread = loadUnread(context);
            if (unread.isEmpty()) {
                if (announceEmpty) {
                    SoundPlayer.playPrompt("no_result", null, context, null);
                }
                return;
            }

            ArrayList<String> texts = new ArrayList<>();
            for (GenericNotification notif : unread) {
                texts.add(notif.appName + ", " + notif.from + ": " + notif.content);
            }

            sending = true;
            // MessageSoundTask calls back on every path, with "" on failure.
            new SoundPlayer().playMessageSound(null, texts, context, new SoundPlayer.SoundDataCallback() {
                @Override
                public void onData(String base64Data) {
                    sending = false;
                }
            });

            // Marked read once handed to speech, so a message posted meanwhile is read on its own.
            // Messages are only appended, so the ones read are the first unread.size() entries.
            ArrayList<GenericNotification> current = loadUnread(context);
            current.subList(0, Math.min(unread.size(), current.size())).clear();
            saveUnread(context, current);
        } catch (Exception e) {
            sending = false;
            new ApiClient().logException(e, "", context);
            e.printStackTrace();
        }
    }

    private static ArrayList<GenericNotification> loadUnread(Context context) {
        String json = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("notifications", null);
        ArrayList<GenericNotification> unread = null;
        if (json != null) {
            unread = new Gson().fromJson(json, new TypeToken<ArrayList<GenericNotification>>() {}.getType());
        }
        return unread != null ? unread : new ArrayList<GenericNotification>();
    }

    private static void saveUnread(Context context, ArrayList<GenericNotification> unread) {
        context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putString("notifications", new Gson().toJson(unread)).apply();
    }
}
