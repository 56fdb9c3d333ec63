/*
 * Lists the printers stored in the local database and lets the user give each one a role:
 * inactive, receipts, kitchen tickets or bar tickets. setDataAdapter reloads the list from the
 * database on create, on every resume and after each dialog action, filling the static printers
 * list that the list view's rows index by position. Choosing a role updates the database and the
 * matching static printer field on MainBackofficeActivity. For the receipt role, it also opens the
 * device in the background through setPrinters.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.epson.eposprint.Print;
import com.pelvizo.libs.pos2.adapter.PrinterListAdapter;
import com.pelvizo.libs.pos2.models.Printers;

import java.util.ArrayList;
import java.util.List;

public class PrintSetupActivity extends Base {
	private ProgressDialog pDialog;
	  ListView printListview;
	  Menu menu; 
	  PrinterListAdapter printerListAdapter;
	  /**
	   * Static, so it outlives the activity; setDataAdapter clears and refills it, and click
	   * positions read from it.
	   */
	  static ArrayList<Printers> printers = new ArrayList<Printers>();
	  
	  
	  	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_printsetup);
	        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);

	        getSupportActionBar().setTitle("Tiskárny");
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
	        
	        // Permits all operations on the main thread, including disk and network access that
	        // StrictMode could otherwise flag; this activity's database queries run on that
	        // thread.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	        .permitAll().build();
	        StrictMode.setThreadPolicy(policy); 
	        
	        // Starts visible and is hidden while at least one printer is loaded.
	        TextView emptyView = (TextView)findViewById(R.id.empty_view);
	        emptyView.setVisibility(View.VISIBLE);
	        initView();
	        setDataAdapter();
	    }

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.menu_print_setup, menu);
	        this.menu = menu;
	        return super.onCreateOptionsMenu(menu);
	    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			Intent intent = new Intent(PrintSetupActivity.this, PrintWizardActivity.class);
			startActivity(intent);
		    break;
		// Any other item, including the toolbar's up arrow, closes the screen.
		default:
	        finish();
			break;
		}
		return true;
	}
	
    /**
     * Rebuilds the list from a fresh query sorted by printer_name and creates a new adapter each
     * time, so every caller sees the current database state. The empty view is shown only when the
     * query returns no rows.
     */
    public void setDataAdapter(){
    	printers.clear();
        List<Printers> data = new Select().from(Printers.class).orderBy("printer_name ASC").execute();
        for (Printers cn : data) {
        	printers.add(cn);
		}
        if(printers.size() > 0){
            TextView emptyView = (TextView)findViewById(R.id.empty_view);
            emptyView.setVisibility(View.GONE);
        }else{
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
        printerListAdapter = new PrinterListAdapter(PrintSetupActivity.this, R.layout.list_at, printers);
		printerListAdapter.notifyDataSetChanged();
		printListview.setAdapter(printerListAdapter);
    }
    public void initView() {
    	printListview = (ListView)findViewById(R.id.listView_printerlist);
    	printListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The item index doubles as the role code stored in clip_to: 0 inactive, 1
				// receipts, 2 kitchen, 3 bar.
				ArrayList<String> clips = new ArrayList<String>();
				clips.add("Zneaktivnit");
				clips.add("Tisk účtenek");
				clips.add("Tisk bonů do kuchyně");
				clips.add("Tisk bonů na bar");
				new MaterialDialog.Builder(PrintSetupActivity.this)
					.title("Rychlé nastavení")
			    	.negativeText("Vymazat")
			    	.neutralText("Zpět")
			    	.items(clips)
			    	.itemsCallback(new MaterialDialog.ListCallback() {
			            @Override
			            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
			            	 // Before saving, every printer that already holds the chosen role is
			            	 // marked inactive, so the role ends up on this printer alone, which
			            	 // is then set active (item 0 deactivates it).
			            	 new Update(Printers.class).set(
								        "active = ?",
								        false
								    	)
	        	            	.where("clip_to =?", which)
	        	            	.execute();
			            	 // Role the printer held before this choice, or 0 if it was inactive;
			            	 // it is used only to null the matching global when the printer is
			            	 // deactivated. For example, an active kitchen printer (clip_to 2) set
			            	 // to item 0 gives held 2, so kitchenPrinter becomes null.
			            	 int held = printers.get(position).isActive() ? printers.get(position).getClip_to() : 0;
			            	 printers.get(position).setClip_to(which);
			            	 printers.get(position).setActive(which != 0);
		                	printers.get(position).save();	
			            	 switch (which) {
								case 0:
									switch (held) {
									case 1:
										MainBackofficeActivity.invoicePrinter = null;
										break;
									case 2:
										MainBackofficeActivity.kitchenPrinter = null;
										break;
									case 3:
										MainBackofficeActivity.barPrinter = null;
										break;
									}
								break;
								case 1:
		                        	MainBackofficeActivity.invoicePrinter = printers.get(position);
								break;
								case 2:
		                        	MainBackofficeActivity.kitchenPrinter = printers.get(position);
								break;
								case 3:
		                        	MainBackofficeActivity.barPrinter = printers.get(position);
								break;
							}if (which == 1) new setPrinters().execute(printers.get(position));
	            	// Reloads the list from the database so the row shows the new role and state
	            	// while a receipt printer opens in the background (the shared printer
	            	// connection is the receipt printer's).
	            	setDataAdapter();
					 	}
					 })
			    	.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                			// Deletion is allowed only for a printer whose clip_to is 0, so any
                			// role must first be removed through item 0.
                			if(printers.get(position).getClip_to() == 0){
                				printers.get(position).delete();
                			}else{
                				Toast.makeText(PrintSetupActivity.this, "Nejprve zneaktivněte tiskárnu", Toast.LENGTH_LONG).show();
                			}
                			setDataAdapter();
					 	}
					 })
					 .show();
				}
			});
	  }


    @Override
	protected void onResume() {
    	// Runs before super.onResume, so the list also shows printers added in
    	// PrintWizardActivity; on first start it repeats the load already done in onCreate.
    	setDataAdapter();
		super.onResume();
	}



	/**
	 * Opens the given printer off the main thread and, if opening succeeds, hands it to
	 * MainBackofficeActivity.setPrinter. A failed open returns without handing anything over, so
	 * the shared printer stays as it was. The non-cancelable progress dialog stored in pDialog
	 * covers the wait and is dismissed in onPostExecute either way.
	 */
	class setPrinters extends AsyncTask<Printers, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PrintSetupActivity.this);
            pDialog.setMessage("Spouštím tiskárnu...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        protected String doInBackground(Printers... args) {
        	Print printer = new Print(PrintSetupActivity.this);
        	try {
                printer.openPrinter(args[0].getDevtype(), args[0].getDevice_name(), 1, -2, -2);
            }
            catch (Exception e) {
            	return null;
            }
        	
        	MainBackofficeActivity.setPrinter(printer);
            return null;
        }

        protected void onPostExecute(String result) {
        	if (pDialog.isShowing()) {
	            pDialog.dismiss();
	        }
        }

    }


}
