/*
 * Collects a contact request, with a chosen category, an email and a message body, and sends it
 * through ApiClient. On each send click the checked radio label becomes the subject: the general
 * label, or no selection at all, gives the general subject, and any other label gives the bug
 * subject. The subject, email and content are packed into an Entities.Addressing. The request is
 * sent only if the email contains "@"; otherwise a toast asks for a valid email and the screen
 * stays open.
 */
package dralador.messages.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import dralador.messages.ApiClient;
import dralador.messages.AppUtils;
import dralador.messages.Entities;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.display.UiUtils;

public class ContactUs extends AppCompatActivity {

    RadioGroup optionGroup;
    Button sendButton;
    /**
     * Rewritten on each send click before it is read, so it never carries a stale value into a
     * request.
     */
    String subject;
    AppCompatEditText emailField;
    AppCompatEditText contentField;


    /**
     * Returns the checked button's label, or "" when nothing is checked.
     */
    private String getSelectedOption() {
        String result = "";
        // getCheckedRadioButtonId returns View.NO_ID when nothing in the group is checked, which
        // leaves result as "".
        if (optionGroup.getCheckedRadioButtonId() != View.NO_ID) {
            int id = optionGroup.getCheckedRadioButtonId();
            View radioButton = optionGroup.findViewById(id);
            int radioId = optionGroup.indexOfChild(radioButton);
            RadioButton button = (RadioButton) optionGroup.getChildAt(radioId);
            result = (String) button.getText();
        }
        return result;
    }

    /**
     * Shows the confirmation toast and closes the screen. It runs directly after sendAddressing,
     * and this code reads no result from that call.
     */
    private void showSentMessage() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.your_request_sent), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(AppUtils.getLanguage(this), this);
        setContentView(R.layout.activity_contact_us);
        UiUtils.applyGradientBackground(findViewById(R.id.lnrContactUsMain));


        optionGroup = findViewById(R.id.contact_us_option);
        sendButton = findViewById(R.id.send_form);

        final AppCompatRadioButton bugRadio = findViewById(R.id.bug);
        final AppCompatRadioButton generalRadio = findViewById(R.id.general);


        // The two click listeners set both buttons explicitly, so a click on either leaves exactly
        // one of the pair checked.
        bugRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bugRadio.setChecked(true);
                generalRadio.setChecked(false);
            }
        });

        generalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generalRadio.setChecked(true);
                bugRadio.setChecked(false);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected = getSelectedOption();
                // No selection counts as a general request
                if (selected.equals(getString(R.string.general)) || selected.equals("")) {
                    subject = getString(R.string.general);
                } else {
                    subject = getString(R.string.bug);
                }
                // The fields are looked up again on every click, so they always hold the current
                // text.
                emailField = findViewById(R.id.email);
                contentField = findViewById(R.id.content_form);
                Entities.Addressing addressing = new Entities.Addressing();
                // The type is the subject with " - Messages Reader" appended, e.g. the general
                // string followed by that suffix.
                addressing.type = subject + " - Messages Reader";
                addressing.email = emailField.getText().toString();
                addressing.content = contentField.getText().toString();
                // Only the presence of "@" is checked: "a@b" is sent, while "ab" shows the
                // valid-email toast.
                if (addressing.email.contains("@")) {
                    ApiClient client = new ApiClient();
                    client.sendAddressing(getApplicationContext(), addressing);
                    showSentMessage();
                } else {
                    // The toast is posted to the main looper's queue rather than shown inline.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_email), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}
