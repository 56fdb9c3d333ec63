/*
 * Shows one stored order, loaded from the local database by the id in the starting intent or saved
 * state, with its items and a footer that breaks the totals down by tax rate, and lets the user
 * print it or cancel it on the server. onCreate loads the order into the shared static field, then
 * initTransaction fills the views from it. The cancel path collects a reason, may require a
 * manager PIN through removeListener, and then runs CancelTicket. CancelTicket posts the
 * cancellation, marks the local order as status 4 when the server confirms, and calls
 * initTransaction again so the status line and menu show the change.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvizo.libs.pos2.adapter.ItemInOrderAdapter;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.utils.LockScrener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActivity extends Base {
	
	/**
	 * Taken from the intent extras on first creation and from the saved bundle after re-creation;
	 * onSaveInstanceState writes it back under the same key.
	 */
	long order_id = 0;
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Static, so the loaded order, item list and adapter are shared by every instance of this
	 * activity and are replaced each time one is created.
	 */
	static ItemInOrderAdapter variantsInOrderListAdapter;
	static Orders order;
	static ArrayList<VariantInOrder> variantsInOrder = new ArrayList<VariantInOrder>();
	private ProgressDialog pDialog;
	Menu menu;
	Date resultdate;
	 LockScrener lockScrener;
	/**
	 * Menu items are inflated only when the order is not in status 4, so a cancelled order offers
	 * no print or cancel actions; initTransaction calls invalidateOptionsMenu for status 4 to make
	 * this run again after a cancel.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (order.getStatus() != 4){
		inflater.inflate(R.menu.menu_transaction, menu);
		}
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A first launch reads the id from the intent extras, which the caller must supply; a
		// re-created activity reads it from the bundle saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			order_id = extras.getLong("order_id");
		} else {
			order_id = savedInstanceState.getLong("order_id");
		}
		
		// The rest of onCreate and all of initTransaction dereference this result, so order_id
		// must match a stored row.
		order = new Select()
		.from(Orders.class)
		.where("id = ?", order_id).executeSingle();
		// A NullPointerException while building the date is ignored, which leaves resultdate as it
		// was.
		try{
			resultdate = new Date(order.getDate_of_last_changed());
		} catch (NullPointerException e) {
		}
		
		getSupportActionBar().setTitle("#"+order.getInvoiceId());
		
		// This only warns that the order still has to be sent to the back office; the screen opens
		// normally.
		if (order.getNeed_send_to_bo()){
			Toast.makeText(this, "Upozornění, účtenka není v backoffice", Toast.LENGTH_SHORT).show();
		}
		
		initTransaction();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("order_id", order_id);
	}
	
	@Override
	public void onBackPressed() {
        finish();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.print:
            // Printing is handed to a new Base instance, with this activity passed in as the
            // context.
            Base base = new Base();
            base.PrintInvoice(order,this);
			break;
		case R.id.cancel_transaction:
			// Cancelling needs the server, so the reason dialog opens only when online; otherwise
			// a toast asks the user to check the connection.
			if (isOnline()){
				new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.string27))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("Důvod", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    	// The reason is kept in a field because on the PIN path it is sent later
                    	// from removeListener rather than from here.
                    	cancelReason = input.toString();
                    	// With no logged employee, or one in group 1, the cancel runs at once; any
                    	// other group must first enter the PIN of a group 1 employee in the
                    	// LockScrener dialog, whose confirm action is removeListener.
                    	if (MainBackofficeActivity.loggedEmployee != null) {
                            if (MainBackofficeActivity.loggedEmployee.getGroup() != 1){
                            	MaterialDialog dialogPin = new MaterialDialog.Builder(TransactionActivity.this)
								.customView(R.layout.manager_pin_layout, false)
								.build();
								lockScrener = new LockScrener(dialogPin,removeListener);
								lockScrener.getLockDialog().show();
                            } else {
                            	new CancelTicket().execute(cancelReason);
                            }
                        } else {
                        	new CancelTicket().execute(cancelReason);
                        }
                    }
                }).show();
			} else {
				Toast.makeText(this, "Zkontrolujte prosím připojení k síti a zkuste to znovu.", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.clearactivity:
			finish();
			break;
		// Any item not matched above, such as the home/up arrow, just closes the screen.
		default:
			finish();
			break;
		}
		return true;
	}
	
	String name;
	/**
	 * Rebuilds the screen from the static order: name, date, status text, item list and tax
	 * footer. It is called from onCreate and again after every cancel attempt.
	 */
	public void initTransaction(){
		TextView name = (TextView) findViewById(R.id.textView59);
		TextView date = (TextView) findViewById(R.id.date);
		TextView status = (TextView) findViewById(R.id.textView41);
		name.setText(order.getName());
		date.setText(sdf.format(resultdate));
		// Statuses 0, 3 and 4 have their own labels and every other value is shown as paid; for 4
		// the cancel reason is appended and the menu is rebuilt.
		switch (order.getStatus()) {
	      case 0: 
	    	  	status.setText("Vytvořeno");  
	          break;
	      case 3:
	    	  	status.setText("Uloženo");
	          break;
	      case 4:
	    	  	status.setText("Storno | "+order.getCancel_reason());  
	    	  	invalidateOptionsMenu();
	          break;
	      default: status.setText("Zaplaceno");
	          break;
		}
		// The shared list is cleared first so that a second call after cancelling does not
		// duplicate rows.
		variantsInOrder.clear();
		List<VariantInOrder> dbdata = new Select()
		.from(VariantInOrder.class)
		.where("orders=?", order_id).execute();
		double total10 = 0.00;
        double total15 = 0.00;
        double total21 = 0.00;
		double vat10 = 0.00;
        double vat15 = 0.00;
        double vat21 = 0.00;
        double base10 = 0.00;
        double base15 = 0.00;
        double base21 = 0.00;
		for (VariantInOrder cn : dbdata) {
			variantsInOrder.add(cn);
			// totals per tax rate
			if(cn.getTax() != null){
				switch ((int) (cn.getTax().getCloudId())) {
                case 1:
                    total10 += cn.getCost();
                    break;
                case 2:
                    total15 += cn.getCost();
                    break;
                case 4:
                    total21 += cn.getCost();
                    break;
            }
			}
		}
		//vat
        vat10 = total10 * 0.0909;
        vat15 = total15 * 0.1304;
        vat21 = total21 * 0.1736;
        //base
        base10 = total10 - vat10;
        base15 = total15 - vat15;
        base21 = total21 - vat21;
		
		ListView variantsInOrderListview = (ListView)findViewById(R.id.listView6);
		// The adapter wraps the shared list, so it shows exactly the rows just loaded.
		variantsInOrderListAdapter = new ItemInOrderAdapter(MyApplication.getAppContext(), R.layout.grid_item_in_invoice_in_transactions, variantsInOrder);
		variantsInOrderListAdapter.notifyDataSetChanged();
		variantsInOrderListview.setAdapter(variantsInOrderListAdapter);
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.transaction_footer, null);
		TextView totalView = (TextView) footer.findViewById(R.id.transaction_total);
		// The shown total is the order's stored total; it is not recomputed from the per-rate sums
		// above.
		totalView.setText(order.getCostTotal() + " " + getResources().getString(R.string.var_currency));
		
		// This is a header row of four equal-weight columns for rate, base, VAT and turnover, with
		// its height forced to 40 px.
		LinearLayout lLayout = new LinearLayout(this);
		LayoutParams lLayoutParamsInner = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		lLayoutParamsInner.height = 40;
		lLayoutParamsInner.width = LayoutParams.MATCH_PARENT;
		lLayout.setLayoutParams(lLayoutParamsInner);
		Log.e("test", lLayout.getLayoutParams().height+"");
		
		LayoutParams headerCellParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		headerCellParams.gravity = Gravity.CENTER_VERTICAL;
		
		TextView rateHeader = new TextView(this);
		rateHeader.setText("Sazba");
		rateHeader.setLayoutParams(headerCellParams);
		
		TextView baseHeader = new TextView(this);
		baseHeader.setText("Základ");
		baseHeader.setLayoutParams(headerCellParams);
		
		TextView vatHeader = new TextView(this);
		vatHeader.setText("DPH");
		vatHeader.setLayoutParams(headerCellParams);
		
		TextView totalHeader = new TextView(this);
		totalHeader.setText("Obrat");
		totalHeader.setLayoutParams(headerCellParams);
	
        
		lLayout.addView(rateHeader);
		lLayout.addView(baseHeader);
		lLayout.addView(vatHeader);
		lLayout.addView(totalHeader);
		
		footer.addView(lLayout);
		
		
		// A rate row is added only when that rate has a positive total. Its values are
		// tab-separated and formatted to two decimals in the default locale.
		if (total10 > 0) {
			TextView rateLine = new TextView(this);
	        
        	rateLine.setText("C 10%\t" + String.format("%.2f", base10)+"\t\t"+String.format("%.2f", vat10)+"\t\t"+String.format("%.2f", total10)+"\n");
        	
        	LinearLayout rateRow = new LinearLayout(this);
			rateRow.setMinimumHeight(40);
			rateRow.setPadding(0, 0, 0, 0);
			
        	rateRow.addView(rateLine);
        	footer.addView(rateRow);
        }
        if (total15 > 0) {
        	LinearLayout rateRow = new LinearLayout(this);
        	TextView rateLine = new TextView(this);
        	rateLine.setText("A 15%\t" + String.format("%.2f", base15)+"\t\t"+String.format("%.2f", vat15)+"\t\t"+String.format("%.2f", total15)+"\n");
        	
        	rateRow.setMinimumHeight(40);
			rateRow.setPadding(19, 0, 19, 0);
        	
			rateRow.addView(rateLine);
			footer.addView(rateRow);
        }
        if (total21 > 0) {
        	LinearLayout rateRow = new LinearLayout(this);
        	TextView rateLine = new TextView(this);
        	rateLine.setText("B 21%\t" + String.format("%.2f", base21)+"\t\t"+String.format("%.2f", vat21)+"\t\t"+String.format("%.2f", total21)+"\n");
        	
        	rateRow.setMinimumHeight(40);
			rateRow.setPadding(19, 0, 19, 0);
        	
			rateRow.addView(rateLine);
			footer.addView(rateRow);
        }
        // Only the first footer built is attached. On later calls the new footer is dropped, and
        // the list keeps the one from the first call.
        if (variantsInOrderListview.getFooterViewsCount() == 0) {
        	variantsInOrderListview.addFooterView(footer);
		}
	}
	//cancel
	private String cancelReason;
	/**
	 * Sends the cancellation to the back office off the UI thread. The result is -1 when there is
	 * no response or the JSON cannot be read, and otherwise the server's success value, where 1
	 * means cancelled.
	 */
	class CancelTicket extends AsyncTask<String, String, Integer> {
		// argument: cancel reason
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(
					TransactionActivity.this);
			pDialog.setMessage("Ukládání...");
			pDialog.setIndeterminate(false);
			// The user can close the progress dialog while the request is still running, which is
			// why onPostExecute checks isShowing.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		@Override
		protected Integer doInBackground(String... args) {
			int success = -1;
			String reason = args[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONParser jParser = new JSONParser();
			/*
			 * Storno účtenky v BO
			 */
				JSONObject json;
				params.clear();
				// The server identifies the ticket by its cloud id, not by the local order_id.
				params.add(new BasicNameValuePair("id",String.valueOf(order.getCloudId())));//účtenka id
				params.add(new BasicNameValuePair("reason",reason));
				json = jParser.makeHttpRequest(
						"https://backoffice.pos-server.example/android/json/33/cancelticket/", "POST",
						params);
				// A null reply means no response. The toast is posted to the UI thread because
				// doInBackground runs on a worker thread, and onPostExecute then shows a second
				// toast for -1.
				if (json != null) {
					try {
						success = json.getInt("success");
						// The local order is marked cancelled and saved only after the server
						// answers 1; any other code leaves it unchanged.
						if (success == 1) {
							order.setStatus(4);
							order.setCancel_reason(reason);
							order.save();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// toasts must be shown on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Chyba spojení s backoffice, zkuste to prosím později", Toast.LENGTH_SHORT).show();
						}
					});
				}
			return success;
		}
		@Override
		protected void onPostExecute(Integer success) {
			// The dialog may already have been closed by the user, since it is cancelable.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}
			switch (success) {
	    	  	case -1:
		    	  		Toast.makeText(TransactionActivity.this, "Chyba spojení, zkuste to prosím později", Toast.LENGTH_SHORT).show();
		    	  	break;
	    	  	case 0:
		    	  		Toast.makeText(TransactionActivity.this, "Účtenka není v backoffice", Toast.LENGTH_SHORT).show();
		    	  	break;
	    	  	case 1:
		    	  		Toast.makeText(TransactionActivity.this, "Účtenka byla stornována", Toast.LENGTH_SHORT).show();
		    	  	break;
					default:
	    	  	break;
			}
			// Re-renders the screen so the status line shows any cancellation and
			// invalidateOptionsMenu hides the actions.
			initTransaction();
		}
	}
	
	ToneGenerator toneG;
	/**
	 * Confirm handler for the manager PIN dialog. It beeps, then accepts the PIN only if it
	 * matches an employee in group 1. On a match the cancel runs and the dialog closes; otherwise
	 * a toast reports a wrong PIN and the dialog stays open.
	 */
	View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The tone generator is created once and reused. A RuntimeException from creating or
        	// playing it is ignored, so a failed beep does not stop the PIN check.
        	try {
				if (toneG == null) {
					toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
				}
				toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
			} catch (RuntimeException e) {}
			Employees manager = new Select()
			.from(Employees.class)
			.where("employee_group = 1 AND pin=?", LockScrener.getPin()).executeSingle();
			if (manager != null) {
				new CancelTicket().execute(cancelReason);
				lockScrener.getLockDialog().dismiss();
			} else {
				Toast.makeText(TransactionActivity.this, "Pin is wrong", Toast.LENGTH_SHORT).show();
			}
			// The entered PIN is cleared in both outcomes, so a retry starts from empty.
			lockScrener.clearPin();
        }
	};
}
