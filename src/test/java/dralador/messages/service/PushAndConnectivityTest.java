/*
 * Checks, under Robolectric, how FirebaseIDService handles new push tokens and data messages and
 * how InternetConnectionReceiver reports connectivity, with the FakeServer rule capturing outgoing
 * request bodies by endpoint name. The token test asserts on stored preferences and captured
 * bodies, the message test on the alarms seen through ShadowAlarmManager, and the connectivity
 * test on what a registered listener hears.
 */
package dralador.messages.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import dralador.messages.AppUtils;
import dralador.messages.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class PushAndConnectivityTest {
    private Application app;
    @Rule
    public final FakeServer server = new FakeServer();
    private FirebaseIDService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate before get() hands it over, so the calls below
        // reach an initialised service.
        service = Robolectric.buildService(FirebaseIDService.class).create().get();
    }

    @Test
    public void newTokenIsSentOnlyOnceInstalled() {
        // No "imei1" preference exists yet, so the token is saved but nothing reaches the server
        // and the failure flag is raised.
        service.onNewToken("t1");
        assertEquals("t1", AppUtils.getPushToken(app));
        assertTrue(AppUtils.getBooleanPref(app, "pushTokenFailed", false));
        assertTrue(server.bodies("SendPushToken").isEmpty());

        AppUtils.putString(app, "imei1", "install-1");
        service.onNewToken("t2");
        assertEquals("t2", AppUtils.getPushToken(app));
        assertFalse(AppUtils.getBooleanPref(app, "pushTokenFailed", true));
        assertEquals(1, server.bodies("SendPushToken").size());
        String body = server.bodies("SendPushToken").get(0);
        // The message names the body, so a failure shows what was sent.
        assertTrue(body, body.contains("\"t2\"") && body.contains("install-1"));
    }

    @Test
    public void dataMessageIsStoredAndWakesDevice() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // A message without a "dataMsg" key must not schedule anything.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm").addData("other", "1").build());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Taken before the call, so the 5000 ms tolerance below accepts an alarm set for about
        // now.
        long now = System.currentTimeMillis();
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm").addData("dataMsg", "wake").build());
        assertEquals("wake", AppUtils.getStringPref(app, "dataMsg", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now, alarm.getTriggerAtMs(), 5000);
        assertEquals("mms_wakup_device", shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminderId"));
    }

    @Test
    public void listenersHearOnlyConnectivityChanges() {
        List<Boolean> heard = new ArrayList<>();
        // The listener list is static, so a fresh list keeps listeners from other tests out.
        InternetConnectionReceiver.listeners = new ArrayList<>();
        InternetConnectionReceiver.listeners.add(heard::add);
        InternetConnectionReceiver receiver = new InternetConnectionReceiver();
        Intent on = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // An intent without EXTRA_NO_CONNECTIVITY counts as connected.
        Intent off = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        // brings the static state to "connected" whatever ran before
        receiver.onReceive(app, on);
        heard.clear();

        receiver.onReceive(app, off);
        receiver.onReceive(app, off);
        receiver.onReceive(app, on);
        receiver.onReceive(app, on);
        // Repeated states are dropped: off, off, on, on yields only false then true.
        assertEquals(List.of(false, true), heard);
    }
}
