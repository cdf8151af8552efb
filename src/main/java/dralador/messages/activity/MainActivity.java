/*
 * Hosts the app's home screen. onCreate applies the saved language, inflates the layout, restores
 * purchases, fills the language spinner and wires buttons that open other screens or start
 * MessageReaderService. onStart refreshes permissionBanner each time the screen becomes visible,
 * so a permission granted in another screen hides the banner on return. Picking a different
 * spinner entry saves and applies that language, then relaunches this activity with its own intent
 * so every string reloads. The start button checks pro unlock first and notification-listener
 * access second, and only then schedules the service start.
 */
package dralador.messages.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dralador.messages.AppUtils;
import dralador.messages.BillingManager;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.R;
import dralador.messages.analytics.AnalyticsTracker;
import dralador.messages.chat.IconSpinnerAdapter;
import dralador.messages.display.UiUtils;
import dralador.messages.service.MessageReaderService;

public class MainActivity extends Activity {
    /**
     * Spinner position and index into LanguageHelper.languageCodes; the adapter draws from
     * languageFlags and languageNames by the same position, so the three arrays must stay aligned
     * for a pick to map to the right code.
     */
    int selectedLanguageIndex = 0;
    /**
     * Set by the spinner listener; true only when the latest selection differs from the previous
     * index.
     */
    boolean languageChanged = false;
    RelativeLayout permissionBanner;
    Activity hostActivity;

    /**
     * Shows the banner as soon as one of three checks fails (notification-listener access,
     * location permission, overlay permission) and hides it only when all three pass; the else-if
     * chain stops at the first missing permission.
     */
    private void updatePermissionBanner() {
        // Lazy lookup keeps this usable even if called before onCreate assigns the field.
        if (permissionBanner == null) {
            permissionBanner = findViewById(R.id.rltPermission);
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
     * Relaunching with the same intent recreates the screen so layouts reload under the newly set
     * locale; finish() only schedules destruction, so startActivity after it still runs.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * The code is saved as well as applied, because onCreate reapplies AppUtils.getSavedLanguage
     * on the relaunched instance.
     */
    private void applyLanguageSelection() {
        AppUtils.saveSetting(getApplicationContext(), "language", LanguageHelper.languageCodes[selectedLanguageIndex]);
        LanguageHelper.setLanguage(LanguageHelper.languageCodes[selectedLanguageIndex], getApplicationContext());
    }

    private void setupLanguageSpinner() {
        // Keeps the index of the first code equal to the detected one; if none matches, the index
        // keeps its previous value, 0 on first use.
        String detectedLanguage = LanguageHelper.detectLanguage(hostActivity);
        for (int i = 0; i < LanguageHelper.languageCodes.length; i++) {
            if (LanguageHelper.languageCodes[i].equals(detectedLanguage)) {
                selectedLanguageIndex = i;
                break;
            }
        }

        Spinner languageSpinner = findViewById(R.id.spinner);
        languageSpinner.setAdapter(new IconSpinnerAdapter(getApplicationContext(), LanguageHelper.languageFlags, LanguageHelper.languageNames));
        // Preselecting here makes the spinner's first callback report this same position, which
        // must not count as a change.
        languageSpinner.setSelection(selectedLanguageIndex);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: index is 0 and the user picks position 2, so languageChanged becomes
                // true, code 2 is saved and applied and the screen restarts; the initial callback
                // with position 0 leaves it false and nothing restarts.
                if (selectedLanguageIndex != position) {
                    languageChanged = true;
                } else {
                    languageChanged = false;
                }
                selectedLanguageIndex = position;

                if (languageChanged) {
                    applyLanguageSelection();
                    restartActivity();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so anonymous listeners can pass this activity where an Activity is needed.
        hostActivity = this;
        // The language must be set before setContentView so the inflated views pick up localized
        // strings.
        LanguageHelper.setLanguage(AppUtils.getSavedLanguage(this), this);
        setContentView(R.layout.main_activity);
        UiUtils.applyGradientBackground(findViewById(R.id.lnrMain));
        // Called with a null callback, so nothing on this screen waits for the restore to finish.
        new BillingManager().restorePurchases(this, null);
        setupLanguageSpinner();

        ImageView startButton = findViewById(R.id.start_service);
        ImageView contactButton = findViewById(R.id.contact_us);
        ImageView shareButton = findViewById(R.id.share_btn);
        ImageView readButton = findViewById(R.id.message_viewer);
        ImageView settingsButton = findViewById(R.id.setting_btn);
        permissionBanner = findViewById(R.id.rltPermission);
        TextView openPermissionsButton = findViewById(R.id.txvOpen);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without pro unlock the button only opens the upgrade screen; the service path
                // below is unreachable.
                if (!AppUtils.isProUnlocked(getApplicationContext())) {
                    startActivity(new Intent(getApplicationContext(), ProActivityNew.class));
                    return;
                }

                if (!MessagingHelper.isNotificationListenerEnabled(hostActivity)) {
                    startActivity(new Intent(getApplicationContext(), PermissionActivity.class));
                } else {
                    new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.drive_mode), "#ff5722", 4000);
                    // After 2000 ms the service starts as a foreground service unless already
                    // running, so a second tap cannot start it twice; the screen then closes
                    // either way.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            if (!AppUtils.isServiceRunning(MessageReaderService.class, getApplicationContext())) {
                                Intent serviceIntent = new Intent(getApplicationContext(), MessageReaderService.class);
                                androidx.core.content.ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                            }
                            finish();
                        }
                    }, 2000);
                }
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ContactUs.class));
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.sendEvent("Share", "share_clicked");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "\n\n");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Check this app!\nhttps://play.google.com/store/apps/details?id=dralador.messages");
                startActivity(Intent.createChooser(shareIntent, ""));
            }
        });

        readButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getApplicationContext(), SettingNotificationActivity.class);
                startActivity(settingsIntent);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MinimizeSettingsActivity.class));
            }
        });

        openPermissionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PermissionActivity.class));
            }
        });

        // Pulsing animation on start button
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f);
        // Scales the start button to 1.1 and back, 2000 ms each way; REVERSE with INFINITE repeats
        // make it pulse for as long as the view lives.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.start_service), scaleX, scaleY);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setDuration(2000);
        anim.start();
    }

    public static boolean isStartupChecked;
    public static boolean isServiceStarting;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, not only on creation, so the banner follows
        // permission changes made elsewhere.
        updatePermissionBanner();
    }
}
