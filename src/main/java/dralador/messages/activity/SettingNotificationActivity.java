/*
 * Binds nine switches to boolean preferences under their own keys and three text-size buttons to
 * the "TextSize" preference. The enableNotificationManger switch has extra rules. Turning it on
 * keeps it on only if notification-listener access is granted and checkDndPermission passes;
 * otherwise it is turned back off without saving. The message card is drawn at full opacity when
 * that switch is on and at 0.4 when it is off. onCreate restores the switches and sets the card's
 * starting opacity.
 */
package dralador.messages.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.R;
import dralador.messages.SoundPlayer;
import dralador.messages.analytics.AnalyticsTracker;
import dralador.messages.display.UiUtils;

/**
 * Activity that allows the user to configure which notifications the message reader handles:
 * WhatsApp, WhatsApp groups, SMS, Gmail, and other sources.
 * It listens to toggles and checks for Notification Listener permission.
 */
public class SettingNotificationActivity extends AppCompatActivity {

    /**
     * Assigned this in onCreate and passed to checkDndPermission.
     */
    AppCompatActivity activity;

    /**
     * Binds a switch to a SharedPreferences key and defines behavior upon toggle changes.
     * If the user enables "enableNotificationManger", it checks for Notification Listener permission.
     *
     * @param switchView the SwitchCompat to bind
     * @param defaultValue default value in case the preference is missing
     * @param key SharedPreferences key for storing the toggle state
     * @param ctx Context used for SharedPreferences and system settings
     */
    private void bindSwitch(SwitchCompat switchView, boolean defaultValue, String key, Context ctx) {
        // The saved state is restored before the listener is attached, so the restore neither
        // fires the listener nor writes the preference.
        switchView.setChecked(AppUtils.getBoolean(ctx, key, defaultValue));
        switchView.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only the master key gets extra handling; every other switch just stores
                        // its new state.
                        if (key.equals("enableNotificationManger")) {

                            // Any change to the master switch marks the reader as displayed and
                            // raises the card before deciding whether to keep the change.
                            AppUtils.putBoolean( ctx, "isMsgReaderDisplayed", true);
                            findViewById(R.id.cardMsgs).setAlpha(1);

                            if (isChecked) {
                                AnalyticsTracker.sendEvent("MessageReaderSwitch", "הפעלת מתג הצגת הודעות");
                                // With listener access granted, only the DND check remains.
                                // Without access, the user is sent to the system settings, shown a
                                // red message for 4000 ms and played a prompt, and the switch is
                                // turned back off.
                                if (MessagingHelper.isNotificationListenerEnabled(ctx)) {
                                    boolean hasDndPermission = new AppUtils().checkDndPermission(activity,true);
                                    if (!hasDndPermission){
                                        // setChecked(false) inside the listener does not run
                                        // onCheckedChanged again, so the card is dimmed here.
                                        switchView.setChecked(false);
                                        findViewById(R.id.cardMsgs).setAlpha(.4f);
                                        // Returning skips putBoolean, so the stored value stays as
                                        // it was before the toggle.
                                        return;
                                    }
                                }else{

                                    // After the user grants access, nothing in this class turns
                                    // the switch back on; the user must toggle it again.
                                    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                    ctx.startActivity(i);

                                    new AppUtils().showColoredMessage(ctx,ctx.getResources().getString(R.string.permit_blueto), "#F44336", 4000);

                                        // The completion callback does nothing, so the prompt is
                                        // played only for its sound.
                                        SoundPlayer.playPrompt(
                                            "read_notification_permission",
                                            null,
                                            ctx,
                                            new SoundPlayer.PlaybackDoneCallback() {
                                                @Override
                                                public void onDone(int resId) { /* no-op */ }
                                            }
                                        );
                                    switchView.setChecked(false);
                                    findViewById(R.id.cardMsgs).setAlpha(.4f);
                                    return;
                                }

                            } else {
                                AnalyticsTracker.sendEvent("MessageReaderSwitch", "כיבוי מתג הצגת הודעות");

                                // Turning the switch off dims the card, then falls through to
                                // store false.
                                findViewById(R.id.cardMsgs).setAlpha(.4f);
                            }
                        }
                        // Stores the state for every key, including the master switch once its
                        // checks pass.
                        AppUtils.putBoolean(ctx, key, isChecked);
                    }
                });

            // Runs on each bindSwitch call, so nine times from onCreate. Each run re-reads
            // TextSize and replaces the three click listeners with equivalent ones, leaving the
            // same state as a single call.
            setupTextSizeRadios(this);
    }


        /**
         * Reads TextSize with "medium" as the default. Each click stores its value and checks only
         * its own button.
         */
        private void setupTextSizeRadios(final Context ctx) {
            try {
                final AppCompatRadioButton small = findViewById(R.id.small);
                final AppCompatRadioButton medium = findViewById(R.id.medium);
                final AppCompatRadioButton large = findViewById(R.id.large);

                String textSize = AppUtils.getString(ctx,"TextSize","medium");

                if (textSize.equals("small")) {
                    small.setChecked(true);
                    medium.setChecked(false);
                    large.setChecked(false);
                } else if (textSize.equals("medium")) {
                    small.setChecked(false);
                    medium.setChecked(true);
                    large.setChecked(false);
                }else {
                    small.setChecked(false);
                    medium.setChecked(false);
                    large.setChecked(true);
                }

                small.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.putString(ctx, "TextSize", "small");
                        small.setChecked(true);
                        medium.setChecked(false);
                        large.setChecked(false);
                    }
                });
                medium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.putString(ctx, "TextSize", "medium");
                        small.setChecked(false);
                        medium.setChecked(true);
                        large.setChecked(false);
                    }
                });
                large.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.putString(ctx, "TextSize", "large");
                        small.setChecked(false);
                        medium.setChecked(false);
                        large.setChecked(true);
                    }
                });


            } catch(Exception ex) { ex.printStackTrace(); }
        }

    /**
     * Inflates the layout, applies gradient background, and binds all notification type switches.
     * Also opens the message reader dialog if the "Read More" section is clicked.
     *
     * @param savedInstanceState Bundle containing activity's previous saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is set before inflating the layout so the strings match the saved language.
        LanguageHelper.setLanguage(AppUtils.getLanguage(SettingNotificationActivity.this), SettingNotificationActivity.this);
        setContentView(R.layout.activity_setting_notification);
        activity = this;

        UiUtils.applyGradientBackground(findViewById(R.id.setting_section));

        SwitchCompat enableNotificationManger = findViewById(R.id.enableNotificationManger);
        // The master switch defaults to off; every source switch defaults to on until the user
        // turns it off.
        bindSwitch(enableNotificationManger, false, "enableNotificationManger", this);

        SwitchCompat fromWhatsApp = findViewById(R.id.from_whatsapp);
        bindSwitch(fromWhatsApp, true, "from_whatsapp", this);

        SwitchCompat fromWhatsAppGroup = findViewById(R.id.from_whatsapp_group);
        bindSwitch(fromWhatsAppGroup, true, "from_whatsapp_group", this);

        SwitchCompat fromGmail = findViewById(R.id.from_gmail);
        bindSwitch(fromGmail, true, "from_gmail", this);

        SwitchCompat fromSMS = findViewById(R.id.from_sms);
        bindSwitch(fromSMS, true, "from_sms", this);

        SwitchCompat fromAll = findViewById(R.id.from_all);
        bindSwitch(fromAll, true, "from_all", this);

        SwitchCompat whatsAppBusiness = findViewById(R.id.from_wa_business);
        bindSwitch(whatsAppBusiness, true, "from_wa_business", this);

        SwitchCompat messenger = findViewById(R.id.from_messenger);
        bindSwitch(messenger, true, "from_messenger", this);

        SwitchCompat telegram = findViewById(R.id.from_telegram);
        bindSwitch(telegram, true, "from_telegram", this);

        LinearLayout readMoreButton = findViewById(R.id.btnReadMore);
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MsgReaderDialogActivity.class);
                startActivity(i);
            }
        });

        // The switch already holds the restored value, because bindSwitch set it without firing
        // the listener, so the card's starting opacity matches the saved state.
        if(enableNotificationManger.isChecked()){
            findViewById(R.id.cardMsgs).setAlpha(1);
        }else{
            findViewById(R.id.cardMsgs).setAlpha(.4f);
        }

        TextView t2 = findViewById(R.id.t2);
        // Keeps only the language part before "-", so for example "ru-RU" becomes "ru", and t2 is
        // hidden for Russian.
        if (AppUtils.getLanguage(this).split("-")[0].equals("ru")) {
            t2.setVisibility(View.GONE);
        }

    }

}
