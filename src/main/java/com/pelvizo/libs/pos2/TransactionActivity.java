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
	
	long order_id = 0;
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	static ItemInOrderAdapter VariantsInOrderListAdapter;
	static Orders order;
	static ArrayList<VariantInOrder> VariantsInOrder = new ArrayList<VariantInOrder>();
	private ProgressDialog pDialog1;
	Menu menu;
	Date resultdate;
	 LockScrener lockScrener;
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
		Toolbar toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			order_id = extras.getLong("order_id");
		} else {
			order_id = savedInstanceState.getLong("order_id");
		}
		
		order = new Select()
		.from(Orders.class)
		.where("id = ?", order_id).executeSingle();
		try{
			long yourmilliseconds = order.getDate_of_last_changed();
			resultdate = new Date(yourmilliseconds);
		} catch (NullPointerException e) {
		}
		
		getSupportActionBar().setTitle("#"+order.getInvoiceId());
		
		if (order.getNeed_send_to_bo()==true){
			String string1 = "Upozornění, účtenka není v backoffice";
			Toast.makeText(this, string1, Toast.LENGTH_SHORT).show();
		}
		
		initTransation();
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
            Base base = new Base();
            base.PrintInvoice(order,this);
			break;
		case R.id.cancel_transaction:
			if (isOnline()){
				new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.string27))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("Důvod", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    	cancelReason = input.toString();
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
				int duration = Toast.LENGTH_LONG;
				String string1 = "Zkontrolujte prosím připojení k síti a zkuste to znovu.";
				Toast toast = Toast.makeText(this, string1, duration);
    			toast.show();
			}
			break;
		case R.id.clearactivity:
			finish();
			break;
		default:
			finish();
			break;
		}
		return true;
	}
	
	String name;
	public void initTransation(){
		TextView name = (TextView) findViewById(R.id.textView59);
		TextView date = (TextView) findViewById(R.id.date);
		TextView view = (TextView) findViewById(R.id.textView37);
		TextView status = (TextView) findViewById(R.id.textView41);
		name.setText(order.getName());
		date.setText(sdf.format(resultdate));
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
		VariantsInOrder.clear();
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
			VariantsInOrder.add(cn);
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
		
		ListView VariantsInOrderListview = (ListView)findViewById(R.id.listView6);
		VariantsInOrderListAdapter = new ItemInOrderAdapter(MyApplication.getAppContext(), R.layout.grid_item_in_invoice_in_transactions, VariantsInOrder);
		VariantsInOrderListAdapter.notifyDataSetChanged();
		VariantsInOrderListview.setAdapter(VariantsInOrderListAdapter);
		View header = (View)getLayoutInflater().inflate(R.layout.transaction_footer, null);
		TextView header2 = (TextView) header.findViewById(R.id.transaction_total);
		header2.setText(order.getCostTotal() + " " + getResources().getString(R.string.var_currency));
		
		LinearLayout lLayout = new LinearLayout(this);
		LayoutParams lLayoutParamsInner = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		lLayoutParamsInner.height = 40;
		lLayoutParamsInner.width = LayoutParams.MATCH_PARENT;
		lLayout.setLayoutParams(lLayoutParamsInner);
		Log.e("test", lLayout.getLayoutParams().height+"");
		
		LayoutParams lLayoutParamsInner1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		lLayoutParamsInner1.gravity = Gravity.CENTER_VERTICAL;
		
		TextView tView = new TextView(this);
		tView.setText("Sazba");
		tView.setLayoutParams(lLayoutParamsInner1);
		
		TextView tView1 = new TextView(this);
		tView1.setText("Základ");
		tView1.setLayoutParams(lLayoutParamsInner1);
		
		TextView tView2 = new TextView(this);
		tView2.setText("DPH");
		tView2.setLayoutParams(lLayoutParamsInner1);
		
		TextView tView3 = new TextView(this);
		tView3.setText("Obrat");
		tView3.setLayoutParams(lLayoutParamsInner1);
	
        
		lLayout.addView(tView);
		lLayout.addView(tView1);
		lLayout.addView(tView2);
		lLayout.addView(tView3);
		
		((LinearLayout) header).addView(lLayout);
		
		
		if (total10 > 0) {
			TextView tView4 = new TextView(this);
	        
        	tView4.setText("C 10%\t" + String.format("%.2f", base10)+"\t\t"+String.format("%.2f", vat10)+"\t\t"+String.format("%.2f", total10)+"\n");
        	
        	LinearLayout lLayout1 = new LinearLayout(this);
			lLayout1.setMinimumHeight(40);
			lLayout1.setPadding(0, 0, 0, 0);
			
        	lLayout1.addView(tView4);
        	((LinearLayout) header).addView(lLayout1);
        }
        if (total15 > 0) {
        	LinearLayout lLayout1 = new LinearLayout(this);
        	TextView tView4 = new TextView(this);
        	tView4.setText("A 15%\t" + String.format("%.2f", base15)+"\t\t"+String.format("%.2f", vat15)+"\t\t"+String.format("%.2f", total15)+"\n");
        	
        	lLayout1.setMinimumHeight(40);
			lLayout1.setPadding(19, 0, 19, 0);
        	
			lLayout1.addView(tView4);
			((LinearLayout) header).addView(lLayout1);
        }
        if (total21 > 0) {
        	LinearLayout lLayout1 = new LinearLayout(this);
        	TextView tView4 = new TextView(this);
        	tView4.setText("B 21%\t" + String.format("%.2f", base21)+"\t\t"+String.format("%.2f", vat21)+"\t\t"+String.format("%.2f", total21)+"\n");
        	
        	lLayout1.setMinimumHeight(40);
			lLayout1.setPadding(19, 0, 19, 0);
        	
			lLayout1.addView(tView4);
			((LinearLayout) header).addView(lLayout1);
        }
        if (VariantsInOrderListview.getFooterViewsCount() == 0) {
        	VariantsInOrderListview.addFooterView(header);
		}
	}
	//cancel
	private String cancelReason;
	class CancelTicket extends AsyncTask<String, String, Integer> {
		// argument: cancel reason
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog1 = new ProgressDialog(
					TransactionActivity.this);
			pDialog1.setMessage("Ukládání...");
			pDialog1.setIndeterminate(false);
			pDialog1.setCancelable(true);
			pDialog1.show();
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
				params.add(new BasicNameValuePair("id",String.valueOf(order.getCloudId())));//účtenka id
				params.add(new BasicNameValuePair("reason",String.valueOf(reason.toString())));
				json = jParser.makeHttpRequest(
						"https://backoffice.pos-server.example/android/json/33/cancelticket/", "POST",
						params);
				if (json != null) {
					try {
						success = json.getInt("success");
						if (success == 1) {
							order.setStatus(4);
							order.setCancel_reason(String.valueOf(reason.toString()));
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
			if (pDialog1 != null && pDialog1.isShowing()) {
				pDialog1.dismiss();
				pDialog1 = null;
			}
			switch (success) {
	    	  	case -1:
		    	  		String string1 = "Chyba spojení, zkuste to prosím později";
		    	  		Toast.makeText(TransactionActivity.this, string1, Toast.LENGTH_SHORT).show();
		    	  	break;
	    	  	case 0:
		    	  		String string2 = "Účtenka není v backoffice";
		    	  		Toast.makeText(TransactionActivity.this, string2, Toast.LENGTH_SHORT).show();
		    	  	break;
	    	  	case 1:
		    	  		String string = "Účtenka byla stornována";
		    	  		Toast.makeText(TransactionActivity.this, string, Toast.LENGTH_SHORT).show();
		    	  	break;
					default:
	    	  	break;
			}
			initTransation();
		}
	}
	
	ToneGenerator toneG;
	View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	try {
				if (toneG == null) {
					toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
				}
				toneG.startTone(93, 200);
			} catch (RuntimeException e) {}
			Employees find_employees = new Select()
			.from(Employees.class)
			.where("employee_group = 1 AND pin=?", LockScrener.getPin()).executeSingle();
			if (find_employees != null) {
				new CancelTicket().execute(cancelReason);
				lockScrener.getLockDialog().dismiss();
			} else {
				Toast.makeText(TransactionActivity.this, "Pin is wrong", Toast.LENGTH_SHORT).show();
			}
			lockScrener.clearPin();
        }
	};
}
