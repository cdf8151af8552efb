/*
 * Tests the pro purchase screen, ProActivityNew, and the CompleteProActivity it leads to. Plan
 * selection is checked through the radio buttons and the resource each row's background was
 * created from. The free-trial label depends on the static BillingManager.freeTrialText, which
 * setUp resets. Purchases are simulated by broadcasting the billing library's purchases-updated
 * intent through playReports. The FakeServer rule records the SetProStatus and SendProSubscription
 * requests that follow an unlock.
 */
package dralador.messages.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import dralador.messages.AppUtils;
import dralador.messages.BillingManager;
import dralador.messages.FakeServer;
import dralador.messages.R;

@RunWith(RobolectricTestRunner.class)
public class ProTest {
    @Rule
    public final FakeServer server = new FakeServer();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BillingManager.freeTrialText = null;
    }

    private static int bg(Activity a, int id) {
        Drawable d = a.findViewById(id).getBackground();
        // Returns the drawable resource id the background was created from, so rows are compared
        // by resource rather than by pixels.
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * Exactly one plan radio may be checked, and only its row may use background8_1. The other two
     * rows must use background8_2.
     */
    private static void assertPlan(Activity a, int checked, int row) {
        int[][] plans = {{R.id.monthly, R.id.monthlyLyn}, {R.id.yearly, R.id.yearlyLyn}, {R.id.lifetime, R.id.lifetimeLyn}};
        for (int[] p : plans) {
            assertEquals(p[0] == checked, ((CompoundButton) a.findViewById(p[0])).isChecked());
            assertEquals(p[1] == row ? R.drawable.background8_1 : R.drawable.background8_2, bg(a, p[1]));
        }
    }

    private static String trialText(Activity a) {
        return ((TextView) a.findViewById(R.id.txvFreeTrial)).getText().toString();
    }

    @Test
    public void planRowsSelectOnePlanAndCloseGoesToMain() {
        ProActivityNew a = Robolectric.buildActivity(ProActivityNew.class).setup().get();
        // Opening the screen alone stores pass_intro as true, and the yearly plan starts selected.
        assertTrue(AppUtils.getBoolean(app, "pass_intro", false));
        assertPlan(a, R.id.yearly, R.id.yearlyLyn);

        // The trial text shows only for the yearly plan and only when it is non-empty. Monthly,
        // lifetime and an empty text all fall back to the next string.
        BillingManager.freeTrialText = "7 days free";
        a.findViewById(R.id.monthlyLyn).performClick();
        assertPlan(a, R.id.monthly, R.id.monthlyLyn);
        assertEquals(a.getString(R.string.next), trialText(a));
        a.findViewById(R.id.yearlyLyn).performClick();
        assertPlan(a, R.id.yearly, R.id.yearlyLyn);
        assertEquals("7 days free", trialText(a));
        a.findViewById(R.id.lifetimeLyn).performClick();
        assertPlan(a, R.id.lifetime, R.id.lifetimeLyn);
        assertEquals(a.getString(R.string.next), trialText(a));
        BillingManager.freeTrialText = "";
        a.findViewById(R.id.yearlyLyn).performClick();
        assertEquals(a.getString(R.string.next), trialText(a));

        // Without a prior continue, close goes straight to the main screen with no dialog.
        a.findViewById(R.id.close_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void continueWithoutPlayStaysUnpaidAndCloseAsksFirst() {
        ProActivityNew a = Robolectric.buildActivity(ProActivityNew.class).setup().get();
        // Continue with no purchase reported leaves pro locked and opens nothing; idling lets any
        // posted work run first.
        a.findViewById(R.id.continue_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtils.isProUnlocked(app));
        assertNull(shadowOf(a).getNextStartedActivity());

        // After continue, close asks first through a dialog. Its bt_cancel1 button is what leads
        // on to the main screen and finishes the activity.
        a.findViewById(R.id.close_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        dialog.findViewById(R.id.bt_cancel1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    // Stands for Play: the billing library's own receiver, registered by startConnection, reads these extras.
    private void playReports(String json) {
        Intent i = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        i.putExtra("RESPONSE_CODE", 0);
        // Each list holds one entry, so the report carries one purchase with the signature sig.
        i.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(json)));
        i.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("sig")));
        app.sendBroadcast(i);
        // Broadcasts are delivered on the main looper, so idling delivers the report before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseFromPlayUnlocksProAndOpensCompleteScreen() throws Exception {
        // The purchaseState is filled in for each report through the %d placeholder.
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"msg_rdr_annual_subs_1\",\"purchaseToken\":\"tok-1\",\"purchaseState\":%d}";
        ProActivityNew a = Robolectric.buildActivity(ProActivityNew.class).setup().get();
        // A report with state 0 before continue is pressed does not unlock pro.
        playReports(String.format(purchase, 0));
        assertFalse(AppUtils.isProUnlocked(app));

        a.findViewById(R.id.continue_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After continue, a report with state 4 leaves pro locked and opens nothing.
        playReports(String.format(purchase, 4));
        assertFalse(AppUtils.isProUnlocked(app));
        assertNull(shadowOf(a).getNextStartedActivity());

        playReports(String.format(purchase, 0));
        // The state 0 report now stores the purchase token as proversiontoken and opens the
        // completion screen.
        assertEquals("tok-1", AppUtils.getString(app, "proversiontoken", null));
        assertEquals(CompleteProActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The two server requests arrive asynchronously, so the test waits until both names have a
        // recorded body before checking their JSON.
        FakeServer.await(() -> !server.bodies("SetProStatus").isEmpty() && !server.bodies("SendProSubscription").isEmpty());
        assertTrue(server.bodies("SetProStatus").get(0).contains("\"isPro\":true"));
        assertTrue(server.bodies("SendProSubscription").get(0).contains("\"purchaseToken\":\"tok-1\""));

        CompleteProActivity done = Robolectric.buildActivity(CompleteProActivity.class).setup().get();
        // The completion screen's next button leads to the main screen and finishes the activity.
        done.findViewById(R.id.next).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());
    }
}
