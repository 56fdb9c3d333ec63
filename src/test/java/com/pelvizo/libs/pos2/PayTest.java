/*
 * Pays the open order on the main screen and checks where the sale ends up: the local Orders row,
 * the receipt on the paper of Print, the bytes the Bluetooth kitchen printer received, and the
 * order in the back office state. Printers are stored as Printers rows and their devices attached
 * through Finder.plugIn or a paired Bluetooth stream before the main screen opens. unplug resets
 * these after each test so none carries over. Other cases cover a coupon used twice, a storno that
 * needs the manager's PIN, and paying while the back office is stopped.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.epson.eposprint.Print;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.Finder;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.bluetoothlab.BluetoothHelper;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Printers;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;

import backoffice.BackOffice;

/** Paying the open order: invoice number, receipt, kitchen ticket, the back office; storno. */
public class PayTest extends CashdeskTest {

    /**
     * Runs after every test, pass or fail, so a plugged device, printed paper or an open Bluetooth
     * link does not reach the next test.
     */
    @After
    public void unplug() {
        Finder.unplugAll();
        Print.clearPaper();
        BluetoothHelper.instance().disconnect();
    }

    /**
     * Stores an active printer with a 32-character line. role goes to clip_to, which these tests
     * set to 1 for receipts and 2 for the kitchen. The row is saved before it is returned, so a
     * caller that changes it must save again, as kitchenPrinter does.
     */
    static Printers printer(String name, int role, int type, int devtype, String device, String codepage) {
        Printers printer = new Printers();
        printer.setPrinter_name(name);
        printer.setPrinter_model("TM-T20");
        printer.setClip_to(role);
        printer.setPrinter_type(type);
        printer.setDevtype(devtype);
        printer.setDevice_name(device);
        printer.setCodepage(codepage);
        printer.setAmount_chars_on_line(32);
        printer.setActive(true);
        printer.save();
        return printer;
    }

    /** The receipt printer on the network (Epson), plugged in. */
    static void receiptPrinter() {
        printer("Pokladna", 1, 2, 0, "192.168.1.50", "CP852");
        // The device is plugged in at the same address the row stores as device_name, so discovery
        // finds the printer that row names.
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.50", "00:26:AB:00:00:01"));
        Print.clearPaper();
    }

    /** The kitchen printer, paired over Bluetooth; the main screen connects it when it starts. */
    static PipedInputStream kitchenPrinter() throws Exception {
        Printers kitchen = printer("Kuchyň", 2, 1, 1, "Tiskárna", "UTF-8");
        kitchen.setMac_adress("00:11:22:33:44:55");
        kitchen.save();
        return pairBluetoothPrinter();
    }

    /**
     * Reads only the bytes available without blocking and decodes them with the given charset;
     * callers first wait for available() > 0.
     */
    static String read(PipedInputStream paper, String charset) throws Exception {
        byte[] bytes = new byte[paper.available()];
        paper.read(bytes);
        return new String(bytes, charset);
    }

    /** Opens the payment dialog and returns it. */
    static View pay(MainBackofficeActivity main) {
        click(main, R.id.gotopay);
        return dialog().getCustomView();
    }

    @Test
    public void paidWithReceiptPrintsTheReceiptAndTheKitchenTicketAndReachesTheBackOffice() throws Exception {
        synced(1);
        receiptPrinter();
        PipedInputStream kitchen = kitchenPrinter();
        MainBackofficeActivity main = open();
        barcode(main, "8594000001072");
        barcode(main, "8594000001010");
        View payment = pay(main);
        // 194 = 149 + 45 for the two scanned items.
        assertEquals("194.0 Kč", ((TextView) payment.findViewById(R.id.payment_total)).getText().toString());
        ((EditText) payment.findViewById(R.id.payment_received)).setText(".");
        ((EditText) payment.findViewById(R.id.payment_received)).setText("300");
        // A lone dot is typed before 300; the change shown is 300 − 194 = 106.
        assertEquals("106.0 Kč", ((TextView) payment.findViewById(R.id.payment_return)).getText().toString());
        // Row 1 of the payment options is the one whose cloud id 2 is asserted below.
        shadowOf((ListView) payment.findViewById(R.id.payment_listview)).performItemClick(1);
        payment.findViewById(R.id.payment_print).performClick();

        // Printing and sync run in the background, so the test waits for all four signs: order
        // cleared, invoice in the back office, kitchen bytes, one receipt.
        until(() -> MainBackofficeActivity.order == null && inBackOffice("invoiceId", "2025000121") != null
                && kitchen.available() > 0 && Print.getPaper().size() == 1);
        Orders paid = new Select().from(Orders.class).where("invoiceId = ?", "2025000121").executeSingle();
        assertEquals(1, paid.getStatus());
        assertEquals(41, paid.getShopid());
        assertEquals(2, paid.getPayment_option().getCloudId());
        String receipt = Print.getPaper("192.168.1.50").get(0);
        assertTrue(receipt, receipt.contains("Hovězí guláš") && receipt.contains("Espresso"));
        assertTrue(receipt, receipt.contains("Celkem k platbě Kč:\t\t\t194.00"));
        assertTrue(receipt, receipt.contains("Přijata částka:\t\t\t\t300.0"));
        assertTrue(receipt, receipt.contains("Účtenka č. 2025000121"));
        String ticket = read(kitchen, "UTF-8"); // the kitchen printer's codepage
        // The kitchen ticket carries the shop number 41 and lists the guláš but not the espresso.
        assertTrue(ticket, ticket.contains("#41") && ticket.contains("1.0x\tHovězí guláš"));
        assertTrue(ticket, !ticket.contains("Espresso"));
        JsonObject sent = inBackOffice("invoiceId", "2025000121");
        assertEquals(1, sent.get("status").getAsInt());
        assertEquals(2, sent.get("type_of_transaction").getAsInt());
        assertEquals(2, sent.getAsJsonArray("variant_in_orders").size());
        // The receipt carries a coupon for the next purchase, made by the back office.
        assertTrue(receipt, receipt.contains("[image 384x150]"));
        // get(3) is the fourth coupon in the back office state, the one tied to this invoice.
        assertEquals("2025000121", BackOffice.state().getAsJsonArray("coupons").get(3).getAsJsonObject()
                .get("invoice_id").getAsString());
    }

    @Test
    public void theKitchenTicketPrintsWithoutAReceiptPrinter() throws Exception {
        synced(1);
        PipedInputStream kitchen = kitchenPrinter();
        MainBackofficeActivity main = open();
        barcode(main, "8594000001072");
        pay(main).findViewById(R.id.payment_noprint).performClick();
        // Even with payment_noprint the kitchen ticket is sent.
        until(() -> kitchen.available() > 0);
        String ticket = read(kitchen, "UTF-8");
        assertTrue(ticket, ticket.contains("1.0x\tHovězí guláš"));
    }

    @Test
    public void couponIsAcceptedOnceAndAnOrderIsPaidWithoutReceipt() throws Exception {
        synced(1);
        receiptPrinter();
        MainBackofficeActivity main = open();
        barcode(main, "cou1001");
        // cou1001 on an empty order is refused with a toast asking for items first.
        until(() -> "Vložte položky do objednávky a zkuste znovu.".equals(ShadowToast.getTextOfLatestToast()));
        barcode(main, "8594000001072");
        scan(main, "COU1001");
        until(() -> "Kupon přijat".equals(ShadowToast.getTextOfLatestToast()));
        // 99.00 = 149 − 50, the coupon amount the back office records below.
        assertEquals("99.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
        pay(main).findViewById(R.id.payment_noprint).performClick();
        until(() -> MainBackofficeActivity.order == null && inBackOffice("invoiceId", "2025000121") != null);
        // payment_noprint leaves the receipt printer's paper empty.
        assertEquals(0, Print.getPaper().size());
        assertEquals(1, new Select().from(Orders.class).where("invoiceId = ?", "2025000121").<Orders>executeSingle().getStatus());
        assertEquals(50, inBackOffice("invoiceId", "2025000121").getAsJsonArray("coupons").get(0).getAsJsonObject()
                .get("amount").getAsInt());

        barcode(main, "8594000001010");
        // The toast is reset so the wait below cannot match an older toast.
        ShadowToast.reset();
        barcode(main, "COU1001");
        until(() -> "Kupon již byl použit".equals(ShadowToast.getTextOfLatestToast()));
        // 45.00: the used coupon takes nothing off.
        assertEquals("45.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
    }

    @Test
    public void stornoByAnEmployeeNeedsTheManagerPin() throws Exception {
        // Employee 2 needs the manager's PIN to cancel.
        MainBackofficeActivity main = main(2);
        barcode(main, "8594000001010");
        // Kept before the cancel, because the static field is null afterwards.
        Orders order = MainBackofficeActivity.order;
        click(main, R.id.cashdesk_cancel);
        dialog().getCustomView().findViewById(R.id.button).performClick();
        // A wrong PIN is refused with a toast; the right one completes the cancel.
        managerPin("5678");
        assertEquals("Pin is wrong", ShadowToast.getTextOfLatestToast());
        managerPin("1234");

        assertNull(MainBackofficeActivity.order);
        Orders cancelled = Orders.load(Orders.class, order.getId());
        assertEquals(4, cancelled.getStatus());
        assertEquals("Rychlé storno", cancelled.getCancel_reason());
        assertEquals("0,00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
        until(() -> inBackOffice(order.getName()) != null && inBackOffice(order.getName()).get("status").getAsInt() == 4);
    }

    static String title() {
        return dialog().getTitleView().getText().toString();
    }

    @Test
    public void numbersMissingWhileTheBackOfficeIsDownAreRetriedOrSkipped() throws Exception {
        MainBackofficeActivity main = main(1);
        barcode(main, "8594000001072");
        Orders first = MainBackofficeActivity.order;
        // With the back office stopped, neither an invoice number nor an order number can be
        // fetched.
        BackOffice.stop();
        try {
            pay(main).findViewById(R.id.payment_noprint).performClick();
            until(() -> title().equals("Chybí daňové číslo"));
            // The neutral button goes on without the tax number, then without the order number.
            dialog().getActionButton(DialogAction.NEUTRAL).performClick();
            until(() -> title().equals("Chybí číslo objednávky"));
            dialog().getActionButton(DialogAction.NEUTRAL).performClick();
            assertNull(MainBackofficeActivity.order);
            until(() -> Orders.load(Orders.class, first.getId()).getNeed_send_to_bo());
            Orders unnumbered = Orders.load(Orders.class, first.getId());
            // The order is closed as paid, but with an empty invoice id, shop id 1 instead of 41,
            // and the flag to send it later.
            assertEquals(1, unnumbered.getStatus());
            assertEquals("", unnumbered.getInvoiceId());
            assertEquals(1, unnumbered.getShopid());

            barcode(main, "8594000001010");
            pay(main).findViewById(R.id.payment_noprint).performClick();
            until(() -> title().equals("Chybí daňové číslo"));
        } finally {
            // Restarted in finally so a failed assertion does not leave it down.
            BackOffice.start();
        }
        // The positive button retries with the back office back; the second order then gets
        // invoice 2025000121 and shop 41.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> MainBackofficeActivity.order == null && inBackOffice("invoiceId", "2025000121") != null);
        assertEquals("41", inBackOffice("invoiceId", "2025000121").get("shop_id").getAsString());
    }
}
