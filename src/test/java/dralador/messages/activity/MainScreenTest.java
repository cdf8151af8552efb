/*
 * Drives MainActivity under Robolectric and checks its buttons, permission banner and language
 * spinner. Each test opens a fresh activity with open() and changes notification-listener access,
 * runtime permissions or the overlay setting through Robolectric shadows. It then reads which
 * activity or service was started, through next() or the application shadow. Some results depend
 * on the main looper: delayed work only runs when the test advances or idles it.
 */
package dralador.messages.activity;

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
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.service.MessageReaderService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the secure setting that lists enabled notification listeners. True names the app's
     * listener service; false writes null, so no listener is enabled.
     */
    private void notificationAccess(boolean on) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                on ? "dralador.messages/dralador.messages.service.WhatsAppNotificationsListener3" : null);
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Pops the next started activity from the application shadow and returns its class name, or
     * null when nothing was started, so each click can be matched to one screen.
     */
    private String next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private String clickNext(Activity a, int id) {
        a.findViewById(id).performClick();
        return next();
    }

    @Test
    public void startButtonNeedsProThenNotificationAccessThenStartsDriveMode() {
        MainActivity a = open();
        // With no pro token stored, the start button opens the pro screen first.
        assertEquals(ProActivityNew.class.getName(), clickNext(a, R.id.start_service));

        // A token in the proversiontoken preferences file counts as pro. Without listener access,
        // the button then opens the permission screen and starts no service.
        app.getSharedPreferences("proversiontoken", 0).edit().putString("proversiontoken", "t").commit();
        assertEquals(PermissionActivity.class.getName(), clickNext(a, R.id.start_service));
        assertNull(shadowOf(app).getNextStartedService());

        notificationAccess(true);
        a.findViewById(R.id.start_service).performClick();
        // With both in place, the drive-mode toast shows at once while the service start waits.
        assertEquals(a.getString(R.string.drive_mode), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The start is delayed: nothing has started after 1900 ms. By 2100 ms the reader service
        // is running and the activity is finishing, with no further activity opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MessageReaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(next());
    }

    @Test
    public void permissionBannerShowsWhileAnyOfThreeIsMissing() {
        int banner = R.id.rltPermission;
        // Each of the first three opens below leaves one requirement missing: listener access,
        // then fine location, then overlay drawing. The fourth grants all three and hides the
        // banner.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(View.VISIBLE, open().findViewById(banner).getVisibility());

        notificationAccess(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(View.VISIBLE, open().findViewById(banner).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(View.VISIBLE, open().findViewById(banner).getVisibility());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(View.GONE, open().findViewById(banner).getVisibility());
    }

    @Test
    public void otherLanguageIsStoredAndScreenRelaunches() {
        MainActivity a = open();
        Spinner spinner = a.findViewById(R.id.spinner);
        int current = spinner.getSelectedItemPosition();
        // Picks an index other than the current one (3, or 4 when 3 is already selected), so the
        // selection really changes.
        int other = current == 3 ? 4 : 3;
        assertFalse(a.isFinishing());

        spinner.setSelection(other);
        // The selection callback runs from the main looper, so the looper must be idled before the
        // stored language and the relaunch can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The code at that index of LanguageHelper.languageCodes is stored, and the screen then
        // finishes and starts itself again.
        assertEquals(LanguageHelper.languageCodes[other], AppUtils.getString(app, "language", null));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void linksOpenTheirScreens() {
        MainActivity a = open();
        assertEquals(ContactUs.class.getName(), clickNext(a, R.id.contact_us));
        assertEquals(MinimizeSettingsActivity.class.getName(), clickNext(a, R.id.setting_btn));
        assertEquals(SettingNotificationActivity.class.getName(), clickNext(a, R.id.message_viewer));
        assertEquals(PermissionActivity.class.getName(), clickNext(a, R.id.txvOpen));

        // Sharing goes through a chooser that wraps a plain-text ACTION_SEND whose text contains
        // id=dralador.messages.
        a.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=dralador.messages"));
    }
}
