/*
 * Robolectric tests of the open order's lines on the phone layout. Each test syncs, opens the main
 * screen for employee 1 or 2 and adds products by barcode. It then edits lines through the line
 * dialog, swipes them off the third tab's list, or sets order and customer discounts. The checks
 * read the database rows, the open order's fields and the texts on screen.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvizo.libs.pos2.models.Customers;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Editing and removing the lines of the open order. */
public class LinesTest extends CashdeskTest {

    @Test
    public void managerEditsAndSwipesLinesAwayWithoutPin() throws Exception {
        MainBackofficeActivity main = main(1);
        barcode(main, "8594000001010");
        barcode(main, "8594000001058");
        ListView list = orderList(main);
        // The list is newest first, so position 1 is the line added first, the one lines().get(0)
        // returns below.
        list.performItemClick(list.getChildAt(1), 1, 1);
        MaterialDialog edit = dialog();
        // From the single scan's amount of 1, plus, plus and minus leave 2.
        edit.getCustomView().findViewById(R.id.itemInCartPlus).performClick();
        edit.getCustomView().findViewById(R.id.itemInCartPlus).performClick();
        edit.getCustomView().findViewById(R.id.itemInCartMinus).performClick();
        assertEquals("2.0", ((EditText) edit.getCustomView().findViewById(R.id.itemInCartAmount)).getText().toString());
        edit.getCustomView().findViewById(R.id.itemInCartAddNote).performClick();
        input("bez cukru");
        edit.getCustomView().findViewById(R.id.itemInCartAddDiscount).performClick();
        MaterialDialog discount = dialog();
        ((EditText) discount.getCustomView().findViewById(R.id.percentage)).setText("10");
        ((EditText) discount.getCustomView().findViewById(R.id.name)).setText("Štamgast");
        discount.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Štamgast", ShadowToast.getTextOfLatestToast());
        assertEquals("10%", ((TextView) edit.getCustomView().findViewById(R.id.itemInCartAddDiscount)).getText().toString());

        VariantInOrder espresso = lines().get(0);
        assertEquals(2.0, espresso.getAmount(), 0);
        assertEquals("bez cukru", espresso.getNote());
        assertEquals(10, espresso.getDiscount());
        assertEquals("Štamgast", espresso.getDiscountReason());

        // Position 0 is the newer line; employee 1 removes it without being asked for a PIN.
        swipe(orderList(main), 0);
        assertEquals(1, lines().size());
        assertEquals("Espresso", lines().get(0).getName());
        assertEquals("81.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());
    }

    @Test
    public void employeeNeedsTheManagerPinToLowerOrRemoveLines() throws Exception {
        // Employee 2 must confirm with the manager PIN.
        MainBackofficeActivity main = main(2);
        barcode(main, "8594000001010");
        // The same code scanned twice makes one line of amount 2, so the list has two rows.
        barcode(main, "8594000001010");
        barcode(main, "8594000001058");
        ListView list = orderList(main);
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog().getCustomView().findViewById(R.id.itemInCartMinus).performClick();
        // A wrong PIN leaves the amount unchanged and shows a toast; the right one then applies
        // the minus.
        managerPin("5678");
        assertEquals("Pin is wrong", ShadowToast.getTextOfLatestToast());
        managerPin("1234");
        assertEquals(1.0, lines().get(0).getAmount(), 0);

        swipe(orderList(main), 0);
        // The swiped line stays in the database until the PIN is entered.
        assertEquals(2, lines().size());
        managerPin("1234");
        assertEquals(1, lines().size());
        assertEquals("Espresso", lines().get(0).getName());
    }

    @Test
    public void orderDiscountGivesWayToTheChosenCustomersDiscount() throws Exception {
        MainBackofficeActivity main = main(1);
        barcode(main, "8594000001010");
        barcode(main, "8594000001072");
        // With no customer chosen, a 20% order discount with no name typed gets the reason
        // "Sleva".
        click(main, R.id.textView36);
        MaterialDialog discount = dialog();
        ((EditText) discount.getCustomView().findViewById(R.id.percentage)).setText("20");
        discount.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("20%", ((TextView) main.findViewById(R.id.textView36)).getText().toString());
        assertEquals("Sleva", MainBackofficeActivity.order.getDiscount_reason());
        assertEquals("155.00", ((TextView) main.findViewById(R.id.gotopay)).getText().toString());

        click(main, R.id.textView32);
        // Tapping the customer label opens the customer search screen.
        SearchCustomers search = next(main, SearchCustomers.class);
        ListView customers = (ListView) search.findViewById(R.id.customers);
        // Jan Novák's row, his avatar loaded, recycled for Marie Svobodová, who has none: the icon again
        View row = customers.getAdapter().getView(0, null, customers);
        // The loop ends once Picasso has set a drawable whose class is not plain BitmapDrawable;
        // reusing the row for position 1 must then bring back a plain BitmapDrawable.
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        until(() -> { // Picasso hands loaded images over in batches, 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return avatar.getDrawable().getClass() != BitmapDrawable.class;
        });
        customers.getAdapter().getView(1, row, customers);
        assertEquals(BitmapDrawable.class, avatar.getDrawable().getClass());
        ((EditText) search.findViewById(R.id.search)).setText("dvořák");
        until(() -> customers.getAdapter().getCount() == 1);
        assertEquals("Petr Dvořák", ((Customers) customers.getItemAtPosition(0)).getFullName());
        // Choosing the customer finishes the search screen, and resume() brings the main screen
        // back to read the result.
        shadowOf(customers).performItemClick(0);
        assertTrue(search.isFinishing());
        resume();
        assertEquals("Petr Dvořák", ((TextView) main.findViewById(R.id.textView32)).getText().toString());
        // The customer's discount of 10 replaces the order's 20.
        assertEquals(10, MainBackofficeActivity.order.getDiscount());
        assertEquals("Zákaznická sleva", MainBackofficeActivity.order.getDiscount_reason());
        // Reading 0 rather than the default -1 shows that the preference was written with 0.
        assertEquals(0, prefs().getLong("pref_customer_id", -1));
        // a discount typed for the customer's order holds
        click(main, R.id.textView36);
        discount = dialog();
        ((EditText) discount.getCustomView().findViewById(R.id.percentage)).setText("15");
        ((EditText) discount.getCustomView().findViewById(R.id.name)).setText("Věrnost");
        discount.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(15, MainBackofficeActivity.order.getDiscount());
        assertEquals("Věrnost", MainBackofficeActivity.order.getDiscount_reason());

        // Detaching the customer also clears the order's discount and resets the label.
        click(main, R.id.cashdesk_detach_customer);
        assertNull(MainBackofficeActivity.order.getCustomer());
        assertEquals(0, MainBackofficeActivity.order.getDiscount());
        assertEquals("Vybrat zákazníka", ((TextView) main.findViewById(R.id.textView32)).getText().toString());
    }
}
