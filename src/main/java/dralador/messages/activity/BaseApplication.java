/*
 * Initializes an AnalyticsTracker with the application object when the app process starts, before
 * any activity is created.
 */
package dralador.messages.activity;

import android.app.Application;

import dralador.messages.analytics.AnalyticsTracker;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsTracker tracker = new AnalyticsTracker();
        tracker.init(this);
    }
}
