package dralador.messages;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * The app's server calls, sent through SoundPlayer.postRequest (which blocks until the answer is
 * read). Every body carries the install's id as "imei". Failures are only printed, so a server
 * problem never breaks a caller.
 */
public class ApiClient {

    /**
     * True while a LogException report is being sent. postRequest reports its own failures here,
     * so while the server is unreachable the report's failure would report itself again; a call
     * made while this is set only prints its stack trace.
     */
    private static volatile boolean reportingException;

    /** A request body carrying the install's id as "imei". */
    private static HashMap<String, Object> body(Context context) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("imei", AppUtils.getImei(context));
        return body;
    }

    /**
     * Registers the install. The server answers the install's id as a JSON string; it is stored
     * under "imei1".
     */
    public void saveUser(Context context) {
        try {
            HashMap<String, Object> user = body(context);
            user.put("language", AppUtils.getLanguage(context));

            String response = SoundPlayer.postRequest("SaveUser", user, context);
            if (!TextUtils.isEmpty(response)) {
                AppUtils.putString(context, "imei1", response.replace("\"", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the push token. "pushTokenFailed" stays true until the server answers, so
     * SplashActivity sends it again on the next launch.
     */
    public void sendPushToken(Context context, String token) {
        try {
            HashMap<String, Object> body = body(context);
            body.put("token", token);

            String response = SoundPlayer.postRequest("SendPushToken", body, context);
            AppUtils.putBoolean(context, "pushTokenFailed", TextUtils.isEmpty(response));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the contact form.
     */
    public void sendAddressing(Context context, Entities.Addressing addressing) {
        try {
            HashMap<String, Object> body = body(context);
            body.put("type", addressing.type);
            body.put("email", addressing.email);
            body.put("content", addressing.content);

            SoundPlayer.postRequest("SendAddressing", body, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProStatus(Context context, boolean isPro) {
        try {
            HashMap<String, Object> body = body(context);
            body.put("isPro", isPro);

            SoundPlayer.postRequest("SetProStatus", body, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendProSubscription(Context context, Entities.ProSubscription subscription) {
        try {
            HashMap<String, Object> body = body(context);
            body.put("subscription", subscription);

            SoundPlayer.postRequest("SendProSubscription", body, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the exception and reports it to the server. Not sent when context is null, or while
     * another report is being sent (see reportingException).
     */
    public void logException(Throwable e, String where, Context context) {
        if (e != null) {
            e.printStackTrace();
        }
        if (e == null || context == null || reportingException) {
            return;
        }

        reportingException = true;
        try {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));

            HashMap<String, Object> body = body(context);
            body.put("where", where);
            body.put("message", String.valueOf(e.getMessage()));
            body.put("stackTrace", stackTrace.toString());

            SoundPlayer.postRequest("LogException", body, context);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            reportingException = false;
        }
    }
}
