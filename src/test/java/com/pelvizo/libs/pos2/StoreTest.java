/*
 * Saves a tax, an order with two lines and a coupon through the ActiveAndroid models, then loads
 * the order back to check its fields, totals and relations. The expected 208.62 matches (120·2·0.9
 * + 3.6)·0.95, which shows the coupon's 50 is not subtracted from it.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.activeandroid.query.Select;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local data store as the models use it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Each line is saved at once so the Select below finds it; the order must already be saved,
     * because a related model is stored by its id.
     */
    private static VariantInOrder line(Orders order, double price, double amount, int discount) {
        VariantInOrder line = new VariantInOrder();
        line.setOrders(order);
        line.setPrice(price);
        line.setAmount(amount);
        line.setDiscount(discount);
        line.save();
        return line;
    }

    @Test
    public void orderWithLinesAndCouponIsReadBack() {
        Taxes none = new Taxes();
        none.setCloudId(0);
        none.setCoeficient(0.0);
        none.save();
        Orders order = new Orders();
        order.setName("Stůl 1");
        order.setDiscount(5);
        order.save();
        line(order, 120, 2, 10);
        line(order, 3.6, 1, 0);
        Coupons coupon = new Coupons();
        coupon.setOrder(order);
        coupon.setAmount(50.0);
        coupon.save();

        Orders loaded = Orders.load(Orders.class, order.getId());
        assertEquals("Stůl 1", loaded.getName());
        // A freshly saved order is not marked for sending.
        assertFalse(loaded.getNeed_send_to_bo());
        assertEquals(208.62, loaded.getCostTotal(), 0.001);
        // 208.62 is expected to round down to 208.5.
        assertEquals(208.5, loaded.getRoundedCost(), 0.001);
        VariantInOrder first = new Select().from(VariantInOrder.class).where("orders = ?", order.getId())
                .orderBy("price DESC").executeSingle();
        assertEquals(order.getId(), first.getOrders().getId());
        // line() never sets a tax, yet the line reads back the tax saved with cloudId 0.
        assertEquals(none.getId(), first.getTax().getId());
        Coupons kept = new Select().from(Coupons.class).where("orders = ?", order.getId()).executeSingle();
        assertEquals(50.0, kept.getAmount(), 0);
        // An unsaved order with no lines totals 0.
        assertEquals(0.0, new Orders().getCostTotal(), 0);
    }
}
