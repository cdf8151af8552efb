/*
 * Shows a dialog-sized prompt offering the message reader and records the answer under
 * enableNotificationManger, setting isMsgReaderDisplayed true on every path that closes the
 * screen. Yes without notification-listener access opens the system listener settings, shows a
 * toast, plays a spoken prompt and sets awaitingPermissionReturn; onResume then enables the
 * feature and closes once listener access and location permission are both present. Yes with
 * listener access needs only the location check to pass. No saves false and closes.
 */
package dralador.messages.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.R;
import dralador.messages.SoundPlayer;
import dralador.messages.analytics.AnalyticsTracker;

public class MsgReaderDialogActivity extends AppCompatActivity {

    Activity hostActivity;
    /**
     * Set only on the yes path that leaves for system settings, so the first onResume after
     * opening does not enable anything.
     */
    boolean awaitingPermissionReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(AppUtils.getSavedLanguage(this), this);

        setContentView(R.layout.dialog_msg_reader);
        hostActivity = this;
        // Full screen width with wrap-content height gives the screen its dialog shape.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btnYes = findViewById(R.id.btn_Yes);
        Button btnNo = findViewById(R.id.btn_No);

        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.sendEvent("MessageReaderDialogButton", "אני מעוניין לנסות");
                if (!MessagingHelper.isNotificationListenerEnabled(getApplicationContext())) {
                    awaitingPermissionReturn = true;
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.permit_blueto), "#F44336", 4000);
                    SoundPlayer.playPrompt("read_notification_permission", null, getApplicationContext(), new SoundPlayer.PlaybackDoneCallback() {
                        public void onDone(int exitStatus) {
                        }
                    });
                } else if (new AppUtils().checkLocationPermission(hostActivity, true)) {
                    AppUtils.saveBoolean(getApplicationContext(), "enableNotificationManger", true);
                    AppUtils.saveBoolean(getApplicationContext(), "isMsgReaderDisplayed", true);
                    finish();
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.saveBoolean(getApplicationContext(), "enableNotificationManger", false);
                AppUtils.saveBoolean(getApplicationContext(), "isMsgReaderDisplayed", true);
                AnalyticsTracker.sendEvent("MessageReaderDialogButton", "אני לא מעוניין");
                finish();
            }
        });

        AnalyticsTracker.sendEvent("MessageReaderDialog", "פתיחת דיאלוג מסך הודעות");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three conditions are required; if the user comes back without granting both
        // permissions, the screen stays open for another try.
        if (awaitingPermissionReturn && MessagingHelper.isNotificationListenerEnabled(getApplicationContext()) && new AppUtils().checkLocationPermission(hostActivity, true)) {
            AppUtils.saveBoolean(getApplicationContext(), "enableNotificationManger", true);
            AppUtils.saveBoolean(getApplicationContext(), "isMsgReaderDisplayed", true);
            new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.msg_reader_success), "#F44336", 4000);
            finish();
        }
    }
}
