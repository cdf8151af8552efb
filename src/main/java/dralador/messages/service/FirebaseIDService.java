/*
 * Handles Firebase Cloud Messaging by keeping the device push token current and reacting to data
 * messages. Tokens from fetchPushToken or onNewToken go through storePushToken. If an "imei1"
 * value is stored, it sends the token to the app's server; otherwise it sets the "pushTokenFailed"
 * flag. Either way it saves the token locally. A data message carrying "dataMsg" is saved to
 * preferences and triggers an immediate alarm through RemindersWakefulReceiver.
 */
package dralador.messages.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dralador.messages.ApiClient;
import dralador.messages.AppUtils;
import dralador.messages.reminders.RemindersWakefulReceiver;

import java.util.Date;
import java.util.Map;

public class FirebaseIDService extends FirebaseMessagingService {


    /**
     * Asks Firebase for the current instance token asynchronously. A failed lookup is dropped
     * without a retry, and a token equal to the one AppUtils reports as saved is not stored again.
     */
    public static void fetchPushToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult().getToken();
                        if (!token.equals(AppUtils.getPushToken(context)))
                            storePushToken(context, token);
                    }
                });
    }


    private static void storePushToken(Context context, String token) {
        SharedPreferences pref = context.getSharedPreferences("imei1", Context.MODE_PRIVATE);
        String imei = pref.getString("imei1", null);
        // The server call happens only once a device identifier is saved; otherwise the flag
        // records that the token still has to be sent.
        if (imei != null) {
            ApiClient apiClient = new ApiClient();
            apiClient.sendPushToken(context, token);
        } else
            AppUtils.putBooleanPref(context, "pushTokenFailed", true);
        // The token is saved even when it was not sent.
        SharedPreferences.Editor editor = context.getSharedPreferences("push_token", Context.MODE_PRIVATE).edit();
        editor.putString("push_token", token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Logs every data key and value.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                Log.e("onMessageReceived", "key, " + entry.getKey() + " value " + entry.getValue());
            }
            if (remoteMessage != null) {

                if (remoteMessage.getData().get("dataMsg") != null) {
                    AppUtils.putStringPref(getApplicationContext(), "dataMsg",
                            remoteMessage.getData().get("dataMsg"));
                    RemindersWakefulReceiver wakefulReceiver = new RemindersWakefulReceiver();
                    // Schedules the alarm for the current time, so it fires at once with
                    // reminderId "mms_wakup_device". The task receivers act only on "new_task", so
                    // this id produces no notification there.
                    wakefulReceiver.scheduleReminder(getApplicationContext(), new Date().getTime(), "mms_wakup_device");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are printed and also reported to the app's server.
            new ApiClient().logException(e, "", getApplicationContext());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Firebase calls this when the token changes. The token is stored without the comparison
        // fetchPushToken makes.
        storePushToken(getApplicationContext(), token);
    }
}
