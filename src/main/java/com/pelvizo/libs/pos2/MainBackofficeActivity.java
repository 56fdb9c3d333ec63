/*
 * onCreate wires the toolbar and drawer, copies preference flags and the open shift into static
 * fields, looks up the active printer for each of three roles and opens the devices they use, then
 * shows the sale fragment. The static fields let fragments and print code reach this state without
 * holding the activity. onResume restores the logged employee or sends the user to the PIN keypad.
 * Drawer items either replace the fragment in frame_container or start another activity. The
 * static helpers act only on what onCreate set up: they beep, read the USB scale and refresh the
 * drawer header.
 */
package com.pelvizo.libs.pos2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.pelvizo.libs.pos2.bluetoothlab.BluetoothHelper;
import com.pelvizo.libs.pos2.demo_d_on_longpress.DragOnLongPressExampleActivity;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Shifts;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The main screen: a navigation drawer and the screen fragments in frame_container. It holds the
 * state that the screens and the print tasks share.
 */
public class MainBackofficeActivity extends Base implements NavigationView.OnNavigationItemSelectedListener {

    public static Orders order;
    public static Employees loggedEmployee;
    public static Shifts currentShift;
    public static Printers invoicePrinter;
    public static Printers kitchenPrinter;
    public static Printers barPrinter;
    /**
     * Epson ePOS printer opened in onCreate when the invoice printer has type 2; otherwise it
     * stays as it was, or null.
     */
    public static Print printer;
    /**
     * Raw byte stream to the built-in printer of a Citaq terminal; null on other terminals or when
     * opening the port failed.
     */
    public static OutputStream mOutputStream;
    /**
     * The first FTDI USB device found at onCreate, read as the scale; null when none was attached.
     */
    public static FT_Device ftDev;
    public static boolean pref_open_cash_drawer;
    public static boolean pref_activate_coupon;
    public static String auth_token;
    public static boolean IS_INIT_CASHDESK_CALC_ON_START;
    public static String IS_INIT_DEF_CASHDESK_CALC_NAME;
    private static boolean pref_beep_on;
    /**
     * Created on the first beep and then kept for the process.
     */
    private static ToneGenerator toneGenerator;
    /**
     * The live activity, so that static initDrawer can reach its views.
     */
    private static MainBackofficeActivity instance;

    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_backoffice);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.navigation)).setNavigationItemSelectedListener(this);
        // Set before anything else so the static helpers can already see this activity.
        instance = this;

        // Preferences are read only here, so a setting changed later applies once the activity is
        // created again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        pref_open_cash_drawer = prefs.getBoolean("pref_open_cash_drawer", false);
        pref_activate_coupon = prefs.getBoolean("pref_activate_coupon", false);
        pref_beep_on = prefs.getBoolean("pref_beep_on", false);
        IS_INIT_CASHDESK_CALC_ON_START = prefs.getBoolean("pref_default_calc", false);
        IS_INIT_DEF_CASHDESK_CALC_NAME = prefs.getString("pref_default_calc_name", "");
        auth_token = prefs.getString("pref_auth_token", null);
        cPref_use_shifts = prefs.getBoolean("pref_use_shifts", false);
        // An endTime of 0 marks a shift still open; when no shift is open, currentShift is null.
        currentShift = new Select().from(Shifts.class).where("endTime = ?", 0).executeSingle();

        // The clip_to values 1, 2 and 3 pick the printers kept as invoicePrinter, kitchenPrinter
        // and barPrinter; any of them may be null.
        invoicePrinter = activePrinter(1);
        kitchenPrinter = activePrinter(2);
        barPrinter = activePrinter(3);
        // Only an invoice printer of type 2 goes through the Epson SDK. Its saved device type and
        // name are passed, followed by fixed values.
        if (invoicePrinter != null && invoicePrinter.getPrinter_type() == 2) {
            Print print = new Print(this);
            try {
                print.openPrinter(invoicePrinter.getDevtype(), invoicePrinter.getDevice_name(), 1, -2, -2);
                // Assigned only after openPrinter returns, so a failed open leaves printer
                // unchanged.
                printer = print;
            } catch (EposException e) {
                DLog.e("MainBackofficeActivity", e.toString());
            }
        }
        // A Bluetooth printer takes the raw prints through BluetoothHelper's one connection: the
        // receipt printer's, else the kitchen printer's, else the bar printer's.
        for (Printers role : new Printers[]{invoicePrinter, kitchenPrinter, barPrinter}) {
            // A role qualifies when it is not type 2 and has devtype 1. The break follows the
            // first qualifying role even if its address matches no paired device; in that case
            // nothing connects and the later roles are not tried.
            if (role != null && role.getPrinter_type() != 2 && role.getDevtype() == 1) {
                for (BluetoothDevice device : BluetoothHelper.instance().getPairedDevices()) {
                    if (device.getAddress().equals(role.getMac_adress())) {
                        // Each matching address replaces the connection that BluetoothHelper
                        // keeps.
                        BluetoothHelper.instance().connectTo(device);
                    }
                }
                break;
            }
        }
        // The built-in printer of a Citaq terminal is its serial port.
        if (Build.MANUFACTURER.trim().equals("citaq") && mOutputStream == null) {
            try {
                // mOutputStream outlives this activity, so the null check above opens the port
                // only once per process.
                mOutputStream = new FileOutputStream("/dev/ttyS1");
            } catch (IOException e) {
                DLog.e("MainBackofficeActivity", e.toString());
            }
        }
        D2xxManager d2xx = D2xxManager.getInstance(this);
        // Only the first FTDI device is opened, and only if one is attached now; a scale plugged
        // in later is seen only when onCreate runs again.
        if (d2xx.createDeviceInfoList(this) > 0) {
            ftDev = d2xx.openByIndex(this, 0);
        }
        // The sale screen is the first screen.
        if (savedInstanceState == null) {
            // With a saved state the fragment manager restores the shown fragment itself, so
            // adding one here would create a duplicate.
            show(new CashdeskFragment());
        }
    }

    private static Printers activePrinter(int role) {
        // The active printer whose clip_to equals role, or null; if several match, executeSingle
        // returns only one of them.
        return new Select().from(Printers.class).where("active = ?", true).where("clip_to = ?", role).executeSingle();
    }

    /**
     * With no employee logged in, the one logged in through the PIN keypad (MainActivity); with
     * none, the keypad opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (loggedEmployee == null) {
            // The id saved by the PIN keypad is matched against cloudId; the default -1 finds no
            // one unless an employee has cloudId -1.
            long employeeId = PreferenceManager.getDefaultSharedPreferences(this).getLong("pref_employee_id", -1);
            loggedEmployee = new Select().from(Employees.class).where("cloudId = ?", employeeId).executeSingle();
        }
        if (loggedEmployee == null) {
            // This activity stays below the keypad; returning to it runs onResume and this check
            // again.
            startActivity(new Intent(this, MainActivity.class));
        } else {
            // The header is refreshed on every resume so it names whoever logged in last.
            initDrawer();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so destroying an older instance does not wipe a
        // newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes for every item, including the ones that leave this activity.
        drawer.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_sale:
                show(new CashdeskFragment(), item);
                return true;
            case R.id.nav_transactions:
                show(new TransactionFragment(), item);
                return true;
            case R.id.nav_shifts:
                show(new ShiftsFragment(), item);
                return true;
            case R.id.nav_sales:
                show(new salesFragment(), item);
                return true;
            case R.id.nav_payinpayout:
                show(new PayinPayoutFragment(), item);
                return true;
            case R.id.nav_send_tickets:
                startActivity(new Intent(this, SendTicketsToBO.class));
                return true;
            case R.id.nav_printers:
                startActivity(new Intent(this, PrintSetupActivity.class));
                return true;
            case R.id.nav_reorder:
                startActivity(new Intent(this, DragOnLongPressExampleActivity.class));
                return true;
            case R.id.nav_sync:
                startActivity(new Intent(this, SyncActivity.class));
                // finish removes this instance, so the next MainBackofficeActivity runs onCreate
                // and reads preferences, printers and the open shift again.
                finish();
                return true;
            case R.id.nav_lock:
                // Removing the stored id and the static employee makes onResume ask for the PIN
                // keypad again.
                PreferenceManager.getDefaultSharedPreferences(this).edit().remove("pref_employee_id").commit();
                loggedEmployee = null;
                startActivity(new Intent(this, MainActivity.class));
                return true;
        }
        // Items not handled return false, so the drawer does not show them as selected.
        return false;
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment frame_container held, so only one screen is shown at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    /** The screen of a drawer item, under the item's title. */
    private void show(Fragment fragment, MenuItem item) {
        show(fragment);
        setActionBarTitle(item.getTitle().toString());
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the logged employee at the head of the drawer.
     */
    public static void initDrawer() {
        // Called from static code, possibly while no activity is alive, and then there is no
        // header to update.
        if (instance == null) {
            return;
        }
        NavigationView navigation = (NavigationView) instance.findViewById(R.id.navigation);
        TextView employee = (TextView) navigation.getHeaderView(0).findViewById(R.id.employee);
        // With no employee the header is blanked rather than left showing the previous name.
        employee.setText(loggedEmployee == null ? "" : loggedEmployee.getFirstname() + " " + loggedEmployee.getSurname());
    }

    public static void beep() {
        // The flag is read in onCreate with a default of false, so beep is silent until then.
        if (pref_beep_on) {
            if (toneGenerator == null) {
                // Volume 50 on the 0 to 100 scale of the notification stream; the tone below lasts
                // 50 ms.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
        }
    }

    /**
     * The weight on the USB scale in kg: the scale answers each request with one line.
     */
    public static double getDataFromWeightViaFTDI() {
        if (ftDev == null || !ftDev.isOpen()) {
            // A missing or closed device reads as 0 kg rather than failing.
            return 0;
        }
        ftDev.write(new byte[]{'W'});
        // After the single byte W, the method reads exactly as many bytes as the receive queue
        // reports at that moment. For example " 1.250\r\n" trims to 1.25. Empty or non-numeric
        // text throws NumberFormatException out of this method.
        byte[] answer = new byte[ftDev.getQueueStatus()];
        ftDev.read(answer, answer.length);
        return Double.parseDouble(new String(answer, StandardCharsets.US_ASCII).trim());
    }

    public static void setPrinter(Print print) {
        // Lets another screen swap in a Print it opened; the previous one is not closed here.
        printer = print;
    }

    /**
     * Asks the built-in printer for its state; the answer is only logged.
     */
    public static void logPrinterStatus(Context context) {
        DLog.i("MainBackofficeActivity", "printer status request sent: " + getCitaqPrintStatus(context));
    }
}
