package dralador.messages.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import dralador.messages.ApiClient;
import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.analytics.AnalyticsTracker;

/**
 * Entry point of the app. Handles deep links and redirects to the main screen
 * when access is allowed.
 *
 * Also handles push token resending if needed.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Helper deciding whether the app screen may be opened.
     */
    private MessagingHelper accessChecker;

    /**
     * Called when the activity is created.
     * Initializes helpers and controls navigation to the appropriate screen.
     *
     * @param savedInstanceState previously saved state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.sendScreenView(SplashActivity.class.getSimpleName());
        try {
            Bundle extras = getIntent().getExtras();
            // A non-empty "deeplink" extra opens the link and finishes the splash. Language
            // detection, initialization and the access check are all skipped.
            if (extras != null) {
                String deepurl = extras.getString("deeplink");
                if (!TextUtils.isEmpty(deepurl)) {
                    new AppUtils().openDeepLink(getApplicationContext(), Uri.parse(deepurl));
                    finish();
                    return;
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The language is detected only when none is stored yet.
            if (AppUtils.getString(this,"language",null) == null)
               LanguageHelper.setLanguage(LanguageHelper.detectLanguage(this),this);

            new AppUtils().initialize(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            accessChecker = new MessagingHelper();

            // When openAppScreen returns false, the splash finishes without opening MainActivity.
            if (!accessChecker.openAppScreen(SplashActivity.this)){

                finish();
                return;

            }else{

                String pushMessageId = "";
                Context context = getApplicationContext();

                // pushTokenFailed defaults to true, so a resend is tried even if the flag was
                // never written. It runs only when a push_token is stored.
                boolean pushTokenReSendStatus = AppUtils.getBoolean(this, "pushTokenFailed", true);
                if (pushTokenReSendStatus) {
                    pushMessageId = AppUtils.getString(this, "push_token",null);
                    if (pushMessageId != null)
                        new ApiClient().sendPushToken(context, pushMessageId);
                }

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    protected void onResume() { super.onResume();
    }

    @Override
    protected void onStop() { super.onStop();
    }


}
