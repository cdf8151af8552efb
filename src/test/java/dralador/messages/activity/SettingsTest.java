/*
 * Robolectric tests that drive three settings screens and one opt-in dialog by clicking their
 * views, then check stored preferences, the next started activity, toasts, dialogs and view
 * visibility. The helpers share the Application field. pref reads a boolean flag. nextAction
 * reduces the next started intent to one comparable string. click performs a click and reports the
 * checked state afterwards. The FakeServer rule records request bodies, and awaitPermissionPrompt
 * polls those bodies for the spoken permission prompt.
 */
package dralador.messages.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import dralador.messages.AppUtils;
import dralador.messages.FakeServer;
import dralador.messages.R;
import dralador.messages.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SoundPlayer.player is static and outlives a single test. Clearing it lets
        // awaitPermissionPrompt tell a playback started in this test from one left over by an
        // earlier test.
        SoundPlayer.player = null;
    }

    /**
     * Writes the secure setting that lists enabled notification listeners so that it names this
     * app's listener component. Screens that check listener access then take the granted branch.
     */
    private void grantListener() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "dralador.messages/dralador.messages.service.WhatsAppNotificationsListener3");
    }

    /**
     * Each flag is kept in a SharedPreferences file named after the flag itself, so the key serves
     * as both file name and entry name. A flag that was never written reads as false.
     */
    private boolean pref(String key) {
        return app.getSharedPreferences(key, 0).getBoolean(key, false);
    }

    /**
     * Returns null when nothing was started. Explicit intents carry no action, so their target
     * class name is returned instead, which lets one assertEquals cover both system settings
     * actions and in-app screens. Each call consumes the intent it returns.
     */
    private String nextAction(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getAction() != null ? i.getAction() : i.getComponent().getClassName();
    }

    private void awaitPermissionPrompt() {
        // Blocks until a sound player exists and some GetSoundWithText request body mentions
        // read_notification_permission.
        FakeServer.await(() -> SoundPlayer.player != null && server.bodies("GetSoundWithText").stream().anyMatch(b -> b.contains("read_notification_permission")));
    }

    /**
     * Reports the state after the click, so a switch that the screen turns back off reads false.
     */
    private boolean click(Activity a, int id) {
        a.findViewById(id).performClick();
        return checked(a, id);
    }

    private boolean checked(Activity a, int id) {
        // Views that are not compound buttons, such as plain buttons, count as unchecked instead
        // of failing the cast.
        return a.findViewById(id) instanceof CompoundButton && ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void notificationMasterSwitchNeedsListenerAndDndAccess() {
        // The master switch passes through three states here. With no listener access, the click
        // sends the user to listener settings and shows a toast. With listener access only, it
        // sends the user to notification policy access settings. With both grants, the switch
        // stays on.
        Activity a = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
        View card = a.findViewById(R.id.cardMsgs);
        assertFalse(click(a, R.id.enableNotificationManger));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextAction(a));
        assertEquals(app.getString(R.string.permit_blueto), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        awaitPermissionPrompt();
        assertFalse(pref("enableNotificationManger"));
        // An alpha of 0.4 marks the messages card as inactive while the switch is off. The 0.01
        // delta absorbs float rounding.
        assertEquals(0.4f, card.getAlpha(), 0.01);

        grantListener();
        assertFalse(click(a, R.id.enableNotificationManger));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextAction(a));
        assertFalse(pref("enableNotificationManger"));
        assertEquals(0.4f, card.getAlpha(), 0.01);

        // Notification policy access is granted through the shadow NotificationManager. Only with
        // both grants does the click stick, and the card returns to full alpha.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        assertTrue(click(a, R.id.enableNotificationManger));
        assertTrue(pref("enableNotificationManger"));
        assertEquals(1f, card.getAlpha(), 0.01);
    }

    @Test
    public void notificationSourcesAndTextSizeAreStored() {
        Activity a = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
        // Medium is the preselected text size when nothing has been stored.
        assertTrue(checked(a, R.id.medium));
        assertFalse(click(a, R.id.from_whatsapp));
        // Only the last size clicked counts: clicking large and then small leaves the string small
        // under TextSize.
        click(a, R.id.large);
        click(a, R.id.small);
        assertEquals("small", AppUtils.getString(app, "TextSize", null));
        click(a, R.id.btnReadMore);
        assertEquals(MsgReaderDialogActivity.class.getName(), nextAction(a));
        // The read-more row t2 is visible under the default language. The rebuilt screen below
        // hides it once language is ru-RU.
        assertEquals(View.VISIBLE, a.findViewById(R.id.t2).getVisibility());

        AppUtils.putString(app, "language", "ru-RU");
        // A fresh activity reads everything back from preferences, so the checks below prove the
        // earlier clicks were persisted and not only shown.
        a = Robolectric.buildActivity(SettingNotificationActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.t2).getVisibility());
        assertFalse(checked(a, R.id.from_whatsapp));
        assertTrue(checked(a, R.id.from_sms));
        assertTrue(checked(a, R.id.small));
        assertFalse(checked(a, R.id.medium));
        assertFalse(checked(a, R.id.large));
    }

    @Test
    public void msgReaderDialogOptIn() {
        // The opt-in dialog runs as an activity with a floating window.
        Activity a = Robolectric.buildActivity(MsgReaderDialogActivity.class).setup().get();
        assertTrue(a.getWindow().isFloating());
        click(a, R.id.btn_No);
        assertTrue(a.isFinishing());
        assertTrue(pref("isMsgReaderDisplayed"));
        // Reading with a default of true proves that No wrote an explicit false, not that the key
        // was left unset.
        assertFalse(app.getSharedPreferences("enableNotificationManger", 0).getBoolean("enableNotificationManger", true));

        // The controller is kept so the dialog can be paused and resumed after the grants. Yes
        // without grants only opens listener settings and speaks the prompt. The dialog finishes
        // itself on resume once listener and fine location access are present.
        ActivityController<MsgReaderDialogActivity> c = Robolectric.buildActivity(MsgReaderDialogActivity.class).setup();
        click(c.get(), R.id.btn_Yes);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextAction(c.get()));
        awaitPermissionPrompt();
        grantListener();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertTrue(pref("enableNotificationManger"));

        // Clearing the preferences file resets the flag but keeps the granted access. The next
        // dialog therefore stays open until Yes and then finishes on that click alone.
        app.getSharedPreferences("enableNotificationManger", 0).edit().clear().commit();
        a = Robolectric.buildActivity(MsgReaderDialogActivity.class).setup().get();
        assertFalse(a.isFinishing());
        click(a, R.id.btn_Yes);
        assertTrue(a.isFinishing());
        assertTrue(pref("enableNotificationManger"));
    }

    @Test
    public void driveModeSwitches() {
        // The controller is kept for the pause and resume near the end, where the banner is
        // rechecked.
        ActivityController<MinimizeSettingsActivity> c = Robolectric.buildActivity(MinimizeSettingsActivity.class).setup();
        Activity a = c.get();
        View banner = a.findViewById(R.id.rltPermission1);
        // The permission banner shows at start while permissions are still missing.
        assertEquals(View.VISIBLE, banner.getVisibility());
        View volume = a.findViewById(R.id.lnrVolume);
        // The volume row stays hidden while localSound is off and follows that switch in both
        // directions below.
        assertEquals(View.GONE, volume.getVisibility());
        assertFalse(click(a, R.id.screen_on));
        // Reading with a default of true shows that false was actually stored.
        assertFalse(AppUtils.getBoolean(app, "screen_on", true));
        assertTrue(click(a, R.id.localSound));
        assertTrue(pref("localSound"));
        assertEquals(View.VISIBLE, volume.getVisibility());
        click(a, R.id.localSound);
        assertEquals(View.GONE, volume.getVisibility());

        // On this screen the second requirement is fine location rather than policy access. With
        // listener access granted, the click opens PermissionGenericActivity instead of turning
        // the switch on.
        assertFalse(click(a, R.id.enableNotificationManger));
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextAction(a));
        grantListener();
        assertFalse(click(a, R.id.enableNotificationManger));
        // Fetched directly because the Permission extra must be read, not only the class name.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PermissionGenericActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("location", i.getStringExtra("Permission"));
        assertFalse(pref("enableNotificationManger"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(click(a, R.id.enableNotificationManger));
        assertTrue(pref("enableNotificationManger"));
        // With every permission granted meanwhile, the banner is gone on return.
        ShadowSettings.setCanDrawOverlays(true);
        c.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());

        // choose_bt opens the Bluetooth device chooser screen.
        click(a, R.id.choose_bt);
        assertEquals(SettingsChooseBTsActivity.class.getName(), nextAction(a));
    }

    @Test
    public void volumeIsSavedOnRelease() {
        Activity a = Robolectric.buildActivity(MinimizeSettingsActivity.class).setup().get();
        SeekBar bar = a.findViewById(R.id.seekbar);
        TextView label = a.findViewById(R.id.sensibility);
        // The label shows 12 before anything is stored, while music_vol still reads its -1 default
        // below.
        assertEquals("12", label.getText().toString());
        // Moving the bar updates the label at once but persists nothing.
        bar.setProgress(7);
        assertEquals("7", label.getText().toString());
        assertEquals(-1, AppUtils.getInt(app, "music_vol", -1));
        // setProgress fires no touch callbacks, so the stop callback is invoked by hand. Only then
        // is 7 stored under music_vol.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(7, AppUtils.getInt(app, "music_vol", -1));
    }

    @Test
    public void askMeNeedsOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity a = Robolectric.buildActivity(MinimizeSettingsActivity.class).setup().get();
        // Choosing ask me without overlay permission is refused. The auto read option stays
        // selected and readAuto1 stays true.
        assertFalse(click(a, R.id.ask_me));
        assertTrue(checked(a, R.id.auto_read));
        assertTrue(AppUtils.getBoolean(app, "readAuto1", true));
        // The request for overlay permission is delayed. Nothing is started at once, and after 1.5
        // seconds of main-looper time the intent targets this package's overlay page through a
        // package: URI.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:dralador.messages", i.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission, ask me stores false and auto read stores true again. Each
        // default passed to getBoolean is the opposite of the expected value, so a missing write
        // fails the test.
        assertTrue(click(a, R.id.ask_me));
        assertFalse(AppUtils.getBoolean(app, "readAuto1", true));
        assertTrue(click(a, R.id.auto_read));
        assertTrue(AppUtils.getBoolean(app, "readAuto1", false));
    }

    @Test
    public void voiceMessagesOpenAccessibilityDialog() {
        Activity a = Robolectric.buildActivity(MinimizeSettingsActivity.class).setup().get();
        click(a, R.id.play_voice_messages);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog text joins two strings with a single space.
        assertEquals(app.getString(R.string.info_accessibility) + " " + app.getString(R.string.enable_accessibility),
                ((TextView) d.findViewById(R.id.info)).getText().toString());
        // Yes opens the system accessibility settings and dismisses the dialog.
        d.findViewById(R.id.btn_yes).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextAction(a));
        assertFalse(d.isShowing());
    }

    @Test
    public void bluetoothChooserSavesAuthorizedNames() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off with no bonded devices, and the stored set authorizes Car by name
        // only. This gives the chooser one authorized device and one unauthorized device.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(car).setName("Car");
        shadowOf(phone).setName("Phone");
        app.getSharedPreferences("btAuthorized", 0).edit().putStringSet("btAuthorized", new HashSet<>(Arrays.asList("Car"))).commit();

        Activity a = Robolectric.buildActivity(SettingsChooseBTsActivity.class).setup().get();
        ViewGroup rows = a.findViewById(R.id.lnrBtItems);
        // Bluetooth takes longer than the first wait to turn on; off, it lists no paired device.
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Only after the first wait are the devices bonded and the adapter enabled, so the second
        // wait lists both.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car, phone)));
        shadowOf(adapter).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, rows.getChildCount());
        CheckBox carBox = null, phoneBox = null;
        // Row order is not asserted, so each row is matched by its displayed name.
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            CheckBox box = row.findViewById(R.id.check1);
            if (((TextView) row.findViewById(R.id.bt_name)).getText().toString().equals("Car")) carBox = box; else phoneBox = box;
        }
        // Names already in the stored set come up preselected.
        assertTrue(carBox.isChecked());
        assertFalse(phoneBox.isChecked());
        // Each checkbox click rewrites the whole stored set. Adding Phone gives Car and Phone, and
        // removing Car then leaves only Phone.
        phoneBox.performClick();
        assertEquals(new HashSet<>(Arrays.asList("Car", "Phone")), saved());
        carBox.performClick();
        assertEquals(new HashSet<>(Arrays.asList("Phone")), saved());
    }

    private Set<String> saved() {
        // Copying into a HashSet makes equality compare contents whatever set type was stored. The
        // copy throws if nothing was stored at all.
        return new HashSet<>(app.getSharedPreferences("btAuthorized", 0).getStringSet("btAuthorized", null));
    }
}
