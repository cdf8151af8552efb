package dralador.messages.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dralador.messages.FakeServer;
import dralador.messages.R;

@RunWith(RobolectricTestRunner.class)
public class ContactWebTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Activity send(String email, int radio) {
        Activity a = Robolectric.buildActivity(ContactUs.class).setup().get();
        if (radio != 0) a.findViewById(radio).performClick();
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.content_form)).setText("It crashes");
        a.findViewById(R.id.send_form).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void contactFormIsSentWithItsSubject() {
        Activity a = send("dana@example.com", 0);
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.your_request_sent), ShadowToast.getTextOfLatestToast());
        JsonObject body = JsonParser.parseString(server.bodies("SendAddressing").get(0)).getAsJsonObject();
        assertEquals("dana@example.com", body.get("email").getAsString());
        assertEquals("It crashes", body.get("content").getAsString());
        assertTrue(body.get("type").getAsString().startsWith(app.getString(R.string.general) + " - "));

        send("dana@example.com", R.id.bug);
        body = JsonParser.parseString(server.bodies("SendAddressing").get(1)).getAsJsonObject();
        assertTrue(body.get("type").getAsString().startsWith(app.getString(R.string.bug) + " - "));
    }

    @Test
    public void invalidEmailKeepsFormOpen() {
        Activity a = send("dana.example.com", R.id.general);
        assertFalse(a.isFinishing());
        assertEquals(app.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void webPageLoadsSiteAndClosesWhenStopped() {
        Intent i = new Intent(app, WebViewActivity.class).putExtra("site", "https://example.com/help");
        ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, i).setup();
        WebView web = c.get().findViewById(R.id.webView);
        assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
        assertFalse(c.get().isFinishing());
        c.pause().stop();
        assertTrue(c.get().isFinishing());
    }
}
