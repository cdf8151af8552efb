package dralador.messages;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Data classes with public fields: sent to the server as JSON, kept in preferences or passed
 * between the app's parts.
 */
public class Entities {

    /** A scheduled reminder; it travels as JSON in the alarm's extras. */
    public static class Task {
        public int type;
        public String title;
        public String subtitle;
        public int iconDrawable;
        public long dateInMills;
        public String intentExtraName;
        public String intentExtraValue;
    }

    /** A heads-up notification whose tap opens the activity class named by actionLink. */
    public static class HeadUpNotificationNew {
        public String id;
        public String title;
        public String body;
        public int iconDrawable;
        public String actionLink;
        public String action;
        public String intentExtraName;
        public String intentExtraValue;
    }

    /** A speech request: a prompt type or texts in parameters. */
    public static class Prompts {
        public String type;
        public ArrayList<String> parameters;
        public String imei;
        public String language;
        public String languageCode;
    }

    /** The server's speech answer: the text spoken and its audio. */
    public static class RecordResult {
        public String text;
        public String recordData;
    }

    /** A contact form message. */
    public static class Addressing {
        public String type;
        public String email;
        public String content;
    }

    /** A purchase's original JSON. */
    public static class ProSubscription {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public int purchaseState;
        public String purchaseToken;
        public boolean autoRenewing;
        public boolean acknowledged;
    }

    /** A captured message notification. */
    public static class GenericNotification {
        public String guid;
        public String id;
        public String from;
        public String title;
        public String content;
        public String appName;
        public transient Drawable icon;
        public long time;
        public int senderColor;
        public boolean isDeleteted;
    }
}
