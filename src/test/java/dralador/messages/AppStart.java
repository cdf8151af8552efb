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

import androidx.recyclerview.widget.RecyclerView;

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
 * mvn -B -ntp test -Dtest=AppStart [-Dserver.url=http://127.0.0.1:8765/api/app/] [-Dsay=TEXT]
 *
 * With -Dsay on the intro screen it goes on through the stepper as a user does (quick setup, no
 * notifications, Bluetooth) and sends TEXT in the chat trial. The host's part: MediaPlayer is
 * told each source's length.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.putString(app, "server_url", System.getProperty("server.url", "http://127.0.0.1:8765/api/app/"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown;
        while (true) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            shown = Robolectric.buildActivity(screen, intent).setup().get();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (!shown.isFinishing() || next == null) {
                break;
            }
            intent = next;
        }

        String say = System.getProperty("say");
        if (say != null && shown.findViewById(R.id.btn_send) != null) {
            click(shown, R.id.btn_quick_setting);
            click(shown, R.id.show_false);
            idle(3000);
            click(shown, R.id.btn_continue_1);
            ((TextView) shown.findViewById(R.id.text_content)).setText(say);
            click(shown, R.id.btn_send);
            RecyclerView chat = shown.findViewById(R.id.recyclerView);
            for (int i = 0; i < 300 && chat.getAdapter().getItemCount() < 2; i++) {
                idle(100);
            }
            idle(500);
            // The reply line's speech is what the player was given; DataSource keeps it private.
            Field source = DataSource.class.getDeclaredField("dataSource");
            source.setAccessible(true);
            String uri = (String) source.get(shadowOf(SoundPlayer.player).getDataSource());
            byte[] audio = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
            System.out.printf("REPLY SPEECH %d bytes, starts %02x %02x %02x%n", audio.length,
                    audio.length > 2 ? audio[0] : 0, audio.length > 2 ? audio[1] : 0, audio.length > 2 ? audio[2] : 0);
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

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
    }

    private static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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
