/*
 * Sends Google Analytics events and screen views through one Tracker kept in static fields, so
 * every instance and both static senders share it. init must run first: it fetches the
 * GoogleAnalytics singleton and builds the tracker. Until then both send methods do nothing
 * because the tracker is null. Send failures are printed and swallowed.
 */
package dralador.messages.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dralador.messages.R;

public class AnalyticsTracker {

    private static GoogleAnalytics analytics;
    private static Tracker tracker;


    public static void sendEvent(final String category, final String label) {
        try {
            if (tracker != null)
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(label)
                        .build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void sendScreenView(final String screenName) {
        try {
            if (tracker != null) {
                // The screen name stays set on the shared tracker, so later hits sent through it
                // carry it too.
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder()
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Needs analytics already set by init. The tracker is built once from the XML config and
     * reused after that.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    public void init(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        tracker = getTracker();
    }

}
