/*
 * Sends orders flagged need_send_to_bo to the backoffice, then closes. onCreate loads flagged
 * orders into the static orders list and, if any exist and a network is up, starts sendOrdersToBo.
 * That task queries again for flagged orders with a nonzero status, hands each id to sendToBo,
 * then shows a toast and finishes unless the activity was already destroyed.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.pelvizo.libs.pos2.adapter.TicketsSendToBoListAdapter;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.payments;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Activity which sends all not yet sent tickets to backoffice
 * 
 */
public class SendTicketsToBO extends Base {

	static TicketsSendToBoListAdapter ticketsListAdapter;
	private static final String SETTINGS = null;
	/**
	 * Static, so the list outlives the activity; onCreate clears it before refilling.
	 */
	static ArrayList<Orders> orders = new ArrayList<Orders>();
	private ProgressDialog pDialog;
	static ArrayList<VariantInOrder> dataItemsInInvoice =new ArrayList<VariantInOrder>();
	private boolean isDestroyed = false; 
	

	static ArrayList<Orders> Tickets = new ArrayList<Orders>();
	Handler myHandler;
	View rootView = null;
	ArrayList<payments> dataItems = new ArrayList<payments>();
	JSONParser jParser = new JSONParser();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.menu_action_tablet, menu);
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_getupdates);
		// The where clause has no comparison, so it relies on the column's stored value being true
		// in SQL.
		List<Orders> ordersdata = new Select().from(Orders.class).where("need_send_to_bo").execute();
			orders.clear();
		for (Orders cn : ordersdata) {
			orders.add(cn);
		}
		// The count includes status 0 orders that the task skips; a single flagged order with
		// status 0 starts the task, which sends nothing yet still reports success and finishes. In
		// the other two branches the activity stays open.
		if(orders.size() > 0){
			if(isOnline()){
				new sendOrdersToBo().execute();
			}else {
				String message = "Zapněte internet";
				Toast.makeText(SendTicketsToBO.this, message, Toast.LENGTH_SHORT).show();
			}
		}else {
			String message = "Dokončeno";
			Toast.makeText(SendTicketsToBO.this, message, Toast.LENGTH_SHORT).show();
		}
	}

	

	class sendOrdersToBo extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SendTicketsToBO.this);
			String message = "Odesílání účtenek do backoffice";
			pDialog.setMessage(message);
			pDialog.setIndeterminate(false);
			// Cancelable, so the user can close the dialog early; onPostExecute checks isShowing
			// before dismissing.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Sends every order marked for backoffice whose status is not 0
		 * *
		 * @param args
		 */
		protected String doInBackground(String... args) {
			List<Orders> ordersdata = new Select().from(Orders.class).where("need_send_to_bo AND status !=0").execute();
			for (Orders cn : ordersdata) {
				// Each order is queued as its own send task; an activity cannot be made on this thread.
				sendToBo(cn.getId());
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			
			// Set in onDestroy; when the activity is gone, for example after back was pressed
			// during sending, no dialog, toast or finish is attempted.
			if(isDestroyed){
				return;
			}else{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}
				String message = getResources().getString(
						R.string.string24);
				Toast.makeText(SendTicketsToBO.this, message, Toast.LENGTH_SHORT).show();
				
				finish();
			}

		}

	}

	
	

	@Override
	public void onBackPressed() {
		this.finish();
	}

	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}
}
