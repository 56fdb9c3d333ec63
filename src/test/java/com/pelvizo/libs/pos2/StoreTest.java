package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The local data store as the models use it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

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
        assertFalse(loaded.getNeed_send_to_bo());
        assertEquals(208.62, loaded.getCostTotal(), 0.001);
        assertEquals(208.5, loaded.getRoundedCost(), 0.001);
        VariantInOrder first = new Select().from(VariantInOrder.class).where("orders = ?", order.getId())
                .orderBy("price DESC").executeSingle();
        assertEquals(order.getId(), first.getOrders().getId());
        assertEquals(none.getId(), first.getTax().getId());
        Coupons kept = new Select().from(Coupons.class).where("orders = ?", order.getId()).executeSingle();
        assertEquals(50.0, kept.getAmount(), 0);
        assertEquals(0.0, new Orders().getCostTotal(), 0);
    }

    @Test
    public void chainedWhereBindsBooleans() {
        product("Nápoje", true, true);
        product("Káva", false, true);
        product("Čaj", false, false);
        List<Products> found = new Select().from(Products.class).where("visible").where("category = ?", false)
                .execute();
        assertEquals(1, found.size());
        assertEquals("Káva", found.get(0).getName());
        assertTrue(new Select().from(Products.class).where("ids = ?", 99).execute().isEmpty());
    }

    @Test
    public void updateBindsSetBeforeWhereAndDeleteRemoves() {
        Printers kitchen = printer(2);
        Printers bar = printer(3);
        new Update(Printers.class).set("active = ?", false).where("clip_to =?", 2).execute();
        assertFalse(Printers.load(Printers.class, kitchen.getId()).isActive());
        assertTrue(Printers.load(Printers.class, bar.getId()).isActive());

        new Delete().from(Printers.class).where("clip_to = ?", 3).execute();
        assertNull(Printers.load(Printers.class, bar.getId()));
        assertEquals(1, new Select().from(Printers.class).execute().size());
    }

    @Test
    public void versionSurvivesReopening() {
        Version version = new Version();
        version.setVersion(7);
        version.save();
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(7, new Select().from(Version.class).executeSingle().getVersion());
    }

    private static void product(String name, boolean category, boolean visible) {
        Products product = new Products();
        product.setName(name);
        product.setCategory(category);
        product.setVisible(visible);
        product.save();
    }

    private static Printers printer(int role) {
        Printers printer = new Printers();
        printer.setClip_to(role);
        printer.setActive(true);
        printer.save();
        return printer;
    }
}
