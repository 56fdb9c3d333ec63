/*
 * Drives the cash desk to park orders on a table, reopen them, merge two into one and split one
 * into two, then checks both the local Orders rows and the back office state. Each test opens the
 * main screen with main(1) and works it by taps, list choices, menu items and typed input. It
 * waits with until for the background sync before asserting on the back office copy.
 * MainBackofficeActivity.order holds the open order: the tests wait for it to be null once an
 * order is parked, and expect it set again when one is reopened.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.checks.ChecksActivity;
import com.pelvizo.libs.pos2.models.Orders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;

/** Saved (parked) orders: to a table, reopened, merged, split. */
public class OrdersTest extends CashdeskTest {

    /**
     * Adds by to the integer under key in place. A missing key makes get return null and the call
     * fail. For example an id of 1 shifted by 20 becomes 21.
     */
    static void shift(JsonObject row, String key, int by) {
        row.addProperty(key, row.get(key).getAsInt() + by);
    }

    /**
     * Reads the text of the TextView with the given id inside a list row; the cast fails if that
     * view is another kind.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void orderSavedToATableIsFoundByItsTableAndReopened() throws Exception {
        // Cloud ids unlike the local row ids, so that a lookup by the wrong one finds nothing.
        for (JsonElement category : BackOffice.state().getAsJsonArray("table_categories")) {
            shift(category.getAsJsonObject(), "id", 10);
        }
        // Table ids move by 20 and their category links by 10, the same shift as the categories,
        // so each table still points at its own category.
        for (JsonElement table : BackOffice.state().getAsJsonArray("tables")) {
            shift(table.getAsJsonObject(), "id", 20);
            shift(table.getAsJsonObject(), "table_categories_id", 10);
        }
        // The first back office order moves with its table, so after the shift it still refers to
        // an existing table.
        shift(BackOffice.state().getAsJsonArray("orders").get(0).getAsJsonObject(), "table_id", 20);
        MainBackofficeActivity main = main(1);
        barcode(main, "8594000001072");
        click(main, R.id.cashdesk_order);
        choose("Salonek");
        choose("Stůl 1");
        // Parking runs in the background, so the test waits until the open order is cleared and
        // the saved row has a cloud id.
        until(() -> MainBackofficeActivity.order == null && saved("Stůl 1").getCloudId() != 0);
        Orders saved = saved("Stůl 1");
        assertEquals(3, saved.getStatus());
        // 21 is a table id after the +20 shift, so the order is linked by the table's cloud id
        // rather than its local one.
        assertEquals(21, saved.getTable().getCloud_id());
        assertEquals(41, saved.getShopid());
        assertEquals(saved.getCloudId(), inBackOffice("Stůl 1").get("order_id").getAsLong());
        assertEquals("Objednávky", ((TextView) main.findViewById(R.id.cashdesk_order)).getText().toString());

        click(main, R.id.cashdesk_order);
        LoadOrderActivity load = next(main, LoadOrderActivity.class);
        ListView list = (ListView) load.findViewById(R.id.orderListview);
        // The list holds two orders before the table filter; choosing Salonek and Stůl 1 cuts it
        // to one.
        assertEquals(2, list.getCount());
        menu(load, R.id.tables);
        choose("Salonek");
        choose("Stůl 1");
        assertEquals(1, list.getCount());
        assertEquals("Stůl 1", text(row(list, 0), R.id.firstline));
        // Tapping the row closes the list; after resume the main screen holds that same row,
        // titled by its table, with 149.00 to pay.
        shadowOf(list).performItemClick(0);
        assertTrue(load.isFinishing());
        resume();
        assertEquals(saved.getId(), MainBackofficeActivity.order.getId());
        assertEquals("Stůl 1", main.getSupportActionBar().getTitle());
        assertEquals("149.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
    }

    @Test
    public void twoCheckedOrdersAreMergedIntoTheFirst() throws Exception {
        MainBackofficeActivity main = main(1);
        barcode(main, "8594000001010");
        click(main, R.id.cashdesk_order);
        choose("Zahrádka");
        choose("Zahrádka 1");
        until(() -> MainBackofficeActivity.order == null && saved("Zahrádka 1").getCloudId() != 0);
        click(main, R.id.cashdesk_order);
        LoadOrderActivity load = next(main, LoadOrderActivity.class);
        ListView list = (ListView) load.findViewById(R.id.orderListview);
        // Checking two rows shows the count 2 in the action bar; merge then asks for the merged
        // order's name.
        row(list, 0).findViewById(R.id.check).performClick();
        row(list, 1).findViewById(R.id.check).performClick();
        assertEquals("2", load.getSupportActionBar().getTitle());
        menu(load, R.id.btn_merge);
        input("Stůl 2 a zahrádka");

        assertEquals(1, list.getCount());
        Orders merged = saved("Stůl 2 a zahrádka");
        assertEquals(3, merged.getStatus());
        // Two lines of 149 and two of 35 plus the 45 just scanned: 298 + 70 + 45 = 413.
        assertEquals(149 * 2 + 35 * 2 + 45, merged.getCostTotal(), 0.001);
        // The order merged away stays stored with status 4 rather than being removed.
        assertEquals(4, saved("Zahrádka 1").getStatus());
        // The back office must receive the merged order with 3 lines and see the source order at
        // status 4.
        until(() -> inBackOffice("Stůl 2 a zahrádka") != null
                && inBackOffice("Stůl 2 a zahrádka").getAsJsonArray("variant_in_orders").size() == 3
                && inBackOffice("Zahrádka 1").get("status").getAsInt() == 4);
    }

    @Test
    public void abandonedSplitGivesTheUnitsBackAndTheNextSplitIsKept() throws Exception {
        MainBackofficeActivity main = main(1);
        click(main, R.id.cashdesk_order);
        LoadOrderActivity load = next(main, LoadOrderActivity.class);
        ListView list = (ListView) load.findViewById(R.id.orderListview);
        row(list, 0).findViewById(R.id.check).performClick();
        menu(load, R.id.btn_split);
        // One tap on inCart puts 1.0 unit into the new cart.
        row(list, 0).findViewById(R.id.inCart).performClick();
        assertEquals("1.0", text(row(list, 0), R.id.toNewCart));
        // Back abandons the split: the total stays 368 (149 × 2 + 35 × 2) and no second parked
        // order appears.
        load.onBackPressed();
        assertEquals(368.0, saved("Stůl 2").getCostTotal(), 0.001);
        assertEquals(1, new Select().from(Orders.class).where("status = 3").execute().size());

        row(list, 0).findViewById(R.id.check).performClick();
        menu(load, R.id.btn_split);
        row(list, 1).findViewById(R.id.toNewCart).performClick();
        // An empty count moves nothing; the count 2 moves both 35 units, so Stůl 2 keeps 298 and
        // the new order takes 70.
        input("");
        row(list, 1).findViewById(R.id.toNewCart).performClick();
        input("2");
        menu(load, R.id.order_split);
        input("Stůl 2 voda");
        assertEquals(298.0, saved("Stůl 2").getCostTotal(), 0.001);
        assertEquals(70.0, saved("Stůl 2 voda").getCostTotal(), 0.001);
        assertEquals(2, list.getCount());
        until(() -> inBackOffice("Stůl 2 voda") != null);
    }

    @Test
    public void openSavedOrderIsSplitFromTheSaleScreen() throws Exception {
        MainBackofficeActivity main = main(1);
        menu(main, R.id.splitorder);
        // Splitting from the sale screen is refused with a toast until a saved order is open.
        assertEquals("Je třeba mít objednávku uloženou", ShadowToast.getTextOfLatestToast());
        click(main, R.id.cashdesk_order);
        LoadOrderActivity load = next(main, LoadOrderActivity.class);
        shadowOf((ListView) load.findViewById(R.id.orderListview)).performItemClick(0);
        resume();
        menu(main, R.id.splitorder);
        SplitCheckActivity split = next(main, SplitCheckActivity.class);
        ListView list = (ListView) split.findViewById(R.id.orderListview);
        // One unit of the 149 line goes to the new order.
        row(list, 0).findViewById(R.id.inCart).performClick();
        // an empty count moves nothing, nor does a tap on less than one unit
        row(list, 1).findViewById(R.id.toNewCart).performClick();
        input("");
        row(list, 1).findViewById(R.id.toNewCart).performClick();
        // 1.5 of the two 35 units move, so the new order gets 52.5 and the old keeps 17.5 beside
        // its remaining 149.
        input("1.5");
        row(list, 1).findViewById(R.id.inCart).performClick();
        // the screen is turned: the same split goes on
        Bundle state = new Bundle();
        // The state is saved into a Bundle and a new activity is built from it with the same
        // intent, as on rotation; the totals below prove the moved counts survived.
        new Instrumentation().callActivityOnSaveInstanceState(split, state);
        split = Robolectric.buildActivity(SplitCheckActivity.class, split.getIntent()).setup(state).get();
        menu(split, R.id.action_save);
        // An empty name keeps the default, which the totals show to be Stůl 2 - 1.
        input("");

        assertTrue(split.isFinishing());
        assertEquals(149 + 17.5, saved("Stůl 2").getCostTotal(), 0.001);
        assertEquals(149 + 52.5, saved("Stůl 2 - 1").getCostTotal(), 0.001);
        until(() -> inBackOffice("Stůl 2 - 1") != null);

        // The saved orders in a grid; a tap opens one on the sale screen.
        ChecksActivity checks = next(split, ChecksActivity.class);
        GridView grid = (GridView) checks.findViewById(R.id.checkGridView);
        // Two parked orders now: the original and the one split off.
        assertEquals(2, grid.getCount());
        shadowOf(grid).performItemClick(1);
        assertTrue(checks.isFinishing());
        resume();
        assertEquals("Stůl 2 - 1", main.getSupportActionBar().getTitle());
    }
}
