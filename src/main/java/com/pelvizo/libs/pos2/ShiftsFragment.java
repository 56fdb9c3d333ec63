/*
 * Runs the shift screen of the till: a keypad builds an amount as text, and the main button opens
 * a shift or closes the open one. A shift counts as open when a local Shifts row has endTime 0;
 * onCreateView uses that to pick the labels, and shiftToggle checks it again when the button is
 * pressed. shiftToggle sends the amount, the logged employee and the current time to the backend,
 * with shiftOpen or shiftClose. The local row is saved or updated only after the server answers
 * with err 0, and then the screen is replaced by the sales fragment. The handlers read and write
 * bufferPrice and the static MainBackofficeActivity.currentShift and loggedEmployee.
 */
package com.pelvizo.libs.pos2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.api.SmableAPI;
import com.pelvizo.libs.pos2.models.Shifts;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShiftsFragment extends Fragment {

    JSONParser jParser = new JSONParser();

    View rootView = null;
    public String date = null;
    /**
     * Holds the Shifts row created by the last successful open made from this fragment.
     */
    Shifts shift = null;

    public static final String BASE_URL = "https://pos-backend.example/";
    /**
     * Assigned again on every shiftToggle call, only to read the auth token.
     */
    private SharedPreferences prefs;

    /**
     * One listener serves every keypad button and switches on the view id. Each press first
     * vibrates for 50 ms. Digit and point keys append to bufferPrice and redraw the display.
     * Nothing stops a second point here; "1.2.3" is accepted as text and refused only when
     * shiftToggle parses it.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        public void onClick(View v) {

            Vibrator vibrator = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);

            switch (v.getId()) {
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    reloadCashdeskCalc();
                    break;

                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_point:
                    addCashdeskCalcNumber(".");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_add:
                    // The main button beeps and sends the open or close request with the current
                    // buffer.
                    MainBackofficeActivity.beep();
                    shiftToggle();
                    break;
                case R.id.imageButton3:
                    // Backspace drops the last character, so "12." becomes "12". The length test
                    // keeps substring from running on an empty buffer.
                    if (bufferPrice != "" && (bufferPrice.length() > 0)) {
                        bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                    } else {
                        bufferPrice = "";
                    }
                    reloadCashdeskCalc();
                    break;
                // Clear empties the buffer and the display shows 0 again.
                case R.id.cashdesk_amountclear:
                    MainBackofficeActivity.beep();
                    clear();
                    break;
            }
        }
    };

    /**
     * The raw text typed on the keypad, made only of digits and points. Empty means nothing was
     * typed, and shiftToggle then sends 0.
     */
    private String bufferPrice = "";

    /**
     * Inflates the layout and looks up an open shift to choose the headline, the subheadline and
     * the main button label. It then wires every keypad button to calcHandler. The amount display
     * is left as the layout defines it until the first key press.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_shifts, container, false);
        setHasOptionsMenu(true);

        // executeSingle gives one matching row or null, so a null here means no shift is open.
        Shifts openShift = new Select()
                .from(Shifts.class)
                .where("endTime=?", 0)
                .executeSingle();

        TextView headline = (TextView) rootView.findViewById(R.id.headline);
        TextView subheadline = (TextView) rootView.findViewById(R.id.subheadline);
        Button cashdesk_calc_add = (Button) rootView.findViewById(R.id.cashdesk_calc_add);
        if (openShift == null) {
            // Směna uzavřena
            headline.setText("Směna uzavřena");
            subheadline.setText("Otevřete zadáním částky v pokladní zásuvce.");
            cashdesk_calc_add.setText("Otevřít směnu");
        } else {
            // Směna otevřena
            // The pattern puts day and month first, then the year after a space, then hours and
            // minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy HH:mm");
            // startTime holds epoch milliseconds, taken from System.currentTimeMillis when the
            // shift was opened in shiftToggle.
            Date resultdate = new Date(openShift.getStartTime());
            headline.setText("Směna otevřena");
            subheadline.setText("Otevřena od " + sdf.format(resultdate));
            cashdesk_calc_add.setText("Ukončit směnu");
        }

        // Init Buttons
        Button cashdesk_calc_0 = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        cashdesk_calc_0.setOnClickListener(calcHandler);
        Button cashdesk_calc_1 = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        cashdesk_calc_1.setOnClickListener(calcHandler);
        Button cashdesk_calc_2 = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        cashdesk_calc_2.setOnClickListener(calcHandler);
        Button cashdesk_calc_3 = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        cashdesk_calc_3.setOnClickListener(calcHandler);
        Button cashdesk_calc_4 = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        cashdesk_calc_4.setOnClickListener(calcHandler);
        Button cashdesk_calc_5 = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        cashdesk_calc_5.setOnClickListener(calcHandler);
        Button cashdesk_calc_6 = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        cashdesk_calc_6.setOnClickListener(calcHandler);
        Button cashdesk_calc_7 = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        cashdesk_calc_7.setOnClickListener(calcHandler);
        Button cashdesk_calc_8 = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        cashdesk_calc_8.setOnClickListener(calcHandler);
        Button cashdesk_calc_9 = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        cashdesk_calc_9.setOnClickListener(calcHandler);
        Button cashdesk_calc_point = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        cashdesk_calc_point.setOnClickListener(calcHandler);
        // The backspace view is looked up as imageButton3 and cast to Button.
        Button cashdesk_calc_back = (Button) rootView.findViewById(R.id.imageButton3);
        cashdesk_calc_back.setOnClickListener(calcHandler);
        Button cashdesk_amountclear = (Button) rootView.findViewById(R.id.cashdesk_amountclear);
        cashdesk_amountclear.setOnClickListener(calcHandler);
        cashdesk_calc_add.setOnClickListener(calcHandler);
        return rootView;
    }

    /**
     * Appends with no length limit. The caller redraws the display afterwards.
     */
    private void addCashdeskCalcNumber(String number) {

        bufferPrice = (bufferPrice + number);
    }

    private void clear() {
        bufferPrice = "";
        reloadCashdeskCalc();
    }

    /**
     * Redraws the amount with the currency string from resources. An empty buffer shows "0 " plus
     * the currency, and "12.5" shows "12.5 " plus the currency. It needs rootView from
     * onCreateView and an attached activity.
     */
    private void reloadCashdeskCalc() {

        TextView cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);

        if (bufferPrice.isEmpty()) {
            bufferPrice = "";
            cashdesk_calc_amount.setText("0 " + getActivity().getResources().getString(R.string.var_currency));
        } else {
            cashdesk_calc_amount.setText(bufferPrice + " " + getActivity().getResources().getString(R.string.var_currency));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the host's options menu while this fragment adds its menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the buffer, builds the JSON body and looks up the open shift again at click time to
     * choose shiftOpen or shiftClose. The local database and currentShift change only in the
     * success branch of the callback, so a failed request leaves the shift state as it was.
     */
    private void shiftToggle() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The token is null if none was ever stored, and it is passed on as it is.
        String auth_token = prefs.getString("pref_auth_token", null);

        // Empty text is sent as 0: "12.5" gives 12.5 and "" gives 0, while "1.2.3" is refused.
        double amount = 0;
        try {
            amount = Double.parseDouble(bufferPrice);
        } catch (NumberFormatException e) {
            if (!bufferPrice.isEmpty()) {
                new MaterialDialog.Builder(getActivity())
                        .title("Chybná částka")
                        .content(bufferPrice)
                        .positiveText("Ok")
                        .show();
                // With an unparseable amount the dialog shows the typed text and no request is
                // sent.
                return;
            }
        }

        JsonObject json = new JsonObject();
        json.addProperty("amount", amount);
        if (MainBackofficeActivity.loggedEmployee != null) {
            // employee_id is sent only when an employee is logged in, and it uses that employee's
            // cloud id.
            json.addProperty("employee_id", MainBackofficeActivity.loggedEmployee.getCloudId());
        }
        // One timestamp is used for both the "time" field and the local start or end time, so the
        // server and the local row agree.
        final long milis = System.currentTimeMillis();
        // Formats in the device's default time zone as year-month-day and 24-hour time with
        // seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date resultdate = new Date(milis);
        json.addProperty("time", sdf.format(resultdate));
        SmableAPI mApiService = Base.getInterfaceService();


        // final so the callback can tell an open from a close and update this same row.
        final Shifts openShift = new Select()
                .from(Shifts.class)
                .where("endTime=?", 0)
                .executeSingle();

        Call<JsonObject> mService;
        if (openShift == null) {
            // OTEVIRAME SMĚNU
            mService = mApiService.shiftOpen(auth_token, json);

        } else {

            // Uzavíráme směnu
            mService = mApiService.shiftClose(auth_token, json);

        }

        // amount is assigned inside the try, so the anonymous callback needs this final copy.
        final double finalAmount = amount;
        // The request runs asynchronously. Retrofit on Android delivers the callback on the main
        // thread, so the UI can be touched there.
        mService.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Connect Success

                try {

                    // body() is null for a non-2xx response. The following get calls then throw
                    // NullPointerException, which the catch below shows as a server error. A reply
                    // without "err" or "id" ends the same way.
                    JsonObject body = response.body();

                    Bundle bundle = new Bundle();

                    // err 0 means success, and any other value is an error reported by the server.
                    if (body.get("err").getAsInt() == 0) {
                        // Success

                        if (openShift == null) {

                            shift = new Shifts();

                            // The server's "id" becomes the cloud id, and that is what is passed
                            // on as "shift_id".
                            shift.setCloudId(body.get("id").getAsLong());
                            shift.setAmountOnOpen(finalAmount);
                            shift.setEmployee_open(MainBackofficeActivity.loggedEmployee);
                            shift.setStartTime(milis);
                            shift.save();

                            bundle.putLong("shift_id", shift.getCloudId());
                            // Other screens read the open shift through this static field.
                            MainBackofficeActivity.currentShift = shift;

                        } else {

                            // Setting endTime to the nonzero milis closes the shift locally, so
                            // later "endTime=0" queries find none.
                            openShift.setEmployee_close(MainBackofficeActivity.loggedEmployee);
                            openShift.setAmountOnClose(finalAmount);
                            openShift.setEndTime(milis);
                            openShift.save();

                            bundle.putLong("shift_id", openShift.getCloudId());
                            MainBackofficeActivity.currentShift = null;

                        }

                        // After both opening and closing, the screen switches to the sales
                        // fragment and passes the shift's cloud id as "shift_id", unless it
                        // was left before the answer.
                        if (!isAdded()) {
                            return;
                        }
                        salesFragment mFrag = new salesFragment();
                        mFrag.setArguments(bundle);

                        // replace swaps the fragment in frame_container for the sales fragment,
                        // tagged "salesFragment".
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.frame_container, mFrag, "salesFragment");
                        ft.commit();


                    } else if (isAdded()) {
                        // Error reported by the server
                        new MaterialDialog.Builder(getActivity())
                                .title("Otevření směny")
                                .content("Nastala chyba. Chyba: " + body.get("msg"))
                                .positiveText("Ok")
                                .show();
                    }


                } catch (NullPointerException e) {
                    // Chyba v serveru
                    if (!isAdded()) {
                        return;
                    }
                    // Covers a null body and missing fields in the reply. The local state is
                    // unchanged.
                    new MaterialDialog.Builder(getActivity())
                            .title("Chyba serveru")
                            .content("Omlouváme se, zkuste to později.")
                            .positiveText("Ok")
                            .show();
                }

            }

            // Called for network errors and for replies that cannot be converted. No local row or
            // currentShift is changed.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Connect Error
                call.cancel();
                // After detaching, getActivity returns null, so a dialog cannot be built.
                if (!isAdded()) {
                    return;
                }

                new MaterialDialog.Builder(getActivity())
                        .title("Chyba serveru")
                        .content("Omlouváme se, zkuste to později, máte zapnutý internet?")
                        .positiveText("Ok")
                        .show();
            }
        });

    }
}
