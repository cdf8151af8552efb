/*
 * Tests PermissionActivity, which shows a row for each missing permission, and
 * PermissionGenericActivity, which requests one runtime permission. assertShown compares the
 * visibility of the four ROWS against booleans given in the same order. Permissions and settings
 * are changed through Robolectric shadows between opens. The location request's delay is measured
 * by advancing the main looper.
 */
package dralador.messages.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dralador.messages.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The order matters: notification access, location, overlay drawing, then the row that shows
     * once all three are granted.
     */
    private static final int[] ROWS = {R.id.lnrNotifications, R.id.lnrLocation, R.id.lnrDrawOverlay, R.id.lnrLooksGood};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void notificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "dralador.messages/dralador.messages.service.WhatsAppNotificationsListener3");
    }

    private static void assertShown(Activity a, boolean... shown) {
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals(shown[i] ? View.VISIBLE : View.GONE, a.findViewById(ROWS[i]).getVisibility());
        }
    }

    private PermissionActivity open() {
        return Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    @Test
    public void eachMissingPermissionShowsItsRow() {
        // With nothing granted, the three permission rows show and the final row stays hidden.
        assertShown(open(), true, true, true, false);

        notificationAccess();
        ShadowSettings.setCanDrawOverlays(true);
        assertShown(open(), false, true, false, false);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(false);
        assertShown(open(), false, false, true, false);

        ShadowSettings.setCanDrawOverlays(true);
        // Only with all three granted does the final row replace the others.
        assertShown(open(), false, false, false, true);
    }

    @Test
    public void continueNeedsOnlyNotificationAccess() {
        PermissionActivity a = open();
        // Without listener access, continue shows the permissions_alert toast and the screen stays
        // open.
        a.findViewById(R.id.btn_continue_to_pro).performClick();
        assertEquals(a.getString(R.string.permissions_alert), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(a.isFinishing());

        notificationAccess();
        // Listener access alone is enough to finish, even though location and overlay drawing are
        // still missing.
        a.findViewById(R.id.btn_continue_to_pro).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationButtonAsksForFineLocationThenCloses() {
        PermissionActivity a = open();
        a.findViewById(R.id.btnLocation).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PermissionGenericActivity.class.getName(), intent.getComponent().getClassName());
        // The location button hands the permission type to the generic screen as the Permission
        // extra.
        assertEquals("location", intent.getStringExtra("Permission"));

        PermissionGenericActivity ask = Robolectric.buildActivity(PermissionGenericActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(ask);
        // The request is delayed: none has been made at 1400 ms, and by 1500 ms exactly fine
        // location has been requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadow.getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertFalse(ask.isFinishing());
        // Feeding back -1, Android's PERMISSION_DENIED, still closes the screen.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertTrue(ask.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is already granted, the screen finishes during setup and never
        // requests, even after two more seconds.
        ask = Robolectric.buildActivity(PermissionGenericActivity.class, intent).setup().get();
        assertTrue(ask.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(ask).getLastRequestedPermission());

        // A type with nothing to request closes at once too.
        ask = Robolectric.buildActivity(PermissionGenericActivity.class, new Intent(intent).putExtra("Permission", "google_record")).setup().get();
        assertTrue(ask.isFinishing());
    }
}
