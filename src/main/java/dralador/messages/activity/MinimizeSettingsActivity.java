/*
 * Drive-mode settings screen whose switches, radio buttons and seek bar read and write preferences
 * through AppUtils. onCreate applies the saved language and inflates the layout;
 * setupClickListeners then binds each control to its key and setupVolumeSlider loads music_vol.
 * Turning on the enableNotificationManger switch and choosing the ask-me read option depend on
 * system permissions: when one is missing, the control is reset and the user is sent to the
 * matching settings page instead of the value being saved. onResume re-runs the banner check so
 * permissions granted in other screens hide it.
 */
package dralador.messages.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.R;
import dralador.messages.analytics.AnalyticsTracker;

public class MinimizeSettingsActivity extends AppCompatActivity {
    /**
     * Banner offering the permission screen; shown while any required permission is missing.
     */
    RelativeLayout permissionBanner;

    /**
     * Last volume read from or saved to music_vol, in seek bar units.
     */
    private int musicVolume;

    /**
     * Same rule as the home screen's banner: visible if notification-listener, location or overlay
     * permission is missing, gone only when all three pass.
     */
    private void updatePermissionBanner() {
        if (permissionBanner == null) {
            permissionBanner = findViewById(R.id.rltPermission1);
        }

        if (!MessagingHelper.isNotificationListenerEnabled(this)) {
            permissionBanner.setVisibility(View.VISIBLE);
        } else if (!(new AppUtils().checkLocationPermission(this, false))) {
            permissionBanner.setVisibility(View.VISIBLE);
        } else if (!AppUtils.hasOverlayPermission(getApplicationContext())) {
            permissionBanner.setVisibility(View.VISIBLE);
        } else {
            permissionBanner.setVisibility(View.GONE);
        }
    }

    /**
     * The switch starts from the stored value, or defaultValue if none, and the listener then
     * saves each change under settingKey. setChecked runs before the listener is attached, so
     * loading the initial state saves nothing.
     */
    private void bindSwitch(SwitchCompat switchView, boolean defaultValue, String settingKey, Activity activity) {
        switchView.setChecked(AppUtils.getBoolean(activity, settingKey, defaultValue));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the enableNotificationManger key is gated, and only when switching on;
                // switching off always goes straight to saving.
                boolean shouldIntercept = settingKey.equals("enableNotificationManger");
                if (shouldIntercept && isChecked) {
                    AnalyticsTracker.sendEvent("MessageReaderSwitch", "הפעלת מתג הצגת הודעות");
                    if (!MessagingHelper.isNotificationListenerEnabled(activity)) {
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                        new AppUtils().showColoredToast(activity, getResources().getString(R.string.permit_blueto), "#F44336", 4000);
                        // Unchecking here re-enters this listener with isChecked false, which
                        // skips the gate and saves false, so the stored value never stays true
                        // without the permission.
                        switchView.setChecked(false);
                        return;
                    } else if (!new AppUtils().checkLocationPermission(activity, true)) {
                        // The location check is called with true here; if it fails, the switch is
                        // reset the same way and the setting is not turned on.
                        switchView.setChecked(false);
                        return;
                    }
                }

                if (settingKey.equals("localSound")) {
                    // The volume row is shown only while local sound is on, matching the initial
                    // state set in setupClickListeners.
                    findViewById(R.id.lnrVolume).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }

                AppUtils.saveBoolean(activity, settingKey, isChecked);
                // Analytics records only switch-on events, keyed by the setting name.
                if (isChecked) {
                    AnalyticsTracker.sendEvent("Switch", settingKey);
                }
            }
        });
    }

    /**
     * Loads music_vol, default 12, into both the label and the bar. While dragging, only the label
     * follows the thumb; the value is saved once on release, so dragging from 12 to 20 writes 20 a
     * single time.
     */
    private void setupVolumeSlider() {
        try {
            final SeekBar volumeSeekBar = findViewById(R.id.seekbar);
            musicVolume = AppUtils.getInt(this, "music_vol", 12);
            final TextView volumeLabel = findViewById(R.id.sensibility);

            volumeLabel.setText(String.valueOf(musicVolume));
            volumeSeekBar.setProgress(musicVolume);

            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeLabel.setText(String.valueOf(progress));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    musicVolume = seekBar.getProgress();
                    AppUtils.saveInt(getApplicationContext(), "music_vol", seekBar.getProgress());
                    volumeLabel.setText(String.valueOf(musicVolume));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors readAuto1 (default true, meaning auto read) onto two radio buttons; each handler
     * sets both buttons explicitly so exactly one stays checked.
     */
    private void setupReadAutoOptions(final Activity activity) {
        try {
            final AppCompatRadioButton askMeButton = findViewById(R.id.ask_me);
            final AppCompatRadioButton autoReadButton = findViewById(R.id.auto_read);
            boolean readAuto = AppUtils.getBoolean(activity, "readAuto1", true);

            if (!readAuto) {
                askMeButton.setChecked(true);
                autoReadButton.setChecked(false);
            } else {
                askMeButton.setChecked(false);
                autoReadButton.setChecked(true);
            }

            askMeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without overlay permission, ask-me is refused: a toast shows, the overlay
                    // settings page opens after 1500 ms and the buttons revert to auto read,
                    // leaving readAuto1 unchanged.
                    if (!AppUtils.hasOverlayPermission(activity)) {
                        new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.permit_blueto), "#F44336", 4000);
                        final Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplication().getPackageName()));
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                startActivity(overlaySettings);
                            }
                        }, 1500);
                        askMeButton.setChecked(false);
                        autoReadButton.setChecked(true);
                    } else {
                        // Ask-me is stored as readAuto1 false only once overlay permission is
                        // present.
                        AppUtils.saveBoolean(activity, "readAuto1", false);
                        askMeButton.setChecked(true);
                        autoReadButton.setChecked(false);
                    }
                }
            });

            autoReadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.saveBoolean(activity, "readAuto1", true);
                    askMeButton.setChecked(false);
                    autoReadButton.setChecked(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each switch is bound before its state is read, so lnrVolume's visibility reflects the stored
     * localSound value.
     */
    public void setupClickListeners(final Activity activity) {
        bindSwitch(findViewById(R.id.screen_on), true, "screen_on", activity);

        SwitchCompat localSoundSwitch = findViewById(R.id.localSound);
        bindSwitch(localSoundSwitch, false, "localSound", activity);
        findViewById(R.id.lnrVolume).setVisibility(localSoundSwitch.isChecked() ? View.VISIBLE : View.GONE);

        bindSwitch(findViewById(R.id.enableNotificationManger), false, "enableNotificationManger", activity);

        LinearLayout voiceLayout = findViewById(R.id.play_voice_messages);
        voiceLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DialogHelper().showAccessibilityDialog(activity);
            }
        });

        setupReadAutoOptions(activity);

        // Assigned before updatePermissionBanner below so the banner is set from the first pass.
        permissionBanner = findViewById(R.id.rltPermission1);
        TextView openPermissionsButton = findViewById(R.id.txvOpen1);
        openPermissionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PermissionActivity.class));
            }
        });

        updatePermissionBanner();

        findViewById(R.id.btnOpenIntro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), IntroActivity.class));
                // The settings screen closes after opening the intro.
                finish();
            }
        });

        findViewById(R.id.choose_bt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingsChooseBTsActivity.class));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied before setContentView so the inflated views use it.
        LanguageHelper.setLanguage(AppUtils.getSavedLanguage(this), this);
        setContentView(R.layout.activity_setting_minimized);
        setupClickListeners(this);
        AnalyticsTracker.sendEvent("DriveModeSettings", "DriveModeSettings_click");
        setupVolumeSlider();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions granted elsewhere meanwhile hide the banner.
        updatePermissionBanner();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
