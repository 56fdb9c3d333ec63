/*
 * Shows a sales report for a chosen time range and prints it on a receipt printer. onCreateView
 * sets the range to the current day, looks up an optional shift from the fragment arguments and
 * starts GetReport. GetReport posts the range, plus the shift id when there is one, to the backend
 * and stores the JSON reply in data. When the task ends and the fragment is still alive, initData
 * fills the static report, payments and taxes lists and their list views from data. Menu items
 * open date and time range pickers, whose callbacks move rangeStart and rangeEnd and reload, or
 * they reload or print. print renders either raw command bytes sent over Bluetooth or a network
 * stream, or an Epson ePOS Builder job, so it depends on data and on the lists initData last
 * filled.
 */
package com.pelvizo.libs.pos2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.github.mikephil.charting.charts.LineChart;
import com.pelvizo.libs.pos2.adapter.ListViewAdapterSales;
import com.pelvizo.libs.pos2.adapter.RevenuesTaxesListAdapter;
import com.pelvizo.libs.pos2.bluetoothlab.BluetoothHelper;
import com.pelvizo.libs.pos2.models.Report;
import com.pelvizo.libs.pos2.models.Shifts;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the report range and receives the picker callbacks. onDateSet and onTimeSet
 * change rangeStart and rangeEnd and then fetch the report again.
 */
public class salesFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    // Context
    public static Context context;
    // Views
    static View rootView = null;
    // Data sets
    static ArrayList<Report> report = new ArrayList<Report>();
    /**
     * payments and taxes are static, so every instance of this fragment shares them. initData
     * clears and refills them, and print reads them for its per-payment and per-tax lines, so a
     * print shows whatever the last successful load put there.
     */
    static ArrayList<Report> payments = new ArrayList<Report>();
    static ArrayList<Report> taxes = new ArrayList<Report>();
    static ListView revenuesPaymentsListview;
    static ListViewAdapterSales revenuesPaymentsListAdapter;
    SharedPreferences preferences;
    static ListView revenuesTaxesListview;
    static RevenuesTaxesListAdapter revenuesTaxesListAdapter;
    private static final String SETTINGS = null;
    /**
     * Set in onDestroy and checked in GetReport.onPostExecute, so a reply that arrives after the
     * fragment is gone does not touch its views.
     */
    private boolean isDestroyed = false; //boolean to know if destroyed
    boolean scaleIsConnected = false;
    JSONParser jParser = new JSONParser();
    String printer_connectivity = null;
    String printer_model = null;
    int printer_devtype = 0;
    /**
     * Today's date as "yyyy-MM-dd", set once in onCreateView and not changed when the range
     * changes.
     */
    public String date = null;
    /**
     * rangeStart and rangeEnd hold the selected range. Their millisecond values are copied into
     * dateSqlStart and dateSqlEnd after every change. The date and time pickers each overwrite
     * only their own fields, so a date pick keeps the chosen times and a time pick keeps the
     * chosen days.
     */
    Calendar rangeStart = Calendar.getInstance();
    Calendar rangeEnd = Calendar.getInstance();
    /**
     * Epoch milliseconds of the range bounds. They are what GetReport sends and what the printed
     * "Report:" line shows, so they must be updated after each change to the calendars.
     */
    public long dateSqlStart;
    public long dateSqlEnd;
    /**
     * Shift row loaded from the fragment arguments. When it is non-null, its cloud id narrows the
     * report request.
     */
    Shifts currentShift=null;
    /**
     * Last JSON reply from GetReport. It is written on the background thread and read on the UI
     * thread by initData and print. A request that yields null clears it, and the print menu item
     * then does nothing until a later load succeeds.
     */
    JSONObject data=null;
    private LineChart chart;

    public salesFragment() {

    }

    /**
     * Builds the view, loads the printer preferences, sets the range to the whole current day,
     * binds the optional shift and starts the first report load. It returns the inflated view at
     * once, and the lists are filled later by GetReport.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.sales_fragment,
                container, false);

        // Prepare menu action
        setHasOptionsMenu(true);

        // Load shared preferences
        SharedPreferences settings = getActivity().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Printer address, model and device type are read here. Printing itself takes its printer
        // from MainBackofficeActivity.invoicePrinter.
        this.printer_connectivity = settings.getString("printer_address", null);
        this.printer_model = settings.getString("printer_model", null);
        this.printer_devtype = settings.getInt("printer_devtype", 0);

        // hide keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //get date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date = sdf.format(new Date());

        dateSqlStart = System.currentTimeMillis();
        dateSqlEnd = System.currentTimeMillis();

        // One timestamp seeds both calendars, so start and end fall on the same day before their
        // time fields are overwritten.
        Timestamp time = new Timestamp(dateSqlStart);

        // start date
        rangeStart.setTime(time);
        // Start of day: for a load at 14:37:12.500 this gives 00:00:00.000 of the same day.
        rangeStart.set(Calendar.HOUR_OF_DAY, 0);
        rangeStart.set(Calendar.MINUTE, 0);
        rangeStart.set(Calendar.SECOND, 0);
        rangeStart.set(Calendar.MILLISECOND, 0);

        // end date
        rangeEnd.setTime(time);
        // End of day: hour 23, minute 59, second 59 and millisecond field 59 of the same day.
        rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
        rangeEnd.set(Calendar.MINUTE, 59);
        rangeEnd.set(Calendar.SECOND, 59);
        rangeEnd.set(Calendar.MILLISECOND, 59);

        // set values to timestamps
        dateSqlStart = rangeStart.getTimeInMillis();
        // Both bounds are now in milliseconds, and they become the "start" and "end" parameters of
        // the first request.
        dateSqlEnd = rangeEnd.getTimeInMillis();

        // Load the selected shift
        Bundle bundle = this.getArguments();
        // Without arguments currentShift stays null and the request covers every shift in the
        // range.
        if (bundle != null) {
           currentShift = new Select().from(Shifts.class).where("cloudId=?", bundle.getLong("shift_id")).executeSingle();

        };

        // Only a warning toast asks the user to check the connection. The report task below is
        // started whether or not the device is online.
        if(!isOnline()){
            Toast.makeText(getActivity(), "Zkontrolujte prosím připojení k síti a zkuste to znovu.", Toast.LENGTH_LONG).show();
        }

        // load report
        new GetReport().execute();

        return rootView;
    }

    /**
     * Turns data into the three lists and their views. GetReport.onPostExecute calls it only when
     * data is non-null and the fragment is not destroyed, and print later reads the payments and
     * taxes it fills.
     */
    public void initData(){
        // clear data
        report.clear();
        // Clearing first keeps repeated loads from appending to the previous result, because the
        // lists are static and survive between calls.
        payments.clear();
        taxes.clear();

        // The summary reads the keys in order, so a missing "tax" leaves report empty and the text
        // views unchanged. A missing "total_collected" keeps only the tax row, and a missing
        // "transactions" leaves that count unchanged.
        try {
            // init daily statictics
            report.add(new Report(getActivity().getResources().getString(R.string.tax),data.getDouble("tax")));
            report.add(new Report("Obrat DPH",data.getDouble("total_collected")));
            TextView text = (TextView)rootView.findViewById(R.id.net_sales);
            text.setText(String.valueOf(data.getDouble("total_collected")));
            text = (TextView)rootView.findViewById(R.id.transactions);
            text.setText(String.valueOf(data.getInt("transactions")));
        } catch (JSONException e) { e.printStackTrace(); } // nemusi se poslat

        // Payments types
        JSONArray paymentsArr=data.optJSONArray("payments");
        // optJSONArray returns null when "payments" is absent or not an array, and then the
        // payments list stays empty.
        if(paymentsArr!=null) {
            for (int i = 0; i < paymentsArr.length(); i++) {
                // Each element is parsed in its own try, so an entry lacking "name" or "collected"
                // is skipped and the rest are still added.
                try {
                    JSONObject c = paymentsArr.getJSONObject(i);
                    payments.add( new Report(c.getString("name"),c.getDouble("collected")));
                } catch (JSONException e) { e.printStackTrace(); } // nemusi se poslat
            }
        }

        // Taxes
        JSONArray taxesArr=data.optJSONArray("taxes");
        // Taxes follow the same rules as payments: an absent array leaves the list empty and a
        // malformed entry is skipped on its own.
        if(taxesArr!=null) {
            for (int i = 0; i < taxesArr.length(); i++) {
                try {
                    JSONObject c = taxesArr.getJSONObject(i);
                    taxes.add( new Report(c.getString("name"),c.getDouble("collected")));
                } catch (JSONException e) { e.printStackTrace(); } // nemusi se poslat
            }
        }
        //setting listview adapter
        ListView revenuesListview = (ListView) rootView.findViewById(R.id.listViewReport);
        // A new adapter is built over each list on every load, and setAdapter replaces whatever
        // the view showed before.
        ListViewAdapterSales reportAdapter = new ListViewAdapterSales(getActivity(), R.layout.listview_doubleline, report);
        reportAdapter.notifyDataSetChanged();
        revenuesListview.setAdapter(reportAdapter);

        ListView revenuesPaymentsListview = (ListView) rootView.findViewById(R.id.listviewPayments);
        ListViewAdapterSales paymentsAdapter = new ListViewAdapterSales(getActivity(), R.layout.listview_doubleline, payments);
        paymentsAdapter.notifyDataSetChanged();
        revenuesPaymentsListview.setAdapter(paymentsAdapter);

        // The taxes list uses the same adapter class and row layout as the other two lists.
        ListView revenuesTaxesListview = (ListView) rootView.findViewById(R.id.listviewTaxes);
        ListViewAdapterSales taxesAdapter = new ListViewAdapterSales(getActivity(), R.layout.listview_doubleline, taxes);
        taxesAdapter.notifyDataSetChanged();
        revenuesTaxesListview.setAdapter(taxesAdapter);
    }

    /**
     * Clearing the menu before inflating keeps entries added earlier from appearing twice next to
     * this fragment's report actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear previous menu
        menu.clear();
        // Inflate menu
        inflater.inflate(R.menu.menu_day_sale,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dispatches the report menu. Both pickers call back into this fragment, print runs only when
     * a reply is loaded, and sync reloads only when online. Other items go to the superclass,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.daterange:
                // The range picker opens on rangeStart's day. Month is passed straight from
                // Calendar.MONTH, which is zero-based.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        this,
                        rangeStart.get(Calendar.YEAR),
                        rangeStart.get(Calendar.MONTH),
                        rangeStart.get(Calendar.DAY_OF_MONTH) );
                dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
                break;
            case R.id.timerange:
                // Opens on rangeStart's hour and minute. The true argument requests the 24-hour
                // mode of the picker.
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        this,
                        rangeStart.get(Calendar.HOUR_OF_DAY),
                        rangeStart.get(Calendar.MINUTE),
                        true);
                tpd.show(getActivity().getFragmentManager(), "Timepickerdialog");
                break;
            case R.id.print:
                // Guarding on data keeps print from reading a reply that was never loaded or whose
                // last request returned null.
                if(data!=null){
                    print();
                }
                break;
            case R.id.sync:
                // When offline the sync item does nothing, and unlike onCreateView it shows no
                // toast.
                if(isOnline()) {
                    new GetReport().execute();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * True only when an active network exists and is connected or still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    /**
     * Appends spaces until the length is one past the target. For "abc" and 5 the loop runs for i
     * = 3, 4 and 5, giving "abc" plus three spaces, six characters. Callers then take substring(0,
     * length), so the field is exactly length characters wide, and longer input is cut by that
     * substring.
     */
    private static String fixedLengthString(String string, int length) {
        for (int i = string.length();i<=length;i++) {
            string = string+" ";
        }
        return string;
    }

    /**
     * Copies the ticket header preferences into Base's static fields on every call, so edited
     * settings apply to the next print. It then renders the report for
     * MainBackofficeActivity.invoicePrinter and does nothing when that printer is null.
     */
    public void print() {

        // get shared preerences object
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // get parameters
        Base.cPref_ticket_street = preferences.getString("pref_ticket_street", "");
        Base.cPref_ticket_name = preferences.getString("pref_ticket_name", "");
        Base.cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
        Base.cPref_ticket_city = preferences.getString("pref_ticket_city", "");
        Base.cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", "");
        Base.cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
        Base.cPref_ticket_email = preferences.getString("pref_ticket_email", "");
        Base.cPref_ticket_website = preferences.getString("pref_ticket_website", "");
        Base.cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
        Base.cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
        Base.cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");
        Base.cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
        Base.cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
        Base.cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
        Base.cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
        Base.cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);

        // The printer type chooses the renderer: 1 builds raw command bytes and 2 uses the ePOS
        // Builder. Any other type prints nothing.
        if (MainBackofficeActivity.invoicePrinter != null) {
            switch (MainBackofficeActivity.invoicePrinter.getPrinter_type()) {
                case 1: { // raw command bytes
                    // Command buffer which is sent to the printer
                    byte[] bluetoothCommand = new byte[10240];
                    // Each piece is copied into the fixed 10240-byte buffer at
                    // bluetoothCommandLen, and the length is advanced by the piece's size. A
                    // report longer than the buffer makes System.arraycopy throw, and that
                    // exception is not caught here.
                    int bluetoothCommandLen = 0;

                    // Set align center
                    Base bA = new Base();
                    // Base turns the alignment character and the text into printer bytes. Per the
                    // code's own comment, '2' is the centred alignment used for the header.
                    byte[] tmpl1 = bA.setAlign('2');
                    System.arraycopy(tmpl1, 0, bluetoothCommand, bluetoothCommandLen, tmpl1.length);
                    bluetoothCommandLen = bluetoothCommandLen + tmpl1.length;

                    // Print name of company
                    byte[] btmp = bA.getString(Base.cPref_ticket_name + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // Operated by
                    if (!Base.cPref_ticket_operator.equals("")) {
                        btmp = bA.getString(Base.cPref_ticket_operator + "\n");
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    // Address
                    btmp = bA.getString(Base.cPref_ticket_street + ", " + Base.cPref_ticket_city + ", " + Base.cPref_ticket_postcode + "\n");
                    // The address line is always printed as "street, city, postcode". With all
                    // three empty it still prints ", , " and a newline.
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // IČO, DIČ
                    if (!Base.cPref_ticket_ic.equals("")) {
                        btmp = bA.getString("IČO: " + Base.cPref_ticket_ic);
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    if (!Base.cPref_ticket_dic.equals("")) {
                        btmp = bA.getString(", DIČ: " + Base.cPref_ticket_dic);
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    // IČO and DIČ share one line, which this newline always ends. When only DIČ is
                    // set, the line starts with ", DIČ:", and when neither is set the line is
                    // empty.
                    btmp = bA.getString("\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    if (!Base.cPref_ticket_telephone.equals("")) {
                        btmp = bA.getString(Base.cPref_ticket_telephone + "\n");
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    if (!Base.cPref_ticket_website.equals("")) {
                        btmp = bA.getString(Base.cPref_ticket_website + "\n");
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    if (!Base.cPref_ticket_email.equals("")) {
                        btmp = bA.getString(Base.cPref_ticket_email + "\n");
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    // Separator sized to the printer's line width. With 32 characters per line it
                    // is the first 32 dashes. With 60 the 51 dashes are padded with spaces to 61
                    // characters, then cut to 60, leaving 9 trailing spaces.
                    btmp = bA.getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;


                    // The printed range uses the same bounds GetReport sent, in "dd.MM yyyy,
                    // HH:mm". The seconds and milliseconds of the bounds are not shown.
                    SimpleDateFormat formatterRsD = new SimpleDateFormat("dd.MM yyyy, HH:mm");
                    String dateStrClRegFrom = formatterRsD.format(new Date(dateSqlStart));
                    String dateStrClRegTo = formatterRsD.format(new Date(dateSqlEnd));


                    btmp = bA.getString("\n" + "Report: " + dateStrClRegFrom + " - " + dateStrClRegTo + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    btmp = bA.getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // Switches from the centred header alignment to the one used for the label and
                    // value rows below.
                    btmp = bA.setAlign('1');
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // write on paper
                    try {
                        btmp = bA.getString(fixedLengthString("#"+getActivity().getResources().getString(R.string.transactions),(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(data.getInt("transactions")) + "\n"));
                    } catch (JSONException e) {
                        // A reply without "transactions" still prints the row, with 0.
                        btmp = bA.getString(fixedLengthString("#"+getActivity().getResources().getString(R.string.transactions),(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(0) + "\n"));
                    }

                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;


                    // write on paper
                    btmp = bA.setAlign('1');
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    btmp = bA.getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // write on paper

                    try {
                        // Tax row uses the same column layout and prints 0.0 when "tax" is
                        // missing.
                        btmp = bA.getString(fixedLengthString(getActivity().getResources().getString(R.string.tax),(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(data.getDouble("tax")) + "\n"));
                    } catch (JSONException e) {
                        btmp = bA.getString(fixedLengthString(getActivity().getResources().getString(R.string.tax),(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(0.) + "\n"));
                    }
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    try {
                        // Total row is printed under the fixed label "Obrat s DPH" and falls back
                        // to 0.0 when "total_collected" is missing.
                        btmp = bA.getString(fixedLengthString("Obrat s DPH",(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(data.getDouble("total_collected")) + "\n"));
                    }
                    catch (JSONException e) {
                        btmp = bA.getString(fixedLengthString("Obrat s DPH",(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(0.) + "\n"));
                    }
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    // write on paper


                    btmp = bA.getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // Breakdown section comes from the payments list filled by initData, not from
                    // data directly, so it shows exactly the entries that parsed.
                    btmp = bA.getString(getActivity().getResources().getString(R.string.perPayments) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    // write on paper
                    for (int i = 0; i < payments.size(); i++)
                    {

                        // One row per payment type, laid out like the summary rows. An empty list
                        // prints only the heading.
                        btmp = bA.getString((fixedLengthString(payments.get(i).getName(),(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0,(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(payments.get(i).getCollected()) + "\n")));
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    btmp = bA.getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    btmp = bA.getString(getActivity().getResources().getString(R.string.perTaxes) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    // write on paper
                    for (int i = 0; i < taxes.size(); i++)
                    {

                        // Tax rows follow the payments section with the same layout.
                        btmp = bA.getString((fixedLengthString(taxes.get(i).getName(),(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0,(int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)) + " " + String.format("%1$" + ((int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)) + "s", String.valueOf(taxes.get(i).getCollected()) + "\n")));
                        System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                        bluetoothCommandLen = bluetoothCommandLen + btmp.length;
                    }

                    // write on paper
                    btmp = bA.setAlign('2');
                    // Back to centred alignment for the closing separator and the print time.
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // write on paper
                    btmp = bA.getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()) + "\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // print report date and time
                    SimpleDateFormat formatterD = new SimpleDateFormat("dd.MM yyyy, HH:mm");

                    // Print time is the current clock, not the report range. The trailing blank
                    // lines feed paper before the cut.
                    btmp = bA.getString("\n" + getActivity().getResources().getString(R.string.printedAt) + ": " + formatterD.format(new Date()) + "\n\n\n");
                    System.arraycopy(btmp, 0, bluetoothCommand, bluetoothCommandLen, btmp.length);
                    bluetoothCommandLen = bluetoothCommandLen + btmp.length;

                    // Device type picks the link: 1 sends over Bluetooth and 2 writes to the
                    // shared network output stream. Any other value sends no report body.
                    switch (MainBackofficeActivity.invoicePrinter.getDevtype()) {
                        case 1: // bluetooth
                            // Only the filled part of the buffer is sent, trimmed with
                            // Arrays.copyOf to bluetoothCommandLen.
                            BluetoothHelper.instance().sendData(Arrays.copyOf(bluetoothCommand, bluetoothCommandLen));
                            break;
                        case 2: // network
                            try {
                                // Errors writing to the network stream are ignored, so a failed
                                // print gives the user no message.
                                MainBackofficeActivity.mOutputStream.write(bluetoothCommand, 0, bluetoothCommandLen);
                            } catch (Exception e) {
                            }
                            break;
                    }

                    // Cut paper
                    try {
                        // The cut command goes over the printer's link; any failure is ignored.
                        if (MainBackofficeActivity.invoicePrinter.getDevtype() == 1) {
                            BluetoothHelper.instance().sendData(bA.CutPaper());
                        } else {
                            MainBackofficeActivity.mOutputStream.write(bA.CutPaper());
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                // ePOS path: the same report is built as Builder text commands with fixed column
                // widths instead of the configured characters per line.
                case 2: //ePOS
                    // The status and battery arrays receive printer state from sendData or from an
                    // EposException. print does not read them afterwards.
                    int[] status = new int[1];
                    int[] battery = new int[1];

                    status[0] = 0;
                    battery[0] = 0;

                    try {
                        // The Builder is created for the configured printer model with the
                        // MODEL_ANK character set and the activity as its context.
                        Builder builder = new Builder(MainBackofficeActivity.invoicePrinter.getPrinter_model(), Builder.MODEL_ANK, getActivity());
                        builder.addTextAlign(Builder.ALIGN_CENTER);
                        builder.addText(Base.cPref_ticket_name+"\n");
                        if (!Base.cPref_ticket_operator.equals("")) {
                            builder.addText(Base.cPref_ticket_operator+"\n");
                        }
                        builder.addText(Base.cPref_ticket_street + ", " +Base.cPref_ticket_city+", "+Base.cPref_ticket_postcode+"\n");
                        // As in the raw-byte branch, the line of IČO and DIČ ends on its own.
                        if (!Base.cPref_ticket_ic.equals("")) {
                            builder.addText("IČO: "+Base.cPref_ticket_ic);
                        }
                        if (!Base.cPref_ticket_dic.equals("")) {
                            builder.addText(", DIČ: "+Base.cPref_ticket_dic);
                        }
                        builder.addText("\n");
                        if (!Base.cPref_ticket_telephone.equals("")) {
                            builder.addText(Base.cPref_ticket_telephone+"\n");
                        }
                        if (!Base.cPref_ticket_website.equals("")) {
                            builder.addText(Base.cPref_ticket_website+"\n");
                        }
                        if (!Base.cPref_ticket_email.equals("")) {
                            builder.addText(Base.cPref_ticket_email+"\n");
                        }


                        SimpleDateFormat formatterD = new SimpleDateFormat("dd.MM yyyy, HH:mm");
                        String dateStrClRegFrom = formatterD.format(new Date(dateSqlStart));
                        String dateStrClRegTo = formatterD.format(new Date(dateSqlEnd));

                        // Separators here are a fixed 48 dashes, matching the 35 + 1 + 12 columns
                        // of the rows below.
                        builder.addText("------------------------------------------------\n");
                        builder.addText("\n" + "Report: " + dateStrClRegFrom + " - " + dateStrClRegTo + "\n");
                        builder.addText("------------------------------------------------\n");
                        try {
                            // Fixed columns: the label is padded and cut to 35 characters,
                            // followed by one space and the value right-aligned in 12, 48
                            // characters in all. A missing key prints 0, as in the raw path.
                            builder.addText(fixedLengthString("#"+getActivity().getResources().getString(R.string.transactions),35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(data.getInt("transactions"))) + "\n");
                        } catch (JSONException e) {
                            builder.addText(fixedLengthString("#"+getActivity().getResources().getString(R.string.transactions),35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(0)) + "\n");
                        }
                        builder.addText("------------------------------------------------\n");
                        try {
                            builder.addText(fixedLengthString(getActivity().getResources().getString(R.string.tax),35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(data.getDouble("tax"))) + "\n");
                        } catch (JSONException e) {
                            builder.addText(fixedLengthString(getActivity().getResources().getString(R.string.tax),35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(0.)) + "\n");
                        }
                        try {
                            builder.addText(fixedLengthString("Obrat s DPH",35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(data.getDouble("total_collected"))) + "\n");
                        } catch (JSONException e) {
                            builder.addText(fixedLengthString("Obrat s DPH",35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(0.)) + "\n");
                        }


                        builder.addText("------------------------------------------------\n");

                        //  print payments types
                        builder.addText(getActivity().getResources().getString(R.string.perPayments) + "\n");
                        for (int i = 0; i < payments.size(); i++) {
                            // In these rows the newline sits inside the 12-character field, so the
                            // value ends one column earlier than in the transactions and tax rows.
                            builder.addText(fixedLengthString(payments.get(i).getName(), 35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(payments.get(i).getCollected()) + "\n"));
                        }

                        //  print taxes
                        builder.addText("------------------------------------------------\n");
                        builder.addText(getActivity().getResources().getString(R.string.perTaxes) + "\n");
                        for (int i = 0; i < taxes.size(); i++) {
                            builder.addText(fixedLengthString(taxes.get(i).getName(), 35).substring(0, 35) + " " + String.format("%1$12s", String.valueOf(taxes.get(i).getCollected()) + "\n"));
                        }
                        // Centres the closing separator and the printed-at line.
                        builder.addTextAlign(Builder.ALIGN_CENTER);
                        builder.addText("------------------------------------------------\n");

                        // print report date and time
                        SimpleDateFormat formatterDe = new SimpleDateFormat("dd.MM yyyy, HH:mm");
                        builder.addText("\n" + getActivity().getResources().getString(R.string.printedAt) + ": " + formatterDe.format(new Date()) + "\n");
                        // Adds line spacing, then a cut with paper feed, as the last commands of
                        // the job.
                        builder.addTextLineSpace(100);
                        builder.addCut(Builder.CUT_FEED);
                        // Sends the finished job with 10000 as the timeout argument, and the
                        // printer status is written into status[0]. The buffer is cleared only
                        // after a send that does not throw.
                        MainBackofficeActivity.printer.sendData(builder, 10000, status);
                        builder.clearCommandBuffer();
                    } catch (EposException e) {
                        // On an ePOS failure the printer and battery status are copied into the
                        // local arrays. No message is shown and nothing is retried.
                        e.getErrorStatus();
                        status[0] = e.getPrinterStatus();
                        battery[0] = e.getBatteryStatus();
                    } catch (NullPointerException e) {
                    }


                    break;
            }
        }

    }

    /**
     * Finds an open range picker by the tag that onOptionsItemSelected used and makes this
     * fragment its listener again. When no such dialog is showing, nothing happens.
     */
    public void getDate() {
        DatePickerDialog dpd = (DatePickerDialog) getActivity()
                .getFragmentManager().findFragmentByTag("Datepickerdialog");
        if (dpd != null) {
            dpd.setOnDateSetListener(this);
        }
    }

    /**
     * After this, a GetReport still running finishes without calling initData.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    /**
     * Replaces only the year, month and day of both bounds, keeping their times. From a fresh
     * start of 00:00:00–23:59:59, choosing day 1 to day 3 gives day 1 at 00:00:00 through day 3 at
     * 23:59:59, and the report is fetched again.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        rangeStart.set(Calendar.YEAR, year);
        rangeStart.set(Calendar.MONTH, monthOfYear);
        rangeStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        rangeEnd.set(Calendar.YEAR, yearEnd);
        rangeEnd.set(Calendar.MONTH, monthOfYearEnd);
        rangeEnd.set(Calendar.DAY_OF_MONTH, dayOfMonthEnd);

        // set values to timestamps
        dateSqlStart = rangeStart.getTimeInMillis();
        // The bounds are set from the picked values as they are. An end date before the start date
        // is sent unchanged.
        dateSqlEnd = rangeEnd.getTimeInMillis();
        new GetReport().execute();


    }

    /**
     * Replaces only the hour and minute and zeroes the milliseconds, leaving the seconds as they
     * were. Choosing 08:00–16:30 after onCreateView gives 08:00:00.000 to 16:30:59.000, and the
     * report is fetched again.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd) {
        rangeStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
        rangeStart.set(Calendar.MINUTE, minute);
        rangeStart.set(Calendar.MILLISECOND, 0);
        rangeEnd.set(Calendar.HOUR_OF_DAY, hourOfDayEnd);
        rangeEnd.set(Calendar.MINUTE, minuteEnd);
        rangeEnd.set(Calendar.MILLISECOND, 0);
        dateSqlStart = rangeStart.getTimeInMillis();
        dateSqlEnd = rangeEnd.getTimeInMillis();
        new GetReport().execute();
    }

    /**
     * Loads the report for the current range off the UI thread. It hides the content behind a
     * progress bar, posts the request, then restores the views and fills the lists when the
     * fragment is still alive.
     */
    class GetReport extends AsyncTask<String, String, String> {

        /**
         * Shows the spinner and hides the report until the reply arrives. It uses the static
         * rootView, the view created most recently.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rootView.findViewById(R.id.progressBar4).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sales_fragment).setVisibility(View.GONE);
        }
        /**
         * Builds the POST parameters from the current bounds and stores the parser's result in
         * data. The return value is always null, and onPostExecute reads data instead.
         */
        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.clear();
            // Bounds are sent as local time without a zone and without milliseconds, for example 2
            // hours 5 minutes after midnight becomes "…T02:05:00".
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            params.add(new BasicNameValuePair("start", fmt.format(new Date(dateSqlStart))));
            params.add(new BasicNameValuePair("end", fmt.format(new Date(dateSqlEnd))));
            // The shift id narrows the report to that shift within the range.
            if( currentShift!=null ){
                params.add(new BasicNameValuePair("shiftId", String.valueOf(currentShift.getCloudId())));
            }
            // The reply replaces data even when it is null, which disables printing until a later
            // request succeeds.
            data = jParser.makeHttpRequest("https://backoffice.example/android/json/34/getreport/", "POST", params);

            return null;
        }

        /**
         * Always restores the views, so the spinner never stays up after a request, even a failed
         * one.
         */
        @Override
        protected void onPostExecute(String result) {
            rootView.findViewById(R.id.progressBar4).setVisibility(View.GONE);
            rootView.findViewById(R.id.sales_fragment).setVisibility(View.VISIBLE);
            // A null reply or a destroyed fragment skips initData, so the lists keep their
            // previous content.
            if ( data != null && !isDestroyed ){
                // init according callback
                initData();
            }

        }
    }
}
