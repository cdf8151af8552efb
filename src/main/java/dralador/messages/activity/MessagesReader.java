/*
 * Shows captured notifications in a floating window drawn over other apps, and hides it while the
 * device moves at driving speed. Notifications arrive through the static addNotification, which
 * drops repeats, tags each with a random guid and gives each sender one colour; they live in a
 * static list that all callers share. getInstance builds the single reader and attaches its hidden
 * root view to the WindowManager. After that, show() renders the undeleted entries as rows and
 * hide() records how many existed. startLocationTracking turns speed updates into hide() above 7
 * km/h, and into show() once the speed drops below 5 after driving.
 */
package dralador.messages.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import dralador.messages.ApiClient;
import dralador.messages.AppUtils;
import dralador.messages.Entities.GenericNotification;
import dralador.messages.LocationTracker;
import dralador.messages.R;
import dralador.messages.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class MessagesReader {
    /**
     * The single reader created by getInstance; the static fields below are also used by static
     * entry points that run without an instance.
     */
    static MessagesReader instance;
    static ArrayList<String> appNames;
    LayoutInflater inflater;
    LinearLayout mainContent;
    LinearLayout messagesContainer;
    NestedScrollView scrollView;
    LinearLayout noMessagesLayout;
    public boolean visible;
    /**
     * Set when the close or settings button hides the reader; show() then needs notifications that
     * arrived after that hide.
     */
    public boolean userClosed;
    /**
     * While this is true, show() does nothing; the hide button sets it and also stops location
     * tracking.
     */
    public static boolean hideRequested;
    GestureDetector gestureDetector;
    /**
     * Overlay height in pixels. Zero means no height is chosen yet, so updateLayoutParams falls
     * back to the saved preference and then to a fraction of the screen.
     */
    private int savedHeight = 0;
    /**
     * List size at the last hide(). Example: closed with 3 entries, a fourth arrives, and 4 > 3
     * lets a user-closed reader show again.
     */
    private int shownCount = 0;
    private boolean pendingRefresh;
    ImageView resizeButton;
    ImageView closeButton;
    ImageView hideButton;
    ImageView settingsButton;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    static Context appContext;
    static ArrayList<GenericNotification> notifications;
    public static String lastLongitude;
    public static String lastLatitude;
    View rootView;
    static int[] colorPalette;
    public static boolean isDriving;
    static LocationTracker locationTracker;
    public static boolean locationReported;
    public static boolean wasDriving;

    /**
     * Last reported speed in km/h; show() renders nothing at 5 or above.
     */
    static int currentSpeed;
    boolean compactMode;

    /**
     * An unknown size value leaves both views at their layout defaults; the preference defaults to
     * medium, which gives 24dp.
     */
    private void applyTextSize(TextView titleTxt, TextView senderTxt) {
        String savedSize = AppUtils.getStringPref(appContext, "TextSize", "medium");
        switch (savedSize) {
            case "small":
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                senderTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                break;
            case "medium":
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                senderTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                break;
            case "large":
                titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                senderTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
                break;
        }
    }

    /**
     * Sets the deleted flag on the entry with this guid. The entry stays in the list, so
     * renderNotifications skips it and allDeleted still counts it.
     */
    private void markDeleted(String guid) {
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).guid.equals(guid)) {
                notifications.get(i).isDeleteted = true;
            }
        }

    }

    /**
     * Entries with a null from match a null userName. Any exception returns the whole list instead
     * of the filtered one.
     */
    private static ArrayList<GenericNotification> getNotificationsFrom(String userName) {
        try {
            ArrayList<GenericNotification> notificationsFrom = new ArrayList<>();
            for (GenericNotification item : notifications) {
                if (TextUtils.equals(item.from, userName)) {
                    notificationsFrom.add(item);
                }
            }
            return notificationsFrom;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;

    }

    /**
     * Creates the reader lazily, so init, and with it the single addView on the WindowManager,
     * runs only on the first call.
     */
    public static MessagesReader getInstance(Context context) {
        if (instance == null) {
            instance = new MessagesReader();
            instance.init(context);
        }

        return instance;
    }

    public static void hideCurrent() {
        if (instance != null) {
            instance.hide();
        }
    }

    private void init(Context context) {
        try {

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.overapps_messages_reader, null, false);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // appContext is set before updateLayoutParams because that method reads the
            // configuration through it.
            appContext = context;
            updateLayoutParams();
            // The root view is attached hidden. show() and hide() later only switch its visibility
            // and call updateViewLayout, which needs the view added here.
            rootView.setVisibility(View.GONE);
            windowManager.addView(rootView, layoutParams);
            colorPalette = context.getResources().getIntArray(R.array.mdcolor_random);
            gestureDetector = new GestureDetector(context, new TapGestureListener());
            bindViews(rootView);

        } catch (Resources.NotFoundException e) {
            new ApiClient().logException(e, "", context);
            e.printStackTrace();
        }
    }


    private void bindViews(View rootView) {
        try {
            mainContent = rootView.findViewById(R.id.lnrMainMsgContent);
            noMessagesLayout = rootView.findViewById(R.id.lnrNoMsg);

            closeButton = rootView.findViewById(R.id.btnClose);
            messagesContainer = rootView.findViewById(R.id.lnrMsgs);
            scrollView = rootView.findViewById(R.id.scroll);
            hideButton = rootView.findViewById(R.id.btnHideNotifications);
            settingsButton = rootView.findViewById(R.id.btnSettings);
            resizeButton = rootView.findViewById(R.id.btnResize);


            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting userClosed makes later show() calls wait for notifications that
                    // arrive after this hide.
                    hide();
                    userClosed = true;

                }
            });

            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    AppUtils appUtils = new AppUtils();
                    appUtils.showCustomToast(appContext,appContext.getResources().getString(R.string.hide_msg_reader),"#EF5350",Toast.LENGTH_SHORT);

                    // hideRequested blocks every later show(); stopping the tracker also ends the
                    // speed-driven hide and show calls.
                    hideRequested = true;
                    if (locationTracker != null) {
                        locationTracker.stop();
                    }
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    userClosed = true;
                    Intent intent = new Intent(appContext, SettingNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            });

            resizeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The drag point's raw Y is used as the height, since the window is
                            // pinned to the top by Gravity.TOP.
                            int newHeight =(int) motionEvent.getRawY();

                            // A drag height is kept only if it stays more than 30 px above the
                            // screen bottom and AppUtils.pxToDp of the current height exceeds 150;
                            // otherwise the height snaps to AppUtils.dpToPx(155). Example: on a
                            // 2000 px screen a drag to Y=1980 fails 1980 < 1970 and resets.
                            if (newHeight < (Resources.getSystem().getDisplayMetrics().heightPixels-30)&& AppUtils.pxToDp(rootView.getLayoutParams().height)>150) {
                                rootView.getLayoutParams().height = newHeight;
                                savedHeight=newHeight;
                            } else {
                                savedHeight=AppUtils.dpToPx(155);
                                rootView.getLayoutParams().height = savedHeight;
                            }
                            windowManager.updateViewLayout(rootView, layoutParams);
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Releasing the drag saves the height under screenHeight;
                            // updateLayoutParams reads it whenever savedHeight is 0, such as in a
                            // new instance.
                            AppUtils.setPref(appContext,"screenHeight",savedHeight);
                            windowManager.updateViewLayout(rootView, layoutParams);
                            return true;
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also true for an empty list, so show() stays hidden when nothing has been added.
     */
    private boolean allDeleted() {
        for (int i = 0; i < notifications.size(); i++) {
            if (!notifications.get(i).isDeleteted) {
                return false;
            }
        }
        return true;
    }

    /**
     * A notification is a repeat if any stored entry has the same id. While the list is non-empty,
     * it is also a repeat if the latest entry from the same sender has the same title; two
     * messages from one sender both titled Hi keep only the first.
     */
    private static boolean isDuplicate(GenericNotification newNotif) {

        if (notifications == null) {
            return false;
        }

        ArrayList<GenericNotification> personNotifications = getNotificationsFrom(newNotif.from);

        for (int i = 0; i < notifications.size(); i++) {

            if (notifications.get(i).id.equals(newNotif.id)) {
                return true;
            }
            if (personNotifications.size() > 0 && TextUtils.equals(personNotifications.get(personNotifications.size() - 1).from, newNotif.from) && personNotifications.get(personNotifications.size() - 1).title.equals(newNotif.title)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUnshownNotifications() {
        return notifications.size() > shownCount;
    }

    private void updateLayoutParams() {
        try {
            // From Android O on, windows over other apps must use TYPE_APPLICATION_OVERLAY; older
            // versions use the system-error type.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            Configuration config = appContext.getResources().getConfiguration();

            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The preference is read only while savedHeight is 0, so a height set by resizing
                // in this session wins.
                if (savedHeight == 0) {
                    savedHeight = AppUtils.getIntPref(appContext, "screenHeight", 0);
                }
                int height;
                if (savedHeight != 0) {
                    height = savedHeight;
                } else {
                    // Without a saved height, portrait uses a third of the screen in compact mode
                    // and screen/1.7 otherwise: on a 2000 px screen that is 666 or 1176 px.
                    if (compactMode) {
                        height = Resources.getSystem().getDisplayMetrics().heightPixels / 3;
                    } else {
                        height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels / 1.7);
                    }
                }

                // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while the overlay
                // still receives touches.
                layoutParams = new WindowManager.LayoutParams(
                        Resources.getSystem().getDisplayMetrics().widthPixels,
                        height,
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            } else {
                // Landscape ignores the saved height and uses fixed fractions: a 2400x1080 screen
                // gives 1714 by 981 px.
                layoutParams = new WindowManager.LayoutParams(
                        (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.4),
                        (int) (Resources.getSystem().getDisplayMetrics().heightPixels / 1.1),
                        type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT
                );
            }
            layoutParams.gravity = Gravity.TOP;
        } catch (Exception e) {
            new ApiClient().logException(e, "", appContext);
            e.printStackTrace();
        }
    }

    /**
     * Static, so it works without an instance. The list and appNames are created on first use, and
     * the duplicate check before that already handles a null list.
     */
    public static void addNotification(GenericNotification notif, Context context) {
        try {

            if (isDuplicate(notif)) {
                return;
            }

            if (notifications == null) {
                notifications = new ArrayList<>();
            }

            if (appNames == null) {
                appNames = new ArrayList<>();
            }


            // Rows carry this guid as their tag, which lets a swipe find and mark this entry.
            notif.guid = UUID.randomUUID().toString();
            notifications.add(notif);

            if (!appNames.contains(notif.appName)) {
                appNames.add(notif.appName);
            }

            // Runs after the add, so the new entry gets the sender's colour along with the earlier
            // ones.
            assignSenderColor(notif, context);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    private void renderNotifications() {
        try {
            // Rows are rebuilt from scratch on each show(), so swipe offsets and expanded titles
            // from earlier renders are lost.
            messagesContainer.removeAllViews();

            for (GenericNotification notif : notifications) {
                if (notif.isDeleteted) {
                    continue;
                }
                View view = inflater.inflate(R.layout.item_overapps_messages, null, false);

                TextView titleTxt = view.findViewById(R.id.titleTxt);
                TextView msgTime = view.findViewById(R.id.msgTime);
                ImageView appImg = view.findViewById(R.id.appImg);
                TextView senderTxtMsg = view.findViewById(R.id.senderTxtMsg);
                TextView readMoreTxt = view.findViewById(R.id.readMoreTxt);
                 applyTextSize(titleTxt, senderTxtMsg);
                if (notif.icon != null) {
                    appImg.setImageDrawable(notif.icon);
                }
                if (notif.title != null) {
                    titleTxt.setText(notif.title);
                } else {
                    titleTxt.setText(notif.content);
                }

                // For Gmail entries the content replaces the title whenever content exists.
                if (notif.content!=null && notif.appName.equals("Gmail")){
                    titleTxt.setText(notif.content);
                }

                // The line count is known only after layout, so the check is posted; when the text
                // reaches its maximum lines, the read-more hint appears.
                titleTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = titleTxt.getLineCount();
                        int maxLines = titleTxt.getMaxLines();
                        if (lineCount >= maxLines) {
                            readMoreTxt.setVisibility(View.VISIBLE);
                        }

                    }
                });
                msgTime.setText(AppUtils.formatTime(notif.time));

                if (notif.from != null) {

                    senderTxtMsg.setText(notif.from);
                    senderTxtMsg.setTextColor(notif.senderColor);
                }

                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                view.setTag(notif.guid);

                // Each row gets its own listener, so the down position and time are kept per row,
                // while the tap detector is shared by all rows.
                view.setOnTouchListener(new View.OnTouchListener() {
                    float downX, upX, offsetX = 0;
                    long downTime, upTime;
                    int maxDelay = 2500;// ms

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // A single tap reported by TapGestureListener expands the title to 100
                        // lines and hides the hint instead of moving the row.
                        if (gestureDetector.onTouchEvent(motionEvent)) {
                            TextView titleTxt=  view.findViewById(R.id.titleTxt);
                            titleTxt.setMaxLines(100);
                            TextView  readMoreTxt= view.findViewById(R.id.readMoreTxt);
                            readMoreTxt.setVisibility(View.GONE);
                            return true;
                        } else {

                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = motionEvent.getRawX();
                                    downTime = System.currentTimeMillis();
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    offsetX = motionEvent.getRawX() - downX;
                                    view.setX(offsetX);
                                    windowManager.updateViewLayout(rootView, layoutParams);
                                    return true;
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:

                                    upX = motionEvent.getRawX();
                                    upTime = System.currentTimeMillis();

                                    // A row is removed when it travels more than 400 px sideways
                                    // within 2.5 s. Example: 450 px in 800 ms hides it and marks
                                    // its guid deleted, while 300 px returns it to x=0.
                                    if (Math.abs(upX - downX) > 400f && (upTime - downTime) < maxDelay) {
                                        view.setVisibility(View.GONE);
                                        markDeleted(view.getTag().toString());

                                    } else {
                                        view.setX(0);
                                    }
                                    windowManager.updateViewLayout(rootView, layoutParams);
                                    return true;
                            }
                            return true;
                        }
                    }
                });

                messagesContainer.addView(view);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The colour is taken from the first stored entry of this sender. If that is 0, a random
     * palette colour is used instead; either way it is written onto every entry from that sender,
     * so a sender keeps one colour.
     */
    private static void assignSenderColor(GenericNotification notif, Context context) {
        ArrayList<GenericNotification> personNotifications = getNotificationsFrom(notif.from);

        int senderColor = 0;
        if (personNotifications.size() > 0) {
            senderColor = personNotifications.get(0).senderColor;
        }

        if (colorPalette == null) {
            colorPalette = context.getResources().getIntArray(R.array.mdcolor_random);
        }
        // A colour is drawn on every call but used only when the sender has none yet.
        int index = new Random().nextInt(colorPalette.length);
        int newColor = colorPalette[index];

        for (int i = 0; i < notifications.size(); i++) {
            if (TextUtils.equals(notifications.get(i).from, notif.from)) {
                if (senderColor == 0) {
                    notifications.get(i).senderColor = newColor;
                } else {
                    notifications.get(i).senderColor = senderColor;
                }
            }
        }
    }

    /**
     * Stops speed updates and hides the overlay; the reader and its notification list are kept.
     */
    public static void releaseAll() {
        try {
            if (locationTracker != null) {
                locationTracker.stop();
            }

            if (instance != null) {
                instance.hide();
            }
        } catch (Exception e) {
            new ApiClient().logException(e, "", appContext);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when already hidden, so shownCount changes only when a visible reader is
     * actually closed.
     */
    public void hide() {
        if (visible) {
            try {

                visible = false;
                rootView.setVisibility(View.GONE);
                windowManager.updateViewLayout(rootView, layoutParams);
                shownCount = notifications.size();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void show() {
        // Rendering needs at least one undeleted entry, no hide request, an unlocked screen and a
        // speed below 5 km/h; after a user close it also needs notifications newer than that
        // close.
        if ((rootView != null || pendingRefresh) && notifications != null && (!userClosed || hasUnshownNotifications()) && !allDeleted() && !hideRequested && !AppUtils.isKeyguardLocked(appContext) && currentSpeed < 5)  {
            try {
                visible = true;
                renderNotifications();
                mainContent.setVisibility(View.VISIBLE);
                noMessagesLayout.setVisibility(View.GONE);
                pendingRefresh = false;
                // The scroll is posted so it runs after the new rows are laid out, bringing the
                // newest entry into view.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });

                rootView.setVisibility(View.VISIBLE);

                // Layout params are rebuilt on each show so that orientation changes and saved
                // heights take effect.
                updateLayoutParams();

                windowManager.updateViewLayout(rootView, layoutParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startLocationTracking(Context context) {
        locationTracker = new LocationTracker();
        locationTracker.start(context, new LocationTracker.LocationCallback() {

            @Override
            public void onLocationChanged(Location location) {
                // Only the first fix is saved and reported.
                if (!locationReported) {
                    locationReported = true;
                    AppUtils.saveLocation(location.getLatitude(), location.getLongitude(), context);
                    AnalyticsTracker.sendScreenView("MessagesReaderStart");
                }
                // getSpeed gives m/s, so ×3600/1000 gives whole km/h: 3 m/s becomes 10. Above 7
                // counts as driving and below 5 as stopped; 5 to 7 changes nothing, so small
                // swings don't toggle the overlay.
                int speed = (int) ((location.getSpeed() * 3600) / 1000);
                currentSpeed = speed;
                if (speed > 7) {
                    if (!isDriving) {
                        isDriving = true;
                        // The instance is fetched on entering driving, so hide() and the later
                        // show() have a target; show() after stopping runs only when wasDriving
                        // was set in this branch.
                        instance = MessagesReader.getInstance(context);
                    }
                    wasDriving = true;
                    instance.hide();
                } else if (speed < 5) {
                    if (isDriving) {
                        isDriving = false;
                    }
                    if (wasDriving) {
                        lastLongitude = String.valueOf(location.getLongitude());
                        lastLatitude = String.valueOf(location.getLatitude());
                        instance.show();
                        wasDriving = false;
                    }

                }
            }
        });
    }


    /**
     * Reports every completed single tap, so the row listener treats it as an expand gesture
     * rather than a swipe.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }

}
