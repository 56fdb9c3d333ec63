/*
 * Shows the local orders with status 1 whose last change falls on one chosen day, with a search
 * box that filters the list and a date picker that changes the day. The day is held twice and both
 * copies must change together: `date` is the text sent to the server and `dateSql` is the epoch
 * milliseconds used in local SQL. Picking a date reloads the list from the local ActiveAndroid
 * tables at once. When a network is up, GetOrders also posts the date to the server, merges the
 * returned orders and their line items into the local tables inside one transaction, and then
 * rebuilds the list. The list view, adapter and order list are static, so every instance of the
 * fragment shares them.
 */
package com.pelvizo.libs.pos2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.pelvizo.libs.pos2.adapter.ItemInOrderAdapter;
import com.pelvizo.libs.pos2.adapter.OrderListAdapter;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.PaymentOptions;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Variants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionFragment extends Fragment {

	static ListView orderListview;
    static OrderListAdapter orderListAdapter;
	static ItemInOrderAdapter invoiceListAdapter;

	private static final String SETTINGS = null;
	public ImageLoader imageLoader;
	/**
	 * Backing list for orderListAdapter. setDataAdapter clears and refills it in place rather than
	 * replacing it.
	 */
	static ArrayList<Orders> orders = new ArrayList<Orders>();
	ProgressDialog pDialog;
	/**
	 * Set in onDestroy and read in GetOrders.onPostExecute, so a fetch that finishes late does not
	 * touch views or dialogs of a destroyed fragment.
	 */
	private boolean isDestroyed = false;

	int current_page = 0;
	int selectitem = -1;
	int selectorder = 0;
	long order_id = 0;

	JSONParser jParser = new JSONParser();
	View rootView = null;
	/**
	 * Text in yyyy-MM-dd form for the server request. The picker path builds it without zero
	 * padding, so month 3 and day 5 end in "-3-5".
	 */
	public String date = null;
	/**
	 * Epoch milliseconds for any instant of the chosen day. Only its local calendar day matters to
	 * the SQL queries.
	 */
	public long dateSql;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.order_fragment, container, false);
        setHasOptionsMenu(true);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// Both day fields start at today, so the first list shows today's orders.
		date = sdf.format(new Date());
		dateSql = System.currentTimeMillis();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The static list may still hold a previous instance's orders until setDataAdapter refills
        // it.
        orders.clear();

		initView();
		setDataAdapter();


		return rootView;

	}

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating the transactions menu, so only
        // those items are shown while this fragment is active.
        menu.clear();
        inflater.inflate(R.menu.menu_transactions, menu);

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // this is your adapter that will be filtered

                orderListAdapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                orderListAdapter.getFilter().filter(query);
                Log.e("test", "exit");
                return true;

            }

        };
        searchView.setOnQueryTextListener(textChangeListener);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Event Handling for Individual menu item selected Identify single menu
     * item by it's id
     * */
   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Any other id falls through to the superclass result.
        boolean flag = true;

        switch (item.getItemId()) {

			case R.id.daterange:
                showDatePickerDialog();
				break;
			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}

    public void showDatePickerDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                getActivity());

        alert.setTitle("Datum");
        final DatePicker input = new DatePicker(getActivity());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.string18),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // DatePicker months are zero-based, so the server string adds one.
                        int month = input.getMonth() + 1;

                        date = input.getYear() + "-" + month + "-" + input.getDayOfMonth();

                        // The fetch runs asynchronously, so the lines below redraw the list from
                        // local data straight away. onPostExecute redraws it again after the
                        // merge. When offline, only the local data is shown.
                        if (isOnline()) {
                            new GetOrders().execute();
                        }


                        Calendar c = Calendar.getInstance();

                        // Calendar.set takes the zero-based month as is and sets the time to
                        // midnight. Leftover milliseconds do not matter, because the queries
                        // compare whole days only.
                        c.set(input.getYear(),input.getMonth(),input.getDayOfMonth(),0,0,0);



                        dateSql = c.getTimeInMillis();

                        orders.clear();

                        initView();
                        setDataAdapter();
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.string21),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelled.

                    }
                });
        alert.show();
    }

    public boolean isOnline() {
        // Counts a connecting network as online, so the request can still fail. GetOrders then
        // gets a null response and shows a toast.
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


	public void setDataAdapter() {

        orders.clear();

		// SQLite turns each stored millisecond time into a local calendar date and compares it
		// with the date of dateSql. For example, dateSql 1700000000123 becomes 1700000000 seconds
		// by integer division, then a local YYYY-MM-DD. Results are ordered newest change first.
		List<Orders> dayOrders = new Select().from(Orders.class).where("status = 1 AND " + "date(date(date_of_last_changed/1000, 'unixepoch', 'localtime'))" + "=" + "date("+dateSql / 1000 +", 'unixepoch', 'localtime')").orderBy("date_of_last_changed DESC").execute();

		for (Orders cn : dayOrders) {

            orders.add(cn);
            Log.e("test", cn.getName());

		}


        // With no orders, the list is hidden and the empty view is shown in its place.
        if (orders.size() == 0) {
            orderListview = (ListView) rootView.findViewById(R.id.orderListview);
            orderListview.setVisibility(View.GONE); // hide list
            TextView textView = (TextView) rootView.findViewById(R.id.empty_view);
            textView.setVisibility(View.VISIBLE); // show textview
        } else {
            orderListview = (ListView) rootView.findViewById(R.id.orderListview);
            orderListview.setVisibility(View.VISIBLE); // show list
            TextView textView = (TextView) rootView.findViewById(R.id.empty_view);
            textView.setVisibility(View.GONE); // hide textview
        }


        // A fresh adapter is built over the same static list on every call, so the search listener
        // (which reads the static field) filters the newest one.
        orderListAdapter = new OrderListAdapter(getActivity(),
				R.layout.listview_orderlist, orders);
        orderListAdapter.notifyDataSetChanged();
		orderListview.setAdapter(orderListAdapter);
	}


	/**
	 * Flags every local order whose last change falls on the day of dateSql, whatever its status,
	 * unlike the status 1 filter in setDataAdapter. GetOrders calls it on its background thread.
	 */
	public void markDayOrdersForSending() {


       new Update(Orders.class).set("need_send_to_bo = 1").where("date(date(date_of_last_changed/1000, 'unixepoch', 'localtime'))" + "=" + "date("+dateSql / 1000 +", 'unixepoch', 'localtime')").execute();

	}

	public void initView() {

		orderListview = (ListView) rootView.findViewById(R.id.orderListview);

		// The listener reads orderListAdapter when the click happens, so it follows whichever
		// adapter setDataAdapter built last.
		orderListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {


                // Opens TransactionActivity with the local database id of the clicked order.
                Intent i = new Intent(getActivity(), TransactionActivity.class);


                // The position indexes the adapter's list, which a search may have filtered.
                i.putExtra("order_id", orderListAdapter.getItem(position).getId());

                getActivity().startActivity(i);


			}
		});



	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = true;

	}

	@Override
	public void onPause() {

		super.onPause();
	}




	/**
	 * Background fetch of the orders for `date`. It reads the shared day fields and writes Orders
	 * and VariantInOrder rows, so it changes what setDataAdapter will show. Its parameters and
	 * result are unused.
	 */
	class GetOrders extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread prepare the progress dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling the dialog only hides it. The task keeps running.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Načítání...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * getting the orders of the selected date from url
		 * */
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Check for success tag
			int success;

			params.clear();
			// `date` is read on the background thread, so it uses whatever value the field holds
			// when the task runs.
			params.add(new BasicNameValuePair("date",String.valueOf(date)));
			JSONObject json = jParser.makeHttpRequest(
					"https://backoffice.example/android/json/33/getorders/", "POST",
					params);

			// A null response is treated as a connection failure. Nothing in the database changes.
			if (json != null) {
				try {
					// Checking for SUCCESS TAG
					success = json.getInt("success");

					if (success == 1) {

						// orders found

						JSONArray ordersdata = json.getJSONArray("orders"); // JSON Array

						// All flags, saves and deletes for this response commit together. If a
						// JSONException is thrown partway through, setTransactionSuccessful is
						// skipped, endTransaction rolls everything back, and the outer catch logs
						// the error.
						ActiveAndroid.beginTransaction();
						try {
						// Sets need_send_to_bo = 1 on every local order of the selected day. Each
						// order that comes back from the server is set to false again below, so
						// only the day's orders missing from the response keep the flag. This
						// update is rolled back with the rest.
						markDayOrdersForSending();



                            for (int i = 0; i < ordersdata.length(); i++) {
                                JSONObject c = ordersdata.getJSONObject(i);




                                // Server orders are matched to local rows by cloudId. A match is
                                // updated in place, and otherwise a new row is created.
                                Orders order = new Select().from(Orders.class).where("cloudId = ?", c.getLong("order_id")).executeSingle();

                                if (order == null) {
                                    order = new Orders();
                                    order.setStatus(c.getInt("status"));
                                    order.setName(c.getString("note"));
                                    order.setDiscount(c.getInt("order_discount_amount"));
                                    // The server sends seconds and the local rows store
                                    // milliseconds, so 1700000000 becomes 1700000000000.
                                    order.setDate_of_created(c.getLong("date_of_created") * 1000);
                                    order.setDate_of_last_changed(c.getLong("date_of_last_changed") * 1000);
                                    order.setCloudId(c.getLong("order_id"));
                                    order.setNeed_send_to_bo(false);
                                    // The lookup yields null when no payment option has that
                                    // cloudId.
                                    order.setPayment_option(new Select().from(PaymentOptions.class).where("cloudId = ?", c.getLong("type_of_transaction")).executeSingle());
                                    // A missing table_id makes getLong throw. The table is then
                                    // left unset on a new order, or at its previous value on an
                                    // existing one.
                                    try {
                                        order.setTable(new Select().from(Tables.class).where("cloud_id = ?", c.getLong("table_id")).executeSingle());
                                    } catch (JSONException e) {

                                    }
                                    order.setInvoiceId(c.getString("invoiceId"));
                                    order.save();
                                } else {
                                    order.setStatus(c.getInt("status"));
                                    order.setName(c.getString("note"));
                                    order.setDiscount(c.getInt("order_discount_amount"));
                                    order.setDate_of_created(c.getLong("date_of_created") * 1000);
                                    order.setDate_of_last_changed(c.getLong("date_of_last_changed") * 1000);
                                    order.setNeed_send_to_bo(false);
                                    order.setPayment_option(new Select().from(PaymentOptions.class).where("cloudId = ?", c.getLong("type_of_transaction")).executeSingle());
                                    try {
                                        order.setTable(new Select().from(Tables.class).where("cloud_id = ?", c.getLong("table_id")).executeSingle());
                                    } catch (JSONException e) {

                                    }
                                    order.setInvoiceId(c.getString("invoiceId"));
                                    order.save();
                                }


                                // The order's line items are deleted and rebuilt from the
                                // response, so the local items match the server. An order without
                                // a variant_in_orders array ends up with no items.
                                new Delete().from(VariantInOrder.class).where("orders = ?", order.getId()).execute();

                                JSONArray lineItems = c.optJSONArray("variant_in_orders");

                                if (lineItems != null) {
                                    for (int j = 0; j < lineItems.length(); j++) {
                                        JSONObject d = lineItems.getJSONObject(j);
                                        VariantInOrder item = new VariantInOrder();

                                        // variant_id, discount and tax are optional and fall back
                                        // to null, 0 and null. count_of_items, note,
                                        // discount_reason, product_name and price are required: if
                                        // one is missing, the whole transaction rolls back.
                                        try {
                                            item.setVariant(new Select().from(Variants.class).where("ids = ?", d.getInt("variant_id")).executeSingle());
                                        } catch(JSONException e) {
                                            item.setVariant(null);
                                        }

                                        item.setAmount(d.getDouble("count_of_items"));

                                        item.setNote(d.getString("note"));
                                        item.setNameOfDiscount(d.getString("discount_reason"));
                                        try {
                                            item.setDiscount(d.getInt("discount"));
                                        } catch (JSONException e) {
                                            item.setDiscount(0);
                                        }
                                        item.setName(d.getString("product_name"));
                                        item.setPrice(d.getDouble("price"));
                                        try {
                                            Taxes tax = new Select().from(Taxes.class).where("cloudId = ?", d.getInt("tax")).executeSingle();
                                            item.setTax(tax);
                                        } catch (JSONException e) {
                                            item.setTax(null);
                                        }
                                        // Links the item to the order saved above, whose id was
                                        // used for the delete.
                                        item.setOrders(order);
                                        item.save();

                                    }

                                }


                            }
							ActiveAndroid.setTransactionSuccessful();


						} finally {
							ActiveAndroid.endTransaction();
						}





					} else if (success == 0) {
						markDayOrdersForSending();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// a toast can only be shown from the UI thread
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Shown on the UI thread only while the fragment is still attached to
							// an activity.
							Toast.makeText(activity, "Chyba spojení, zkuste to prosím později",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// dismiss the dialog after getting the orders
			if (!isDestroyed) {
				// The dialog may already be gone if the user cancelled it.
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
					pDialog = null;
				}
				// updating UI
				setDataAdapter();
				initView();

			}

		}

	}

}
