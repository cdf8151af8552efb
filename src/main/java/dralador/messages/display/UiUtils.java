/*
 * Holds two small view helpers: one paints a fixed top-to-bottom color gradient as a view's
 * background, the other formats a time in milliseconds as a clock string.
 */
package dralador.messages.display;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UiUtils {
    public static GradientDrawable applyGradientBackground(View view) {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-16443081, -15909533, -15909533, -15833456, -16084549, -15154973});
        // Returned so callers can change the drawable after it is attached.
        view.setBackground(gradient);
        return gradient;
    }


    public static String formatTime(Long millis) {
        // Uses the default locale and time zone in 12-hour form. A value that falls at 14:05 local
        // time gives "2:05 PM" under an English locale.
        java.text.DateFormat dateFormat = new SimpleDateFormat("h:mm a");
        return dateFormat.format(new Date(millis));
    }
}
