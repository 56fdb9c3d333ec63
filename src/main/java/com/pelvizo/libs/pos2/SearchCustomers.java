package com.pelvizo.libs.pos2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.pelvizo.libs.pos2.adapter.CustomersListAdapter;
import com.pelvizo.libs.pos2.models.Customers;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Chooses the customer of the open order. The list is filtered as the search text is typed; a tap
 * stores the customer's row id as pref_customer_id, which the sale screen attaches on resume, and
 * closes the screen; a long press opens the customer's detail.
 */
public class SearchCustomers extends Base {

    ArrayList<Customers> customers = new ArrayList<>();
    CustomersListAdapter customersListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_customers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Zákazníci");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customers.addAll(new Select().from(Customers.class).orderBy("fullName ASC").execute());
        customersListAdapter = new CustomersListAdapter(this, R.layout.customer_list, customers);
        ListView list = (ListView) findViewById(R.id.customers);
        list.setAdapter(customersListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PreferenceManager.getDefaultSharedPreferences(SearchCustomers.this).edit()
                        .putLong("pref_customer_id", customersListAdapter.data.get(position).getId()).commit();
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchCustomers.this, CustomerActivity.class);
                intent.putExtra("customerId", customersListAdapter.data.get(position).getId());
                startActivity(intent);
                return true;
            }
        });

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The ascii column holds the name without diacritics, so they are dropped from the
                // search text too, as the sale screen's product search does.
                customersListAdapter.getFilter().filter(Normalizer.normalize(s.toString().trim(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
