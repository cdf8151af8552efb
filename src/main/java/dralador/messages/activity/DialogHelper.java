/*
 * Builds two dialogs on top of a given activity. showAccessibilityDialog picks its message from
 * the device maker and the UI language, and opens the system accessibility settings when the yes
 * button is tapped. showProCancelDialog reports the user's choice through a ProCancelListener and
 * returns the dialog so the caller can close it. Both widen the window to full width once it is
 * showing, and both print and swallow any exception.
 */
package dralador.messages.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dralador.messages.AppUtils;
import dralador.messages.R;

public class DialogHelper {

    public void showAccessibilityDialog(Activity activity) {

        try {
            final Dialog dialog = new Dialog(activity);
            // The no-title feature must be requested before setContentView, or the framework
            // throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_accessibility);
            dialog.setCancelable(true);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // lp starts as a copy of the window's current attributes; only width and height
            // change, and they take effect when written back after show().
            lp.copyFrom(dialog.getWindow().getAttributes());


            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            String enable = activity.getResources().getString(R.string.enable_accessibilityXiaomi);
            String enableAndroid = activity.getResources().getString(R.string.enable_accessibility);
            // Only the first two letters of the language are compared, so regional variants share
            // a branch. A code shorter than two characters throws here, and the outer catch ends
            // the method with no dialog.
            String lang=AppUtils.getLanguage(activity).substring(0,2);
            // For these three languages both candidate messages get the info text and a space in
            // front; Hebrew also reveals the services image.
            if (lang.equals("iw") || lang.equals("en") ||lang.equals("ru")){
                enable=activity.getResources().getString(R.string.info_accessibility)+" "+activity.getResources().getString(R.string.enable_accessibilityXiaomi);
                enableAndroid=activity.getResources().getString(R.string.info_accessibility)+" "+activity.getResources().getString(R.string.enable_accessibility);
                if (lang.equals("iw"))
                    dialog.findViewById(R.id.img_services).setVisibility(View.VISIBLE);

            }
            // The Xiaomi wording is chosen when either the manufacturer or the brand reports
            // xiaomi.
            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") || Build.BRAND.equalsIgnoreCase("xiaomi"))
                ((TextView) dialog.findViewById(R.id.info)).setText(enable);

            else
                ((TextView) dialog.findViewById(R.id.info)).setText(enableAndroid);


            dialog.show();
            dialog.getWindow().setAttributes(lp);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Only btn_yes gets this listener. dismiss() comes after startActivity, so
                        // the dialog stays open if starting the settings screen throws.
                        if (v.getId() == R.id.btn_yes) {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            activity.startActivity(intent);
                            dialog.dismiss();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            dialog.findViewById(R.id.btn_yes).setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Callbacks for showProCancelDialog; onDismiss is reached only through cancellation, not
     * through a plain dismiss().
     */
    public interface ProCancelListener {
        void onProSelected(String plan);
        void onDismiss();
    }

    public Dialog showProCancelDialog(Activity activity,ProCancelListener listener) {
        try {
            // Returns the showing dialog, or null if any step throws, so callers must check for
            // null.
            final Dialog dialog = new Dialog(activity, R.style.PauseDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pro_cancel);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onDismiss();
                }
            });

            dialog.findViewById(R.id.btn_pro).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The plan string is always empty and the dialog stays open, so closing it
                    // after a selection is left to the caller through the returned reference.
                    listener.onProSelected("");
                }
            });

            dialog.findViewById(R.id.bt_cancel1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() fires the OnCancelListener set above, which calls listener.onDismiss.
                    dialog.cancel();
                }
            });

            // Being cancelable lets the back press cancel too, which reaches listener.onDismiss
            // the same way the cancel button does.
            dialog.setCancelable(true);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialog.show();
            dialog.getWindow().setAttributes(lp);

            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
