/*
 * Runs a four-digit PIN keypad in front of the point-of-sale screen. On creation it sends the user
 * to Intro when no auth token is stored; otherwise it wires every keypad view to one shared click
 * listener. Digit presses append to the pin string through calcAddNumber, which lights one step
 * indicator per digit. At four digits it disables the digits and enables the three action buttons,
 * and clearpin reverses that. Each action looks the employee up locally by pin, then either saves
 * the employee's cloud id and closes, or calls the clock-in or clock-out endpoint asynchronously
 * and reports the outcome in a dialog.
 */
package com.pelvizo.libs.pos2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.api.SmableAPI;
import com.pelvizo.libs.pos2.models.Employees;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends Base {

    private static final String SETTINGS = null;

    final public static String BASE_URL = "https://backoffice.pos-vendor.example/";

    JSONParser jParser = new JSONParser();
    private SharedPreferences prefs;

    /**
     * These are static, so all instances share them and each onCreate reassigns them. clearpin and
     * calcAddNumber read them, so they must be assigned before either method runs.
     */
    static Button login, calc1, calc2, calc3, calc4, calc5, calc6, calc7, calc8, calc9, calc0, clockin, clockout;
    static TextView calcclear;
    /**
     * Holds the digits typed so far. It stays between 0 and 4 characters through the keypad,
     * because calcAddNumber disables the digit buttons once it reaches four.
     */
    String pin = "";


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Logs the messaging token and any extras the launching intent carries, for diagnostics
        // only. getString yields null for an extra that is not a string.
        Log.d("firebase", "InstanceID token: " + FirebaseInstanceId.getInstance().getToken());

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                Log.d("firebase", "Key: " + key + " Value: " + value);
            }
        }


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String auth_token = prefs.getString("pref_auth_token", null);
        // Falls back to the default name when unset. The name prefixes the version label built
        // below, e.g. "Pokladna, v. 1.2" for versionName 1.2.
        String sales_channel_name = prefs.getString("sales_channel_name","Pokladna");
        // finish() does not end onCreate, so the keypad below is still wired before this screen
        // closes and Intro takes over.
        if ( auth_token == null ) {
            Intent intent = new Intent(this,Intro.class);
            startActivity(intent);
            finish();
        }

        calc1 = (Button) findViewById(R.id.Button02);
        calc2 = (Button) findViewById(R.id.button2);
        calc3 = (Button) findViewById(R.id.button7);
        calc4 = (Button) findViewById(R.id.Button01);
        calc5 = (Button) findViewById(R.id.button9);
        calc6 = (Button) findViewById(R.id.button10);
        calc7 = (Button) findViewById(R.id.button4);
        calc8 = (Button) findViewById(R.id.button11);
        calc9 = (Button) findViewById(R.id.button12);
        calc0 = (Button) findViewById(R.id.button16);
        clockin = (Button) findViewById(R.id.button13);
        clockout = (Button) findViewById(R.id.button14);
        login = (Button) findViewById(R.id.button15);
        calcclear = (TextView) findViewById(R.id.textView19);

        calcclear.setOnClickListener(handlerLoginPost);

        clockin.setEnabled(false);
        clockout.setEnabled(false);
        login.setEnabled(false);

        calc1.setOnClickListener(handlerLoginPost);
        calc2.setOnClickListener(handlerLoginPost);
        calc3.setOnClickListener(handlerLoginPost);
        calc4.setOnClickListener(handlerLoginPost);
        calc5.setOnClickListener(handlerLoginPost);
        calc6.setOnClickListener(handlerLoginPost);
        calc7.setOnClickListener(handlerLoginPost);
        calc8.setOnClickListener(handlerLoginPost);
        calc9.setOnClickListener(handlerLoginPost);
        calc0.setOnClickListener(handlerLoginPost);

        login.setOnClickListener(handlerLoginPost);
        clockout.setOnClickListener(handlerLoginPost);
        clockin.setOnClickListener(handlerLoginPost);

        TextView version = (TextView) findViewById(R.id.textView25);
        try
        {
            version.setText(sales_channel_name+", v. " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText(sales_channel_name);
        }

        // Puts the keypad in its starting state: empty pin, indicators released, digits enabled,
        // actions disabled.
        clearpin();
    }


     /**
      * The body is empty and super is not called, so the back key does nothing on this screen.
      */
     @Override
    public void onBackPressed() {
        // nechcem aby co sa stalo aj odisiel z main
    }

    /**
     * One listener serves every keypad view and tells them apart by reference identity against the
     * static fields.
     */
    View.OnClickListener handlerLoginPost = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // Each press gives a short haptic pulse and a beep before it is handled. Disabled
            // buttons deliver no clicks, so they give no feedback.
            Vibrator vibrator = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);

            MainBackofficeActivity.beep();

            // Clearing does not return, but the view then matches none of the branches below, so
            // nothing else runs.
            if(v == calcclear){
                clearpin();
            }

            // The digit buttons are disabled at four characters, so pin is at most four long here.
            // The action buttons are enabled only at exactly four digits, so Integer.valueOf below
            // receives four digit characters.
            if ( pin.length() <= 4 ) {
                if (v == calc1) {
                    calcAddNumber("1");
                } else if (v == calc2) {
                    calcAddNumber("2");
                } else if (v == calc3) {
                    calcAddNumber("3");
                } else if (v == calc4) {
                    calcAddNumber("4");
                } else if (v == calc5) {
                    calcAddNumber("5");
                } else if (v == calc6) {
                    calcAddNumber("6");
                } else if (v == calc7) {
                    calcAddNumber("7");
                } else if (v == calc8) {
                    calcAddNumber("8");
                } else if (v == calc9) {
                    calcAddNumber("9");
                } else if (v == calc0) {
                    calcAddNumber("0");
                } else if (v == clockin) {
                    // Leading zeros vanish in the integer conversion: pin "0421" is matched as
                    // 421. executeSingle gives null when no employee has that pin, which leads to
                    // the error toast.
                    Employees employee = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).executeSingle();
                    if (employee != null ) {
                        clockIn(employee);
                    } else {
                        Toast.makeText(MainActivity.this, "Nesprávný pin", Toast.LENGTH_SHORT).show();
                    }
                    // Every action resets the keypad whether or not the pin matched, so the next
                    // user starts from an empty pin.
                    clearpin();
                } else if (v == clockout) {
                    Employees employee = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).executeSingle();
                    if (employee != null ) {
                        clockOut(employee);
                    } else {
                        Toast.makeText(MainActivity.this, "Nesprávný pin", Toast.LENGTH_SHORT).show();
                    }
                    clearpin();
                } else if (v == login) {
                    Employees employee = new Select().from(Employees.class).where("pin=?", Integer.valueOf(pin)).executeSingle();
                    if (employee != null ) {
                        // commit writes synchronously, so the stored employee id is saved before
                        // finish closes this screen.
                        SharedPreferences m_prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = m_prefs.edit();
                        editor.putLong("pref_employee_id", employee.getCloudId());
                        editor.commit();
                        finish();
                    } else {
                        Toast.makeText(MainActivity.this, "Nesprávný pin", Toast.LENGTH_SHORT).show();
                    }
                    clearpin();
                }
            }
        }
    };

    /**
     * Appends one digit and reflects the new length. Lengths 1 to 3 light the matching step
     * indicator; length 4 also switches input from digits to actions. Example: pin "123" plus "7"
     * gives "1237", which presses step4, enables the three actions and disables all ten digits.
     */
    public void calcAddNumber(String val) {
        Button but;
        if ( pin.length() <= 4 ) {
            pin = pin + val;
        }

        switch (pin.length()) {
            case 1:
                but = (Button) findViewById(R.id.step1);
                but.setPressed(true);
                break;
            case 2:
                but = (Button) findViewById(R.id.step2);
                but.setPressed(true);
                break;
            case 3:
                but = (Button) findViewById(R.id.step3);
                but.setPressed(true);
                break;
            case 4:
                but = (Button) findViewById(R.id.step4);
                but.setPressed(true);

                clockin.setEnabled(true);
                clockout.setEnabled(true);
                login.setEnabled(true);
                calc1.setEnabled(false);
                calc2.setEnabled(false);
                calc3.setEnabled(false);
                calc4.setEnabled(false);
                calc5.setEnabled(false);
                calc6.setEnabled(false);
                calc7.setEnabled(false);
                calc8.setEnabled(false);
                calc9.setEnabled(false);
                calc0.setEnabled(false);

                break;
        }
    }

    /**
     * Undoes everything calcAddNumber set: it empties the pin, releases all four step indicators,
     * enables the digits and disables the actions.
     */
    public void clearpin() {
        Button but;
        pin = "";
        but = (Button) findViewById(R.id.step1);
        but.setPressed(false);
        but = (Button) findViewById(R.id.step2);
        but.setPressed(false);
        but = (Button) findViewById(R.id.step3);
        but.setPressed(false);
        but = (Button) findViewById(R.id.step4);
        but.setPressed(false);

        clockin.setEnabled(false);
        clockout.setEnabled(false);
        login.setEnabled(false);
        calc1.setEnabled(true);
        calc2.setEnabled(true);
        calc3.setEnabled(true);
        calc4.setEnabled(true);
        calc5.setEnabled(true);
        calc6.setEnabled(true);
        calc7.setEnabled(true);
        calc8.setEnabled(true);
        calc9.setEnabled(true);
        calc0.setEnabled(true);
    }

    /**
     * Reads the auth token fresh and sends the employee's cloud id to the clock-in endpoint.
     * enqueue returns at once, and Retrofit delivers the callback on the main thread, where the
     * dialog is built.
     */
    private void clockIn(final Employees employee) {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String auth_token = prefs.getString("pref_auth_token", null);

        SmableAPI mApiService = getInterfaceService();
        Call<JsonObject> mService = mApiService.clockin(auth_token, employee.getCloudId());
        mService.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject body = response.body();
                    // A missing body (non-success HTTP status) or a missing err field throws
                    // NullPointerException, which is caught below and shown as a server error. An
                    // err value of 0 means success.
                    if ( body.get("err").getAsInt() == 0 ) {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Přihlášení")
                                .content(employee.getFirstname()+" "+employee.getSurname()+" je přihlášen.")
                                .positiveText("Ok")
                                .show();
                    } else {
                        // msg is a JsonElement, so its JSON text is shown, with quotes around a
                        // string value.
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Přihlášení")
                                .content("Nastala chyba přihlášení. Chyba: " + body.get("msg"))
                                .positiveText("Ok")
                                .show();
                    }
                } catch (NullPointerException e) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title("Chyba serveru")
                            .content("Omlouváme se, zkuste to později.")
                            .positiveText("Ok")
                            .show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached on network or response conversion failures. After the cancel, a generic
                // connectivity message is shown.
                call.cancel();
                new MaterialDialog.Builder(MainActivity.this)
                        .title("Přihlášení")
                        .content("Nastala chyba přihlášení. Zkontrolujte internetové připojení, případně zkuste to později.")
                        .positiveText("Ok")
                        .show();
            }
        });
    }

    /**
     * Mirrors clockIn against the clock-out endpoint, with the same err and msg handling and the
     * same null and failure paths.
     */
    private void clockOut(final Employees employee) {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String auth_token = prefs.getString("pref_auth_token", null);

        SmableAPI mApiService = getInterfaceService();
        Call<JsonObject> mService = mApiService.clockout(auth_token, employee.getCloudId());
        mService.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    JsonObject body = response.body();
                    if ( body.get("err").getAsInt() == 0 ) {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Odhlášení")
                                .content(employee.getFirstname()+" "+employee.getSurname()+" je odhlášen.")
                                .positiveText("Ok")
                                .show();
                    } else {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title("Odhlášení")
                                .content("Nastala chyba odhlášení. Chyba: " + body.get("msg"))
                                .positiveText("Ok")
                                .show();
                    }
                } catch (NullPointerException e) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title("Chyba serveru")
                            .content("Omlouváme se, zkuste to později.")
                            .positiveText("Ok")
                            .show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
                new MaterialDialog.Builder(MainActivity.this)
                        .title("Odhlášení")
                        .content("Nastala chyba odhlášení. Zkontrolujte internetové připojení, případně zkuste to později.")
                        .positiveText("Ok")
                        .show();
            }
        });
    }
}
