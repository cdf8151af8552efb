package dralador.messages.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import dralador.messages.AppUtils;
import dralador.messages.Entities;
import dralador.messages.MessageManager;
import dralador.messages.R;
import dralador.messages.activity.MessagesReader;
import dralador.messages.activity.YesNoActivity;

/**
 * The app's notification listener. While drive mode is on (listenerEnabled), each new message
 * notification from a source whose switch is on is kept as unread, handed to the overlay when it
 * is enabled, and read aloud at once or after the user says yes.
 */
public class WhatsAppNotificationsListener3 extends NotificationListenerService {

    /** Set by MessageReaderService, cleared by MessagingHelper.stopNotificationService. */
    public static boolean listenerEnabled;

    /** Gets YesNoActivity's answer: "1" yes, "0" no, or the localized "no" when it was closed. */
    public static AnswerCallback pendingCallback;

    public interface AnswerCallback {
        void onAnswer(String answer);
    }

    /** Key and text of the last captured notification, so an identical re-post is not read twice. */
    private static String lastPosted;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            if (!listenerEnabled)
                return;

            String pkg = sbn.getPackageName();
            Notification notification = sbn.getNotification();
            if (sbn.isOngoing() || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 || pkg.equals(getPackageName()))
                return;

            Bundle extras = notification.extras;
            CharSequence from = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            // A message has a sender and a text; anything else has nothing to read.
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(text))
                return;

            String appName = sourceName(pkg, extras);
            if (appName == null)
                return;

            String posted = sbn.getKey() + "\n" + text;
            if (posted.equals(lastPosted))
                return;
            lastPosted = posted;

            Entities.GenericNotification notif = new Entities.GenericNotification();
            notif.id = sbn.getKey();
            notif.from = from.toString();
            notif.title = text.toString();
            notif.content = bigText != null ? bigText.toString() : notif.title;
            notif.appName = appName;
            notif.icon = appIcon(pkg);
            notif.time = sbn.getPostTime();

            if (AppUtils.getBoolean(this, "enableNotificationManger", false))
                MessagesReader.addNotification(notif, this);

            MessageManager.addUnread(this, notif);
            read(notif.from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The readable name of the source, or null when its switch is off (every switch defaults to
     * on). A WhatsApp notification is a group message when its extras carry
     * android.isGroupConversation = true (MessagingStyle sets it for group chats); group messages
     * follow "from_whatsapp_group" only.
     */
    private String sourceName(String pkg, Bundle extras) {
        String key;
        String name;
        if (pkg.equals("com.whatsapp")) {
            key = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false) ? "from_whatsapp_group" : "from_whatsapp";
            name = "WhatsApp";
        } else if (pkg.equals("com.whatsapp.w4b")) {
            key = "from_wa_business";
            name = "WhatsApp Business";
        } else if (pkg.equals(Telephony.Sms.getDefaultSmsPackage(this))
                || pkg.equals("com.google.android.apps.messaging") || pkg.equals("com.android.mms")) {
            key = "from_sms";
            name = "SMS";
        } else if (pkg.equals("com.google.android.gm")) {
            key = "from_gmail";
            name = "Gmail";
        } else if (pkg.equals("com.facebook.orca")) {
            key = "from_messenger";
            name = "Messenger";
        } else if (pkg.equals("org.telegram.messenger")) {
            key = "from_telegram";
            name = "Telegram";
        } else {
            key = "from_all";
            name = pkg;
            try {
                PackageManager pm = getPackageManager();
                name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return AppUtils.getBoolean(this, key, true) ? name : null;
    }

    private Drawable appIcon(String pkg) {
        try {
            return getPackageManager().getApplicationIcon(pkg);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "readAuto1" on (the default) reads at once; off ("ask me") asks through YesNoActivity and
     * reads only on a "1" answer. Otherwise the message stays unread.
     */
    private void read(String from) {
        final Context context = getApplicationContext();
        if (AppUtils.getBoolean(context, "readAuto1", true)) {
            new MessageManager().readUnread(context, false, false);
            return;
        }

        pendingCallback = new AnswerCallback() {
            @Override
            public void onAnswer(String answer) {
                if ("1".equals(answer))
                    new MessageManager().readUnread(context, true, false);
            }
        };
        String question = AppUtils.getLocalizedString(context, AppUtils.getLanguage(context), R.string.read_message_question);
        Intent intent = new Intent(context, YesNoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("YesNo", String.format(question, from));
        startActivity(intent);
    }
}
