package dralador.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.time.Duration;
import java.util.List;

import dralador.messages.activity.EmptyActivity;
import dralador.messages.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public final FakeServer server = new FakeServer();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EmptyActivity.callback = null;
    }

    @After
    public void tearDown() {
        EmptyActivity.callback = null;
    }

    @Test
    public void openWhatsAppBuildsChatLinkForChosenApp() throws Exception {
        assertTrue(new MessagingHelper().openWhatsApp("0501234567", " hi there ", app, false));
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("https://api.whatsapp.com/send?phone=972501234567&text=hi+there", chat.getDataString());
        assertEquals("com.whatsapp", chat.getPackage());

        AppUtils.putBooleanPref(app, "set_wb_as_default", true);
        MainActivity.isStartupChecked = false;
        assertTrue(new MessagingHelper().openWhatsApp("+972501234567", "hi", app, true));
        assertTrue(MainActivity.isStartupChecked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(MainActivity.isStartupChecked);
        chat = shadowOf(app).getNextStartedActivity();
        assertEquals("https://api.whatsapp.com/send?phone=972501234567&text=hi", chat.getDataString());
        assertEquals("com.whatsapp.w4b", chat.getPackage());
    }

    @Test
    public void openWhatsAppWithoutAppPlaysNotInstalled() throws Exception {
        shadowOf(app).checkActivities(true);
        SoundPlayer.player = null;
        assertFalse(new MessagingHelper().openWhatsApp("0501234567", "hi", app, false));
        FakeServer.await(() -> SoundPlayer.player != null);
        assertTrue(server.bodies("GetSoundWithText").get(0).contains("\"type\":\"app_not_installed\""));
    }

    @Test
    public void contactExistsMatchesDisplayName() {
        ContactLookup lookup = new ContactLookup();
        assertFalse(lookup.contactExists(app, "Dana"));
        for (String name : new String[]{"Dana", "Avi"}) {
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(List.of(ContactsContract.Contacts.DISPLAY_NAME));
            cursor.setResults(new Object[][]{{"Dana"}});
            shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, cursor);
            assertEquals(name.equals("Dana"), lookup.contactExists(app, name));
            assertEquals(name, cursor.selectionArgs[0]);
        }
    }

    @Test
    public void emptyActivityHandsItselfToCallback() {
        EmptyActivity[] got = new EmptyActivity[1];
        EmptyActivity.callback = activity -> got[0] = activity;
        EmptyActivity built = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        assertSame(built, got[0]);
    }
}
