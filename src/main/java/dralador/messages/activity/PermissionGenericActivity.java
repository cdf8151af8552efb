/*
 * Requests a single runtime permission chosen by the Permission extra and closes itself when the
 * request completes or when nothing needs requesting. Both location and locationBackground map to
 * ACCESS_FINE_LOCATION, with request codes 2 and 6; google_record closes at once without a
 * request. Only the location branch sets a toast message.
 */
package dralador.messages.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import dralador.messages.AppUtils;
import dralador.messages.R;

public class PermissionGenericActivity extends Activity {
    private Activity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        String[] permissions = new String[0];
        // Values other than the three handled ones leave the array empty and the request code at
        // 0.
        String permissionType = this.getIntent().getExtras().getString("Permission", null);
        AppUtils appUtils = new AppUtils();
        int requestCode = 0;
        String message = "";

        if (permissionType.equals("location")) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            }
            requestCode = 2;
            message = getResources().getString(R.string.gps_off);
        } else if (permissionType.equals("locationBackground")) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            requestCode = 6;
        } else if (permissionType.equals("google_record")) {
            finish();
            return;
        }

        // The request is made only when some permission is missing; otherwise the screen closes.
        // The 1500 ms delay lets the toast appear before the system dialog.
        if (!appUtils.hasPermissions(getApplicationContext(), permissions)) {
            appUtils.showColoredToast(getApplicationContext(), message, "#00c853", 1000);
            final String[] finalPermissions = permissions;
            final int finalRequestCode = requestCode;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ActivityCompat.requestPermissions(hostActivity, finalPermissions, finalRequestCode);
                }
            }, 1500);
        } else {
            finish();
        }
    }

    /**
     * Whether the permission was granted or denied is not inspected; the screen closes either way.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
