/*
 * Shows a plan picker with three options and starts a purchase for the chosen plan through
 * BillingManager. The row click handlers write selectedPlan, and the continue button reads it to
 * pick the plan key and set the matching active flag. The back key and the close button both call
 * confirmExit. If a purchase was started, it shows a cancel dialog; if not, it opens MainActivity
 * and finishes. onCreate also restores purchases and then loads prices, and on screens over 6
 * inches it widens the margins of the plan rows. onStop schedules a reminder unless
 * reminderSuppressed is set; onResume clears that flag.
 */
package dralador.messages.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;

import dralador.messages.AppUtils;
import dralador.messages.BillingManager;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.analytics.AnalyticsTracker;
import dralador.messages.reminders.ReminderHelper;

/**
 * Activity for displaying subscription plans and handling billing events.
 */
public class ProActivityNew extends AppCompatActivity {

    /**
     * Set only by the continue button, and exactly one is true after a press. While any is true,
     * confirmExit shows the cancel dialog instead of leaving.
     */
    private boolean monthlyActive;
    private boolean yearlyActive;
    private boolean lifetimeActive;



    /**
     * Static flag to control whether the reminder should be shown on stop.
     */
    public static boolean reminderSuppressed = false;


    /**
     * Assigned this in onCreate and used as the context for billing, dialogs, navigation and the
     * reminder, so it is null until onCreate has run.
     */
    Activity activity;

    /**
     * Holds the dialog returned by showProCancelDialog so the accept callback can hide it; null
     * until the dialog is first shown.
     */
    private Dialog cancelDialog;

    /**
     * Constructor - initialize fields.
     */
    public ProActivityNew() {

          // Nothing in this file sets freeTrial to true, so every purchase flow here gets false.
          // selectedPlan 0 matches the yearly button that setupPlanButtons checks by default.
          freeTrial = false;
          selectedPlan = 0;

    }

    /**
     * Opens the main screen of the app and finishes the current activity.
     */
    private void openMainScreen() {
        // Depends on the activity field, so this only works after onCreate has assigned it.
        startActivity(new Intent(activity, MainActivity.class));
        finish();
    }

    /**
     * Handles the back button press: either confirms exit or navigates to the main screen
     * depending on whether there are ongoing billing states.
     */
    private void confirmExit() {
        // The flags are all false until continue is pressed, so a back press before any purchase
        // attempt goes straight to the main screen.
        if (monthlyActive || yearlyActive || lifetimeActive) {

            cancelDialog = new DialogHelper().showProCancelDialog(activity, new DialogHelper.ProCancelListener() {
                @Override
                public void onProSelected(String method) {
                    // Accepting clears the monthly and yearly flags and hides the dialog, and the
                    // user stays on this screen; lifetimeActive is left unchanged.
                    AnalyticsTracker.sendEvent("PRO", "showProCancelDialog-Accept");

                    monthlyActive = false;
                    yearlyActive = false;
                    if (cancelDialog != null) {
                        cancelDialog.hide();
                    }

                }

                @Override
                public void onDismiss() {
                    // Dismissal leaves for the main screen and finishes this activity.
                    openMainScreen();
                }
            });

        } else {
             openMainScreen();

        }
    }

     boolean freeTrial;
     int selectedPlan ;
    /**
     * Plan codes are 0 yearly, 1 monthly and 2 lifetime. A row click checks only its own radio,
     * gives its row background8_1 and the other two background8_2, and updates the trial label. If
     * a view lookup throws, the exception is printed and the listeners after that point are never
     * attached.
     */
    private void setupPlanButtons() {
        try {
            final AppCompatRadioButton monthly = findViewById(R.id.monthly);
            final AppCompatRadioButton yearly = findViewById(R.id.yearly);
            final AppCompatRadioButton lifetime = findViewById(R.id.lifetime);
            final LinearLayout monthlyL = findViewById(R.id.monthlyLyn);
            final LinearLayout yearlyL = findViewById(R.id.yearlyLyn);
            final LinearLayout lifetimeL = findViewById(R.id.lifetimeLyn);
            final TextView freeTrialLabel = findViewById(R.id.txvFreeTrial);


            // Matches the default selectedPlan of 0. No background is set here, so the rows look
            // as the layout defines them until the first click.
            yearly.setChecked(true);
            lifetime.setChecked(false);
            monthly.setChecked(false);

            monthlyL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPlan = 1;
                    lifetime.setChecked(false);
                    yearly.setChecked(false);
                    monthly.setChecked(true);

                    lifetimeL.setBackground(getResources().getDrawable(R.drawable.background8_2));
                    yearlyL.setBackground(getResources().getDrawable(R.drawable.background8_2));
                    monthlyL.setBackground(getResources().getDrawable(R.drawable.background8_1));

                    // Monthly and lifetime always show the plain "next" text; only the yearly row
                    // can show trial wording.
                    freeTrialLabel.setText(getResources().getString(R.string.next));
                }
            });

            yearlyL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPlan = 0;
                    lifetime.setChecked(false);
                    monthly.setChecked(false);
                    yearly.setChecked(true);

                    lifetimeL.setBackground(getResources().getDrawable(R.drawable.background8_2));
                    monthlyL.setBackground(getResources().getDrawable(R.drawable.background8_2));
                    yearlyL.setBackground(getResources().getDrawable(R.drawable.background8_1));

                    // Shows BillingManager.freeTrialText when it is non-empty. If it is null or ""
                    // (for example, before prices arrive), it falls back to "next".
                    freeTrialLabel.setText( TextUtils.isEmpty(BillingManager.freeTrialText) ?
                            getResources().getString(R.string.next) : BillingManager.freeTrialText);
                }
            });

            lifetimeL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPlan = 2;
                    yearly.setChecked(false);
                    monthly.setChecked(false);
                    lifetime.setChecked(true);

                    yearlyL.setBackground(getResources().getDrawable(R.drawable.background8_2));
                    monthlyL.setBackground(getResources().getDrawable(R.drawable.background8_2));
                    lifetimeL.setBackground(getResources().getDrawable(R.drawable.background8_1));

                    freeTrialLabel.setText(getResources().getString(R.string.next));
                }
            });
        } catch(Exception ex) { ex.printStackTrace(); }
    }





    @Override
    public void onBackPressed() {
        // Routed the same way as the close button.
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The language is applied before setContentView so the inflated strings use the chosen
            // locale.
            LanguageHelper.setLanguage(AppUtils.getLanguage(ProActivityNew.this),ProActivityNew.this);
            setContentView(R.layout.activity_get_pro3);
            activity = this;
            AppUtils.putBoolean(this,"pass_intro",true);
            findViewById(R.id.close_button).setVisibility(View.VISIBLE);
            findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmExit();
                }
            });

            // Must run after setContentView, because it looks up the plan views.
            setupPlanButtons();

            AnalyticsTracker.sendScreenView(getClass().getSimpleName());

            findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // selectedPlan only takes 0, 1 or 2, so exactly one branch runs. Each branch
                    // starts a purchase with its plan key, logs the localized plan name and sets
                    // only its own active flag.
                    if (selectedPlan == 0) {
                        BillingManager bm = new BillingManager();
                        bm.startPurchaseFlow(activity, "year", freeTrial);
                        AnalyticsTracker.sendEvent("PRO", activity.getResources().getString(R.string.yearly_subscription));
                        yearlyActive = true;
                        monthlyActive = false;
                        lifetimeActive = false;
                    }
                    if (selectedPlan == 1) {
                        BillingManager bm = new BillingManager();
                        // The "mounth" key is passed to BillingManager exactly as written.
                        bm.startPurchaseFlow(activity, "mounth", freeTrial);
                        AnalyticsTracker.sendEvent("PRO", activity.getResources().getString(R.string.mounthly_subscription_dynamic));
                        yearlyActive = false;
                        monthlyActive = true;
                        lifetimeActive = false;
                    }
                    if (selectedPlan == 2) {
                        BillingManager bm = new BillingManager();
                        bm.startPurchaseFlow(activity, "lifetime",freeTrial);
                        AnalyticsTracker.sendEvent("PRO", activity.getResources().getString(R.string.lifetime_subscription_dynamic));
                        yearlyActive = false;
                        monthlyActive = false;
                        lifetimeActive = true;
                    }


                }
            });

                // Prices are loaded only from the restore callback, so they are requested after
                // the restore completes.
                final BillingManager manager = new BillingManager();
                 manager.restorePurchases(activity, new BillingManager.RestoreCallback() {
                    @Override
                    public void onComplete() {
                         manager.loadPrices(activity);
                    }
                });

            try {

                // Computes the diagonal in inches. Example: 1080 px at 400 xdpi is 2.7 in and 2340
                // px at 400 ydpi is 5.85 in, so sqrt(7.29 + 34.22) gives about 6.44.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                double x = Math.pow(dm.widthPixels/dm.xdpi,2);
                double y = Math.pow(dm.heightPixels/dm.ydpi,2);
                double screenInches = Math.sqrt(x+y);

                // Rounds to one decimal first. 6.44 becomes 6.4, which is more than 6, so margins
                // are applied; 6.04 becomes 6.0, which is not, so they are not.
                if (Math.round(screenInches * 10)/10.0 > 6) {

                    LinearLayout layout = findViewById(R.id.lnr2);
                    int count = layout.getChildCount();
                    // One params object is shared by every LinearLayout child: wrap_content, 15dp
                    // sides and 23dp top. Children of other types keep their own params.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(AppUtils.dpToPx(15), AppUtils.dpToPx(23), AppUtils.dpToPx(15), 0);

                    for (int i = 0; i < count; i++) {
                        View v = layout.getChildAt(i);
                        if (v instanceof LinearLayout) {

                            v.setLayoutParams(params);
                        }
                    }
                }

            } catch (Exception ex) {ex.printStackTrace();}


        } catch (Exception ex) {ex.printStackTrace();}
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every resume, so the next stop schedules the reminder unless something sets
        // this flag to true first.
        reminderSuppressed = false;

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!reminderSuppressed) {
            // Passes the activity field as the context for the reminder task.
            new ReminderHelper().addFinishStepperTask(activity);
        }
    }


}
