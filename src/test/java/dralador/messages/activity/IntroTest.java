package dralador.messages.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dralador.messages.AppUtils;
import dralador.messages.FakeServer;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SoundPlayer.player = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(IntroActivity a, int id) {
        a.findViewById(id).performClick();
        idle(10);
    }

    private static int page(IntroActivity a) {
        return ((ViewFlipper) a.findViewById(R.id.vf)).getDisplayedChild();
    }

    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void stepperWalksForwardAndBack() {
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String name : new String[]{"Car", "Helmet"}) {
            BluetoothDevice d = adapter.getRemoteDevice(name.equals("Car") ? "00:11:22:33:44:55" : "00:11:22:33:44:66");
            shadowOf(d).setName(name);
            paired.add(d);
        }
        shadowOf(adapter).setBondedDevices(paired);
        AppUtils.putBoolean(app, "from_gmail", false);
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertFalse(((SwitchCompat) a.findViewById(R.id.from_gmail)).isChecked());
        assertFalse(AppUtils.getBoolean(app, "from_gmail", true));
        assertEquals(0, page(a));

        click(a, R.id.btn_quick_setting);
        assertEquals(1, server.bodies("SaveUser").size());
        assertEquals("install-1", AppUtils.getImei(app));
        assertEquals(1, page(a));

        click(a, R.id.show_true);
        assertTrue(AppUtils.getBoolean(app, "enableNotificationManger", false));
        assertEquals(2, page(a));
        SwitchCompat whatsapp = a.findViewById(R.id.from_whatsapp);
        whatsapp.setChecked(!whatsapp.isChecked());
        assertFalse(app.getSharedPreferences("from_whatsapp", 0).getBoolean("from_whatsapp", true));
        whatsapp.setChecked(true);
        assertTrue(app.getSharedPreferences("from_whatsapp", 0).getBoolean("from_whatsapp", false));

        click(a, R.id.backIntro);
        assertEquals(1, page(a));
        click(a, R.id.show_false);
        assertFalse(AppUtils.getBoolean(app, "enableNotificationManger", true));
        assertEquals(3, page(a));
        ViewGroup rows = a.findViewById(R.id.lnrBtItems);
        assertEquals(2, rows.getChildCount());
        assertEquals("Helmet", ((TextView) rows.getChildAt(1).findViewById(R.id.bt_name)).getText().toString());
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.check1)).setChecked(true);
        click(a, R.id.btn_continue_1);
        assertEquals(Collections.singleton("Helmet"),
                app.getSharedPreferences("btAuthorized", 0).getStringSet("btAuthorized", null));
        assertEquals(4, page(a));

        click(a, R.id.backIntro);
        assertEquals(3, page(a));
        // Page 2 was skipped when notifications were declined.
        click(a, R.id.backIntro);
        assertEquals(1, page(a));
        click(a, R.id.backIntro);
        assertEquals(0, page(a));
        assertEquals(View.GONE, a.findViewById(R.id.backIntro).getVisibility());

        click(a, R.id.btn_quick_setting);
        click(a, R.id.show_false);
        assertEquals(2, rows.getChildCount());
        click(a, R.id.btn_continue_1);
        assertEquals(4, page(a));
        click(a, R.id.btn_go_to_permissions);
        assertTrue(a.isFinishing());
        assertEquals(ProActivityNew.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnFirstPageAndLeavingMidway() {
        ActivityController<IntroActivity> c = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity a = c.get();
        click(a, R.id.backIntro);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        idle(5001);
        click(a, R.id.backIntro);
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        click(a, R.id.backIntro);
        assertTrue(a.isFinishing());
        c.pause().stop();
        assertEquals(0, alarms());

        // The finish flow leaves without a reminder.
        c = Robolectric.buildActivity(IntroActivity.class).setup();
        click(c.get(), R.id.btn_quick_setting);
        click(c.get(), R.id.btn_go_to_permissions);
        c.pause().stop();
        assertEquals(0, alarms());
        assertFalse(AppUtils.getBoolean(app, "finish_stepper_set", false));

        c = Robolectric.buildActivity(IntroActivity.class).setup();
        click(c.get(), R.id.btn_quick_setting);
        c.pause().stop();
        assertEquals(1, alarms());
        assertTrue(AppUtils.getBoolean(app, "finish_stepper_set", false));
        c.restart().resume().pause().stop();
        assertEquals(1, alarms());
    }

    @Test
    public void languageChangeRelaunches() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Spinner spinner = a.findViewById(R.id.spinner);
        assertEquals(0, spinner.getSelectedItemPosition());
        idle(100);
        assertFalse(a.isFinishing());
        spinner.setSelection(Arrays.asList(LanguageHelper.languageCodes).indexOf("fil-PH"));
        idle(100);
        assertTrue(a.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("fil-PH", AppUtils.getLanguage(app));
        assertEquals("fil", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void chatTrialRepliesWithSpeechUntilTrialsAreOver() {
        AppUtils.putInt(app, "totalChatTrials", 4);
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(a, R.id.btn_quick_setting);
        click(a, R.id.show_false);
        click(a, R.id.btn_continue_1);
        RecyclerView chat = a.findViewById(R.id.recyclerView);
        TextView input = a.findViewById(R.id.text_content);
        List<Integer> inserted = new ArrayList<>();
        chat.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });

        click(a, R.id.btn_send);
        idle(300);
        assertEquals(1, chat.getAdapter().getItemCount());
        assertEquals(4, AppUtils.getInt(app, "totalChatTrials", 0));

        input.setText("Hello there");
        click(a, R.id.btn_send);
        FakeServer.await(() -> chat.getAdapter().getItemCount() == 2);
        assertEquals(5, AppUtils.getInt(app, "totalChatTrials", 0));
        assertEquals(1, server.bodies("GetSoundForMessages").size());
        assertTrue(server.bodies("GetSoundForMessages").get(0).contains("Hello there"));
        String speech = "data:audio/mp3;base64," + FakeServer.SPEECH_B64;
        FakeServer.await(() -> SoundPlayer.player != null);
        assertEquals(DataSource.toDataSource(speech), shadowOf(SoundPlayer.player).getDataSource());
        View reply = chat.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Hello there", ((TextView) reply.findViewById(R.id.text_content)).getText().toString());
        assertEquals(View.VISIBLE, reply.findViewById(R.id.img_record).getVisibility());

        input.setText("Again");
        click(a, R.id.btn_send);
        idle(300);
        assertEquals(3, chat.getAdapter().getItemCount());
        View over = chat.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(a.getString(R.string.chat_trials_over), ((TextView) over.findViewById(R.id.text_content)).getText().toString());
        assertEquals(1, server.bodies("GetSoundForMessages").size());
        assertEquals(5, AppUtils.getInt(app, "totalChatTrials", 0));
        assertEquals(List.of(1, 2), inserted);

        // The recorded reply's row, rebound to a line without a recording, loses its play icon.
        RecyclerView.ViewHolder recycled = chat.findViewHolderForAdapterPosition(1);
        chat.getAdapter().onBindViewHolder(recycled, 2);
        assertEquals(View.GONE, recycled.itemView.findViewById(R.id.img_record).getVisibility());
        assertFalse(((TextView) recycled.itemView.findViewById(R.id.text_content)).getTypeface().isItalic());
    }
}
