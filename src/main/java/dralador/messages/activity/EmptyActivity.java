/*
 * Calls the static callback, when one is set, with each new instance during onCreate. A null
 * callback means creation does nothing beyond the superclass.
 */
package dralador.messages.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback != null) callback.onReady(this);
    }

    /**
     * Static, so one callback is shared by all instances and stays set until it is reassigned.
     */
    public static CreateCallback callback;

    public interface CreateCallback {
        void onReady(EmptyActivity activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
