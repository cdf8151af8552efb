/*
 * Launches the splash activity under Robolectric and checks where it routes: to the intro, the
 * main screen or a web view. The choice depends on stored flags, notification-listener access and
 * a deeplink extra. Each launch goes through launch(), and assertOpens requires that the splash
 * finishes and starts exactly one activity. The FakeServer rule records request bodies by name, so
 * push-token sends can be counted. Stored preferences and settings carry over between launches
 * within a test.
 */
package dralador.messages.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dralador.messages.AppUtils;
import dralador.messages.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Activity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Reads the started-activity queue twice. The first entry must be the expected screen and the
     * second must be empty, so a launch that starts two screens fails here.
     */
    private void assertOpens(Class<?> screen, Activity splash) {
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void routesByStoredSetup() {
        // With no pass_intro flag stored, the splash opens the intro.
        assertOpens(IntroActivity.class, launch(null));

        AppUtils.putBoolean(app, "pass_intro", true);
        AppUtils.putString(app, "push_token", "tok-1");
        assertOpens(MainActivity.class, launch(null));
        // Without notification-listener access the stored token is not sent, even though the main
        // screen opens.
        assertTrue(server.bodies("SendPushToken").isEmpty());

        // Naming the app's listener in this secure setting is what makes the next launch send the
        // token.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "dralador.messages/dralador.messages.service.WhatsAppNotificationsListener3");
        assertOpens(MainActivity.class, launch(null));
        assertEquals(1, server.bodies("SendPushToken").size());
        assertTrue(server.bodies("SendPushToken").get(0).contains("tok-1"));
        // Reading with a default of true means this passes only if the launch wrote false after
        // the send.
        assertFalse(AppUtils.getBoolean(app, "pushTokenFailed", true));

        // The token went through, so the next launch does not send it again.
        assertOpens(MainActivity.class, launch(null));
        assertEquals(1, server.bodies("SendPushToken").size());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void firstRunStoresTheDeviceLanguageVariant() {
        // With the device locale set to en-rGB, the launch stores the region variant en-GB rather
        // than plain en.
        launch(null);
        assertEquals("en-GB", AppUtils.getString(app, "language", null));

        // A device language that the app does not offer takes the default.
        app.getSharedPreferences("language", 0).edit().clear().commit();
        // Clearing that preferences file lets the second launch choose a language again, this time
        // from eo.
        RuntimeEnvironment.setQualifiers("eo");
        launch(null);
        assertEquals("en-US", AppUtils.getString(app, "language", null));
    }

    @Test
    public void deepLinkOpensWebView() {
        // A deeplink extra takes precedence over the stored-setup routing and is passed on to
        // WebViewActivity as the site extra.
        Activity splash = launch(new Intent(app, SplashActivity.class).putExtra("deeplink", "https://example.com/page"));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.com/page", next.getStringExtra("site"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
