package dralador.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app as its user would, on Robolectric (its host here): the launcher activity, then
 * each activity it starts, until one stays. Prints that screen's class and visible texts and saves
 * its screenshot as target/start-SCREEN.png.
 *
 * mvn -B -ntp test -Dtest=AppStart [-Dserver.url=http://127.0.0.1:8765/api/app/] [-Dsteps="..."]
 *
 * -Dsteps goes on as a user does, step by step, following the screens opened: "click:ID",
 * "type:ID=TEXT" (no spaces in TEXT) or "wait:MS". The host's part: MediaPlayer is told each
 * source's length; the speech it was last given is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.putString(app, "server_url", System.getProperty("server.url", "http://127.0.0.1:8765/api/app/"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Activity shown = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            String[] parts = step.split("[:=]", 3);
            if (parts[0].equals("wait")) {
                idle(Long.parseLong(parts[1]));
            } else if (parts.length > 1) {
                View view = shown.findViewById(app.getResources().getIdentifier(parts[1], "id", app.getPackageName()));
                if (parts[0].equals("type")) {
                    ((TextView) view).setText(parts[2]);
                } else {
                    view.performClick();
                    idle(500);
                    Intent next = shadowOf(shown).getNextStartedActivity();
                    if (next != null) {
                        shown = follow(next);
                    }
                }
            }
        }

        if (SoundPlayer.player != null) {
            // DataSource keeps the player's source private.
            Field source = DataSource.class.getDeclaredField("dataSource");
            source.setAccessible(true);
            String uri = (String) source.get(shadowOf(SoundPlayer.player).getDataSource());
            byte[] audio = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
            System.out.printf("SPEECH %d bytes, starting %02x %02x %02x%n", audio.length, audio[0], audio[1], audio[2]);
        }

        System.out.println("SCREEN " + shown.getClass().getName());
        View decor = shown.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", "start-" + shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream png = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("SCREENSHOT " + out.getAbsolutePath());
    }

    /** Creates the activity of intent, and the ones it starts while it finishes. */
    private static Activity follow(Intent intent) throws Exception {
        while (true) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing() || next == null) {
                return activity;
            }
            intent = next;
        }
    }

    private static void idle(long ms) {
        for (long waited = 0; waited < ms; waited += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
