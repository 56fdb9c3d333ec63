/*
 * Lists the orders whose status is 3 in a grid, oldest created first, and hands the tapped order
 * back through MainBackofficeActivity's static order field before closing. onCreate fills checks
 * from the database before building the grid, so the adapter and the click listener read the same
 * list with the same positions. A tap is refused with a toast when another employee owns the order
 * and the logged-in employee's group is not 1.
 */
package com.pelvizo.libs.pos2.checks;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.pelvizo.libs.pos2.Base;
import com.pelvizo.libs.pos2.MainBackofficeActivity;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Orders;

import java.util.ArrayList;
import java.util.List;

public class ChecksActivity extends Base{

    /**
     * Shared by the grid adapter and the click handler and filled once per onCreate, so grid
     * position i always maps to checks.get(i).
     */
    ArrayList<Orders> checks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checks);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle( "Objednávky" );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inicializace pole s daty z databáze
        initChecksData();
        // Must run after initChecksData, because the adapter takes the already filled list.
        initChecksGrid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled above, only closes the screen and leaves
        // MainBackofficeActivity.order untouched.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initChecksData() {
        // Orders with status 3, sorted ascending by date_of_created so the longest-open orders
        // appear first.
        List<Orders> listOfChecks = new Select().from(Orders.class).where("status = ?", 3).orderBy("date_of_created").execute();
        for (Orders cn : listOfChecks) {
            checks.add(cn);
        }
    }

    private void initChecksGrid(){

        GridView checksGridView = (GridView) findViewById(R.id.checkGridView);

        ChecksGridAdapter checksGridAdapter = new ChecksGridAdapter(this, R.layout.box_of_check, checks);

        checksGridAdapter.notifyDataSetChanged();

        checksGridView.setAdapter(checksGridAdapter);

        checksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Uzivatel nema opravneni otevrit zacatou objednavku
                if (checks.get(position).getEmployee() != null &&
                    MainBackofficeActivity.loggedEmployee.getCloudId() != checks.get(position).getEmployee().getCloudId() && MainBackofficeActivity.loggedEmployee.getGroup() != 1) {
                    // Reached only when the order has an employee, that employee's cloud id
                    // differs from the logged-in one's, and the logged-in group is not 1. Orders
                    // with no employee can be opened by anyone, and
                    // MainBackofficeActivity.loggedEmployee must be set before such a tap.
                    Toast.makeText(ChecksActivity.this, "Není oprávnění", Toast.LENGTH_SHORT).show();
                } else {
                    // The selection goes back through this static field, so it has to be set
                    // before finish() returns control to the previous screen.
                    MainBackofficeActivity.order = checks.get(position);
                    finish();
                }
            }
        });
    }

}
