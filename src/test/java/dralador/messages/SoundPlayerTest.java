package dralador.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private static final String SPEECH_URI = "data:audio/mp3;base64," + FakeServer.SPEECH_B64;
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();
    private final List<Integer> done = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SoundPlayer.player = null;
    }

    private String records(String key) {
        return app.getSharedPreferences("records", 0).getString(key, null);
    }

    private void play(String type, ArrayList<String> parameters) {
        done.clear();
        SoundPlayer.playPrompt(type, parameters, app, done::add);
        FakeServer.await(() -> !done.isEmpty());
        assertEquals(List.of(0), done);
    }

    @Test
    public void cachedPromptPlaysWithoutServer() {
        String cached = "data:audio/mp3;base64," + "QUJD".repeat(15);
        app.getSharedPreferences("records", 0).edit().putString("bye", cached).commit();
        play("bye", null);
        assertEquals(DataSource.toDataSource(cached), shadowOf(SoundPlayer.player).getDataSource());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void missingPromptIsFetchedCachedAndPlayed() {
        AppUtils.putString(app, "language", "iw");
        app.getSharedPreferences("records", 0).edit().putString("bye", "data:audio/mp3;base64,QUJD").commit();
        play("bye", null);
        String body = server.bodies("GetSoundWithText").get(0);
        assertTrue(body, body.contains("\"type\":\"bye\"") && body.contains("\"language\":\"iw\""));
        assertEquals(DataSource.toDataSource(SPEECH_URI), shadowOf(SoundPlayer.player).getDataSource());
        assertEquals(SPEECH_URI, records("bye"));

        ArrayList<String> parameters = new ArrayList<>(List.of("Dana"));
        play("greet", parameters);
        assertEquals(SPEECH_URI, records("Dana"));
        assertNull(records("greet"));
        play("greet", parameters);
        assertEquals(2, server.bodies("GetSoundWithText").size());
    }

    @Test
    public void unreachableServerEndsPromptWithoutPlaying() {
        server.close();
        new ApiClient().logException(new Exception("x"), "test", app);
        play("bye", null);
        assertNull(SoundPlayer.player);
        assertNull(records("bye"));
    }
}
