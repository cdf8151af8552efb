/*
 * Exercises the MessagesReader overlay and the WhatsApp notification listener that feeds it.
 * Notifications enter through add(), which builds GenericNotification entries and hands them to
 * MessagesReader.addNotification. shown() fetches the shared instance from getInstance and calls
 * show(), which builds one row per entry in messagesContainer. The reader keeps its list,
 * instance, location tracker and driving flags in static fields, so setUp clears them before each
 * test. Speed and touch input are simulated through the location-manager shadow and through
 * MotionEvents dispatched to rows.
 */
package dralador.messages.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import dralador.messages.AppUtils;
import dralador.messages.Entities.GenericNotification;
import dralador.messages.R;
import dralador.messages.service.WhatsAppNotificationsListener3;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MessagesReader.instance = null;
        MessagesReader.notifications = null;
        MessagesReader.locationTracker = null;
        MessagesReader.hideRequested = false;
        MessagesReader.isDriving = false;
        MessagesReader.wasDriving = false;
        MessagesReader.currentSpeed = 0;
    }

    private void add(String from, String text) {
        GenericNotification n = new GenericNotification();
        // The id joins sender and text, so each call here gets a distinct id. Java string
        // concatenation turns a null sender into the word null in the id.
        n.id = from + text;
        n.from = from;
        n.title = text;
        n.appName = "WhatsApp";
        MessagesReader.addNotification(n, app);
    }

    private MessagesReader shown() {
        MessagesReader reader = MessagesReader.getInstance(app);
        reader.show();
        return reader;
    }

    private TextView sender(MessagesReader reader, int row) {
        return reader.messagesContainer.getChildAt(row).findViewById(R.id.senderTxtMsg);
    }

    @Test
    public void rowsShowSenderColourAndTextSize() {
        add("Dana", "Hi");
        add("Eli", "Yo");
        add("Dana", "Late");
        // Each pair maps a TextSize preference to the dp size expected on the sender view: small
        // 18, medium 24, large 32. The dp value is converted to pixels with the display metrics
        // before comparing within 0.01.
        for (String[] size : new String[][]{{"small", "18"}, {"medium", "24"}, {"large", "32"}}) {
            AppUtils.putString(app, "TextSize", size[0]);
            MessagesReader reader = shown();
            assertTrue(reader.visible);
            assertEquals(View.VISIBLE, reader.rootView.getVisibility());
            // Three entries give three rows on each of the three shows, including Dana's second
            // message.
            assertEquals(3, reader.messagesContainer.getChildCount());
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(size[1]), app.getResources().getDisplayMetrics()), sender(reader, 0).getTextSize(), 0.01);
        }
        MessagesReader reader = MessagesReader.getInstance(app);
        int colour = sender(reader, 0).getCurrentTextColor();
        // The colour comes from the mdcolor_random array and stays with the sender, so both of
        // Dana's rows, 0 and 2, share it.
        assertTrue(Arrays.stream(app.getResources().getIntArray(R.array.mdcolor_random)).anyMatch(c -> c == colour));
        assertEquals(colour, sender(reader, 2).getCurrentTextColor());
        assertEquals("Late", ((TextView) reader.messagesContainer.getChildAt(2).findViewById(R.id.titleTxt)).getText().toString());

        // An entry without a sender loses no later one, nor its sender's colour.
        add(null, "Unknown");
        add("Dana", "Last");
        assertEquals(5, MessagesReader.notifications.size());
        // The fifth entry, at index 4, is Dana's again and still carries her first colour despite
        // the sender-less entry before it.
        assertEquals(colour, MessagesReader.notifications.get(4).senderColor);
    }

    private void drive(LocationManager lm, float metresPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(metresPerSecond);
        // Updates are requested at most one a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hidesWhileDrivingAndShowsWhenStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        add("Dana", "Hi");
        MessagesReader reader = shown();
        // Tracking is started on a separate MessagesReader, while the checks read the visible flag
        // of the instance returned by getInstance.
        new MessagesReader().startLocationTracking(app);
        // The speeds trace a band. 1.7 m/s keeps the overlay up and 2.5 hides it. A return to 1.7
        // keeps it hidden, and only 1 brings it back, so hiding and showing use different
        // thresholds.
        drive(lm, 1.7f);
        assertTrue(reader.visible);
        drive(lm, 2.5f);
        assertFalse(reader.visible);
        drive(lm, 1.7f);
        assertFalse(reader.visible);
        drive(lm, 1f);
        assertTrue(reader.visible);
    }

    private void touch(View row, int action, float x) {
        // Builds a single-pointer event at height 10 with both times 0 and dispatches it straight
        // to the row view.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    private void swipe(View row, float dx) {
        touch(row, MotionEvent.ACTION_DOWN, 10);
        touch(row, MotionEvent.ACTION_MOVE, 10 + dx);
        touch(row, MotionEvent.ACTION_UP, 10 + dx);
    }

    @Test
    public void swipeDeletesRow() {
        add("Dana", "Hi");
        add("Eli", "Yo");
        MessagesReader reader = shown();
        // A 300-pixel swipe leaves the first entry not deleted, while a 500-pixel swipe flags it
        // as deleted.
        swipe(reader.messagesContainer.getChildAt(0), 300);
        assertFalse(MessagesReader.notifications.get(0).isDeleteted);
        swipe(reader.messagesContainer.getChildAt(0), 500);
        assertTrue(MessagesReader.notifications.get(0).isDeleteted);
        // After show() rebuilds the rows, the deleted entry is skipped and only Eli's row remains.
        reader.show();
        assertEquals(1, reader.messagesContainer.getChildCount());
        assertEquals("Eli", sender(reader, 0).getText().toString());
    }

    @Test
    public void closeHideAndSettingsButtons() {
        add("Dana", "Hi");
        MessagesReader reader = shown();
        reader.rootView.findViewById(R.id.btnClose).performClick();
        // Closing sets userClosed. show() then keeps the overlay hidden until a new entry is
        // added.
        assertTrue(reader.userClosed);
        reader.show();
        assertFalse(reader.visible);
        add("Eli", "Yo");
        reader.show();
        assertTrue(reader.visible);

        // The settings button hides the overlay and opens the notification settings screen.
        reader.rootView.findViewById(R.id.btnSettings).performClick();
        assertFalse(reader.visible);
        assertEquals(SettingNotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        add("Dana", "Again");
        reader.show();
        // The hide button sets the static hideRequested flag. Unlike closing, this keeps the
        // overlay hidden even after a new entry arrives.
        reader.rootView.findViewById(R.id.btnHideNotifications).performClick();
        assertTrue(MessagesReader.hideRequested);
        add("Eli", "More");
        reader.show();
        assertFalse(reader.visible);
    }

    @Test
    public void capturedMessageReachesOverlayWhenEnabled() {
        // The listener service is built directly, its static listenerEnabled switch is turned on,
        // and readAuto1 is stored as false before posting.
        WhatsAppNotificationsListener3 listener = Robolectric.buildService(WhatsAppNotificationsListener3.class).create().get();
        WhatsAppNotificationsListener3.listenerEnabled = true;
        AppUtils.putBoolean(app, "readAuto1", false);
        for (String text : new String[]{"Off", "On"}) {
            Notification n = new Notification.Builder(app, "c").setContentTitle("Dana").setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_dialog_info).build();
            listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, "ov" + text, 0, 0, 0, n, UserHandle.getUserHandleForUid(0), System.currentTimeMillis()));
            // The first post comes before enableNotificationManger is set and must leave the list
            // null. The flag is then stored, so the second post goes through.
            if (text.equals("Off")) {
                assertNull(MessagesReader.notifications);
                AppUtils.putBoolean(app, "enableNotificationManger", true);
            }
        }
        assertEquals(1, MessagesReader.notifications.size());
        // The entry's title holds the notification's content text, On, not its content title,
        // Dana.
        assertEquals("On", MessagesReader.notifications.get(0).title);
    }
}
