/*
 * Feeds posted notifications straight into a created WhatsAppNotificationsListener3 and checks
 * what it captures, asks about and reads aloud. Captured messages are kept as a list string under
 * the notifications preference. Speech requests go to the FakeServer rule, and playback is
 * detected through the static SoundPlayer.player gaining a data source. setUp resets the statics
 * shared by the listener and MessageManager: the listener is on, no Yes/No callback is pending,
 * there is no player and nothing is sending.
 */
package dralador.messages.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import dralador.messages.AppUtils;
import dralador.messages.FakeServer;
import dralador.messages.MessageManager;
import dralador.messages.R;
import dralador.messages.SoundPlayer;
import dralador.messages.activity.YesNoActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageCaptureTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();
    private WhatsAppNotificationsListener3 listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        listener = Robolectric.buildService(WhatsAppNotificationsListener3.class).create().get();
        WhatsAppNotificationsListener3.listenerEnabled = true;
        WhatsAppNotificationsListener3.pendingCallback = null;
        SoundPlayer.player = null;
        MessageManager.sending = false;
    }

    private void post(String pkg, String from, String text) {
        Notification n = new Notification.Builder(app, "c")
                .setContentTitle(from).setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // Each notification carries the sender as its title and the message as its text. The tag
        // includes the text, so posts with different text get different keys.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, "tag" + text, 0, 0, 0, n, UserHandle.getUserHandleForUid(0), System.currentTimeMillis()));
    }

    private String unread() {
        return app.getSharedPreferences("notifications", 0).getString("notifications", null);
    }

    private static boolean played() {
        MediaPlayer p = SoundPlayer.player;
        // A player counts only once a data source is set, so a player that was created but not
        // loaded is not taken as playback.
        return p != null && shadowOf(p).getDataSource() != null;
    }

    @Test
    public void whatsAppMessageIsReadAloud() {
        // With default settings the message is read at once. The request body carries sender and
        // text, the player is loaded with the server's audio as a base64 data URI, and the unread
        // list ends empty.
        post("com.whatsapp", "Dana", "On my way");
        FakeServer.await(MessageCaptureTest::played);
        assertTrue(server.bodies("GetSoundForMessages").get(0).contains("Dana: On my way"));
        assertEquals(DataSource.toDataSource("data:audio/mp3;base64," + FakeServer.SPEECH_B64), shadowOf(SoundPlayer.player).getDataSource());
        assertEquals("[]", unread());
    }

    private ActivityController<YesNoActivity> askedActivity() {
        // The ask-mode question is launched as YesNoActivity with the prompt in the YesNo extra
        // and is shown as a floating window.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(YesNoActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("Read the new message from Dana?", asked.getStringExtra("YesNo"));
        ActivityController<YesNoActivity> dialog = Robolectric.buildActivity(YesNoActivity.class, asked).setup();
        assertTrue(dialog.get().getWindow().isFloating());
        return dialog;
    }

    @Test
    public void askMeReadsOnlyAfterYes() {
        // A readAuto1 value of false selects ask mode, so messages wait for an answer.
        AppUtils.putBoolean(app, "readAuto1", false);
        post("com.whatsapp", "Dana", "Parked");
        ActivityController<YesNoActivity> dialog = askedActivity();
        // A rotation leaves the question open: only the button answers it.
        List<String> answers = new ArrayList<>();
        // The pending callback is wrapped so each answer is recorded before being passed on, which
        // lets the test count answers across the rebuild.
        WhatsAppNotificationsListener3.AnswerCallback read = WhatsAppNotificationsListener3.pendingCallback;
        WhatsAppNotificationsListener3.pendingCallback = answer -> {
            answers.add(answer);
            read.onAnswer(answer);
        };
        dialog.recreate();
        dialog.get().findViewById(R.id.btn_No).performClick();
        // Exactly one answer, 0 for No, arrives. After No the message stays unread.
        assertEquals(List.of("0"), answers);
        assertTrue(unread().contains("Parked"));

        post("com.whatsapp", "Dana", "Coming?");
        // The second message raises a new question, and no server request is made before the
        // answer.
        assertTrue(server.calls.isEmpty());
        askedActivity().get().findViewById(R.id.btn_Yes).performClick();
        FakeServer.await(MessageCaptureTest::played);
        // Yes reads both queued messages in one request, each prefixed by its source and sender.
        assertTrue(server.bodies("GetSoundForMessages").get(0).contains("Dana: Parked\",\"WhatsApp, Dana: Coming?"));
    }

    @Test
    public void switchedOffSourcesAndDisabledListenerCaptureNothing() {
        AppUtils.putBoolean(app, "readAuto1", false);
        AppUtils.putBoolean(app, "from_telegram", false);
        AppUtils.putBoolean(app, "from_whatsapp", false);
        // With both sources switched off, nothing is stored, even in ask mode.
        post("org.telegram.messenger", "Dana", "Telegram text");
        post("com.whatsapp", "Dana", "WhatsApp text");
        assertNull(unread());
        // With the listener disabled, even a package whose switch is left unset is dropped, and no
        // question is asked.
        WhatsAppNotificationsListener3.listenerEnabled = false;
        post("com.google.android.gm", "Dana", "Gmail text");
        assertNull(unread());
        assertNull(shadowOf(app).getNextStartedActivity());
        WhatsAppNotificationsListener3.listenerEnabled = true;
        post("com.google.android.gm", "Dana", "Gmail text");
        assertTrue(unread().contains("Gmail text"));
        // Ask mode stores the message but sends nothing to the server until an answer arrives.
        assertTrue(server.calls.isEmpty());
    }

    private void play(String code) {
        Intent intent = new Intent("reader.start.app");
        if (code != null) intent.putExtra("code", code);
        // Delivers reader.start.app directly to MyTestBroadcastReceiver, with an optional code
        // extra.
        new MyTestBroadcastReceiver().onReceive(app, intent);
    }

    /** The play control on drive mode's own notification. */
    private View playControl() {
        // The play control is found by inflating the service's foreground notification layout into
        // a throwaway FrameLayout.
        Notification n = shadowOf(Robolectric.buildService(MessageReaderService.class).create().get()).getLastForegroundNotification();
        return n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.play);
    }

    private static void press(View control) {
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playActionReadsUnreadOrSaysNoResult() {
        AppUtils.putBoolean(app, "readAuto1", false);
        post("com.whatsapp", "Dana", "Unread one");
        // Discards the ask-mode question so the activity queue holds nothing from the post.
        shadowOf(app).getNextStartedActivity();
        play(null);
        play("wrong");
        // Without a code, or with a wrong one, the broadcast starts no service and the message
        // stays unread.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(unread().contains("Unread one"));

        View play = playControl();
        press(play);
        assertEquals(MessageReaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Waiting for sending to clear as well as for playback ensures the read request has fully
        // finished before the second press.
        FakeServer.await(() -> played() && !MessageManager.sending);
        assertTrue(server.bodies("GetSoundForMessages").get(0).contains("Dana: Unread one"));
        press(play);
        FakeServer.await(() -> !server.bodies("GetSoundWithText").isEmpty());
        // With nothing unread, a second press asks for the no_result sound and sends no second
        // message request.
        assertTrue(server.bodies("GetSoundWithText").get(0).contains("\"type\":\"no_result\""));
        assertEquals(1, server.bodies("GetSoundForMessages").size());
    }
}
