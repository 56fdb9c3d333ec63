/*
 * Keeps the device's local ActiveAndroid database and default shared preferences in step with a
 * cloud back office, then hands over to the main back-office screen. On create it rebuilds every
 * synced table when the installed version code differs from the stored Version row. It then sends
 * the user to the intro screen when no auth token is saved, starts the syncData task when online,
 * or goes straight to the main screen when offline. The task enqueues two Retrofit calls (tables
 * and employees) that complete on their own. It then makes jParser requests one after another
 * (taxes, payments, customers, configuration, categories, products, variants, orders), so that
 * each later step can look up rows an earlier one stored. When the task ends it downloads the
 * receipt logo and footer images named in the saved configuration into private files and opens the
 * main screen.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.api.SmableAPI;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Customers;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.PaymentOptions;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.Shifts;
import com.pelvizo.libs.pos2.models.TableCategories;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Variants;
import com.pelvizo.libs.pos2.models.Version;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Synchronization data and manager syncronization
 * Controller file for AsyncTask SyncData for the background new data synchronization
 */

public class SyncActivity extends Base {
	    /**
	     * Prefix for every jParser request in syncData; each endpoint path is appended to it, so
	     * all synchronous downloads go to the same host.
	     */
	    public static final String BASE_URL = "https://pos-cloud.example/";
	    
    	// Progress Dialog
    	private ProgressDialog pDialog;
    	 /**
    	  * Default shared preferences; onCreate and each Retrofit helper reassign it before
    	  * reading pref_auth_token, so it carries no state of its own from one call to the next.
    	  */
    	 private SharedPreferences prefs;
    	// JSON parser class
    	JSONParser jParser = new JSONParser();
     
    	/**
    	 * Inflates the tablet action menu; returning true lets the menu be shown.
    	 */
    	@Override
         public boolean onCreateOptionsMenu(Menu menu) {
             getMenuInflater().inflate(R.menu.menu_action_tablet, menu);
             return true;
         }
     
    	/**
    	 * Migrates the schema when needed and then routes to one of three places. The migration
    	 * runs before the auth check, so it also happens when the user is sent on to the intro
    	 * screen.
    	 */
    	@Override
         public void onCreate(Bundle savedInstanceState) {
             super.onCreate(savedInstanceState);
             setContentView(R.layout.fragment_getupdates);
             try {
         		// The installed version code is compared with the single stored Version row; a
         		// NameNotFoundException skips the migration entirely and only prints the trace.
         		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
 				int versionManifest = pInfo.versionCode;
 				Version version = new Select().from(Version.class).executeSingle();
 				
 				// A missing row (first run) or any mismatch, higher or lower, triggers the
 				// rebuild. Example: stored 12, installed 13, so all thirteen listed tables are
 				// dropped and recreated empty, and local rows come back only through what the sync
 				// downloads.
 				if (version == null || versionManifest != version.getVersion()) {
 					// Tables that refer to others (line items, coupons, orders, variants) are
 					// dropped before the tables they point at.
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Variants_In_Order");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Coupons");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Orders");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Variants");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Products");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Shifts");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Tables");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Taxes");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS TableCategories");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Printers");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS PaymentOptions");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Employees");
 					SQLiteUtils.execSql("DROP TABLE IF EXISTS Customers");
 		
 					// Creation runs in reverse drop order, so referenced tables such as
 					// TableCategories, Taxes, Products and PaymentOptions exist before Tables,
 					// Variants, Orders and VariantInOrder, which hold links to them. The
 					// definitions come from the model classes ActiveAndroid has registered, so a
 					// changed model field takes effect here.
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Customers.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Employees.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(PaymentOptions.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Printers.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(TableCategories.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Taxes.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Tables.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Shifts.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Products.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Variants.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Orders.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(Coupons.class)));
 					SQLiteUtils.execSql(SQLiteUtils.createTableDefinition(Cache
 							.getTableInfo(VariantInOrder.class)));
 					// Version itself is never dropped, so on later upgrades the existing row is
 					// updated rather than a second row added.
 					if (version == null) {
 						version = new Version();
 						Log.e(TAG, "First setup");
 					}
 					// The new code is saved only after every table is rebuilt, so if the rebuild
 					// stops partway the old number stays stored and the rebuild runs again on the
 					// next start.
 					version.setVersion(versionManifest);
 					version.save();
 					Log.e(TAG, "Migration complete M:" + versionManifest + " DB>"
 							+ version.getVersion());
 				}
 				
 			} catch (PackageManager.NameNotFoundException e) {
 				e.printStackTrace();
 			}


             // A null token means the device is not signed in; the intro screen opens and this
             // activity finishes, so no sync runs.
             prefs = PreferenceManager.getDefaultSharedPreferences(this);
     		String auth_token =   prefs.getString("pref_auth_token", null);
     		if (auth_token == null) {
    	         Intent intent = new Intent(this, Intro.class);
    	    	 startActivity(intent);
    	    	 finish();
    	    } else {
     		
    	    // Offline starts skip the sync completely: a long toast is shown and the main screen
    	    // works with whatever data is already stored.
    	    if (isOnline()) {
            	// The download runs on a background thread; onPostExecute later opens the main
            	// screen and finishes this activity.
            	new syncData().execute();
            } else {
            	Toast.makeText(this, "Data nebyla aktualizována, zkontrolujte prosím připojení k síti.", Toast.LENGTH_LONG).show();
                 Intent intent = new Intent(this, MainBackofficeActivity.class);
         	     startActivity(intent);
         	     finish();
            }
    	    }
         }
         
         /**
	 	 * Back press opens MainBackofficeActivity instead of the default behaviour
	 	 */
	 	@Override
		public void onBackPressed(){
	 		// Finishing here removes this screen from the back stack, so back from the main screen
	 		// does not return to the sync.
	 		Intent intent = new Intent(this, MainBackofficeActivity.class);
 	   	    startActivity(intent);
 	   	    finish();
 		}
	 	
         
         
         /**
  	     * Method control if device is online and has connected to the internet
  	     * 
  	     */
     @Override
     public boolean isOnline() {
 		    // Returns false when there is no active network, since getActiveNetworkInfo then gives
 		    // null; a connection still being set up already counts as online.
 		    ConnectivityManager cm =
 		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
 		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
 		    return netInfo != null && netInfo.isConnectedOrConnecting();
 		    
 		    
 		}
     /**
      * Downloads imageUrl and stores the result under the local file name fileName. The call returns at
      * once and the file is written later, after the image loads.
      */
     public static void imageDownload(Context ctx, final String fileName, String imageUrl){
    	    
    	    // Each call builds its own Target bound to fileName, so the logo and footer downloads
    	    // write to separate files.
    	    Target target = getTarget(fileName, ctx);
    	    // Picasso holds a target weakly, so it is kept here until the image has loaded.
    	    targets.add(target);
    	    // Picasso loads asynchronously and hands the bitmap to the target, which decides where
    	    // it is stored.
    	    Picasso.with(ctx)
    	            .load(imageUrl)
    	            .into(target);
    	    
    	}
     
     /**
      * Shared by all downloads: a target is added before its load starts and removed in
      * onBitmapLoaded or onBitmapFailed, so only loads still in flight stay referenced.
      */
     static final List<Target> targets = new ArrayList<Target>();
     //target to save
     private static Target getTarget(final String fileName, Context ctx){
    	    // Builds the callback that persists one image; ctx and fileName are captured here and
    	    // used later when the bitmap arrives.
    	    Target target = new Target(){
    	        
    	    	@Override
    	        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
    	            // Removed first, so this target can be collected once the callback ends.
    	            targets.remove(this);
    	            // Encoding and file writing go to a new thread because Picasso calls targets
    	            // on the main thread.
    	            new Thread(new Runnable() {
    	                @Override
    	                public void run() {
    	                    
    	                    try {
    	                        // The fileName argument is used as a file name in the app's private
    	                        // storage, not as a web address. MODE_PRIVATE overwrites any
    	                        // existing file with that name.
    	                        FileOutputStream ostream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
    	                        // Quality 100 keeps the most detail; the image is written as JPEG
    	                        // whatever its source format was, so any transparency is lost.
    	                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
    	                        ostream.flush();
    	                        ostream.close();
    	                    } catch (IOException e) {
    	                        // A failed write is only logged; nothing retries and no message
    	                        // reaches the user.
    	                        Log.e("IOException", e.getLocalizedMessage());
    	                    }
    	                }
    	            }).start();
    	        }
 
				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					// On failure nothing is written, so an earlier file under the same name stays
					// as it was.
					targets.remove(this);
				}
 
				// No placeholder is needed because the image never goes into a view.
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					
				}
    	        
    	    };
		return target;
    	}
     /**
      * Fetches table categories and tables through the Retrofit service and upserts them by cloud
      * id. enqueue returns at once and the response is handled on the main thread, independently
      * of the syncData steps.
      */
     private void getTables() {
    	 prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String auth_token =   prefs.getString("pref_auth_token", null);
		 SmableAPI mApiService = this.getInterfaceService();
		 // The token from preferences is passed as is; onCreate only starts the sync when it was
		 // non-null.
		 Call<JsonObject> mService = mApiService.getTables(auth_token);
		 mService.enqueue(new Callback<JsonObject>() {
	            @Override
	            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
	            	JsonObject responseBody = response.body();
	            	// Only err 0 is processed. Any other value, or an error status with no body,
	            	// leaves the local tables and categories unchanged.
	            	if ( responseBody != null && responseBody.get("err").getAsInt() ==0 ) {
	            		JsonArray categories;
	            		TableCategories tablesCat;
	            		// Categories are stored before tables, so each table's category lookup
	            		// below can find a category from this same response.
	            		categories = responseBody.get("categories").getAsJsonArray();
	                    for (int i = 0; i < categories.size(); i++) {
                    		JsonElement element = categories.get(i);
                    				// Matching is by cloud_id: a known id gets its name and
                    				// ordinal updated, an unknown one is inserted; categories
                    				// missing from the response are left in place, never deleted.
                    				tablesCat = new Select().from(TableCategories.class).where("cloud_id = ?",element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                    				if (tablesCat == null) {
                    					tablesCat = new TableCategories();
                    					tablesCat.setName(element.getAsJsonObject().get("name").getAsString());
                    					tablesCat.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                    					tablesCat.setCloud_id(element.getAsJsonObject().get("id").getAsInt());
                    					tablesCat.save();
                    				} else {
                    					tablesCat.setName(element.getAsJsonObject().get("name").getAsString());
                    					tablesCat.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                    					tablesCat.save();
                    				}
                    	}
	                    
	                    JsonArray tablesJson = responseBody.get("tables").getAsJsonArray();
	                    Tables table;
	                    for (int i = 0; i < tablesJson.size(); i++) {
                    	JsonElement element = tablesJson.get(i);
                    			// Same upsert rule as for categories. Example: a table with
                    			// table_categories_id 5 gets the local category whose cloud_id is
                    			// 5, or no category if none exists, since executeSingle then
                    			// yields null.
                    			table = new Select().from(Tables.class).where("cloud_id = ?",element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                    			if (table == null) {
                    				table = new Tables();
                					table.setCategory(new Select().from(TableCategories.class).where("cloud_id = ?",element.getAsJsonObject().get("table_categories_id").getAsInt()).executeSingle());
                    				table.setName(element.getAsJsonObject().get("name").getAsString());
                    				table.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                    				table.setCloud_id(element.getAsJsonObject().get("id").getAsInt());
                    				table.save();
                    			} else {
                    				// The category is resolved again on update too, so moving a
                    				// table to another category in the cloud shows here.
                    				table.setCategory(new Select().from(TableCategories.class).where("cloud_id = ?",element.getAsJsonObject().get("table_categories_id").getAsInt()).executeSingle());
                    				table.setName(element.getAsJsonObject().get("name").getAsString());
                    				table.setOrdinal_number(element.getAsJsonObject().get("ordinal_number").getAsInt());
                    				Log.e("tset",table.getName()+" "+table.getCloud_id());
                    				table.save();
                    			}
                    	}
	                   
	            	}
	            }

	            @Override
	            public void onFailure(Call<JsonObject> call, Throwable t) {
	               // Network or parsing failures only cancel the call; local tables stay as they
	               // were and no message is shown.
	               call.cancel();
	            }
	        });
	}
		
     
     
    	/**
    	 * Pulls the employee list and upserts each employee by cloudId, storing name, PIN, group
    	 * and active flag.
    	 */
    	private void getEmployees() {
    		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
   			String auth_token =   prefs.getString("pref_auth_token", null);
    		 SmableAPI mApiService = this.getInterfaceService();
    		 Call<JsonObject> mService = mApiService.getEmployees(auth_token);
    		 mService.enqueue(new Callback<JsonObject>() {
    	            @Override
    	            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
    	            	JsonObject responseBody = response.body();
    	            	if ( responseBody != null && responseBody.get("err").getAsInt() ==0 ) {
    	            		JsonArray employees;
    	            		Employees employee;
    	            		try
    	        			{
    	            			// A missing field makes JsonObject.get return null and the chained
    	            			// getAs call throw NullPointerException, which ends the loop
    	            			// silently; employees saved before that row keep their changes, as
    	            			// there is no transaction.
    	            			employees = responseBody.get("employees").getAsJsonArray();
    	            	
        	                    for (int i = 0; i < employees.size(); i++) {
                            		JsonElement element = employees.get(i);
                            		// Employees match on the cloudId column, while tables and
                            		// categories use cloud_id.
                            		employee = new Select().from(Employees.class).where("cloudId = ?",element.getAsJsonObject().get("id").getAsInt()).executeSingle();
                            		
                            		if (employee == null) {
                            			employee = new Employees();
                    					employee.setCloudId(element.getAsJsonObject().get("id").getAsInt());
                    					employee.setFirstname(element.getAsJsonObject().get("firstname").getAsString());
                    					employee.setSurname(element.getAsJsonObject().get("surname").getAsString());
                    					employee.setPin(element.getAsJsonObject().get("pin").getAsInt());
                    					employee.setGroup(element.getAsJsonObject().get("group").getAsInt());
                    					// Only the value 1 counts as active; 0, 2 or any other
                    					// number stores false.
                    					employee.setActive(1 == element.getAsJsonObject().get("active").getAsInt());
                    					employee.save();
                    				} else {
                    					employee.setFirstname(element.getAsJsonObject().get("firstname").getAsString());
                    					employee.setSurname(element.getAsJsonObject().get("surname").getAsString());
                    					employee.setPin(element.getAsJsonObject().get("pin").getAsInt());
                    					employee.setGroup(element.getAsJsonObject().get("group").getAsInt());
                    					employee.setActive(1 == element.getAsJsonObject().get("active").getAsInt());
                    					employee.save();
                    				}
                            	}
    	        			}catch(NullPointerException ex) {
    	        				
    	        			}
    	                    
    	                    
    	            	}
    	            }

    	            @Override
    	            public void onFailure(Call<JsonObject> call, Throwable t) {
    	               call.cancel();
    	            }
    	        });
    	}
    	/**
    	 * Calls the last-shift endpoint and applies the same employee upsert as getEmployees, but
    	 * writes no active flag.
    	 */
    	private void getLastShift() {
       		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		 String auth_token =   prefs.getString("pref_auth_token", null);
        	 SmableAPI mApiService = this.getInterfaceService();
        	 Call<JsonObject> mService = mApiService.getLastShift(auth_token);
        	 mService.enqueue(new Callback<JsonObject>() {
        		 @Override
        		 public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        			 JsonObject responseBody = response.body();
        			 if ( responseBody != null && responseBody.get("err").getAsInt() ==0 ) {
        				 JsonArray employees;
        				 Employees employee;
        				 try
        				 {
                			// The response is read from its employees array, the same key
                			// getEmployees uses.
                			employees = responseBody.get("employees").getAsJsonArray();
        	                for (int i = 0; i < employees.size(); i++) {
        	                	JsonElement element = employees.get(i);
        	                	employee = new Select().from(Employees.class).where("cloudId = ?",element.getAsJsonObject().get("id").getAsInt()).executeSingle();            		
        	                	if (employee == null) {
        	                		employee = new Employees();
        	                		employee.setCloudId(element.getAsJsonObject().get("id").getAsInt());
        	                		employee.setFirstname(element.getAsJsonObject().get("firstname").getAsString());
        	                		employee.setSurname(element.getAsJsonObject().get("surname").getAsString());
        	                		employee.setPin(element.getAsJsonObject().get("pin").getAsInt());
        	                		employee.setGroup(element.getAsJsonObject().get("group").getAsInt());
        	                		// No active flag is set here, so a new employee keeps whatever
        	                		// default the model gives it.
        	                		employee.save();
        	                	} else {
        	                		employee.setFirstname(element.getAsJsonObject().get("firstname").getAsString());
        	                		employee.setSurname(element.getAsJsonObject().get("surname").getAsString());
        	                		employee.setPin(element.getAsJsonObject().get("pin").getAsInt());
        	                		employee.setGroup(element.getAsJsonObject().get("group").getAsInt());
        	                		employee.save();
        	                	}
                            }
        				 }catch(NullPointerException ex) {
        					 
        				 }	
        			 }	            
        		}	            
        		 @Override	            
        		 public void onFailure(Call<JsonObject> call, Throwable t) {
        			 // Failure handling matches the other Retrofit helpers: the call is cancelled
        			 // and nothing changes locally.
        			 call.cancel();	            
        			 }	        
        		 });	
        	}
 
     


     	/**
	     * Background Async Task to load data by making HTTP Requests
	     * The application data synchronization:
	     * categories, products, items, orders, customers, employees and others
	     * */
	    class syncData extends AsyncTask<String, String, String> {
	 
	        /**
	         * Only the default step runs here; the task shows no progress of its own.
	         */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }
	 
	        /**
	         * downloads all synchronized data; later requests run only if the taxes request returned a response
	         * */
	        @Override
	        protected String doInBackground(String... args) {
	            // Both calls only enqueue Retrofit requests and return at once, so their results
	            // may be stored before, during or after the steps below, even after onPostExecute
	            // has opened the main screen.
	            getTables();
	            getEmployees();
	            // Building Parameters
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            // The same params list is cleared and reused for each request, so every request
	            // from taxes through items sends an empty POST body.
	            params.clear();
	            // jParser returns the parsed JSON, or null when it got none.
	            JSONObject json = jParser.makeHttpRequest(BASE_URL + "android/json/33/gettaxes/", "POST", params);
	             
	            if (json != null) {
		        	try {
		        		// Checking for SUCCESS TAG
		            	int success = json.getInt("success");
		         
		                // Any success value other than 1 leaves all local taxes untouched.
		                if (success == 1) {
		                    JSONArray taxes = json.getJSONArray("taxes");
		     
		                    // looping through all taxes
		                    for (int i = 0; i < taxes.length(); i++) {
		                        JSONObject row = taxes.getJSONObject(i);
		                        // The tax value is the key. Example: a row with tax 21 creates a
		                        // Taxes row with cloudId 21 and tax 21; a later row with the same
		                        // rate finds that row and only updates used.
		                        Taxes tax = new Select().from(Taxes.class).where("cloudId = ?", row.getLong("tax")).executeSingle();
		                        if (tax == null) {
		                        	Taxes item = new Taxes();
		                        	item.setCloudId(row.getInt("tax"));
		                        	item.setName(row.getString("name"));
		                        	// used is true only when the value is exactly 1.
		                        	item.setUsed(1 == row.getInt("used"));
		                        	item.setTax(row.getInt("tax"));
		                        	item.setCoeficient(row.getDouble("coeficient"));
		                        	item.save();
		                        } else {
		                        	// For a known tax only the used flag is refreshed; name and
		                        	// coefficient keep the values stored on first insert.
		                        	tax.setUsed(1 == row.getInt("used")); 
		                        	tax.save();
		                        }
		                    }
		                }
		         } catch (JSONException e) {
		         		// A malformed response stops the tax loop at that row; taxes saved before
		         		// it stay, and the sync moves on.
		         		e.printStackTrace();
		            }
	            
	            
	            
	            // The steps below run in this fixed order; later ones look up rows stored by
	            // earlier ones (products find taxes, variants find products, orders find payment
	            // options, tables, variants and taxes), so reordering would leave those links
	            // null.
	            params.clear();
	            //get Payments
	            json = jParser.makeHttpRequest(BASE_URL + "android/json/33/getpayments/", "POST", params);
	            if (json != null) {
	             Log.e("add payment",json.toString());
		        	try {
		        		// Checking for SUCCESS TAG
		            	int success = json.getInt("success");
		         
		                if (success == 1) {
		                    JSONArray paymentOptions = json.getJSONArray("paymentoptions");
		     
		                    // looping through all payment options
		                    for (int i = 0; i < paymentOptions.length(); i++) {
		                        JSONObject row = paymentOptions.getJSONObject(i);
		                        // Upsert by cloudId; unlike taxes, an existing option has every
		                        // field refreshed.
		                        PaymentOptions payment = new Select().from(PaymentOptions.class).where("cloudId = ?", row.getLong("cloudId")).executeSingle();
		                        if (payment == null) {
		                        	PaymentOptions item = new PaymentOptions();
		                        	item.setCloudId(row.getLong("cloudId"));
		                        	item.setName(row.getString("name"));
		                        	item.setUsed(1 == row.getInt("used"));
		                        	// refundable is true only for 1; maxRefundable is stored as
		                        	// the given int.
		                        	item.setRefundable(1 == row.getInt("refundable"));
		                        	item.setMaxRefundable(row.getInt("maxRefundable"));
		                        	item.save();
		                        } else {
		                        	payment.setName(row.getString("name"));
		                        	payment.setUsed(1 == row.getInt("used")); 
		                        	payment.setRefundable(1 == row.getInt("refundable"));
		                        	payment.setMaxRefundable(row.getInt("maxRefundable"));
		                        	payment.save();
		                        }
		                    }
		                }
		         } catch (JSONException e) {
		         		e.printStackTrace();
		            }
	            }
	            params.clear();
	            //get customers
	            json = jParser.makeHttpRequest(BASE_URL + "android/json/33/getcustomers/", "POST", params);

	            if (json != null) {
		        	try {
		        		// Checking for SUCCESS TAG
		            	int success = json.getInt("success");
		         
		                if (success == 1) {
		                    JSONArray customers = json.getJSONArray("customers");
		     
		                    // looping through all customers
		                    for (int i = 0; i < customers.length(); i++) {
		                        JSONObject row = customers.getJSONObject(i);
		                        // All fourteen fields are required: a row missing any of them
		                        // throws JSONException and ends the loop, while customers saved
		                        // before it keep their changes because these saves have no
		                        // transaction.
		                        Customers customer = new Select().from(Customers.class).where("customerId = ?", row.getLong("id")).executeSingle();
		                        if (customer == null) {
		                        	Customers item = new Customers();
		                        	item.setCustomerId(row.getLong("id"));
		                        	item.setFullName(row.getString("fullname"));
		                        	item.setAscii(row.getString("ascii"));
		                        	item.setCompany(row.getString("company"));
		                        	item.setStreet(row.getString("street"));
		                        	item.setCity(row.getString("city"));
		                        	item.setPostcode(row.getString("postcode"));
		                        	item.setEmail(row.getString("email"));
		                        	item.setTelephone(row.getString("telephone"));
		                        	item.setIc(row.getString("ic"));
		                        	item.setDic(row.getString("dic"));
		                        	item.setNote(row.getString("note"));
		                        	item.setAvatar(row.getString("avatar"));
		                        	item.setBarcode(row.getString("barcode"));
		                        	item.setDefault_discout(row.getInt("default_discount"));
		                        	item.save();
		                        } else {
		                        	customer.setFullName(row.getString("fullname"));
		                        	customer.setAscii(row.getString("ascii"));
		                        	customer.setCompany(row.getString("company"));
		                        	customer.setStreet(row.getString("street"));
		                        	customer.setCity(row.getString("city"));
		                        	customer.setPostcode(row.getString("postcode"));
		                        	customer.setEmail(row.getString("email"));
		                        	customer.setTelephone(row.getString("telephone"));
		                        	customer.setIc(row.getString("ic"));
		                        	customer.setDic(row.getString("dic"));
		                        	customer.setNote(row.getString("note"));
		                        	customer.setAvatar(row.getString("avatar"));
		                        	customer.setBarcode(row.getString("barcode"));
		                        	customer.setDefault_discout(row.getInt("default_discount"));
		                        	customer.save();
		                        }
		                    }
		                }
		         } catch (JSONException e) {
		         		e.printStackTrace();
		            }
	            }
	               
	            
	            params.clear();
	            //get Configurations
	            json = jParser.makeHttpRequest(BASE_URL + "android/json/34/getconfigurations/", "POST", params);
	            if (json != null) {
	            	Log.e("conf",json.toString());
	            	try {
		        		// Checking for SUCCESS TAG
		            	int success = json.getInt("success");
		         
		                if (success == 1) {
		                    // An empty array makes getJSONObject(0) throw JSONException, so no
		                    // preference changes are written.
		                    JSONArray configuration = json.getJSONArray("configuration");
		     
		                    // only the first configuration row is used
		                    for (int i = 0; i < 1; i++) {
		                        JSONObject row = configuration.getJSONObject(i);
		                     // We need an editor object to make preference changes.
		                    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncActivity.this);
		                    	// Edits stay in the editor until commit at the end; if any field
		                    	// is missing, the exception skips commit and none of this row's
		                    	// values are saved.
		                    	SharedPreferences.Editor editor = preferences.edit();
		                    	
		                       	editor.putString("pref_ticket_street", row.getString("street"));
					        	editor.putInt("pref_program", row.getInt("program"));
	                    		editor.putString("pref_ticket_name", row.getString("name"));
	                    		editor.putString("pref_ticket_operator", row.getString("operator"));
	                    		editor.putString("pref_ticket_city", row.getString("city"));
	                    		editor.putString("pref_ticket_postcode", row.getString("postcode"));
	                    		editor.putString("pref_ticket_telephone", row.getString("telephone"));
	                    		editor.putString("pref_ticket_email", row.getString("email"));
	                    		editor.putString("pref_ticket_website", row.getString("website"));
	                    		editor.putString("pref_ticket_ic", row.getString("ic"));
	                    		editor.putString("pref_ticket_dic", row.getString("dic"));	
	                    		editor.putString("pref_ticket_footer_text", row.getString("print_footer"));	
	                    		// Flags follow two rules: most treat any nonzero as true, but
	                    		// uses_shifts needs exactly 1. Example: a value of 2 turns on
	                    		// print_logo yet leaves pref_use_shifts false.
	                    		editor.putBoolean("pref_ticket_print_logo", row.getInt("show_print_logo") != 0);
	                    		editor.putString("pref_ticket_logo_src", row.getString("logo_image"));
	                    		editor.putBoolean("pref_ticket_print_footer", row.getInt("show_print_footer") != 0);
	                    		editor.putString("pref_ticket_footer_src", row.getString("footer_image"));
	                    		editor.putBoolean("pref_use_shifts", row.getInt("uses_shifts") == 1);
	                    		editor.putBoolean("pref_default_calc", row.getInt("default_is_calc") != 0);
	                    		// default_tax_id is stored as a raw int, not resolved to a local
	                    		// Taxes row.
	                    		editor.putInt("pref_default_calc_tax", row.getInt("default_tax_id"));	
		                    	editor.putString("pref_default_calc_name", row.getString("default_name_of_calc_sell"));

		                    	editor.putBoolean("pref_open_cash_drawer", row.getInt("auto_open_cash_drawer") != 0);
		                    	
		                    	editor.putBoolean("pref_activate_coupon", row.getInt("coupons") != 0);
		                    	
		                    	editor.putBoolean("pref_beep_on", row.getInt("sound_on_click_item") != 0);		
		                    	
		                    	editor.putBoolean("pref_landscape_on", row.getInt("tablet_version") != 0);
		                    	
		                    	editor.putInt("pref_width_product", row.getInt("size_of_item"));
	                	    	              	    	
		                    	// Read as a long, so values beyond the int range are kept.
		                    	editor.putLong("pref_last_free_id", row.getLong("order_shop_id"));
		                    
		                    	
		                    	// Commit the edits!
		                    	editor.commit();
		                    }
		                }
	        		  	} catch (JSONException e) {
	        		  		e.printStackTrace();
	            	}
	            }
	            params.clear();
	            //get categores
	            json = jParser.makeHttpRequest(BASE_URL + "android/json/34/getcategories/", "POST", params);
	            if (json != null) {
	            	
	            	try {
		        		// Checking for SUCCESS TAG
		            	int success = json.getInt("success");
		         
		                if (success == 1) {
		                    JSONArray maincategory = json.getJSONArray("maincat");
		                    
		                    // One transaction for all categories. A JSONException in any row skips
		                    // setTransactionSuccessful, so endTransaction rolls back every
		                    // category change from this response, hiding included.
		                    ActiveAndroid.beginTransaction();
		                    try{
			                    //hide all categories in products
			                    Update query = new Update(Products.class).set("visible = 0").where("category = ?", true);
			                    // Only categories present in this response get visible set again
			                    // below, so any category left out stays hidden rather than being
			                    // deleted.
			                    query.execute();
		                    
			                    // looping through all categories
			                    for (int i = 0; i < maincategory.length(); i++) {
			                        JSONObject row = maincategory.getJSONObject(i);
			                        // Matches rows whose category column is true and whose ids
			                        // equals the cloud id.
			                        Products product = new Select().from(Products.class)
			                        		.where("category AND ids = ?", row.getLong("id"))
			                        		.executeSingle();
			                        if (product == null) {
			                        	Products item = new Products();
										// ids holds the cloud id for both categories and products.
										item.setIds(row.getInt("id"));
										item.setOrdinal_number(row.getInt("ordinal_number"));
										item.setName(row.getString("name"));
				                    	item.setImage(row.getString("image"));
				                    	item.setColor(row.getString("color"));
				                    	item.setShowImage(row.getBoolean("showimage"));
				                    	item.setVisible(row.getBoolean("visible"));
										// New categories get category_id -1 and the category flag;
										// updates leave both as stored.
										item.setCategory_id(-1);
										item.setCategory(true);
										item.save();
									} else {
			                    	product.setOrdinal_number(row.getInt("ordinal_number"));
			                    	product.setName(row.getString("name"));
			                    	product.setImage(row.getString("image"));
			                    	product.setColor(row.getString("color"));
			                    	product.setShowImage(row.getBoolean("showimage"));
			                    	product.setVisible(row.getBoolean("visible"));
			                    	product.save();
			                    }
			                    }
			                    
			        	    	// Reached only if every row parsed; endTransaction then commits
			        	    	// the hiding and all upserts together.
			        	    	ActiveAndroid.setTransactionSuccessful();
		                    }finally{
		                       ActiveAndroid.endTransaction();
		                    }
		        	    	
		                }
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        			}
	            	}
	            params.clear();
	            //get products
	            json = jParser.makeHttpRequest(BASE_URL + "android/json/34/getproducts/", "POST", params);
	            
	            if (json != null) {
	            	
	            	try {
		        		// Checking for SUCCESS TAG
		            	int success = json.getInt("success");
		         
		                if (success == 1) {
		                    JSONArray products = json.getJSONArray("products");
		                    // Products get a transaction of their own: a JSONException in any row
		                    // rolls back all product changes from this response, while the
		                    // categories committed above are kept.
		                    ActiveAndroid.beginTransaction();
		                    try{
			                    // looping through All Products
			                    for (int i = 0; i < products.length(); i++) {
			                        JSONObject row = products.getJSONObject(i);
			                        // The two where calls combine with AND, so only a non-category
			                        // row with the same ids matches; a category sharing that
			                        // number is not picked.
			                        Products product = new Select().from(Products.class)
			                        		.where("category =?", false)
			                        		.where("ids = ?", row.getInt("id"))
			                        		.executeSingle();
			                        
			                        if (product == null) {
										product = new Products();
										product.setIds(row.getInt("id"));
										product.setName(row.getString("name"));
										// NFD splits accented letters into a base letter and a
										// mark, then every non-ASCII character is removed.
										// Example: the name Čaj becomes Caj in the ascii field.
										product.setAscii(Normalizer.normalize(row.getString("name"), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
										product.setOrdinal_number(row.getInt("ordinal_number"));
				                    	product.setImage(row.getString("image"));
				                    	product.setColor(row.getString("color"));
				                    	product.setShowImage(row.getBoolean("showimage"));
				                    	// A missing or non-numeric tax gives null through the
				                    	// catch; a tax id with no local row also gives null, since
				                    	// executeSingle finds nothing. Taxes were synced earlier
				                    	// in this pass, so known ids resolve.
				                    	try {
				                    		product.setTax(new Select().from(Taxes.class).where("cloudId = ?", row.getLong("tax")).executeSingle());
				                    	} catch (JSONException e) {
				                    		product.setTax(null);
				                    	}
				                    	product.setScaleable(row.getBoolean("scale_weight"));
				                    	// category_id is stored as the raw cloud id of the parent
				                    	// category, the same value categories keep in ids.
				                    	product.setCategory_id(row.getInt("category_id"));
				                    	product.setShippingToKitchen(row.getBoolean("shippingToKitchen"));
				                    	product.setUnit(row.getString("unit"));
				                    	product.setVisible(row.getBoolean("visible"));
				                    	product.save();
									} else {
			                    	product.setName(row.getString("name"));
			                    	product.setAscii(Normalizer.normalize(row.getString("name"), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
			                    	product.setOrdinal_number(row.getInt("ordinal_number"));
			                    	product.setImage(row.getString("image"));
			                    	product.setColor(row.getString("color"));
			                    	product.setShowImage(row.getBoolean("showimage"));
			                    	try {
			                    		product.setTax(new Select().from(Taxes.class).where("cloudId = ?", row.getLong("tax")).executeSingle());
			                    	} catch (JSONException e) {
			                    		product.setTax(null);
			                    	}
			                    	product.setScaleable(row.getBoolean("scale_weight"));
			                    	product.setCategory_id(row.getInt("category_id"));
			                    	product.setShippingToKitchen(row.getBoolean("shippingToKitchen"));
			                    	product.setUnit(row.getString("unit"));
			                    	product.setVisible(row.getBoolean("visible"));
			                    	product.save();
			                    	}
			                    }
			                    // Committed only after every product row parsed.
			                    ActiveAndroid.setTransactionSuccessful();
		                    }finally{
		                       ActiveAndroid.endTransaction();
		                    }
		                }
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        			}
	            	}
				params.clear();
				// get items
				json = jParser.makeHttpRequest(
						BASE_URL + "android/json/34/getitems/",
						"POST", params);
				if (json != null) {
					Log.e("variants", json.toString());

					try {
						// Checking for SUCCESS TAG
						int success = json.getInt("success");

						if (success == 1) {
							// Variants are upserted one at a time with no transaction, so a bad
							// row ends the loop but earlier variants stay saved.
							JSONArray items = json.getJSONArray("variants");
							
								// looping through all variants
								for (int i = 0; i < items.length(); i++) {
									JSONObject row = items.getJSONObject(i);
									Variants item = new Select().from(Variants.class)
											.where("ids = ?", row.getInt("id"))
											.executeSingle();
									if (item == null) {
										item = new Variants();
										item.setIds(row.getInt("id"));
										item.setName(row.getString("name"));
										

										try {
											// The parent is looked up among non-category products,
											// which were saved just before; an unknown product_id
											// leaves the variant without a product.
											item.setProduct(new Select()
													.from(Products.class)
													.where("category = ?", false)
													.where("ids = ?",
															row.getLong("product_id"))
													.executeSingle());
										} catch (JSONException e) {

											item.setProduct(null);
										}

										
										try {
											// A missing, null or non-numeric price is stored as
											// null rather than 0.
											item.setPrice(row.getDouble("price"));
										} catch (JSONException e) {

											item.setPrice(null);
										}

										item.setBarcode(row.getString("barcode"));
										item.setSku(row.getString("sku"));
										item.setInventory(row.getBoolean("inventory"));
										item.setQuantity(row.getDouble("quantity"));
										item.setSell_over_stock(row.getBoolean("sell_over_stock"));
										item.setNameForReceipt(row.getString("nameForReceipt"));
										item.setVisible(row.getBoolean("visible"));
										item.save();

									} else {
										item.setName(row.getString("name"));
										

										try {
											item.setProduct(new Select()
													.from(Products.class)
													.where("category = ?", false)
													.where("ids = ?",
															row.getLong("product_id"))
													.executeSingle());
										} catch (JSONException e) {

											item.setProduct(null);
										}

										try {
											item.setPrice(row.getDouble("price"));
										} catch (JSONException e) {

											item.setPrice(null);
										}
										item.setBarcode(row.getString("barcode"));
										item.setSku(row.getString("sku"));
										item.setInventory(row.getBoolean("inventory"));
										item.setQuantity(row.getDouble("quantity"));
										item.setSell_over_stock(row.getBoolean("sell_over_stock"));
										item.setNameForReceipt(row.getString("nameForReceipt"));
										item.setVisible(row.getBoolean("visible"));
										item.save();
									}
								}

							}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Orders use their own parameter list, so status=3 is the only parameter sent with
				// this request.
				List<NameValuePair> orderParams = new ArrayList<NameValuePair>();
				orderParams.add(new BasicNameValuePair("status", "3"));
									
				json = jParser.makeHttpRequest(BASE_URL + "android/json/33/getorders/","POST", orderParams);

		if (json != null) {
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt("success");

				if (success == 1) {
					JSONArray ordersdata = json.getJSONArray("orders");
					// One transaction covers every order, its line item deletions and new line
					// items; any JSONException rolls all of them back.
					ActiveAndroid.beginTransaction();
					try {
						// looping through all orders
						for (int i = 0; i < ordersdata.length(); i++) {
							JSONObject row = ordersdata.getJSONObject(i);
							
							// Orders match on cloudId, filled from order_id.
							Orders order = new Select().from(Orders.class)
									.where("cloudId = ?", row.getLong("order_id"))
									.executeSingle();
							
							if (order == null) {
								order = new Orders();
								order.setStatus(row.getInt("status"));
								// The order's name is taken from the note field.
								order.setName(row.getString("note"));
								order.setDiscount(row.getInt("order_discount_amount"));
								// Cloud times are multiplied by 1000 before storing. Example: 60
								// becomes 60000.
								order.setDate_of_created(row.getLong("date_of_created") * 1000);
								order.setDate_of_last_changed(row.getLong("date_of_last_changed") * 1000);
								order.setCloudId(row.getLong("order_id"));
								// Downloaded orders are marked as not needing to be sent back to
								// the back office.
								order.setNeed_send_to_bo(false);
								
								try {
									// A missing type_of_transaction is logged and leaves the order
									// with no payment option.
									order.setPayment_option(new Select()
											.from(PaymentOptions.class)
											.where("cloudId = ?",
													row.getLong("type_of_transaction"))
											.executeSingle());
								} catch (JSONException e) {
									Log.e("SyncActivity", e.toString());
									order.setPayment_option(null);
								}
								
								try {
									order.setTable(new Select().from(Tables.class)
											.where("cloud_id = ?",
													row.getLong("table_id"))
											.executeSingle());
								} catch (JSONException e) {
									order.setTable(null);
								}
								// Saving before the line items are handled gives a new order its
								// local id, which the delete and setOrders below depend on.
								order.setInvoiceId(row.getString("invoiceId"));
								order.save();
							} else {
								order.setStatus(row.getInt("status"));
								order.setName(row.getString("note"));
								order.setDiscount(row.getInt("order_discount_amount"));
								order.setDate_of_created(row.getLong("date_of_created") * 1000);
								order.setDate_of_last_changed(row.getLong("date_of_last_changed") * 1000);
								order.setNeed_send_to_bo(false);
								
								try {
									order.setPayment_option(new Select()
											.from(PaymentOptions.class)
											.where("cloudId = ?",
													row.getLong("type_of_transaction"))
											.executeSingle());
								} catch (JSONException e) {
									Log.e("SyncActivity", e.toString());
									order.setPayment_option(null);
								}
								
								try {
									order.setTable(new Select().from(Tables.class)
											.where("cloud_id = ?",
													row.getLong("table_id"))
											.executeSingle());
								} catch (JSONException e) {
									Log.e("SyncActivity", e.toString());
									order.setTable(null);
								}

								order.setInvoiceId(row.getString("invoiceId"));
								order.save();
							}
							
							// Existing line items are deleted and rebuilt from the response, so
							// the local items end up matching the cloud's rather than being
							// merged.
							new Delete()
							.from(VariantInOrder.class)
							.where("orders = ?", order.getId())
							.execute();
							
							
							// optJSONArray yields null when the key is absent, leaving the order
							// with no line items after the delete above.
							JSONArray lineItems = row.optJSONArray("variant_in_orders");
							if (lineItems != null) {

								for (int j = 0; j < lineItems.length(); j++) {
									JSONObject rowitems = lineItems.getJSONObject(j);
									

									VariantInOrder item = new VariantInOrder();

									try {
										// The variant is matched by ids from variant_id; variants
										// were synced just before, so new ones resolve.
										item.setVariant(new Select()
												.from(Variants.class)
												.where("ids = ?",
														rowitems.getInt("variant_id"))
												.executeSingle());
									} catch (JSONException e) {
										Log.e("SyncActivity", e.toString());
										item.setVariant(null);
									}

									// count_of_items, note, discount_reason, product_name and
									// price are required; a missing one throws and rolls back the
									// whole orders transaction.
									item.setAmount(rowitems.getDouble("count_of_items"));
									item.setNote(rowitems.getString("note"));
									item.setNameOfDiscount(rowitems
											.getString("discount_reason"));

									try {
										// A missing or non-numeric discount falls back to 0.
										item.setDiscount(rowitems.getInt("discount"));
									} catch (JSONException e) {
										Log.e("SyncActivity", e.toString());
										item.setDiscount(0);
									}

									item.setName(rowitems.getString("product_name"));
									item.setPrice(rowitems.getDouble("price"));

									try {
										// The line's tax is matched by cloudId, which the taxes
										// step filled with the tax value itself.
										Taxes tax = new Select().from(Taxes.class)
												.where("cloudId = ?",
														rowitems.getInt("tax"))
												.executeSingle();
										item.setTax(tax);
									} catch (JSONException e) {
										Log.e("SyncActivity", e.toString());
										item.setTax(null);
									}

									// Links the line to the saved order; that order id is what the
									// delete above filters on in the next sync.
									item.setOrders(order);
									item.save();
								}
							}
						}
						// Reached only when every order row and line item parsed.
						ActiveAndroid.setTransactionSuccessful();
					}finally{
						ActiveAndroid.endTransaction();
					}
				}
				
			} catch (JSONException e) {
				// A failure here is logged twice and the task still finishes normally.
				e.printStackTrace();
				Log.e("SyncActivity", e.toString());
			}
		}
	            }
	            
		// The result is not used; onPostExecute ignores it.
		return null;
	}

		/**
		 * After completing background task dismiss the progress dialog,
		 * download the receipt images and open the main screen
		 */
        @Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground returns; a dialog is dismissed only if
			// one exists and is showing, then cleared so it is not dismissed twice.
			if (pDialog != null && pDialog.isShowing() ) {
				pDialog.dismiss();
				pDialog = null;

            }
			// These flags and sources were written by the configuration step, or remain from an
			// earlier sync if that step did not run; a missing flag reads as false and skips the
			// download.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SyncActivity.this);
        	try {
        		if(preferences.getBoolean("pref_ticket_print_logo", false)){
    	        	// Images are saved under the private file names logo and footer, replacing the
    	        	// previous ones once loaded.
    	        	imageDownload(SyncActivity.this, "logo", preferences.getString("pref_ticket_logo_src", ""));
    	        	}
    	    	if(preferences.getBoolean("pref_ticket_print_footer", false)){
    	        	imageDownload(SyncActivity.this, "footer", preferences.getString("pref_ticket_footer_src", ""));
    	        	}
    	    	
    			// The main screen opens before the image downloads finish, and this activity is
    			// finished so back does not return here.
    			Intent intent = new Intent(SyncActivity.this, MainBackofficeActivity.class);
    			startActivity(intent);
    			finish();
        	  } catch (final NullPointerException ex) {
        	    // A NullPointerException leaves the user on this screen with a short error toast
        	    // instead of opening the main screen.
        	    Toast.makeText(SyncActivity.this, R.string.ERR_INTERNAL_ERROR, Toast.LENGTH_SHORT).show();
        	    
        	  }
		}
	
	    }

}
