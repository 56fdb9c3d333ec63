/*
 * Robolectric tests of the receipt screens against a fake back office whose orders live in
 * BackOffice.state(). Helpers seed local receipts (Orders with VariantInOrder lines and Taxes) or
 * back-office orders (JSON). The tests then drive MainBackofficeActivity, TransactionActivity,
 * SendTicketsToBO and CustomerActivity and check both the local database and the back-office JSON.
 * Tests that need a session call main() first, which writes the auth token and employee id to
 * preferences and registers the employees before the activity is built. Times derive from NOON,
 * whole seconds, so they survive the seconds the back office stores.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.Print;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.Finder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvizo.libs.pos2.models.Customers;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backoffice.BackOffice;

/** Receipts of a day, a receipt's detail, print again, cancel; sending unsent receipts; customer detail. */
public class ReceiptsTest extends AppTest {
    /** 14 March 2025, noon, local time. */
    static final long NOON = noon();

    @Test
    public void aDaysReceiptsComeFromTheBackOfficeAndTheStoreAndASearchOpensTheOneFound() throws Exception {
        // The back office holds receipt 7 (2 × 35). The store holds an unsent receipt with cloudId
        // 0 an hour earlier and another a day earlier. Only the first two fall on the chosen day,
        // so the list expects 2 rows.
        held(7, "2025000125", NOON);
        Orders local = paid(0, "2025000126", NOON - 3600000, 1, 45);
        paid(0, "2025000124", NOON - 86400000, 1, 45);
        MainBackofficeActivity main = main();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_transactions, 0);
        // Idling the main looper applies the drawer's screen change before the title and menu are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Účtenky", main.getSupportActionBar().getTitle());
        shadowOf(main).clickMenuItem(R.id.daterange);
        AlertDialog day = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(day).getView()).updateDate(2025, 2, 14);
        day.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ListView list = (ListView) main.findViewById(R.id.orderListview);
        // The rows load asynchronously, so the test polls until both receipts of the day are
        // listed.
        until(() -> list.getAdapter().getCount() == 2);
        // The back office's receipt 7 is now stored locally, with its total 2 × 35 = 70 taken from
        // the held line.
        assertEquals(70.0, new Select().from(Orders.class).where("cloudId = ?", 7).executeSingle().getCostTotal(), 0.001);
        // the store's receipt that the back office lacks is marked to be sent
        assertTrue(Orders.load(Orders.class, local.getId()).getNeed_send_to_bo());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("2025000126", false);
        // Searching by the invoice number leaves only the store's own receipt.
        until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        TransactionActivity receipt = next(main, TransactionActivity.class);
        assertEquals("#2025000126", receipt.getSupportActionBar().getTitle());
        // Opening a receipt whose cloudId is 0 shows this warning toast.
        assertEquals("Upozornění, účtenka není v backoffice", ShadowToast.getTextOfLatestToast());
        // A second activity built from the same intent and then recreated must still find the
        // receipt through its "order_id" extra.
        TransactionActivity turned = Robolectric.buildActivity(TransactionActivity.class, receipt.getIntent()).setup().recreate().get();
        assertEquals("#2025000126", turned.getSupportActionBar().getTitle());
    }

    @Test
    public void aReceiptShowsEachRatesVatAndPrintsAgain() throws Exception {
        // A fake network printer is plugged in and a matching active Printers row is saved, so a
        // print from the receipt lands on Print's paper under that device name.
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.50", "00:26:AB:00:00:01"));
        Printers printer = new Printers();
        printer.setPrinter_type(2);
        printer.setPrinter_model("TM-T20");
        printer.setDevice_name("192.168.1.50");
        printer.setAmount_chars_on_line(42);
        printer.setClip_to(1);
        printer.setActive(true);
        printer.save();
        main();
        // Three lines at tax cloudIds 1, 2 and 4, with gross prices 110, 115 and 121.
        TransactionActivity receipt = open(paid(7, "2025000125", NOON, 1, 110, 2, 115, 4, 121));

        ListView lines = (ListView) receipt.findViewById(R.id.listView6);
        // Three item rows plus one footer row at position 3, which holds the breakdown per rate.
        assertEquals(4, lines.getAdapter().getCount());
        String footer = texts(lines.getAdapter().getView(3, null, lines));
        // Each row reads rate, net, VAT and gross. The expected figures agree with gross × the
        // coefficient paid() gives each tax: 110 × 0.0909 ≈ 10.00, 115 × 0.1304 ≈ 15.00, and 121 ×
        // 0.1736 = 21.0056, shown as 21.01, which leaves 121 − 21.01 = 99.99.
        assertTrue(footer, footer.contains("C 10%\t100.00\t\t10.00\t\t110.00"));
        assertTrue(footer, footer.contains("A 15%\t100.00\t\t15.00\t\t115.00"));
        assertTrue(footer, footer.contains("B 21%\t99.99\t\t21.01\t\t121.00"));

        // The fake paper is cleared so that get(0) below is this printout.
        Print.clearPaper();
        shadowOf(receipt).clickMenuItem(R.id.print);
        until(() -> !Print.getPaper("192.168.1.50").isEmpty());
        // "Položka 4" is the name paid() gives the line at tax cloudId 4.
        assertTrue(Print.getPaper("192.168.1.50").get(0).contains("Položka 4"));
    }

    @Test
    public void aCancelNeedsAManagersPinAndHoldsHereAndInTheBackOffice() throws Exception {
        // The back office and the store both hold receipt 7, so the cancel can be recorded on both
        // sides.
        held(7, "2025000125", NOON);
        main();
        Orders order = paid(7, "2025000125", NOON, 1, 45);
        TransactionActivity receipt = open(order);
        cancel(receipt, "Špatná položka");
        // 5678 belongs to the logged-in employee, who is not a manager, so it is refused; 1234 is
        // then accepted.
        managerPin("5678");
        assertEquals("Pin is wrong", ShadowToast.getTextOfLatestToast());
        managerPin("1234");
        // Status 4 replaces the paid status 1 that paid() sets; the change arrives asynchronously,
        // so the test polls.
        until(() -> Orders.load(Orders.class, order.getId()).getStatus() == 4);
        assertEquals("Špatná položka", Orders.load(Orders.class, order.getId()).getCancel_reason());
        until(() -> "Účtenka byla stornována".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Storno | Špatná položka", ((TextView) receipt.findViewById(R.id.textView41)).getText().toString());
        // The back office's copy of receipt 7 carries the same status and reason.
        JsonObject held = heldOrder(7);
        assertEquals(4, held.get("status").getAsInt());
        assertEquals("Špatná položka", held.get("cancel_reason").getAsString());

        // cloudId 99 is not in the back office, so the cancel ends in a toast and the receipt
        // keeps status 1.
        Orders unknown = paid(99, "2025000099", NOON, 1, 45);
        cancel(open(unknown), "Omyl");
        managerPin("1234");
        until(() -> "Účtenka není v backoffice".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Orders.load(Orders.class, unknown.getId()).getStatus());
    }

    @Test
    public void unsentReceiptsGoToTheBackOfficeAndLoseTheirFlag() throws Exception {
        // Two flagged receipts: a paid one with an invoice number, and an open one (status 0)
        // whose invoice number is the text "null".
        Orders unsent = paid(0, "2025000128", NOON, 1, 45);
        unsent.setNeed_send_to_bo(true);
        unsent.save();
        Orders open = paid(0, "null", NOON, 1, 45);
        open.setStatus(0);
        open.setNeed_send_to_bo(true);
        open.save();
        MainBackofficeActivity main = main();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_send_tickets, 0);
        SendTicketsToBO sender = next(main, SendTicketsToBO.class);

        // The paid receipt loses its flag once the back office accepts it; the sending screen then
        // finishes on its own.
        until(() -> !Orders.load(Orders.class, unsent.getId()).getNeed_send_to_bo());
        until(sender::isFinishing);
        // The receipt has received a cloudId from the back office, and the held order under that
        // id has the same invoice number and the line price 45.
        JsonObject held = heldOrder(Orders.load(Orders.class, unsent.getId()).getCloudId());
        assertEquals("2025000128", held.get("invoiceId").getAsString());
        assertEquals(45.0, held.getAsJsonArray("variant_in_orders").get(0).getAsJsonObject().get("price").getAsDouble(), 0.001);
        // The open receipt is not sent and keeps its flag.
        assertTrue(Orders.load(Orders.class, open.getId()).getNeed_send_to_bo());
    }

    @Test
    public void customerDetailShowsTheFieldsAndHidesTheEmptyOnes() {
        Customers customer = new Customers();
        customer.setFullName("Marie Svobodová");
        customer.setCompany("Kavárna U Mostu s.r.o.");
        customer.setStreet("Nábřeží 3");
        customer.setCity("Praha");
        customer.setPostcode("11000");
        customer.setTelephone("+420 602 345 678");
        // Empty email, DIC and note are the fields whose rows are expected to be hidden.
        customer.setEmail("");
        customer.setIc("12345678");
        customer.setDic("");
        customer.setNote("");
        customer.setAvatar("");
        customer.setBarcode("2900000000032");
        customer.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerActivity.class)
                .putExtra("customerId", customer.getId());
        // recreate() checks that the screen rebuilds from the "customerId" extra.
        CustomerActivity screen = Robolectric.buildActivity(CustomerActivity.class, intent).setup().recreate().get();

        assertEquals("Marie Svobodová", screen.getSupportActionBar().getTitle());
        assertEquals("Kavárna U Mostu s.r.o.", ((TextView) screen.findViewById(R.id.company)).getText().toString());
        assertEquals("2900000000032", ((TextView) screen.findViewById(R.id.id)).getText().toString());
        // The filled IC keeps its wrapper visible; for the empty DIC the field view itself is
        // hidden, not a wrapper.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.emailWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.noteWrapper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.dic).getVisibility());
    }

    /** The main screen with Petr Svoboda (not a manager) logged in; Jana Nováková is the manager. */
    static MainBackofficeActivity main() {
        // commit() writes synchronously, so the activity sees the token and employee id 2 when it
        // is created.
        prefs().edit().putString("pref_auth_token", TOKEN).putLong("pref_employee_id", 2).commit();
        // Going by the cancel test, 1234 is accepted as the manager's PIN, while 5678, the PIN of
        // the logged-in employee 2, is refused.
        employee(1, 1234, 1);
        employee(2, 5678, 0);
        return Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
    }

    /** A paid receipt of the store, with one line per (tax cloudId, price) pair. */
    static Orders paid(long cloudId, String invoiceId, long time, double... lines) {
        Orders order = new Orders();
        // Status 1 and a cleared send flag give a paid receipt that counts as already sent; tests
        // change these after the call where needed.
        order.setStatus(1);
        order.setName("Účet " + invoiceId);
        order.setInvoiceId(invoiceId);
        order.setCloudId(cloudId);
        order.setNeed_send_to_bo(false);
        order.setDate_of_created(time);
        order.setDate_of_last_changed(time);
        // The order is saved before its lines so that each line can refer to it.
        order.save();
        // lines holds (tax cloudId, price) pairs, so its length must be even; an odd length reads
        // past the end at lines[i + 1].
        for (int i = 0; i < lines.length; i += 2) {
            // An existing tax with this cloudId is reused, so repeated calls share one Taxes row
            // per cloudId.
            Taxes tax = new Select().from(Taxes.class).where("cloudId = ?", (long) lines[i]).executeSingle();
            if (tax == null) {
                tax = new Taxes();
                tax.setCloudId((long) lines[i]);
                // The coefficient is picked by cloudId from a five-entry table, so only cloudIds 0
                // to 4 work; any other throws ArrayIndexOutOfBoundsException.
                tax.setCoeficient(new double[]{0, 0.0909, 0.1304, 0, 0.1736}[(int) lines[i]]);
                tax.save();
            }
            VariantInOrder line = new VariantInOrder();
            // The line name carries the tax cloudId, which the print test searches for.
            line.setName("Položka " + (int) lines[i]);
            line.setAmount(1);
            line.setPrice(lines[i + 1]);
            line.setTax(tax);
            line.setNote("");
            line.setOrders(order);
            line.save();
        }
        return order;
    }

    /** A paid receipt that the back office holds (a 2× Mattoni 35 line at 15 %). */
    static void held(long id, String invoiceId, long time) {
        // Gson's JsonParser reads this lenient text with unquoted keys and single quotes. Times go
        // in as seconds, and the single 2 × 35 line makes the held total 70.
        BackOffice.state().getAsJsonArray("orders").add(new JsonParser().parse("{order_id: " + id
                + ", status: 1, note: 'Bar', order_discount_amount: 0, date_of_created: " + time / 1000
                + ", date_of_last_changed: " + time / 1000 + ", type_of_transaction: 1, invoiceId: '" + invoiceId
                + "', variant_in_orders: [{variant_id: 105, count_of_items: 2, note: '', discount_reason: '',"
                + " product_name: 'Mattoni 0,33 l', price: 35, tax: 2}]}"));
    }

    static JsonObject heldOrder(long id) {
        // A linear search by "order_id"; a missing id fails the test with an AssertionError
        // instead of returning null.
        for (JsonElement e : BackOffice.state().getAsJsonArray("orders")) {
            if (e.getAsJsonObject().get("order_id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no order " + id);
    }

    static TransactionActivity open(Orders order) {
        // The extra is the local database id, not the cloudId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
                .putExtra("order_id", order.getId());
        return Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
    }

    /** Asks to cancel with the reason; the manager's PIN pad opens. */
    static void cancel(TransactionActivity receipt, String reason) {
        // This opens the reason dialog; its text field takes the reason, and the positive button
        // confirms it.
        shadowOf(receipt).clickMenuItem(R.id.cancel_transaction);
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(reason);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static String texts(View view) {
        // A depth-first walk in which each TextView adds its text and a newline and any other
        // non-group view adds nothing, so the footer's texts come out in layout order.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof check in the loop condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static long noon() {
        Calendar day = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place, so dividing by 1000 and
        // multiplying back drops them; the time then survives held()'s conversion to seconds
        // unchanged.
        day.set(2025, Calendar.MARCH, 14, 12, 0, 0);
        return day.getTimeInMillis() / 1000 * 1000;
    }
}
