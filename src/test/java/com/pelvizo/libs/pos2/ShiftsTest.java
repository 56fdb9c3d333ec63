/*
 * Robolectric tests of the shifts, sales report and pay-in/pay-out screens of
 * MainBackofficeActivity against the fake back office. paid() puts orders straight into
 * BackOffice.state() and keys() presses the calculator's digit keys. Results are read from the
 * screen, from the local Shifts table and from the back office's "shifts" and "payinpayouts"
 * arrays. open() switches screens through the drawer and idles the looper so the new screen is
 * ready. Two tests leave a screen before its answer arrives, and the work must still finish.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.Print;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.Finder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Report;
import com.pelvizo.libs.pos2.models.Shifts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

/** Shifts open and close with their report, the sales report of a range and its printout, pay-in and pay-out. */
public class ShiftsTest extends AppTest {

    @Test
    public void openingAShiftShowsItsReportAndClosingEndsIt() throws Exception {
        // Both orders are dated now; only the order of shift "1" counts for the shift opened
        // below, which the back office numbers 1.
        paid(LocalDateTime.now(), "1", 1, 1, 100, 4);
        paid(LocalDateTime.now(), "7", 1, 1, 50, 4);
        MainBackofficeActivity main = main();
        open(main, R.id.nav_shifts);
        assertEquals("Směna uzavřena", text(main, R.id.headline));
        keys(main, "9");
        // The clear key resets the amount to "0 Kč".
        main.findViewById(R.id.cashdesk_amountclear).performClick();
        assertEquals("0 Kč", text(main, R.id.cashdesk_calc_amount));
        keys(main, "1");
        main.findViewById(R.id.cashdesk_calc_point).performClick();
        // A second decimal point makes "1.." an invalid amount: an error dialog opens and no shift
        // reaches the back office.
        main.findViewById(R.id.cashdesk_calc_point).performClick();
        main.findViewById(R.id.cashdesk_calc_add).performClick();
        assertEquals("Chybná částka", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals(0, BackOffice.state().getAsJsonArray("shifts").size());
        main.findViewById(R.id.cashdesk_amountclear).performClick();
        keys(main, "500");
        main.findViewById(R.id.cashdesk_calc_add).performClick();
        // The shift opens asynchronously with 500 on hand; its report then counts the one order of
        // 100.
        until(() -> MainBackofficeActivity.currentShift != null);
        assertEquals(1, (long) MainBackofficeActivity.currentShift.getCloudId());
        assertEquals(500, MainBackofficeActivity.currentShift.getAmountOnOpen(), 0);
        until(() -> main.findViewById(R.id.transactions) != null && "1".equals(text(main, R.id.transactions)));
        assertEquals("100.0", text(main, R.id.net_sales));

        open(main, R.id.nav_shifts);
        assertEquals("Směna otevřena", text(main, R.id.headline));
        keys(main, "480");
        main.findViewById(R.id.cashdesk_calc_add).performClick();
        // the screen is left before the answer, which still closes the shift here
        open(main, R.id.nav_payinpayout);
        until(() -> MainBackofficeActivity.currentShift == null);
        Shifts closed = new Select().from(Shifts.class).where("cloudId = ?", 1).executeSingle();
        assertTrue(closed.getEndTime() > 0);
        assertEquals(480, closed.getAmountOnClose(), 0);
        JsonObject shift = BackOffice.state().getAsJsonArray("shifts").get(0).getAsJsonObject();
        assertEquals(480, shift.get("amount_on_close").getAsDouble(), 0);
        // The closing employee is employee 1, the one main() logs in.
        assertEquals(1, shift.get("employee_close").getAsLong());
        assertTrue(shift.has("time_close"));
        // No local shift is left with endTime 0, so none still counts as open.
        assertNull(new Select().from(Shifts.class).where("endTime = ?", 0).executeSingle());
    }

    @Test
    public void reportOfARangeSumsItsPaidOrdersAndPrints() throws Exception {
        // The four orders are: day 1 at 10:30, payment 1, 2 × 149 at tax 2; day 2 at 11:00,
        // payment 2, 45 at tax 4; and two at 100, on day 2 at 15:00 and day 3. The range chosen
        // below runs from day 1 at 10:00 to day 2 at 12:00, so only the first two count: 2
        // transactions and 298 + 45 = 343.
        paid(LocalDateTime.of(2025, 1, 5, 10, 30), null, 1, 2, 149, 2);
        paid(LocalDateTime.of(2025, 1, 6, 11, 0), null, 2, 1, 45, 4);
        paid(LocalDateTime.of(2025, 1, 6, 15, 0), null, 1, 1, 100, 4);
        paid(LocalDateTime.of(2025, 1, 7, 10, 30), null, 1, 1, 100, 4);
        // The fake printer and paper are static state, so they are reset before one printer is
        // plugged in.
        Finder.unplugAll();
        Print.clearPaper();
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.50", "00:26:AB:00:00:01"));
        Printers epson = new Printers();
        epson.setPrinter_model("TM-T20");
        epson.setDevice_name("192.168.1.50");
        epson.setPrinter_type(2);
        epson.setClip_to(1);
        epson.setActive(true);
        epson.save();
        MainBackofficeActivity main = main();
        open(main, R.id.nav_sales);
        shadowOf(main).clickMenuItem(R.id.daterange);
        // Each picker dialog holds two pickers, found by the tags "start" and "end".
        AlertDialog dates = picker(main, "Datepickerdialog");
        ((DatePicker) dates.getWindow().getDecorView().findViewWithTag("start")).updateDate(2025, 0, 5);
        ((DatePicker) dates.getWindow().getDecorView().findViewWithTag("end")).updateDate(2025, 0, 6);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main).clickMenuItem(R.id.timerange);
        AlertDialog times = picker(main, "Timepickerdialog");
        ((TimePicker) times.getWindow().getDecorView().findViewWithTag("start")).setCurrentHour(10);
        TimePicker end = (TimePicker) times.getWindow().getDecorView().findViewWithTag("end");
        end.setCurrentHour(12);
        end.setCurrentMinute(0);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "2".equals(text(main, R.id.transactions)));
        assertEquals("343.0", text(main, R.id.net_sales));
        assertEquals("Hotovost 298.0, Platební karta 45.0", rows(main, R.id.listviewPayments));
        // Tax 2 carries the 298 order and tax 4 the 45 order; rates without orders show 0.0.
        assertEquals("Bez DPH 0.0, DPH 10 % 0.0, DPH 15 % 38.86, DPH 21 % 7.81", rows(main, R.id.listviewTaxes));

        shadowOf(main).clickMenuItem(R.id.print);
        String paper = Print.getPaper("192.168.1.50").get(0);
        assertTrue(paper, paper.contains("Report: 05.01 2025, 10:00 - 06.01 2025, 12:00"));
        // (?s) lets .* cross line breaks; names and amounts are padded with spaces into columns.
        assertTrue(paper, paper.matches("(?s).*Platební karta +45.0\n.*DPH 15 % +38.86\n.*"));
    }

    @Test
    public void payInWithItsReasonIsKeptByTheBackOffice() throws Exception {
        // A local shift with cloudId 3 and no end time is the open shift the pay-in is booked to.
        Shifts shift = new Shifts();
        shift.setCloudId(3L);
        shift.setStartTime(System.currentTimeMillis());
        shift.save();
        MainBackofficeActivity main = main();
        // a sales report left before it arrives
        List<Runnable> report = new ArrayList<>();
        // AsyncTask work is queued in report instead of run, so the sales report can be left
        // before it finishes.
        ShadowPausedAsyncTask.overrideExecutor(report::add);
        open(main, R.id.nav_sales);
        open(main, R.id.nav_payinpayout);
        // The queued work runs after the screen has changed, and the report's progress bar must
        // still end up hidden.
        report.forEach(Runnable::run);
        idle();
        assertEquals(View.GONE, salesFragment.rootView.findViewById(R.id.progressBar4).getVisibility());
        keys(main, "9");
        main.findViewById(R.id.cashdesk_amountclear).performClick();
        assertEquals("0 Kč", text(main, R.id.cashdesk_calc_amount));
        keys(main, "150");
        // button34 is pressed before the amount is added; the back office entry then has type 1.
        main.findViewById(R.id.button34).performClick();
        main.findViewById(R.id.cashdesk_calc_add).performClick();
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        reason.getInputEditText().setText("Drobné do kasy");
        reason.getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> BackOffice.state().getAsJsonArray("payinpayouts").size() == 1);
        JsonObject entry = BackOffice.state().getAsJsonArray("payinpayouts").get(0).getAsJsonObject();
        // The amount is kept as the typed text "150".
        assertEquals("150", entry.get("amount").getAsString());
        assertEquals(1, entry.get("type").getAsInt());
        assertEquals("Drobné do kasy", entry.get("text").getAsString());
        assertEquals(3, entry.get("shift_id").getAsLong());
        // Once the entry is stored, the calculator resets and a dialog confirms the pay-in.
        until(() -> "0 Kč".equals(text(main, R.id.cashdesk_calc_amount)));
        assertEquals("Vloženo", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // a pay-in whose screen is left before the answer is still kept
        keys(main, "20");
        main.findViewById(R.id.cashdesk_calc_add).performClick();
        reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        reason.getInputEditText().setText("Mince");
        reason.getActionButton(DialogAction.POSITIVE).performClick();
        open(main, R.id.nav_shifts);
        until(() -> BackOffice.state().getAsJsonArray("payinpayouts").size() == 2);
        // The sleep and the idle let any late answer reach the main thread before the test ends.
        Thread.sleep(500);
        idle();
    }

    /** The main screen with Jana Nováková logged in. */
    private static MainBackofficeActivity main() {
        // Employee id 1 in preferences matches the employee registered below.
        prefs().edit().putString("pref_auth_token", TOKEN).putLong("pref_employee_id", 1).commit();
        employee(1, 1234, 1);
        return Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
    }

    private static void open(MainBackofficeActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void keys(MainBackofficeActivity main, String amount) {
        // Index n holds the key for digit n.
        int[] digits = {R.id.cashdesk_calc_0, R.id.cashdesk_calc_1, R.id.cashdesk_calc_2, R.id.cashdesk_calc_3,
                R.id.cashdesk_calc_4, R.id.cashdesk_calc_5, R.id.cashdesk_calc_6, R.id.cashdesk_calc_7,
                R.id.cashdesk_calc_8, R.id.cashdesk_calc_9};
        for (char c : amount.toCharArray()) {
            // c - '0' maps a digit character to its key; any character other than a digit indexes
            // outside the array.
            main.findViewById(digits[c - '0']).performClick();
        }
    }

    private static String text(MainBackofficeActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static AlertDialog picker(MainBackofficeActivity main, String tag) {
        // Idling first lets the DialogFragment attach and create its dialog before the lookup by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String rows(MainBackofficeActivity main, int id) {
        ListView list = (ListView) main.findViewById(id);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Report row = (Report) list.getItemAtPosition(i);
            // Each Report row becomes "name collected", and rows are joined by ", ".
            rows.append(i == 0 ? "" : ", ").append(row.getName()).append(' ').append(row.getCollected());
        }
        return rows.toString();
    }

    /** A paid order in the back office: one line of count × price at a tax (cloud id), by payment option. */
    private static void paid(LocalDateTime time, String shift, int payment, int count, double price, int tax) {
        JsonArray orders = BackOffice.state().getAsJsonArray("orders");
        JsonObject order = new JsonObject(), line = new JsonObject();
        // Ids follow the array's size, so they run 1, 2, 3… in the order of calls.
        order.addProperty("order_id", orders.size() + 1);
        order.addProperty("status", 1);
        order.addProperty("order_discount_amount", 0);
        // The time is stored as epoch seconds, taken in the device's default zone.
        order.addProperty("date_of_last_changed", time.atZone(ZoneId.systemDefault()).toEpochSecond());
        order.addProperty("type_of_transaction", payment);
        // Without a shift the order belongs to none; a given shift id is written as a string.
        if (shift != null) order.addProperty("shift_id", shift);
        line.addProperty("price", price);
        line.addProperty("count_of_items", count);
        line.addProperty("discount", 0);
        line.addProperty("tax", tax);
        JsonArray lines = new JsonArray();
        lines.add(line);
        order.add("variant_in_orders", lines);
        orders.add(order);
    }
}
