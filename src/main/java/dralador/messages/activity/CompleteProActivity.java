/*
 * Shows a completion screen after the stored language is applied and a screen view is reported,
 * then a Next button opens MainActivity. The order in onCreate places the language call before
 * setContentView, so the layout is inflated after that setting runs.
 */
package dralador.messages.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.analytics.AnalyticsTracker;

public class CompleteProActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(AppUtils.getLanguage(this), this);
        setContentView(R.layout.activity_profile_pro);
        AnalyticsTracker.sendScreenView(CompleteProActivity.class.getSimpleName());

        final Activity activity = this;

        Button next = findViewById(R.id.next);

        // Calling finish() after starting MainActivity removes this screen from the back stack, so
        // Back from MainActivity does not return here.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(activity, MainActivity.class);
               startActivity(intent);
               finish();
            }
        });
    }
}
