/*
 * Robolectric tests of the sale screen of MainBackofficeActivity. Tile taps, long presses,
 * variants, barcodes, the calculator, the scale, search, employee badges and the shift rule each
 * add to or guard the static MainBackofficeActivity.order, whose VariantInOrder lines and totals
 * are then checked. The static order and loggedEmployee fields carry state across screens within a
 * test. One test drives the tablet grid and phone list adapters directly, without the main
 * activity.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ftdi.j2xx.D2xxManager;
import com.pelvizo.libs.pos2.adapter.CashdeskGridViewAdapterItems;
import com.pelvizo.libs.pos2.adapter.GridViewAdapterItems;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

/** Adding to the order on the sale screen. */
public class SaleTest extends CashdeskTest {

    @Test
    public void productsJoinTheOrderByTapLongPressVariantAndBarcode() throws Exception {
        MainBackofficeActivity main = main(1);
        // A category tile opens its products; the product tile then adds a line, which creates the
        // open order.
        tile(main, "Nápoje", false);
        tile(main, "Espresso", false);
        assertNotNull(MainBackofficeActivity.order);
        tile(main, "Nápoje", false);
        tile(main, "Espresso", true);
        input("3");
        tile(main, "Nápoje", false);
        tile(main, "Čaj", false);
        // The tea has variants, and the one chosen ends up in the line's name.
        choose("Zelený");

        // The menu takes a typed barcode; the unknown scanned code then shows a toast and adds
        // nothing.
        menu(main, R.id.setBarcode);
        input("8594000001058");
        scan(main, "1111111111111");
        assertEquals("Položka není v pokladně", ShadowToast.getTextOfLatestToast());
        scan(main, "8594000001089");

        List<VariantInOrder> lines = lines();
        // Repeated Espresso taps merge into one line, so there are four lines in all.
        assertEquals(4, lines.size());
        assertEquals("Espresso", lines.get(0).getName());
        assertEquals(4.0, lines.get(0).getAmount(), 0);
        assertEquals("Čaj zelený", lines.get(1).getName());
        assertEquals("Mattoni 0,33 l", lines.get(2).getName());
        assertEquals("Rohlík", lines.get(3).getName());
        // 45 × 4 + 42 + 35 + 3.5 = 260.5, while the pay button shows 261.00.
        assertEquals(45 * 4 + 42 + 35 + 3.5, MainBackofficeActivity.order.getCostTotal(), 0.001);
        assertEquals("261.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());

        // Opened again from the drawer, the sale screen shows the open order.
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_sale, 0);
        idle();
        // After the sale screen is opened again, the same total is still shown.
        assertEquals("261.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
    }

    @Test
    public void calculatorLineCarriesPriceAmountTaxDiscountAndNote() throws Exception {
        MainBackofficeActivity main = main(1);
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(0).select();
        // The keys are 1 2 0, ×, point, 2, discount 1 0, then the 21 % tax key; the display reads
        // them back as price, amount and discount.
        click(main, R.id.cashdesk_calc_1, R.id.cashdesk_calc_2, R.id.cashdesk_calc_0, R.id.cashdesk_calc_multiple,
                R.id.cashdesk_calc_point, R.id.cashdesk_calc_2, R.id.cashdesk_calc_discount, R.id.cashdesk_calc_1, R.id.cashdesk_calc_0,
                R.id.cashdesk_calc_tax21);
        assertEquals("120 Kč x 2 - 10%", ((TextView) main.findViewById(R.id.cashdesk_calc_amount)).getText().toString());
        click(main, R.id.cashdesk_calc_addnote);
        ((EditText) dialog().getCustomView().findViewById(R.id.note)).setText("bez cukru");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        click(main, R.id.cashdesk_calc_add);
        // Adding the line asks for its name.
        input("Dort");

        VariantInOrder line = lines().get(0);
        assertEquals("Dort", line.getName());
        assertEquals(120.0, line.getPrice(), 0);
        assertEquals(2.0, line.getAmount(), 0);
        assertEquals(10, line.getDiscount());
        // The 21 % key maps to tax cloudId 4.
        assertEquals(4, line.getTax().getCloudId());
        assertEquals("bez cukru", line.getNote());
        // After adding, the calculator returns to zero.
        assertEquals("0 Kč", ((TextView) main.findViewById(R.id.cashdesk_calc_amount)).getText().toString());
    }

    @Test
    public void weightIsReadFromTheScaleOrTypedByHand() throws Exception {
        // The fake scale is static state, so the finally block detaches it and later tests run
        // without it.
        D2xxManager.attachScale();
        D2xxManager.setScaleWeight(1.25);
        try {
            MainBackofficeActivity main = main(1);
            tile(main, "Obchod", false);
            tile(main, "Šunka", false);
            MaterialDialog scale = dialog();
            // The weight arrives asynchronously, so the test polls the dialog's field until it
            // reads 1.25.
            until(() -> scale.getInputEditText().getText().toString().equals("1.25"));
            scale.getActionButton(DialogAction.POSITIVE).performClick();
            tile(main, "Obchod", false);
            tile(main, "Sýr eidam", false);
            // The neutral button skips the scale and asks for the weight to be typed.
            dialog().getActionButton(DialogAction.NEUTRAL).performClick();
            input("0.4");

            assertEquals(1.25, lines().get(0).getAmount(), 0);
            assertEquals(0.4, lines().get(1).getAmount(), 0);
            // round(1.25 × 299 × 100) / 100 = 373.75, plus 0.4 × 189 = 75.6, gives 449.35.
            assertEquals(Math.round(1.25 * 299 * 100) / 100.0 + 0.4 * 189, MainBackofficeActivity.order.getCostTotal(), 0.01);
        } finally {
            D2xxManager.detachScale();
        }
    }

    @Test
    public void searchFindsProductsTypedWithOrWithoutDiacritics() throws Exception {
        MainBackofficeActivity main = main(1);
        idle();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search)
                .getActionView();
        // Upper case with diacritics finds Guláš; lower case without them finds Šunka.
        search.setQuery("GULÁŠ", false);
        tile(main, "Guláš", false);
        search.setQuery("sunka", false);
        tile(main, "Šunka", false);
        // No scale is attached in this test, so the weight of Šunka is typed.
        input("0.3");
        assertEquals(2, lines().size());
        assertEquals(0.3, lines().get(1).getAmount(), 0);
    }

    @Test
    public void employeeBadgeParksTheOpenOrderAndSwitchesTheEmployee() throws Exception {
        MainBackofficeActivity main = main(2);
        // A product barcode starts an order under employee 2.
        barcode(main, "8594000001010");
        Orders parked = MainBackofficeActivity.order;
        // A badge barcode logs in employee cloudId 1 and parks the open order.
        barcode(main, "emp1234");
        assertEquals("Jana Nováková přihlášen.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainBackofficeActivity.loggedEmployee.getCloudId());
        TextView employee = (TextView) ((NavigationView) main.findViewById(R.id.navigation)).getHeaderView(0)
                .findViewById(R.id.employee);
        assertEquals("Jana Nováková", employee.getText().toString());
        // The parked order receives a cloudId and status 3, and the open order is cleared.
        until(() -> MainBackofficeActivity.order == null && Orders.load(Orders.class, parked.getId()).getCloudId() != 0);
        assertEquals(3, Orders.load(Orders.class, parked.getId()).getStatus());
        click(main, R.id.cashdesk_order); // the saved orders, and back: the badge's employee stays
        next(main, LoadOrderActivity.class).finish();
        resume();
        // Back on the sale screen, employee 1 is still the logged-in one.
        assertEquals(1, MainBackofficeActivity.loggedEmployee.getCloudId());
    }

    @Test
    public void nothingIsSoldWithoutAnOpenShiftWhereShiftsAreUsed() throws Exception {
        // The flag is set in the back office before main(). With no shift open, tapping a product
        // shows a dialog and no order is created.
        BackOffice.state().getAsJsonObject("configuration").addProperty("uses_shifts", 1);
        MainBackofficeActivity main = main(1);
        tile(main, "Nápoje", false);
        tile(main, "Espresso", false);
        assertEquals("Směna neprobíhá", dialog().getTitleView().getText().toString());
        assertNull(MainBackofficeActivity.order);
    }

    @Test
    public void tilesRecycledForTheOtherKindAreDrawnAndPressedAsTheirOwn() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<Products> items = new ArrayList<>();
        for (String name : new String[] {"Napoje", "Espresso", "Caj"}) {
            Products item = new Products();
            item.setName(name);
            // Each item's ascii equals its name, and the filter "caj" below is expected to find
            // "Caj".
            item.setAscii(name);
            items.add(item);
        }
        // Item 0 is a category, item 1 an image product and item 2 a plain product.
        items.get(0).setCategory(true);
        items.get(1).setShowImage(true);

        // tablet grid: a category's view recycled for a product, an image product's for a plain one
        CashdeskGridViewAdapterItems grid = new CashdeskGridViewAdapterItems(activity, R.layout.grid_product_large,
                R.layout.grid_product_large_without_img, items);
        GridView parent = new GridView(activity);
        // The category's view is passed back as convertView for the image product, which must
        // still be drawn as a product.
        View tile = grid.getView(1, grid.getView(0, null, parent), parent);
        // The plain product reuses that view only when the adapter reports the same view type;
        // either way its text wrapper must fill the tile's height.
        tile = grid.getView(2, grid.getItemViewType(2) == grid.getItemViewType(1) ? tile : null, parent);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tile.findViewById(R.id.textWrapper).getLayoutParams().height);
        grid.getFilter().filter("caj");
        until(() -> grid.getCount() == 1);
        assertEquals("Caj", grid.getItem(0).getName());

        // phone list: a product's tile bound again to a category takes no long press; a swap keeps the list
        List<Boolean> presses = new ArrayList<>();
        GridViewAdapterItems list = new GridViewAdapterItems(items, activity);
        list.setOnItemClickListner((longPress, position) -> presses.add(longPress));
        // One holder is bound to a product and then rebound to a category; the later long press
        // must not reach the listener.
        GridViewAdapterItems.ViewHolder holder = list.onCreateViewHolder(new FrameLayout(activity), 0);
        list.onBindViewHolder(holder, 1);
        list.onBindViewHolder(holder, 0);
        holder.mContainer.performLongClick();
        assertTrue(presses.isEmpty());
        list.swap(items);
        assertEquals(3, list.getItemCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletListsCategoriesAndProductsAndTheCouponsOfTheOrder() throws Exception {
        MainBackofficeActivity main = main(1);
        ListView categories = (ListView) main.findViewById(R.id.categories);
        GridView products = (GridView) main.findViewById(R.id.gridView1);
        // Category row 1 fills the product grid, whose second item is Polévka dne.
        shadowOf(categories).performItemClick(1);
        idle();
        assertEquals("Polévka dne", ((Products) products.getAdapter().getItem(1)).getName());
        // Grid item 2 adds the goulash line, and the payment label shows 149.00.
        shadowOf(products).performItemClick(2);
        idle();
        assertEquals("Hovězí guláš", lines().get(0).getName());
        assertEquals("Platba 149.00 Kč", ((TextView) main.findViewById(R.id.textView33)).getText().toString());

        // The coupon is accepted after an asynchronous check; its −50 leaves 149 − 50 = 99.00 to
        // pay.
        barcode(main, "cou1001");
        until(() -> "Kupon přijat".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-50.0 Kč", ((TextView) main.findViewById(R.id.cashdesk_coupons_total)).getText().toString());
        assertEquals("Platba 99.00 Kč", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
    }
}
