/*
 * Runs a setup flow whose pages sit in a ViewFlipper: page 0 picks the language and quick setup,
 * page 1 asks whether notifications are on, page 2 is reached only by turning them on, page 3
 * lists paired Bluetooth devices to authorize, and page 4 is a trial chat whose button opens
 * ProActivityNew. Each page's buttons store their choice in shared preferences and move the
 * flipper forward, while the on-screen back button and system back share one listener that steps
 * backward. The exiting flag, cleared in onResume, decides whether onStop schedules a reminder to
 * finish the steps. Chat sends go through TrialMessageTask, which reads trialCount, chatAdapter
 * and chatList from this activity.
 */
package dralador.messages.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dralador.messages.ApiClient;
import dralador.messages.AppUtils;
import dralador.messages.ChatMessage;
import dralador.messages.LanguageHelper;
import dralador.messages.R;
import dralador.messages.chat.ChatAdapter;
import dralador.messages.chat.IconSpinnerAdapter;
import dralador.messages.analytics.AnalyticsTracker;
import dralador.messages.display.UiUtils;
import dralador.messages.reminders.ReminderHelper;

import java.util.HashSet;
import java.util.Set;

public class IntroActivity extends AppCompatActivity {

    /**
     * Index into LanguageHelper.languageCodes; it stays 0 when the detected language matches no
     * code.
     */
    int selectedLanguage = 0;
    boolean languageChanged = false;
    /**
     * True when the activity is leaving for good, through system back on page 0 or the permissions
     * button, so onStop skips the reminder.
     */
    boolean exiting=false;
    /**
     * Set by the notification choice; it decides whether back from page 3 returns to page 2 or
     * skips to page 1.
     */
    boolean notificationsEnabled = false;
    ViewFlipper flipper;
    /**
     * Set by the first back press on page 0 and cleared 5000 ms later, so a second press within
     * that window finishes the activity.
     */
    boolean backPressedOnce=false;
    /**
     * Makes the keyboard watcher attach only once, however often the input regains focus.
     */
    boolean focusHandled;
    boolean keyboardShown;
    AppCompatActivity activity;
    ImageView backButton;
    LinearLayout btItemsLayout;
    RecyclerView chatList;
    ChatAdapter chatAdapter;
    private Button sendButton;
    private EditText messageInput;
    /**
     * Trials already used, loaded from the "totalChatTrials" preference and raised by
     * TrialMessageTask.
     */
    int trialCount;

    @Override
    protected void onResume() {
        super.onResume();
        exiting=false;
    }

    /**
     * Ignores its view argument, which lets onBackPressed call it with null.
     */
    View.OnClickListener backClickListener = view -> {
        if (flipper.getDisplayedChild() == 0) {

            if (backPressedOnce) {
                finish();
                return;
            }

            backPressedOnce = true;
            Toast.makeText(activity, getResources().getString(R.string.press_back_again), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 5000);

        } else {

            // Page 0 has no back step of its own, so the button is hidden on the way to it; page 2
            // was skipped when notifications were turned off, so from page 3 back goes two pages,
            // to page 1.
            if (flipper.getDisplayedChild() == 1) {
                backButton.setVisibility(View.GONE);
                flipper.setDisplayedChild(flipper.getDisplayedChild() - 1);
            } else if (flipper.getDisplayedChild() == 3 && !notificationsEnabled )
                flipper.setDisplayedChild(flipper.getDisplayedChild() - 2);
            else  {
                flipper.setDisplayedChild(flipper.getDisplayedChild() - 1);
            }
        }
    };


    @Override
    public void onBackPressed() {
        backClickListener.onClick(null);
        // Only leaving through back keeps onStop from scheduling the finish reminder; stepping
        // back a page does not.
        exiting=isFinishing();
    }

    /**
     * The switch shows the value stored in a preferences file named after the key, or defaultValue
     * when nothing is stored, and stores that state. Every later toggle writes the new state under
     * that same key.
     */
    private void bindSwitchPreference(SwitchCompat sw, boolean defaultValue, final String key, final Context c) {
        sw.setChecked(c.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, defaultValue));

        SharedPreferences.Editor edit = c.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, sw.isChecked());
        edit.apply();

        sw.setOnCheckedChangeListener((compoundButton, b) -> {
            SharedPreferences.Editor edit1 = c.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
            edit1.putBoolean(key, b);
            edit1.apply();
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stopping on any page past the first without exiting schedules the reminder; page 0
        // schedules none.
        if (!exiting && flipper != null && flipper.getDisplayedChild()!=0)
            new ReminderHelper().addFinishStepperTask(IntroActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AnalyticsTracker.sendScreenView(IntroActivity.class.getSimpleName());

        // The locale is applied before setContentView, so the layout is inflated in that language.
        String ln= LanguageHelper.detectLanguage(IntroActivity.this);
        LanguageHelper.applyLocale(ln,this);
        setContentView(R.layout.intro_basic);
        activity=this;
        // For the "iw" language every text view gets the assistant_regular font.
        if (AppUtils.getLanguage(this).equals("iw"))
            applyTypeface(findViewById(R.id.content).getRootView());

        flipper = findViewById(R.id.vf);
        // Only an in-animation is set, so pages slide in from the left whether moving forward or
        // back.
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        flipper.setInAnimation(in);
        backButton = findViewById(R.id.backIntro);
        findViewById(R.id.backIntro).setOnClickListener(backClickListener);
        // setupChat, called from setupPermissionsButton, assigns messageInput, which
        // finishBluetoothSetup reads when the Bluetooth continue button is pressed.
        setupQuickSettings();
        setupNotificationOptions();
        setupContinueButton();
        setupPermissionsButton();
        // Repeats the font pass when the starting intent carries extras.
        if (getIntent().getExtras()!=null && AppUtils.getLanguage(this).equals("iw"))
            applyTypeface(findViewById(R.id.content).getRootView());
    }

    /**
     * Walks the view tree depth first; an exception while setting one view's font is caught in
     * that call, so only that view is skipped.
     */
    private void applyTypeface(final View v) {
        try {
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                    applyTypeface(((ViewGroup) v).getChildAt(i));
            } else if (v instanceof TextView)
                ((TextView) v).setTypeface(ResourcesCompat.getFont(this, R.font.assistant_regular));
        } catch (Exception ignored) {
        }
    }

    private void restartActivity() {
        // Restarts with the same intent, so onCreate runs again and inflates in the newly stored
        // language.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private void setupContinueButton() {
        // Jumps from page 1 straight to page 3; notificationsEnabled keeps its last value, which
        // decides where back goes from there.
        findViewById(R.id.btn_continue).setOnClickListener(view -> {
            backButton.setVisibility(View.VISIBLE);
            enableBluetooth();
            flipper.setDisplayedChild(3);
        });
        }

    private void setupNotificationOptions() {
        // Turning notifications off stores false under "enableNotificationManger" and goes
        // directly to the Bluetooth page, starting Bluetooth on the way.
        findViewById(R.id.show_false).setOnClickListener(view -> {
            notificationsEnabled =false;
            AppUtils.putBoolean(getApplicationContext(), "enableNotificationManger", false);
            backButton.setVisibility(View.VISIBLE);
            enableBluetooth();
            flipper.setDisplayedChild(3);
        });

        // Turning them on goes to page 2 instead, and Bluetooth is not started on this path.
        findViewById(R.id.show_true).setOnClickListener(view -> {
            notificationsEnabled =true;
            AppUtils.putBoolean(getApplicationContext(), "enableNotificationManger", true);
            flipper.setDisplayedChild(2);
            backButton.setVisibility(View.VISIBLE);

        });

        // All eight switches default to on; each key names both its preferences file and the entry
        // inside it.
        bindSwitchPreference(findViewById(R.id.from_whatsapp), true, "from_whatsapp", this);
        bindSwitchPreference(findViewById(R.id.from_whatsapp_group), true, "from_whatsapp_group", this);
        bindSwitchPreference(findViewById(R.id.from_gmail), true, "from_gmail", this);
        bindSwitchPreference(findViewById(R.id.from_sms), true, "from_sms", this);
        bindSwitchPreference(findViewById(R.id.from_all), true, "from_all", this);
        bindSwitchPreference(findViewById(R.id.from_wa_business), true, "from_wa_business", this);
        bindSwitchPreference(findViewById(R.id.from_messenger), true, "from_messenger", this);
        bindSwitchPreference(findViewById(R.id.from_telegram), true, "from_telegram", this);


    }

    private void setupLanguageSpinner() {
        ((TextView) findViewById(R.id.txvPrivacy)).setMovementMethod(LinkMovementMethod.getInstance());

        String lang = LanguageHelper.detectLanguage(activity);


        // Finds the detected language's position; with no match selectedLanguage keeps its current
        // value.
        for (int i = 0; i < LanguageHelper.languageCodes.length; i++) {
            if (LanguageHelper.languageCodes[i].equals(lang)) {
                selectedLanguage = i;
                break;
            }
        }

        Spinner languageSpinner = findViewById(R.id.spinner);
        languageSpinner.setAdapter(new IconSpinnerAdapter(getApplicationContext()
                , LanguageHelper.languageFlags, LanguageHelper.languageNames));

        languageSpinner.setSelection(selectedLanguage);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // The spinner's first callback reports the preset position, which equals
                // selectedLanguage, so it does not restart; only a real change stores the language
                // and restarts the activity.
                if (selectedLanguage != position)
                    languageChanged = true;
                else
                    languageChanged = false;

                selectedLanguage = position;

                if (languageChanged) {

                    applyLanguage();
                    restartActivity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }


        });


    }

    private void applyLanguage() {
        AppUtils.putString(
                getApplicationContext(),
                "language",
                LanguageHelper.languageCodes[selectedLanguage]);
        LanguageHelper.setLanguage(LanguageHelper.languageCodes[selectedLanguage], getApplicationContext());

    }


    private void setupQuickSettings() {

        setupLanguageSpinner();

        findViewById(R.id.btn_quick_setting).setOnClickListener(view -> {

            new ApiClient().saveUser(getApplicationContext());

            backButton.setVisibility(View.VISIBLE);
            // Sets the "dark" view's alpha to 0.9 as page 1 is shown.
            findViewById(R.id.dark).setAlpha(0.9f);

            // Stores the spinner's current language even when it never changed.
            applyLanguage();
            if (AppUtils.getLanguage(getApplicationContext()).equals("iw"))
                applyTypeface(findViewById(R.id.content).getRootView());

            backButton.setVisibility(View.VISIBLE);
            flipper.setDisplayedChild(1);
            AnalyticsTracker.sendEvent("Stepper", "QuickSetting");
        });


    }

    void showBluetoothDevices()
    {
        // Built once only, so later calls to enableBluetooth do not add a second set of rows.
        if (btItemsLayout!=null)
            return;
        btItemsLayout = findViewById(R.id.lnrBtItems);
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set < BluetoothDevice > pairedDevices = bluetoothAdapter.getBondedDevices();
        // Names follow the bonded set's iteration order; index i ties together names,
        // initialSelection and the row built for it.
        String[] names = new String[pairedDevices.size()];

        int i = 0;
        for(BluetoothDevice bt : pairedDevices) {
            names[i++] = bt.getName();
        }
        boolean[] initialSelection = new boolean[names.length];

        // Null when no authorized set was ever saved, in which case every row starts unchecked.
        Set<String> authorized = getSharedPreferences("btAuthorized", Context.MODE_PRIVATE).getStringSet("btAuthorized", null);

        if(authorized==null)
            authorized=new HashSet<>();
        else for(i=0;i<names.length;i++)
        if(authorized.contains(names[i]))
            initialSelection[i] = true;
        // The rows change a copy: the set that preferences return must not be changed.
        authorized = new HashSet<>(authorized);


        for (i = 0; i < names.length; i++) {
            View v = inflater.inflate(R.layout.bt_item, null, false);
            final TextView t = v.findViewById(R.id.bt_name);
            final CheckBox checkBox = v.findViewById(R.id.check1);

            Set<String> finalAuthorized = authorized;
            final int itemIndex = i;
            // Adds or removes the row's name in the shared copy; devices with equal names share
            // one entry, so unchecking one drops them all.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (finalAuthorized.contains(names[itemIndex]) && !isChecked)
                    finalAuthorized.remove(names[itemIndex]);

                if (!finalAuthorized.contains(names[itemIndex]) && isChecked)
                    finalAuthorized.add(names[itemIndex]);
            });

            t.setText(names[i]);
            // Called after the listener is attached, so pre-checked rows fire it; the contains
            // checks make that call change nothing.
            checkBox.setChecked(initialSelection[i]);
            btItemsLayout.addView(v);


        }

        Set<String> finalAuthorized = authorized;
        findViewById(R.id.btn_continue_1).setOnClickListener(view ->{

            // With exactly one authorized device, an API level below R and a "mainUse" of "helmet"
            // or "headphones" (default "car"), that device's name is stored as "scoName"; for
            // example one device on API 29 with "helmet" stores it, while two devices store
            // nothing.
            if(finalAuthorized.size()==1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ( AppUtils.getString(getApplicationContext(), "mainUse","car" ).equals("helmet") || AppUtils.getString(getApplicationContext(), "mainUse","car" ).equals("headphones")))
                AppUtils.putString(getApplicationContext(), "scoName", finalAuthorized.iterator().next());

            finishBluetoothSetup(finalAuthorized);});
    }




    private void finishBluetoothSetup(Set<String> authorized) {
        // Removing before putting replaces the saved set as a whole; commit writes synchronously,
        // so it is saved before the chat page appears.
        getApplicationContext().getSharedPreferences("btAuthorized", Context.MODE_PRIVATE).edit().remove("btAuthorized").commit();
        getApplicationContext().getSharedPreferences("btAuthorized", Context.MODE_PRIVATE).edit().putStringSet("btAuthorized", authorized).commit();

        backButton.setVisibility(View.VISIBLE);

        flipper.setDisplayedChild(4);
        // Puts the cursor at the end of any text already in the chat input.
        messageInput.setSelection(messageInput.getText().length());
    }

    private void setupPermissionsButton() {
        setupChat();
        findViewById(R.id.btn_go_to_permissions).setOnClickListener(view -> {
            // Set first, so the onStop that follows finish() schedules no reminder.
            exiting=true;
            AnalyticsTracker.sendEvent("Stepper", "End");
            startActivity(new Intent(activity, ProActivityNew.class));
            finish();
        });
    }






    public void setupChat() {
        chatList = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        chatList.setLayoutManager(layoutManager);

        chatAdapter = new ChatAdapter(this);
        chatList.setAdapter(chatAdapter);

        // The opening prompt gets id 0, and since 0 % 5 is 0 its flag is true; later messages get
        // the flag at every fifth position.
        chatAdapter.addMessage(new ChatMessage(chatAdapter.getItemCount(), "Let's try...", false, chatAdapter.getItemCount() % 5 == 0, UiUtils.formatTime(System.currentTimeMillis())));



        sendButton = findViewById(R.id.btn_send);
        messageInput = findViewById(R.id.text_content);

        sendButton.setOnClickListener(v -> sendMessage());

        // Keyboard watching starts on the first focus, not at setup.
        messageInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !focusHandled) {
                focusHandled=true;
                watchKeyboardVisibility();
            }
        });


        // Read from preferences, so the trial limit holds across launches.
        trialCount= AppUtils.getInt(getApplicationContext(),"totalChatTrials",0);

    }

    private void sendMessage() {
        hideKeyboard();
        String messageText = messageInput.getText().toString();
        if (messageText.isEmpty())
            return;
        messageInput.setText("");
        // The trial runs 200 ms later on this thread's handler, after the field is cleared and the
        // keyboard starts to close.
        new Handler().postDelayed(new TrialMessageTask(this, messageText),200);

    }

    private void hideKeyboard() {
        View view = getCurrentFocus(); // the view that has focus
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Set on the first layout pass after watching starts; 0 means not yet recorded.
     */
    int keyboardBaseHeight=0;
    public void watchKeyboardVisibility() {
        View rootView = getWindow().getDecorView().findViewById(R.id.rltChat);
        final View contentView = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measures how much of the window lies outside rltChat and subtracts it from the
                // content height; for example a 2000 px root, a 1200 px rltChat and 1900 px of
                // content give 1900 - 800 = 1100.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int contentHeight = contentView.getHeight();
                // That first value becomes the baseline; later passes compare against it.
                if(keyboardBaseHeight ==0)
                    keyboardBaseHeight= contentHeight-heightDiff;

                heightDiff=contentHeight-heightDiff;

                // A pass equal to the baseline hides lnrBottom once; any other value, such as 1500
                // when rltChat grows to 1600 px, shows it again 2000 ms later if it was hidden.
                if(heightDiff==keyboardBaseHeight) {
                    if (!keyboardShown) {
                        keyboardShown = true;
                        findViewById(R.id.lnrBottom).setVisibility(View.GONE);
                    }

                }
                else{
                    if(keyboardShown){
                        keyboardShown=false;
                        new Handler().postDelayed(() -> findViewById(R.id.lnrBottom).setVisibility(View.VISIBLE), 2000);}
                }

            }
        });
    }

    private void enableBluetooth()
    {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an adapter nothing happens; the caller still moves to page 3.
            if (bluetoothAdapter != null) {
                // enable() does not finish at once, so the device list is built once Bluetooth is
                // on, checked every 2.5 s. When Bluetooth is already on, it is built immediately.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!bluetoothAdapter.isEnabled()) {
                                // Polling stops once the activity is destroyed.
                                if (!isDestroyed()) handler.postDelayed(this, 2500);
                                return;
                            }
                            try {
                                showBluetoothDevices();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2500);
                    Toast toast = Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.activating_bluetoothe), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 400);
                    toast.show();
                } else {
                    try {
                        showBluetoothDevices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



    }
}
