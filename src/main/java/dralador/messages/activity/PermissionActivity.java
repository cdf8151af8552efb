/*
 * Lists each missing permission as its own row with a button that leads to granting it, and
 * rebuilds the rows in every onResume so rows for permissions granted in a system settings page
 * disappear on return. The notification and overlay buttons show a toast, then open the system
 * page after 1500 ms; the location button hands off to AppUtils.checkLocationPermission with true.
 * Continue closes the screen only once notification-listener access is granted; location and
 * overlay are not required for it.
 */
package dralador.messages.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import dralador.messages.AppUtils;
import dralador.messages.BillingManager;
import dralador.messages.LanguageHelper;
import dralador.messages.MessagingHelper;
import dralador.messages.R;

public class PermissionActivity extends AppCompatActivity {
    AppCompatActivity hostActivity;
    LinearLayout notificationsRow;
    LinearLayout locationRow;
    LinearLayout overlayRow;
    /**
     * Recomputed from scratch on each refresh; true if at least one row is shown.
     */
    boolean anyPermissionMissing = false;

    /**
     * The else branches use rows found in onCreate, so this must run after onCreate, as onResume
     * guarantees.
     */
    private void updatePermissionRows() {
        anyPermissionMissing = false;

        if (!MessagingHelper.isNotificationListenerEnabled(this)) {
            if (notificationsRow == null) {
                notificationsRow = findViewById(R.id.lnrNotifications);
            }
            notificationsRow.setVisibility(LinearLayout.VISIBLE);
            anyPermissionMissing = true;
        } else {
            notificationsRow.setVisibility(LinearLayout.GONE);
        }

        if (!(new AppUtils().checkLocationPermission(this, false))) {
            if (locationRow == null) {
                locationRow = findViewById(R.id.lnrLocation);
            }
            locationRow.setVisibility(LinearLayout.VISIBLE);
            anyPermissionMissing = true;
        } else {
            locationRow.setVisibility(LinearLayout.GONE);
        }

        if (!AppUtils.hasOverlayPermission(getApplicationContext())) {
            if (overlayRow == null) {
                overlayRow = findViewById(R.id.lnrDrawOverlay);
            }
            overlayRow.setVisibility(LinearLayout.VISIBLE);
            anyPermissionMissing = true;
        } else {
            overlayRow.setVisibility(LinearLayout.GONE);
        }

        // The all-good panel is shown when nothing is missing; this method never hides it again.
        if (!anyPermissionMissing) {
            findViewById(R.id.lnrLooksGood).setVisibility(LinearLayout.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(AppUtils.getSavedLanguage(this), this);
        setContentView(R.layout.activity_permissions);
        // Called with a null callback, so this screen does not wait for the result.
        new BillingManager().restorePurchases(this, null);

        notificationsRow = findViewById(R.id.lnrNotifications);
        locationRow = findViewById(R.id.lnrLocation);
        overlayRow = findViewById(R.id.lnrDrawOverlay);
        hostActivity = this;

        findViewById(R.id.btnLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The check's return value is ignored; the rows catch up in onResume after any
                // permission dialog.
                new AppUtils().checkLocationPermission(hostActivity, true);
            }
        });

        findViewById(R.id.btnNotification).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.permit_blueto), "#F44336", 4000);
                // The 1500 ms delay lets the toast appear before the system page covers this
                // screen.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    }
                }, 1500);
            }
        });

        findViewById(R.id.btnOverapps).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.permit_blueto), "#F44336", 4000);
                final Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplication().getPackageName()));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(overlaySettings);
                    }
                }, 1500);
            }
        });

        findViewById(R.id.btn_continue_to_pro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only notification-listener access blocks leaving; otherwise a toast explains
                // what is still needed.
                if (!MessagingHelper.isNotificationListenerEnabled(getApplicationContext())) {
                    new AppUtils().showColoredToast(getApplicationContext(), getResources().getString(R.string.permissions_alert), "#F44336", 4000);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionRows();
    }
}
