package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.Print;
import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.Finder;
import com.pelvizo.libs.pos2.bluetoothlab.BluetoothHelper;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Printers: adding them by the wizard, their roles, and the receipt on the raw printers. */
public class PrintersTest extends AppTest {

    @After
    public void unplug() {
        Finder.unplugAll();
        BluetoothHelper.instance().disconnect();
        MainBackofficeActivity.mOutputStream = null;
        MainBackofficeActivity.printer = null;
        MainBackofficeActivity.invoicePrinter = null;
    }

    @Test
    public void wizardAddsAnEpsonPrinterFoundOnTheNetwork() throws Exception {
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.50", "00:26:AB:00:00:01"));
        ActivityController<PrintSetupActivity> controller = printersFromTheDrawer();
        PrintSetupActivity setup = controller.get();
        shadowOf(setup).clickMenuItem(R.id.add);
        PrintWizardActivity wizard = next(setup, PrintWizardActivity.class);

        wizard.findViewById(R.id.next).performClick(); // Epson is the default model
        ((CheckBox) wizard.findViewById(R.id.auto)).setChecked(true);
        wizard.findViewById(R.id.next).performClick();
        until(() -> "Tiskárna TM-T20 nalezena na 192.168.1.50".equals(ShadowToast.getTextOfLatestToast()));
        ((CheckBox) wizard.findViewById(R.id.active)).setChecked(true);
        wizard.findViewById(R.id.next).performClick();
        until(() -> MainBackofficeActivity.printer != null);
        ((EditText) wizard.findViewById(R.id.printer_name)).setText("Pokladna");
        wizard.findViewById(R.id.done).performClick();

        assertTrue(wizard.isFinishing());
        Printers saved = new Select().from(Printers.class).executeSingle();
        assertEquals("Pokladna", saved.getPrinter_name());
        assertEquals("192.168.1.50", saved.getDevice_name());
        assertEquals("00:26:AB:00:00:01", saved.getMac_adress());
        assertEquals(0, saved.getDevtype());
        assertEquals(2, saved.getPrinter_type());
        assertEquals(1, saved.getClip_to());
        assertTrue(saved.isActive());
        controller.pause().resume(); // back on the list
        ListView list = (ListView) setup.findViewById(R.id.listView_printerlist);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void wizardOpensANewKitchenPrinterApartFromTheReceipts() throws Exception {
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.60", "00:26:AB:00:00:03"));
        PrintWizardActivity wizard = Robolectric.buildActivity(PrintWizardActivity.class).setup().get();
        wizard.findViewById(R.id.next).performClick();
        ((CheckBox) wizard.findViewById(R.id.auto)).setChecked(true);
        wizard.findViewById(R.id.next).performClick();
        until(() -> "Tiskárna TM-T20 nalezena na 192.168.1.60".equals(ShadowToast.getTextOfLatestToast()));
        wizard.findViewById(R.id.clip_to_2).performClick();
        ((CheckBox) wizard.findViewById(R.id.active)).setChecked(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        wizard.findViewById(R.id.next).performClick();
        idle();
        assertNull(MainBackofficeActivity.printer);
    }

    @Test
    public void wizardAddsAPairedBluetoothPrinter() throws Exception {
        pairBluetoothPrinter();
        PrintWizardActivity wizard = Robolectric.buildActivity(PrintWizardActivity.class).setup().get();
        wizard.findViewById(R.id.smablebt).performClick();
        wizard.findViewById(R.id.next).performClick();
        wizard.findViewById(R.id.next).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(0, wizard.getPager().getCurrentItem()); // "Zpět": choose the model again
        wizard.findViewById(R.id.next).performClick();
        wizard.findViewById(R.id.next).performClick();
        pick((MaterialDialog) ShadowDialog.getLatestDialog(), 0);
        wizard.findViewById(R.id.chars_32).performClick();
        wizard.findViewById(R.id.next).performClick();
        ((EditText) wizard.findViewById(R.id.printer_name)).setText("Pokladní tiskárna");
        wizard.findViewById(R.id.done).performClick();

        Printers saved = new Select().from(Printers.class).executeSingle();
        assertEquals("Tiskárna", saved.getDevice_name());
        assertEquals("00:11:22:33:44:55", saved.getMac_adress());
        assertEquals(1, saved.getDevtype());
        assertEquals(1, saved.getPrinter_type());
        assertEquals(32, saved.getAmount_chars_on_line());
        assertEquals("UTF-8", saved.getCodepage());
    }

    @Test
    public void receiptOnTheBluetoothPrinterArrivesAsEscPos() throws Exception {
        PipedInputStream sink = pairBluetoothPrinter();
        printer("Tiskárna", 1, 1, 1, true);
        MainBackofficeActivity main = mainScreen(); // connects the receipt printer
        main.PrintInvoice(order(), main);
        printed();
        byte[] receipt = new byte[10240];
        sink.read(receipt);
        String text = new String(receipt, StandardCharsets.UTF_8);
        assertTrue(text.contains("Hovězí Guláš"));
        assertTrue(text.contains("TOTAL:"));
        assertTrue(text.contains("B 21%"));
        assertTrue(text.contains("\u001ba\u0001")); // ESC a 1: centred
    }

    @Test
    public void builtInPrinterTakesTheReceiptOnItsStream() throws Exception {
        printer("Citaq", 1, 2, 1, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        MainBackofficeActivity.mOutputStream = stream;
        MainBackofficeActivity main = mainScreen();
        main.PrintInvoice(order(), main);
        printed();
        byte[] bytes = stream.toByteArray();
        assertEquals(10240 + 4 + 3, bytes.length); // receipt, paper cut, status request
        assertTrue(new String(bytes, StandardCharsets.UTF_8).contains("Guláš"));
        assertArrayEquals(new byte[]{29, 86, 66, 0, 16, 4, 1}, Arrays.copyOfRange(bytes, 10240, 10247));
    }

    @Test
    public void rolesAreGivenAndAPrinterIsDeletedOnlyWithoutOne() throws Exception {
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.50", "00:26:AB:00:00:01"));
        Printers epson = printer("Epson", 2, 0, 0, false);
        epson.setDevice_name("192.168.1.50");
        epson.save();
        printer("Tiskárna", 1, 1, 0, false);
        PrintSetupActivity setup = Robolectric.buildActivity(PrintSetupActivity.class).setup().get();
        ListView list = (ListView) setup.findViewById(R.id.listView_printerlist);

        role(list, 1, 1); // Tiskárna prints receipts
        assertEquals("Tiskárna", MainBackofficeActivity.invoicePrinter.getPrinter_name());
        role(list, 0, 1); // then Epson takes the role over
        until(() -> MainBackofficeActivity.printer != null);
        assertEquals("Epson", MainBackofficeActivity.invoicePrinter.getPrinter_name());
        assertFalse(stored("Tiskárna").isActive());
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list); // a recycled row
        assertEquals(View.VISIBLE, row.findViewById(R.id.warning).getVisibility());
        assertEquals(3, ((LinearLayout.LayoutParams) row.findViewById(R.id.clip_to).getLayoutParams()).weight, 0);

        list.performItemClick(null, 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("Nejprve zneaktivněte tiskárnu", ShadowToast.getTextOfLatestToast());
        role(list, 1, 0); // an inactive printer gives up a role it no longer has
        assertEquals("Epson", MainBackofficeActivity.invoicePrinter.getPrinter_name());
        list.performItemClick(null, 1, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertNull(stored("Tiskárna"));

        role(list, 0, 0);
        assertNull(MainBackofficeActivity.invoicePrinter);
        assertEquals(0, stored("Epson").getClip_to());
        assertFalse(stored("Epson").isActive());
        assertEquals("Nepřiřazeno", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.clip_to)).getText());
    }

    @Test
    public void onlyTheReceiptRoleTakesTheReceipts() throws Exception {
        Print.clearPaper();
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.50", "00:26:AB:00:00:01"));
        Finder.plugIn(new DeviceInfo(257, "TM-T20", "192.168.1.51", "00:26:AB:00:00:02"));
        printer("192.168.1.50", 2, 0, 1, true);
        printer("192.168.1.51", 2, 0, 0, false);
        MainBackofficeActivity main = mainScreen(); // opens the receipt printer
        ListView list = (ListView) Robolectric.buildActivity(PrintSetupActivity.class).setup().get().findViewById(R.id.listView_printerlist);
        role(list, 1, 2); // the other prints for the kitchen
        role(list, 1, 0); // then it is deactivated
        main.PrintInvoice(order(), main);
        printed();
        assertEquals(1, Print.getPaper("192.168.1.50").size());
    }

    @Test
    public void couponComesOffTheVatRecapOfTheBuiltInPrinter() throws Exception {
        printer("Citaq", 1, 2, 1, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        MainBackofficeActivity.mOutputStream = stream;
        MainBackofficeActivity main = mainScreen();
        Orders order = order();
        order.setDiscount(10);
        order.save();
        VariantInOrder line = new Select().from(VariantInOrder.class).executeSingle();
        line.setDiscount(3); // 298 - 3 % = 289.06, 289.10 on the receipt, 260.19 after the order's 10 %
        line.save();
        Coupons coupon = new Coupons();
        coupon.setAmount(100.0);
        coupon.setOrder(order);
        coupon.save();
        main.PrintInvoice(order, main);
        printed();
        assertTrue(new String(stream.toByteArray(), StandardCharsets.UTF_8).contains("160.19")); // B 21 %: 260.19 - 100
    }

    private ActivityController<PrintSetupActivity> printersFromTheDrawer() {
        MainBackofficeActivity main = mainScreen();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_printers, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrintSetupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrintSetupActivity.class, intent).setup();
    }

    private static MainBackofficeActivity mainScreen() {
        employee(1, 1234, 1);
        prefs().edit().putLong("pref_employee_id", 1).commit();
        return Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
    }

    /** Waits for the print tasks started so far: they run one after another. */
    private static void printed() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        until(done::get);
    }

    /** Taps a row of a list dialog. */
    private static void pick(MaterialDialog dialog, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getRecyclerView().getChildAt(row).performClick();
    }

    /** The quick role dialog of a row: 0 deactivates, 1-3 give a role. */
    private static void role(ListView list, int row, int item) {
        list.performItemClick(null, row, row);
        pick((MaterialDialog) ShadowDialog.getLatestDialog(), item);
    }

    private static Printers stored(String name) {
        return new Select().from(Printers.class).where("printer_name = ?", name).executeSingle();
    }

    private static Printers printer(String name, int type, int devtype, int role, boolean active) {
        Printers printer = new Printers();
        printer.setPrinter_name(name);
        printer.setDevice_name(name);
        printer.setMac_adress("00:11:22:33:44:55");
        printer.setPrinter_model("TM-T20");
        printer.setPrinter_type(type);
        printer.setDevtype(devtype);
        printer.setClip_to(role);
        printer.setActive(active);
        printer.setCodepage("UTF-8");
        printer.save();
        return printer;
    }

    /** A paid order: 2× guláš at 21 %. */
    private static Orders order() {
        Taxes tax = new Taxes();
        tax.setCloudId(4);
        tax.setTax(21);
        tax.save();
        Orders order = new Orders();
        order.setInvoiceId("2025000121");
        order.save();
        VariantInOrder line = new VariantInOrder();
        line.setName("Hovězí Guláš");
        line.setAmount(2);
        line.setPrice(149);
        line.setTax(tax);
        line.setOrders(order);
        line.save();
        return order;
    }
}
