/*
 * Exercises MessageReaderService, the drive-mode service, together with NotificationReceiver and
 * BluetoothInputDeviceReceiver. Creating the service is expected to post a foreground
 * notification, request GPS updates, hold a wake lock, set the music stream to the stored volume
 * and turn the listener flag on. Its shutdown action and onDestroy undo these effects. setUp
 * resets the static flags WhatsAppNotificationsListener3.listenerEnabled and
 * MessageReaderService.bluetoothActivated, since the tests read and change both.
 */
package dralador.messages.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.bluetooth.BluetoothInputDeviceReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

import dralador.messages.AppUtils;
import dralador.messages.FakeServer;
import dralador.messages.R;
import dralador.messages.activity.MinimizeSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DriveModeServiceTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(AudioManager.class);
        WhatsAppNotificationsListener3.listenerEnabled = false;
        MessageReaderService.bluetoothActivated = false;
    }

    private static String stopped(Intent intent) {
        // Returns null when no service was stopped, and assertEquals then reports that as a plain
        // mismatch.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void driveModeRunsUntilShutdownAction() {
        // Sets up every precondition: listener access, localSound on with music_vol 5 while the
        // stream sits at 3, the feature switch on, and fine location granted and enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "dralador.messages/dralador.messages.service.WhatsAppNotificationsListener3");
        AppUtils.putBoolean(app, "localSound", true);
        AppUtils.putInt(app, "music_vol", 5);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        AppUtils.putBoolean(app, "enableNotificationManger", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        // Only create() runs, and every effect checked below is expected from it without a start
        // command.
        ServiceController<MessageReaderService> controller = Robolectric.buildService(MessageReaderService.class).create();

        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.layout.custom_notification_drive_mode, n.contentView.getLayoutId());
        // Tapping the drive-mode notification opens MinimizeSettingsActivity.
        assertEquals(MinimizeSettingsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // The latest wake lock is the one created by this service. It is kept for the identity
        // check at the end.
        PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screenLock.isHeld());
        assertEquals("Shut down", n.actions[0].title.toString());
        // The stream is raised from 3 to the stored 5 because localSound is on.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(WhatsAppNotificationsListener3.listenerEnabled);

        // Seeds an empty unread list so the shutdown can be seen to remove the key entirely.
        app.getSharedPreferences("notifications", 0).edit().putString("notifications", "[]").commit();
        // The shutdown action's saved intent is delivered straight to NotificationReceiver.
        Intent shutdown = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        new NotificationReceiver().onReceive(app, shutdown);
        assertFalse(WhatsAppNotificationsListener3.listenerEnabled);
        assertFalse(app.getSharedPreferences("notifications", 0).contains("notifications"));
        assertEquals(MessageReaderService.class.getName(), stopped(shadowOf(app).getNextStoppedService()));

        controller.destroy();
        // onDestroy restores the volume found at creation, 3, and releases the wake lock.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(screenLock.isHeld());

        // With screen_on false, a new service takes no new wake lock, so the latest lock is still
        // the released one from before.
        AppUtils.putBoolean(app, "screen_on", false);
        Robolectric.buildService(MessageReaderService.class).create();
        assertSame(screenLock, ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void notificationReceiverSettingsEventOpensSettings() {
        // An intent without an event extra starts and stops nothing. The extra event=settings
        // opens MinimizeSettingsActivity.
        new NotificationReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStoppedService());
        new NotificationReceiver().onReceive(app, new Intent().putExtra("event", "settings"));
        assertEquals(MinimizeSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void taskRemovalStopsDriveModeUnlessStartedByBluetooth() {
        Intent bt = new Intent(app, MessageReaderService.class).putExtra("isBluetoothActivation", true);
        // Started with isBluetoothActivation, the service keeps bluetoothActivated set and is not
        // stopped when its task is removed.
        Robolectric.buildService(MessageReaderService.class, bt).create().startCommand(0, 1).get().onTaskRemoved(null);
        assertFalse(WhatsAppNotificationsListener3.listenerEnabled);
        assertTrue(MessageReaderService.bluetoothActivated);
        assertNull(shadowOf(app).getNextStoppedService());

        MessageReaderService.bluetoothActivated = false;
        Intent plain = new Intent(app, MessageReaderService.class);
        // A plain start records no Bluetooth activation, and removing the task stops the service.
        Robolectric.buildService(MessageReaderService.class, plain).create().startCommand(0, 2).get().onTaskRemoved(null);
        assertFalse(MessageReaderService.bluetoothActivated);
        assertEquals(MessageReaderService.class.getName(), stopped(shadowOf(app).getNextStoppedService()));
    }

    private void acl(String action, BluetoothDevice device) {
        // Broadcasts an ACL event for the device, then idles the main looper so registered
        // receivers handle it before the assertions.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authorizedBluetoothDeviceStartsDriveModeForPro() {
        app.getSharedPreferences("btAuthorized", 0).edit().putStringSet("btAuthorized", Collections.singleton("Car")).commit();
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(car).setName("Car");
        shadowOf(phone).setName("Phone");

        // An unauthorized device still counts as a connected headset but starts no service, and
        // disconnecting clears the headset state.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, phone);
        assertTrue(BluetoothInputDeviceReceiver.isHeadsetConnected());
        assertNull(shadowOf(app).getNextStartedService());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone);
        assertFalse(BluetoothInputDeviceReceiver.isHeadsetConnected());

        // An authorized device starts nothing while proversiontoken is unset.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertNull(shadowOf(app).getNextStartedService());
        AppUtils.putString(app, "proversiontoken", "t");
        // With a token stored, the same connection starts MessageReaderService flagged as a
        // Bluetooth activation.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageReaderService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isBluetoothActivation", false));
    }
}
