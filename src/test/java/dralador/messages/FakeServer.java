package dralador.messages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test rule: a server on this machine that the app's "server_url" setting points at, for each test.
 * It keeps every call (action and JSON body) and answers speech requests with SPEECH_B64.
 */
public class FakeServer extends ExternalResource {

    public static final String SPEECH_B64 = Base64.getEncoder().encodeToString("ID3 speech, long enough to be kept".getBytes(StandardCharsets.UTF_8));

    public final List<String[]> calls = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/app/", exchange -> {
            String action = exchange.getRequestURI().getPath().substring("/api/app/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(new String[]{action, body});
            String answer;
            if (action.equals("GetSoundWithText")) {
                JsonObject reply = new JsonObject();
                JsonObject prompt = JsonParser.parseString(body).getAsJsonObject();
                reply.addProperty("text", prompt.has("parameters") ? prompt.getAsJsonArray("parameters").get(0).getAsString() : null);
                reply.addProperty("recordData", SPEECH_B64);
                answer = reply.toString();
            } else if (action.startsWith("GetSound")) {
                answer = "\"" + SPEECH_B64 + "\"";
            } else {
                answer = action.equals("SaveUser") ? "\"install-1\"" : "\"ok\"";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        AppUtils.putString(context, "server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app/");
        // The host's part: MediaPlayer is told each source's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** The bodies posted under action, in order. */
    public List<String> bodies(String action) {
        List<String> bodies = new CopyOnWriteArrayList<>();
        for (String[] call : calls) {
            if (call[0].equals(action)) {
                bodies.add(call[1]);
            }
        }
        return bodies;
    }

    /** Runs the main looper until condition holds (background requests go on meanwhile). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    @Override
    protected void after() {
        close();
    }

    /** Stops answering, as an unreachable server. */
    public void close() {
        server.stop(0);
    }
}
