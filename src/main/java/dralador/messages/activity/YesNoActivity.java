package dralador.messages.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.service.WhatsAppNotificationsListener3;

/**
 * YesNoActivity is a dialog-style activity that shows a Yes/No question to the user.
 * When the user selects "Yes" or "No", the result is communicated back using
 * {@link WhatsAppNotificationsListener3.AnswerCallback}.
 */
public class YesNoActivity extends AppCompatActivity {

    /**
     * Keeps a static reference to the current instance of this activity.
     */
    static YesNoActivity instance = null;

    /**
     * Returns the currently active instance of the activity, if available.
     */
    public static YesNoActivity getInstance() {
        return instance;
    }

    /**
     * Called when the activity is first created.
     * Sets up the layout and the buttons, and displays the question from the intent.
     *
     * @param savedInstanceState previously saved state (if any)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null instance means the question is still unanswered. Both buttons clear it before
        // finish so that onDestroy does not answer a second time.
        instance = this;
        LanguageHelper.setLanguage(AppUtils.getLanguage(YesNoActivity.this), YesNoActivity.this);
        setContentView(R.layout.dialog_yes_no);

        // The "YesNo" extra is required. Starting this screen with no extras throws here.
        String question = getIntent().getExtras().getString("YesNo");
        TextView questionTv = findViewById(R.id.question);
        questionTv.setText(question);

        Button yesBtn = findViewById(R.id.btn_Yes);
        Button noBtn = findViewById(R.id.btn_No);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance = null;
                WhatsAppNotificationsListener3.AnswerCallback callback = WhatsAppNotificationsListener3.pendingCallback;
                if (callback != null) {
                    // A button answer is "1" for yes or "0" for no. The callback is read from
                    // pendingCallback at the moment of answering.
                    callback.onAnswer("1");
                }
                finish();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance = null;
                WhatsAppNotificationsListener3.AnswerCallback callback = WhatsAppNotificationsListener3.pendingCallback;
                if (callback != null) {
                    callback.onAnswer("0");
                }
                finish();
            }
        });
    }

    /**
     * Called when the activity is being destroyed.
     * If the dialog was dismissed without an answer, a negative answer is sent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the screen closes without a button press, the answer is the localized "no" string,
        // not "0". Receivers must accept both forms.
        // A rotation recreates the screen, which still awaits the answer.
        if (instance != null && !isChangingConfigurations()) {
            WhatsAppNotificationsListener3.AnswerCallback callback = WhatsAppNotificationsListener3.pendingCallback;
            if (callback != null) {
                callback.onAnswer(AppUtils.getLocalizedString(getApplicationContext(), AppUtils.getLanguage(getApplicationContext()), R.string.no));
            }
            instance = null;
        }
    }
}
