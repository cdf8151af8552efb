package dralador.messages.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dralador.messages.AppUtils;
import dralador.messages.LanguageHelper;
import dralador.messages.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Activity for selecting authorized Bluetooth devices.
 * <p>
 * It ensures Bluetooth is enabled, presents a list of bonded devices
 * with checkboxes, and saves the user's selections in SharedPreferences.
 * </p>
 *
 * <ul>
 *     <li>Enables Bluetooth if it is off before loading devices.</li>
 *     <li>Lists all paired devices and allows the user to select which are authorized.</li>
 *     <li>Saves selected device names to SharedPreferences.</li>
 * </ul>
 */
public class SettingsChooseBTsActivity extends AppCompatActivity {

    /**
     * The layout container for the dynamically generated Bluetooth device list items.
     */
    LinearLayout btListLayout;

    /**
     * Saves the selected Bluetooth device names in SharedPreferences.
     *
     * @param bts A set of Bluetooth device names to remember.
     */
    private void saveAuthorizedDevices(Set<String> bts) {
        // Device names, not addresses, are stored, so paired devices sharing a name share one
        // entry. The key is removed and committed before the new set is written, and both commits
        // are synchronous.
        Context c = getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences("btAuthorized", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.remove("btAuthorized");
        e.commit();
        e.putStringSet("btAuthorized", bts);
        e.commit();
    }

    /**
     * Method to enable Bluetooth. If Bluetooth is not turned on, it enables it
     * and waits a short time before loading the list of paired devices.
     */
    private void enableBluetoothAndLoad() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                // After the enable request, the list is built once Bluetooth is on, checked every
                // 2500 ms, instead of at once.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Bluetooth can take longer to turn on: wait again while it is off.
                            if (!bluetoothAdapter.isEnabled()) {
                                if (!isDestroyed()) handler.postDelayed(this, 2500);
                                return;
                            }
                            try {
                                loadBondedDevices();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 2500);

                    Toast t = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.activating_bluetoothe), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,400);
                    t.show();
                } else {
                    try {
                        loadBondedDevices();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Loads Bluetooth devices.
     * <p>
     * Retrieves a list of paired (bonded) Bluetooth devices and adds them to the UI with
     * checkboxes.
     * </p>
     */
    void loadBondedDevices() {
        // The list is built only once. Later calls return because btListLayout is already set.
        if (btListLayout != null) return;
        btListLayout = findViewById(R.id.lnrBtItems);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        final String[] btNames = new String[pairedDevices.size()];
        int x = 0;
        // Names follow the bonded set's iteration order. Index i links a name, its checkbox and
        // initialSelection[i].
        for (BluetoothDevice d : pairedDevices) {
            btNames[x] = d.getName();
            x++;
        }

        boolean[] initialSelection = new boolean[btNames.length];
        Context c = getApplicationContext();
        SharedPreferences sp = c.getSharedPreferences("btAuthorized", Context.MODE_PRIVATE);
        Set<String> savedBTs = sp.getStringSet("btAuthorized", null);
        // With nothing stored, an empty set is used and every box starts unchecked.
        if (savedBTs != null) {
            for(int i=0; i<btNames.length; i++) {
                if (savedBTs.contains(btNames[i])) {
                    initialSelection[i] = true;
                }
            }
        } else {
            savedBTs = new HashSet<>();
        }
        // The rows change a copy: the set that preferences return must not be changed.
        savedBTs = new HashSet<>(savedBTs);

        for (int i=0; i < btNames.length; i++) {

            View v = inflater.inflate(R.layout.bt_item, null,false);
            TextView tv = v.findViewById(R.id.bt_name);
            CheckBox checkBox;

            checkBox = v.findViewById(R.id.check1);

            final Set<String> savedBTsF = savedBTs;
            final int fI = i;
            // The listener is attached before setChecked(initialSelection[i]). Restoring a checked
            // box therefore fires it, and it re-saves the unchanged set.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (savedBTsF.contains(btNames[fI]) && !isChecked) {
                        savedBTsF.remove(btNames[fI]);
                    }
                    if (!savedBTsF.contains(btNames[fI]) && isChecked) {
                        savedBTsF.add(btNames[fI]);
                    }
                    saveAuthorizedDevices(savedBTsF);
                }
            });

            tv.setText(btNames[i]);
            checkBox.setChecked(initialSelection[i]);

            btListLayout.addView(v);
        }
    }

    /**
     * Initializes the Bluetooth chooser screen by setting the language, inflating the UI,
     * and enabling Bluetooth.
     *
     * @param savedInstanceState Saved instance state bundle for activity recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(AppUtils.getLanguage(SettingsChooseBTsActivity.this),SettingsChooseBTsActivity.this);
        setContentView(R.layout.activity_setting_choose_bts);

        enableBluetoothAndLoad();
        // Marks the quick settings as shown as soon as this screen is created.
        AppUtils.putBoolean(this,"isQuickSettingsShown", true);
    }

}
