/*
 * Splits an order by moving item amounts into a new order. onCreate loads the source order and
 * creates and saves a new order with status 3 at the same table. For each source item it saves a
 * copy with amount 0 in the new order. The static lists variantInOrder and moveVariants are
 * parallel: index i in both refers to the same product. Every move saves both rows, so the source
 * amount plus the moved amount stays constant. Saving names the new order, deletes rows with
 * amount 0 and sends both orders. Going back returns the moved amounts to the source and deletes
 * the new order.
 */
package com.pelvizo.libs.pos2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvizo.libs.pos2.adapter.OrderSplitAdapter;
import com.pelvizo.libs.pos2.checks.ChecksActivity;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import java.util.ArrayList;
import java.util.List;

public class SplitCheckActivity extends Base implements OrderSplitAdapter.OnSplitClickListener {

    /**
     * Static, and replaced with a new adapter on every initOrder call.
     */
    static OrderSplitAdapter orderSplitAdapter;

    static ListView splitOrderListview;

    /**
     * moveVariants[i] is the split-order copy of variantInOrder[i]. Both lists must keep the same
     * order and length, because every handler pairs them by position.
     */
    static ArrayList<VariantInOrder> moveVariants= new ArrayList<VariantInOrder>();
    static ArrayList<VariantInOrder> variantInOrder= new ArrayList<VariantInOrder>();

    /**
     * The source order, loaded from the "order" extra.
     */
    Orders order = null;

    /**
     * The order that receives moved items. It is saved in onCreate, so it has an id for its items
     * and for onSaveInstanceState.
     */
    Orders splitOrder = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // menu_apply supplies the action_save item handled below.
        getMenuInflater().inflate(R.menu.menu_apply, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {

            // Asks for the new order's name and then commits the split.
            case R.id.action_save:
                new MaterialDialog.Builder(this)
                        .title(R.string.NameOfOrder)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .neutralText("Zpět")
                        .input(order.getName() + " - 1", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // A blank or whitespace-only name falls back to the default, so
                                // source "A" gives "A - 1".
                                if (input.toString().trim().isEmpty()) {
                                    splitOrder.setName(order.getName() + " - 1");
                                } else {
                                    splitOrder.setName(input.toString());
                                }

                                // Deletes every VariantInOrder row with amount 0 in the whole
                                // table. That includes copies never moved into and source items
                                // whose whole amount was moved.
                                new Delete().from(VariantInOrder.class).where("amount = ?", 0).execute();

                                splitOrder.save();
                                // Both orders are passed to sendToBo by their local ids.
                                new Base().sendToBo(order.getId());
                                new Base().sendToBo(splitOrder.getId());

                                // Opening ChecksActivity and finishing skips onBackPressed, so the
                                // split is kept and not rolled back.
                                Intent intent = new Intent(SplitCheckActivity.this, ChecksActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();


                break;


            // Any other item, including the home/up arrow, goes through onBackPressed and so
            // undoes the split.
            default:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.load_order);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Rozdělení účtu");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        Bundle extras = getIntent().getExtras();
        order = new Select()
                .from(Orders.class)
                .where("id=?", extras.getLong("order", 0))
                .executeSingle();

        // A missing or non-positive id, or one with no row, closes the screen without creating
        // anything.
        if (!(extras.getLong("order", 0) > 0) || (order == null)) {
            finish();
        } else {

            // A recreated screen goes on with its split order and the lists that it had.
            if (savedInstanceState != null) {
                // After recreation only the split order is reloaded by its saved id. The item
                // lists are not rebuilt and are taken from the static fields as they stand.
                splitOrder = Orders.load(Orders.class, savedInstanceState.getLong("split_order"));
                initOrder();
                return;
            }
            // Clears entries left over from an earlier split before the lists are filled again.
            variantInOrder.clear();
            moveVariants.clear();
            if (splitOrder == null) {
                // The new order gets status 3, creation and change times, the logged employee and
                // the source order's table.
                splitOrder = new Orders();
                splitOrder.setStatus(3);
                splitOrder.setDate_of_created(System.currentTimeMillis());
                splitOrder.setDate_of_last_changed(System.currentTimeMillis());
                splitOrder.setEmployee(MainBackofficeActivity.loggedEmployee);
                splitOrder.setTable(order.getTable());
                splitOrder.save();
            }

            List<VariantInOrder> variantInOrderDb =
                    new Select()
                            .from(VariantInOrder.class)
                            .where("orders=?", order.getId())
                            .execute();

            // Builds the parallel lists. Each source item gets a saved copy in the split order
            // with the same variant, name, price, discount and tax, and amount 0.
            for (VariantInOrder cn : variantInOrderDb) {
                variantInOrder.add(cn);
                VariantInOrder moveVariant = new VariantInOrder();
                moveVariant.setVariant(cn.getVariant());
                moveVariant.setName(cn.getProductName());
                moveVariant.setPrice(cn.getPrice());
                moveVariant.setDiscount(cn.getDiscount());
                moveVariant.setNameOfDiscount(cn.getNameOfDiscount());
                moveVariant.setOrders(splitOrder);
                moveVariant.setAmount(0);
                moveVariant.setTax(cn.getTax());
                moveVariant.save();
                moveVariants.add(moveVariant);
            }
            initOrder();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the split order's id is kept, and onCreate reloads the row from it.
        outState.putLong("split_order", splitOrder.getId());
    }

    /**
     * Rebuilds the adapter over both lists and is used as the refresh after every change. The row
     * click listener does nothing; moves arrive through the adapter's OnSplitClickListener
     * callbacks.
     */
    public void initOrder() {

        splitOrderListview = (ListView) findViewById(R.id.orderListview);
        orderSplitAdapter = new OrderSplitAdapter(MyApplication.getAppContext(), R.layout.listview_split_order, variantInOrder, moveVariants);
        orderSplitAdapter.notifyDataSetChanged();
        orderSplitAdapter.setOnItemClickListner(this);
        splitOrderListview.setAdapter(orderSplitAdapter);
        splitOrderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Moves one unit if the source has at least 1, so source 3 and moved 0 become 2 and 1. Both
     * rows are saved at once.
     */
    @Override
    public void OnInCartClicked(int position) {
        if (variantInOrder.get(position).getAmount() >= 1) {
            variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount() - 1);
            variantInOrder.get(position).save();

            moveVariants.get(position).setAmount(moveVariants.get(position).getAmount() + 1);
            moveVariants.get(position).save();
        }
        initOrder();
    }

    /**
     * Sets the moved count to the typed number and takes the rest from the source. With source 2
     * and moved 1, input 3 gives source 0 and moved 3, and input 1 gives source 2 and moved 1. An
     * input above the total of 3 only shows a toast. Decimal counts are allowed.
     */
    @Override
    public void OnToNewCartClicked(final int position) {
        new MaterialDialog.Builder(this)
                .title(variantInOrder.get(position).getProductName())
                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                .neutralText("Zpět")
                .input("Počet", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        // An empty field or "." alone moves nothing.
                        try {
                            Double.valueOf(input.toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        double amount = variantInOrder.get(position).getAmount();
                        if (((moveVariants.get(position).getAmount() + amount) >= (Double.valueOf(input.toString())))) {

                            variantInOrder.get(position).setAmount(moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount() - Double.valueOf(input.toString()));
                            moveVariants.get(position).setAmount(Double.valueOf(input.toString()));

                            variantInOrder.get(position).save();
                            moveVariants.get(position).save();
                            initOrder();
                        } else {
                            Toast.makeText(SplitCheckActivity.this, "Tolik kusů není v předchozím účtu", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    /**
     * Adds each moved amount back to the source item at the same index, so source 0 and moved 3
     * become 3. It then deletes the split order's rows, including the zero copies, and the split
     * order itself.
     */
    @Override
    public void onBackPressed() {
        int i = 0;
        for (VariantInOrder cn : moveVariants) {
            if (cn.getAmount() > 0) {
                variantInOrder.get(i).setAmount(variantInOrder.get(i).getAmount() + cn.getAmount());
                variantInOrder.get(i).save();
            }
            i++;
        }
        new Delete().from(VariantInOrder.class).where("orders = ?", splitOrder.getId()).execute();
        splitOrder.delete();
        finish();
    }
}
