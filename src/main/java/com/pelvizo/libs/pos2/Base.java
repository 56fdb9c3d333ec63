/*
 * Turns locally stored point-of-sale orders into printed receipts, kitchen tickets and backend
 * uploads, and offers static database queries and printer byte commands. PrintInvoice and
 * PrintToKitchen store a Context and start background tasks. These tasks read order lines with
 * ActiveAndroid Select queries and lay the text out to the configured printer's characters per
 * line. They send it as raw bytes over Bluetooth or the USB stream (printer type 1) or through an
 * Epson Builder (type 2). sendToBo posts an order, its lines and coupons as JSON and saves the
 * returned cloud id. Ticket settings sit in static fields that are reloaded before each receipt,
 * and the static list dataItemsInInvoice is refilled by every task.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.activeandroid.query.Select;
import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvizo.libs.pos2.api.SmableAPI;
import com.pelvizo.libs.pos2.bluetoothlab.BluetoothHelper;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Variants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Extends AppCompatActivity so the tasks can use getSystemService, getSupportFragmentManager and
 * Base.this as the Epson Builder's context. Most helpers are static and read only
 * MainBackofficeActivity's static printer settings and output stream, so they can be called
 * without an instance.
 */
public class Base extends AppCompatActivity {

    /**
     * One parser per instance, used by every sendOrderToBo run of this activity to post the order
     * form.
     */
    JSONParser jParser = new JSONParser();
    /**
     * Set by PrintInvoice and PrintToKitchen just before their task starts. The receipt task reads
     * it for the app-private logo and footer files and for the default preferences, so it must
     * hold a Context before a task runs.
     */
    Context context;

    /**
     * Root for the order upload, the coupon image requests and the Retrofit service. Paths are
     * appended to it by plain concatenation, and Retrofit requires a base URL ending in a slash,
     * so the trailing slash has to stay.
     */
    public static final String BASE_URL = "https://pos-backend.example/";
    /**
     * Post parameters filled in onCreate with the auth token and channel id as strings. A missing
     * token becomes the four-letter text null, because String.valueOf on a null reference returns
     * that, and a missing channel id becomes 0.
     */
    Map<String, String> data = new HashMap<>();

    /**
     * Read from the private preferences file in onCreate. It is 0 when no channel id was ever
     * stored.
     */
    Long channel_id = null;
    /**
     * Points to the private preferences file after onCreate. The receipt task later reassigns it
     * to the default preferences when it reads the coupon token, so code that reads it afterwards
     * sees the default file.
     */
    private SharedPreferences prefs;

    /**
     * Static, so every Base instance and every task share one list. Each task clears it and
     * refills it before iterating, and its contents mean something only while that task runs.
     * AsyncTask.execute queues work on the platform's default serial executor, so these tasks run
     * one after another.
     */
    static ArrayList<VariantInOrder> dataItemsInInvoice = new ArrayList<>();
    private ProgressDialog pDialog;
    SharedPreferences preferences;
    /**
     * Ticket header, footer and logo settings, static and shared by all instances. onCreate and
     * each receipt print overwrite them from the default preferences. There the text keys default
     * to an empty string and the two image sources default to null, so the initial values here
     * hold only until the first load.
     */
    public static String cPref_ticket_street = null;
    public static String cPref_ticket_name = null;
    public static String cPref_ticket_operator = "";
    public static String cPref_ticket_city = null;
    public static String cPref_ticket_postcode = null;
    public static String cPref_ticket_telephone = "";
    public static String cPref_ticket_email = "";
    public static String cPref_ticket_website = "";
    public static String cPref_ticket_ic = "";
    public static String cPref_ticket_dic = "";
    public static String cPref_ticket_footer_text = "";
    public static boolean cPref_ticket_print_logo = false;
    public static boolean cPref_ticket_print_footer = false;
    public static String cPref_ticket_logo_src = null;
    public static String cPref_ticket_footer_src = null;
    public static boolean cPref_use_shifts = false;
    String TAG = "Base";
    /**
     * Lines of the order being sent to the kitchen. PrintToKitchenAsync clears it and refills it
     * with the lines whose pending kitchen quantity is above zero, then resets those lines after
     * printing.
     */
    private ArrayList<VariantInOrder> vio = new ArrayList<>();

    /**
     * Null-tolerant toString: returns the text null for a null value instead of throwing. Any
     * other object gives its own toString.
     */
    public static String  valueOf(Object value)
    {  return (value == null) ? "null" : value.toString(); }

/**
 * This is the onCreate overload that takes a PersistableBundle, which the platform calls for
 * activities declared with persistableMode persistAcrossReboots. It copies the ticket settings
 * into the static fields, then reads the token and channel from a private preferences file into
 * the post parameters.
 */
public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState,persistentState);


    // Same keys and defaults as the reload in PrintInvoiceAsync. A key added here must also be
    // added there, or receipts keep the value loaded when the activity was created.
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    cPref_ticket_street = preferences.getString("pref_ticket_street", "");
    cPref_ticket_name = preferences.getString("pref_ticket_name", "");
    cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
    cPref_ticket_city = preferences.getString("pref_ticket_city", "");
    cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", "");
    cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
    cPref_ticket_email = preferences.getString("pref_ticket_email", "");
    cPref_ticket_website = preferences.getString("pref_ticket_website", "");
    cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
    cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
    cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");
    cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
    cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
    cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
    cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
    cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);

    // get auth token and channel id from shared preferences
    prefs = getSharedPreferences("name", MODE_PRIVATE);
    // The token and channel come from the private preferences file named in the line above, not
    // from the default preferences read for the ticket settings.
    String auth_token = prefs.getString("auth_token", null);
    channel_id = prefs.getLong("channel_id", 0);

    // build post params
    data.put("auth_token", String.valueOf(auth_token));
    data.put("channel_id", String.valueOf(channel_id));
}

    /**
     * Deletes this order's lines whose amount is exactly 0. Lines with any other amount, negative
     * ones included, stay, and the order row itself is kept. Each delete is a separate
     * ActiveAndroid call, so an interruption can leave some zero lines in place.
     */
    public static void clearOrder(Orders order){

        List<VariantInOrder> variantInOrderDb = new Select().from(VariantInOrder.class).where("orders=?", order.getId()).execute();
        for (VariantInOrder cn : variantInOrderDb) {
            // The test is on equality, so an amount of -1 is not removed here, though the receipt
            // loop skips it because it prints only amounts above zero.
            if(cn.getAmount()==0){
                cn.delete();
            }

        }
    }

/**
 * True while the active network is connected or still connecting, so a link that has not finished
 * coming up already counts as online. Returns false when there is no active network at all.
 */
public boolean isOnline() {
    ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
}

    /**
     * Queues the upload and returns at once. The caller gets no result and sees the outcome only
     * in the order's saved need-send flag and cloud id.
     */
    public void sendToBo(Long id) {
        new sendOrderToBo().execute(id);
    }

    /**
     * Background Async Task to Send new order to Backoffice
     * */
    class sendOrderToBo extends AsyncTask<Long, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Loads the order by local id, posts its lines, coupons and header as three JSON strings,
         * and saves the order whatever the outcome. The need-send flag is set before the request
         * and cleared only when the server answers success 1, so any failure leaves it true in the
         * saved row. A missing order does nothing, and the result is always null.
         */
        @Override
        protected String doInBackground(Long... args) {
            // Orders.load gives null when no row has this id, which skips the whole upload.
            Orders order = Orders.load(Orders.class, args[0]);

            if (order != null) {
                order.setNeed_send_to_bo(true);
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                JSONObject json = null;
                dataItemsInInvoice.clear();
                // Every line of the order is sent, including lines with amount 0 that clearOrder
                // has not yet removed.
                List<VariantInOrder> vino = new Select().from(VariantInOrder.class).where("orders=" + order.getId()).execute();

                Iterator<VariantInOrder> iterator = vino.iterator();
                JSONObject orderdata = new JSONObject();
                JSONArray itemswrapper = new JSONArray();
                JSONArray couponsWrapper = new JSONArray();
                while (iterator.hasNext()) {
                    VariantInOrder line = iterator.next();

                    try {
                        // The stored price is per unit, so the line total is price times amount:
                        // price 110 and amount 2 give 220.
                        double lineTotal = line.getPrice() * line.getAmount();
                        double priceWithoutTax = lineTotal;
                        if (line.getTax() != null) {
                            // The tax coefficient is taken off each unit price before multiplying.
                            // With price 110, coefficient 0.0909 and amount 2 this gives (110 -
                            // 9.999) × 2, about 200.002. A line without a tax sends its line total
                            // unchanged.
                            priceWithoutTax = (line.getPrice() - line.getPrice() * line.getTax().getCoeficient()) * line.getAmount();
                        }

                        // Each line becomes one object. A JSONException is thrown before the put
                        // at the end of this try, so that line is logged and left out of the items
                        // array rather than sent half-filled.
                        JSONObject items = new JSONObject();
                        // tax_id is the tax's cloud id, or 0 when the line has no tax. variant_id
                        // below follows the same pattern, but sends the variant ids as text and 0
                        // as a number.
                        if (line.getTax() != null) {
                            items.put("tax_id", line.getTax().getCloudId());
                        } else {
                            items.put("tax_id", 0);
                        }
                        if (line.getVariant() != null) {
                            items.put("variant_id", String.valueOf(line.getVariant().getIds()));
                        } else {
                            items.put("variant_id", 0);
                        }
                        items.put("note", line.getNote());
                        // price carries the line total, not the unit price, while amount carries
                        // the count, so the receiver can divide to recover the unit price.
                        items.put("price", lineTotal);
                        items.put("amount", line.getAmount());
                        items.put("price_without_tax", priceWithoutTax);
                        items.put("discount_reason", line.getDiscountReason());
                        // discount and name go through String.valueOf, so a null name is sent as
                        // the text null. Note and discount reason are put as they are.
                        items.put("discount", String.valueOf(line.getDiscount()));
                        items.put("name", String.valueOf(line.getName()));
                        itemswrapper.put(items);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }

                // Coupons attached to this order. Each becomes an object with its cloud id as text
                // and its amount.
                List<Coupons> couponsFromDb = new Select().from(Coupons.class).where("orders = ?", order.getId()).execute();
                for (Coupons cn : couponsFromDb) {
                    JSONObject items = new JSONObject();
                    try {
                        items.put("id", String.valueOf(cn.getCloudId()));
                        items.put("amount", cn.getAmount());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Unlike the item lines, a coupon object is added to the array even when a put
                    // threw, so it may be sent with fields missing.
                    couponsWrapper.put(items);
                }

                // Any exception in this block stops filling the order header at that point and is
                // ignored. Fields put before it are still sent, so a partial header can reach the
                // server.
                try {

                    // data in Order

                    // Long to date conversion
                    long createdMillis = order.getDate_of_created();
                    // Dates are formatted as yyyy-MM-dd HH:mm:ss in the device's default time
                    // zone, because SimpleDateFormat is created without one. The same instant
                    // therefore gives different text on devices set to different zones.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date createdDate = new Date(createdMillis);

                    // Long to date conversion
                    long lastChangedMillis = order.getDate_of_last_changed();
                    SimpleDateFormat lastChangedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date lastChangedDate = new Date(lastChangedMillis);

                    // shift_id and employee_id come from MainBackofficeActivity's static state at
                    // send time, not from the order. They are left out when no shift or employee
                    // is set.
                    if(MainBackofficeActivity.currentShift!=null) {
                        orderdata.put("shift_id", String.valueOf(MainBackofficeActivity.currentShift.getCloudId()));
                    }
                    if(MainBackofficeActivity.loggedEmployee!=null) {
                        orderdata.put("employee_id", String.valueOf(MainBackofficeActivity.loggedEmployee.getCloudId()));
                    }

                    // Most header values go through String.valueOf, so nulls arrive as the text
                    // null. status, customer_id and table_id are put with their own types.
                    orderdata.put("invoiceId", String.valueOf(order.getInvoiceId()));
                    orderdata.put("id", String.valueOf(order.getCloudId()));
                    orderdata.put("note", String.valueOf(order.getName()));
                    orderdata.put("transaction_total", String.valueOf(order.getCostTotal()));
                    orderdata.put("date_of_created", String.valueOf(sdf.format(createdDate)));
                    orderdata.put("date_of_last_changed", String.valueOf(lastChangedFormat.format(lastChangedDate)));
                    // type_of_transaction is omitted when the order has no payment option, and the
                    // same holds below for customer_id and table_id.
                    if(order.getPayment_option() != null) {
                        orderdata.put("type_of_transaction", String.valueOf(order.getPayment_option().getCloudId()));
                    }
                    orderdata.put("orderDiscountAmount", String.valueOf(order.getDiscount()));
                    orderdata.put("orderDiscountReason", String.valueOf(order.getDiscount_reason()));
                    orderdata.put("status", order.getStatus());
                    if(order.getCustomer() != null) {
                        orderdata.put("customer_id", order.getCustomer().getCustomerId());
                    }
                    if(order.getTable() != null) {
                        orderdata.put("table_id", order.getTable().getCloud_id());
                    }
                    orderdata.put("shop_id", String.valueOf(order.getShopid()));


                } catch (Exception e) {

                }

                // The form has exactly three fields, each the string form of a JSON array or
                // object: items, coupons and order.
                params.clear();
                params.add(new BasicNameValuePair("items", String.valueOf(itemswrapper)));
                params.add(new BasicNameValuePair("coupons", String.valueOf(couponsWrapper)));
                params.add(new BasicNameValuePair("order", String.valueOf(orderdata)));

                // getting JSON Object
                try {
                    // makeHttpRequest may return null. Nothing is updated in that case, and the
                    // flag set above stays true.
                    json = jParser.makeHttpRequest(BASE_URL + "android/json/34/createorder/",
                        "POST", params);
                    if (json != null) {

                        // check for success tag
                        int success = json.getInt("success");


                        // Only success 1 stores the cloud id from order_id and clears the flag.
                        // Any other value leaves the order marked for sending.
                        if (success == 1) {
                            order.setCloudId(json.getLong("order_id"));
                            order.setNeed_send_to_bo(false);
                        }
                    }
                } catch (JSONException e) {
                    // A reply without success or order_id lands here and keeps the order marked.
                    order.setNeed_send_to_bo(true);
                }
                // Saving in every case persists the need-send state together with any new cloud
                // id, so the database shows whether the server accepted this order.
                order.save();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs only; nothing is reported back to the screen or the caller.
            Log.e("sendToBo","onPostExecute");
        }

    }

    /**
     * Background Async Task to Print Order
     * */
    class PrintInvoiceAsync extends AsyncTask<Long, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds and sends the receipt for the order with the given local id to
         * MainBackofficeActivity.invoicePrinter. Printer type 1 composes raw bytes in a 10240-byte
         * buffer and returns 0. Type 2 fills an Epson Builder and returns 1 on success or 2 on an
         * EposException. With no invoice printer or any other type, it returns 0. onPostExecute
         * ignores the value.
         */
        @Override
        protected Integer doInBackground(Long... args) {
            // The ticket fields are static and shared, so they are reloaded from the default
            // preferences on every print. The text fields default to an empty string.
            preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            cPref_ticket_street = preferences.getString("pref_ticket_street", "");
            cPref_ticket_name = preferences.getString("pref_ticket_name", "");
            cPref_ticket_operator = preferences.getString("pref_ticket_operator", "");
            cPref_ticket_city = preferences.getString("pref_ticket_city", "");
            cPref_ticket_postcode = preferences.getString("pref_ticket_postcode", "");
            cPref_ticket_telephone = preferences.getString("pref_ticket_telephone", "");
            cPref_ticket_email = preferences.getString("pref_ticket_email", "");
            cPref_ticket_website = preferences.getString("pref_ticket_website", "");
            cPref_ticket_ic = preferences.getString("pref_ticket_ic", "");
            cPref_ticket_dic = preferences.getString("pref_ticket_dic", "");
            cPref_ticket_footer_text = preferences.getString("pref_ticket_footer_text", "");
            cPref_ticket_print_logo = preferences.getBoolean("pref_ticket_print_logo", false);
            cPref_ticket_print_footer = preferences.getBoolean("pref_ticket_print_footer", false);
            cPref_ticket_logo_src = preferences.getString("pref_ticket_logo_src", null);
            cPref_ticket_footer_src = preferences.getString("pref_ticket_footer_src", null);
            cPref_use_shifts = preferences.getBoolean("pref_use_shifts", false);


            Orders order = Orders.load(Orders.class, args[0]);

            Calendar c = Calendar.getInstance();
            // The printed time is the moment of printing, not the order's creation or change time.
            // The pattern dd.MM yyyy HH:mm has no dot between month and year.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM yyyy HH:mm");
            String formattedDate = df.format(c.getTime());

            // Single-slot arrays so the Epson send and its exception can write the printer and
            // battery status back.
            int[] status = new int[1];
            int[] battery = new int[1];

            status[0] = 0;
            battery[0] = 0;
            // The shared list is refilled with every line of the order. The type-2 branch refills
            // it again before its own loop, so both paths start from fresh data.
            dataItemsInInvoice.clear();
            for (VariantInOrder cn : getAllItemsInOrder(order)) {
                dataItemsInInvoice.add(cn);
            }

            Iterator<VariantInOrder> iterator = dataItemsInInvoice.iterator();

//            Single printer mode, just print to whatever is configured
            if (MainBackofficeActivity.invoicePrinter != null) {

                // Nakonfigurovany model tiskarny
                switch (MainBackofficeActivity.invoicePrinter.getPrinter_type()) {
                    // Citaq
                    case 1: {
                        // The whole text ticket must fit in these 10240 bytes. Each chunk is
                        // copied at iNum, and System.arraycopy throws once iNum plus a chunk
                        // passes the end. The full array, including the zero bytes after iNum, is
                        // what gets sent.
                        byte[] printText = new byte[10240];
                        // Write position in printText. Every append copies a chunk at iNum and
                        // then advances iNum by the chunk's length; skipping an advance would let
                        // the next chunk overwrite it.
                        int iNum = 0;
                        // Characters per line of the invoice printer, kept here for the tax recap
                        // columns. The other layout widths read the printer each time.
                        int line_chars = MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line();

                        // Open cash drawer
                        if (MainBackofficeActivity.pref_open_cash_drawer) {
                            // The drawer bytes go first in the text buffer. That buffer is sent
                            // only after the logo image below, so they reach the printer after the
                            // logo.
                            byte[] buffer = OpenCash();
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                        }

                        // Logo
                        if (cPref_ticket_print_logo) {
                            // The logo is downloaded from the URL in the logo source setting and
                            // sent at once by printPicture, ahead of the text buffer. A null or
                            // malformed source, a network error, or an image that cannot be
                            // decoded skips the logo and the ticket continues. An undecodable
                            // image gives a null bitmap, so compress throws the caught
                            // NullPointerException.
                            try {
                                URL url = new URL(cPref_ticket_logo_src);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                connection.disconnect();

                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

                                // printPicture sends on the invoice printer's transport right
                                // away, so the logo prints before the header held in printText.
                                printPicture(myBitmap);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                // the logo could not be decoded: the ticket prints without it
                            }
                        }

                        // Nazev firmy
                        byte[] buffer = getString(cPref_ticket_name+"\n");
                        // getString encodes with the invoice printer's codepage and returns null
                        // on failure. The copy then throws, because arraycopy cannot read a null
                        // source.
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Firma - provozovatel
                        if (cPref_ticket_operator != null) {
                            // The operator line is guarded against null only, so an empty operator
                            // still prints an empty line. The type-2 path skips it when empty.
                            buffer = getString(cPref_ticket_operator+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                        }

                        // Firma - adresa
                        buffer = getString(cPref_ticket_street+", "+cPref_ticket_city+", "+cPref_ticket_postcode+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // The IČO line always prints, even with an empty value. DIČ is appended on
                        // the same line only when set, and a single newline then closes that line.
                        buffer = getString("IČO: "+cPref_ticket_ic);
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        if (!cPref_ticket_dic.equals("")) {
                            buffer = getString(", DIČ: "+cPref_ticket_dic);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                        }

                        buffer = getString("\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Telephone, website and email each get their own line and are left out
                        // when empty. Since the reload above defaults them to an empty string,
                        // they are never null here.
                        if (!cPref_ticket_telephone.equals("")) {
                            buffer = getString(cPref_ticket_telephone+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                        }

                        if (!cPref_ticket_website.equals("")) {
                            buffer = getString(cPref_ticket_website+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                        }

                        if (!cPref_ticket_email.equals("")) {
                            buffer = getString(cPref_ticket_email+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                        }

                        // Cas vystaveni dokladu
                        buffer = setAlign('1');
                        // setAlign with '1' gives third byte 0, as any character other than '2' or
                        // '3' does, and is used before text lines. '2' gives 1 and is used before
                        // separators.
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;
                        buffer = getString("\n"+formattedDate+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Oddelovac
                        buffer = setAlign('2');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;
                        // A 51-dash string padded and then cut to the line width. With 32
                        // characters per line this is 32 dashes; with more than 51 the rest of the
                        // line is spaces.
                        buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        buffer = setAlign('1');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Running gross totals per tax bucket after item and order discounts: tax1
                        // for tax cloud id 1, tax2 for id 2, tax3 for id 4. Lines with another tax
                        // id or no tax add to none of them and never reach the recap.
                        double tax1 = 0;
                        double tax2 = 0;
                        double tax3 = 0;

                        if (iterator != null) {
                            while (iterator.hasNext()) {

                                // bufferVio is one stored order line, read in the order the query
                                // returned.
                                VariantInOrder bufferVio = iterator.next();

                                // Lines with amount 0 or less are not printed and add nothing to
                                // the tax buckets.
                                if (bufferVio.getAmount() > 0) {

                                    // Both totals start as amount times unit price. Only the
                                    // discounted one is reduced below, and the undiscounted one is
                                    // what the item line prints.
                                    double totalprice = bufferVio.getAmount() * bufferVio.getPrice();
                                    double totalpricediscount = bufferVio.getAmount() * bufferVio.getPrice();

                                    double priceperpcs = bufferVio.getPrice();
                                    double priceperpcsdiscount = bufferVio.getPrice();

                                    if (bufferVio.getDiscount() > 0) {
                                        // The line discount is a percentage of the line total: 3 ×
                                        // 12.34 = 37.02 with 10 % gives 37.02 - 3.702 = 33.318.
                                        // The unit price is reduced the same way for the per-piece
                                        // part of the discount line.
                                        totalpricediscount = (bufferVio.getAmount() * bufferVio.getPrice() - bufferVio.getAmount() * bufferVio.getPrice() / 100 * bufferVio.getDiscount());
                                        priceperpcsdiscount = (bufferVio.getPrice() - bufferVio.getPrice() / 100 * bufferVio.getDiscount());
                                    }
                                    // Both totals are rounded up to the next tenth, so 33.318
                                    // becomes 33.4 and 37.02 becomes 37.1. The rounding happens
                                    // before the order discount, which is applied unrounded below.
                                    totalpricediscount = Math.ceil(10.0 * totalpricediscount) / 10.0;
                                    totalprice = Math.ceil(10.0 * totalprice) / 10.0;

                                    String tax_legend = "-";

                                    try {
                                    // Letter printed after the price: C for tax id 1, A for id 2,
                                    // B for id 4. It stays - for other ids, and also for a line
                                    // without tax through the caught NullPointerException.
                                    switch ((int) bufferVio.getTax().getCloudId()) {
                                        case 1:
                                            tax_legend = "C";
                                            break;
                                        case 2:
                                            tax_legend = "A";
                                            break;
                                        case 4:
                                            tax_legend = "B";
                                            break;
                                        default:
                                    }
                                    } catch (NullPointerException e) {
                                        // no tax set, keep the default legend
                                    }


                                    // Price text such as 37.10 C. String.format uses the default
                                    // locale, so the decimal separator may be a comma.
                                    String product_text = String.format("%.2f", totalprice)+" "+tax_legend;
                                    // Nazev produktu + legenda sazby DPH
                                    try {
                                        // The name gets floor(0.6 × width) columns, then one
                                        // space, then the price right-aligned in floor(0.4 ×
                                        // width): with 32 characters that is 19 + 1 + 12 = 32. A
                                        // second line with amount and unit price follows only for
                                        // a variant line with more than one piece or a scaleable
                                        // product.
                                        if (bufferVio.getVariant() != null && (bufferVio.getAmount() > 1 || bufferVio.getVariant().getProduct().isScaleable())) {

                                            // Jednotkova cena v ramci fakturace vice kusu
                                            buffer = getString(fixedLengthString(bufferVio.getName(), (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6))+" "+String.format("%1$"+ (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)+"s", product_text)+"\n");
                                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                            iNum += buffer.length;
                                            // The unit price here is the raw double, not
                                            // formatted, so it prints in Java's default form such
                                            // as 12.34 or 12.0.
                                            buffer = getString("\t"+bufferVio.getAmount()+" x\t"+priceperpcs+"\n");

                                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                            iNum += buffer.length;
                                        } else {
                                            // Jednotkova cena v ramci fakturace 1 ks
                                            buffer = getString(fixedLengthString(bufferVio.getName(), (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6))+" "+String.format("%1$"+ (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)+"s", product_text)+"\n");
                                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                            iNum += buffer.length;
                                        }
                                    } catch (NullPointerException e) {
                                        // A NullPointerException in the test above, for example
                                        // from a variant whose product is null, prints the
                                        // one-line form instead.
                                        buffer = getString(fixedLengthString(bufferVio.getName(), (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6)).substring(0, (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.6))+" "+String.format("%1$"+ (int) Math.floor(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.4)+"s", product_text)+"\n");
                                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                        iNum += buffer.length;
                                    }

                                    // Radek s hlavickou a sazbou slevy
                                    if (bufferVio.getDiscount() > 0) {
                                        // For a discounted line the percentage is printed on its
                                        // own line. Then the name, cut to round(width / 1.8)
                                        // columns, is printed with the discounted total; with 32
                                        // characters that is 18 columns.
                                        buffer = getString("SLEVA"+"\t\t\t\t\t"+bufferVio.getDiscount()+"%\n");
                                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                        iNum += buffer.length;
                                        // Jednotkova cena v ramci fakturace vice kusu ze slevou
                                        if (bufferVio.getVariant() != null && (bufferVio.getAmount() > 1 || bufferVio.getVariant().getProduct().isScaleable())) {
                                            // The multi-piece form adds amount and discounted unit
                                            // price before the discounted total. It uses the same
                                            // test as the name line.
                                            buffer = getString("      ("+fixedLengthString(bufferVio.getName(), (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() / 1.8)).substring(0, (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() / 1.8))+bufferVio.getAmount()+" x"+priceperpcsdiscount+"\t"+String.format("%.2f", totalpricediscount)+")\n");
                                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                            iNum += buffer.length;
                                        } else {
                                            // Jednotkova cena v ramci fakturace 1 ks se slevou
                                            buffer = getString("      ("+fixedLengthString(bufferVio.getName(), (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() / 1.8)).substring(0, (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() / 1.8))+"\t\t"+String.format("%.2f", totalpricediscount)+")\n");
                                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                            iNum += buffer.length;
                                        }
                                    }

                                    // Jednotlive obraty se slevami
                                    if (order.getDiscount() > 0) {
                                        // The order-level discount changes only what goes into the
                                        // tax buckets, not the printed line. With a 5 % order
                                        // discount, 33.4 adds 31.73.
                                        totalpricediscount -= totalpricediscount / 100 * order.getDiscount();
                                    }
                                    try {
                                        // Adds the fully discounted line total to the bucket for
                                        // its tax id. A null tax throws, the exception is ignored,
                                        // and the line counts in no bucket.
                                        switch ((int) bufferVio.getTax().getCloudId()) {
                                        case 1:
                                            tax1 += totalpricediscount;
                                            break;
                                        case 2:
                                            tax2 += totalpricediscount;
                                            break;
                                        case 4:
                                            tax3 += totalpricediscount;
                                            break;
                                        default:
                                        }
                                    } catch (NullPointerException e) {}
                                }
                            } // while
                        }

                        // Sum of the amounts of all coupons attached to the order, read again from
                        // the database rather than carried over from the upload.
                        Double coupon_totals = 0.0;

                        List<Coupons> couponsFromDb = new Select().from(Coupons.class).where("orders = ?", order.getId()).execute();
                        for (Coupons cn : couponsFromDb) {
                            coupon_totals = coupon_totals + cn.getAmount();
                        }

                        // The coupon block appears only for a positive sum. It shows the raw
                        // Double, for example 46.2, not a two-decimal format.
                        if (coupon_totals > 0) {
                            // Oddelovac
                            buffer = setAlign('2');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                            buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            buffer = setAlign('1');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // Tabs rather than padding place the amount, so its column depends on
                            // how the printer expands tabs.
                            buffer = getString("Sleva v kuponech:\t\t\t"+coupon_totals+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                        }

                        // sleva na ucet pokud je nastavena
                        if (order.getDiscount() > 0) {

                            // Oddelovac
                            buffer = setAlign('2');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                            buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            buffer = setAlign('1');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // The order discount is shown as a percentage only. The amounts it
                            // removed are visible just through the recap figures.
                            buffer = getString("Sleva:"+"\t\t\t\t\t"+order.getDiscount()+"%\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                        }

                        // Oddelovac
                        buffer = setAlign('2');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;
                        // A double-line separator before the total, built the same way as the
                        // dashed ones.
                        buffer = getString(fixedLengthString("================================================", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Zobrazeni celkove fakturovane castky
                        buffer = setAlign('1');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // setFont(0) gives third byte 24 for the total line, and setFont(1) gives
                        // 1 right after to switch back. Any other value also gives 1.
                        buffer = setFont(0);
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // The total printed is the order's stored rounded cost, not a sum of the
                        // printed lines. Its label is padded to round(width × 0.5), which is 16
                        // columns at 32 characters.
                        buffer = getString(fixedLengthString("TOTAL:", (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.5)).substring(0, (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line() * 0.5))+" "+String.format("%.2f", order.getRoundedCost())+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        buffer = setFont(1);
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        buffer = setAlign('2');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Zobrazeni koeficientu a sazby DPH

                        double dph1 = tax1 * 0.0909;
                        // Each rate's tax share is its gross bucket times a fixed factor: 0.0909,
                        // 0.1304 and 0.1736 match 10/110, 15/115 and 21/121 from the coupon step
                        // below. For example, tax3 of 121 gives a tax share of about 21.006.
                        double dph2 = tax2 * 0.1304;
                        double dph3 = tax3 * 0.1736;

                        // The base is the gross minus its tax share: 121 - 21.006 leaves about
                        // 99.994, printed as 99.99.
                        double zaklad1 = tax1 - dph1;
                        double zaklad2 = tax2 - dph2;
                        double zaklad3 = tax3 - dph3;

                        // distribuce rozdilu kupon-celkova castka
                        if (coupon_totals > 0) {
                            // Pomerna promena
                            Double pomerna_promena = (tax1+tax2+tax3)/coupon_totals;

                            // Coupons are spread over the buckets in proportion to each bucket's
                            // gross. The ratio is total gross over coupon sum, and each share is
                            // bucket divided by ratio. With tax1 110, tax3 121 and coupons 46.2,
                            // the ratio is 5. Then tax1 loses 22, of which 2 is tax and 20 is
                            // base, leaving 88. tax3 loses 24.2, of which 4.2 is tax and 20 is
                            // base, leaving 96.8.
                            if(tax1 > 0) {
                                Double obrat1_coupon = tax1 / pomerna_promena;
                                // The tax part of a coupon share uses the exact fraction for the
                                // rate, and the rest of the share is taken from the base.
                                Double dph1_coupon = obrat1_coupon * 10/110;
                                zaklad1 -= obrat1_coupon-dph1_coupon;
                                dph1 -= dph1_coupon;
                                tax1 -= obrat1_coupon;
                            }

                            // Each bucket is adjusted only when it is above zero, so a rate with
                            // no sales keeps zeros and gets no row.
                            if(tax2 > 0) {
                                Double obrat2_coupon = tax2 / pomerna_promena;
                                Double dph2_coupon = obrat2_coupon * 15/115;
                                zaklad2 -= obrat2_coupon-dph2_coupon;
                                dph2 -= dph2_coupon;
                                tax2 -= obrat2_coupon;
                            }

                            if(tax3 > 0) {
                                Double obrat3_coupon = tax3 / pomerna_promena;
                                Double dph3_coupon = obrat3_coupon * 21/121;
                                zaklad3 -= obrat3_coupon-dph3_coupon;
                                dph3 -= dph3_coupon;
                                tax3 -= obrat3_coupon;

                            }
                        }

                        // Zobrazeni samotne rekapitulace
                        if (tax1 > 0 || tax2 > 0 || tax3 > 0) {

                            // Oddelovac
                            buffer = getString(fixedLengthString("================================================", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                            // The recap prints only while at least one bucket is above zero after
                            // the coupon step.
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);

                            iNum += buffer.length;
                            // Nadpis rekapitulace
                            buffer = getString("DPH REKAPITULACE\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // The recap header and rows are sent with setAlign '2', the same
                            // setting used before separators, rather than '1'.
                            buffer = setAlign('2');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;


                            // Hlavicka tabulky
                            buffer = getString(fixedLengthString("Sazba", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString("Základ", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString("DPH", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString("Obrat", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+"\n");
                            // The header and rows use four columns of round(line_chars / 4). The
                            // division is done on ints first, so 42 characters give 10-wide
                            // columns (40 used) and 32 give 8. Because fixedLengthString pads one
                            // past the width before the cut, a value exactly as long as the
                            // column, such as 12345.67 at 8, runs into the next column with no
                            // gap.
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // Only rates with a positive remaining gross get a row. The letters
                            // and percentages printed here are fixed and do not come from the tax
                            // records.
                            if (tax1 > 0) {
                                // C
                                buffer = getString(fixedLengthString("C 10%", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", zaklad1), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", dph1), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", tax1), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+"\n");
                                System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                iNum += buffer.length;
                            }


                            if (tax2 > 0) {
                                // A
                                buffer = getString(fixedLengthString("A 15%", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", zaklad2), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", dph2), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", tax2), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+"\n");
                                System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                iNum += buffer.length;

                            }


                            if (tax3 > 0) {
                                // B
                                buffer = getString(fixedLengthString("B 21%", Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", zaklad3), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", dph3), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+fixedLengthString(String.format("%.2f", tax3), Math.round(line_chars / 4)).substring(0, Math.round(line_chars / 4))+"\n");
                                System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                iNum += buffer.length;

                            }
                        }
                        // Cash paid and change are printed only when a received amount is stored.
                        // Labels get round(width / 1.7) columns, 19 at 32 characters, which cuts
                        // Vráceno v hotovosti: to its first 19 characters and drops the colon.
                        if (order.getReceived() > 0) {

                            // Oddelovac
                            buffer = setAlign('2');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                            buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            buffer = setAlign('1');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // Zobrazeni prijate castky
                            buffer = getString(fixedLengthString("Přijata částka:", (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()/1.7)).substring(0, (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()/1.7))+" "+String.format("%.2f", order.getReceived())+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // Zobrazeni vraceni castky
                            buffer = getString(fixedLengthString("Vráceno v hotovosti:", (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()/1.7)).substring(0, (int) Math.round(MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()/1.7))+" "+String.format("%.2f", order.getReturnfund())+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                        }

                        // Oddelovac
                        buffer = setAlign('2');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;
                        // Every dashed separator is the same 51-dash text cut to the line width.
                        buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Cislo faktury
                        buffer = setAlign('1');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;
                        // The label comes from the app's Invoice string resource through
                        // MyApplication's context, so it follows the app's resource language.
                        buffer = getString(MyApplication.getAppContext().getResources().getString(R.string.Invoice)+" "+order.getInvoiceId()+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Oddelovac
                        buffer = setAlign('2');
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;
                        buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // Zapati
                        buffer = getString(cPref_ticket_footer_text+"\n\n\n");
                        // Three newlines after the footer text feed paper before the buffer is
                        // sent.
                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                        iNum += buffer.length;

                        // 1 = bluetooth, 2 = usb
                        switch (MainBackofficeActivity.invoicePrinter.getDevtype()) {
                            // Send failures are swallowed on both transports, so the task carries
                            // on to the footer image, coupon and cut even when the text never
                            // arrived.
                            case 1:
                                try {
                                    BluetoothHelper.instance().sendData(printText);
                                } catch (java.lang.RuntimeException e) {

                                }
                                break;
                        case 2:
                            try
                            {
                                // The USB path writes the whole 10240-byte array through the
                                // stream held statically by MainBackofficeActivity.
                                MainBackofficeActivity.mOutputStream.write(printText);
                            }
                            catch (Exception e)
                            {
                            }
                            break;
                        }

                        // Footer logo
                        if (cPref_ticket_print_footer) {
                            // The footer image is read from the app-private file named footer, not
                            // from the footer source setting, and prints after the text buffer.
                            // This step needs the context set by PrintInvoice.
                            if (fileExists(context.getApplicationContext(), "footer")) {
                                try {
                                    Log.e("footer", "print");
                                    FileInputStream f = context.getApplicationContext().openFileInput("footer");

                                    // An undecodable file gives a null bitmap, and printPicture's
                                    // getWidth then throws a NullPointerException that this catch
                                    // does not cover.
                                    Bitmap footerBitmap = BitmapFactory.decodeStream(f);
                                    printPicture(footerBitmap);
                                    f.close();

                                } catch (java.io.IOException e) {

                                }
                            }
                        }

                        // From here prefs refers to the default preferences instead of the private
                        // file loaded in onCreate. The coupon token is read from pref_auth_token
                        // there, while the Epson path uses MainBackofficeActivity.auth_token.
                        prefs = PreferenceManager.getDefaultSharedPreferences(context);

                        String auth_token = prefs.getString("pref_auth_token", null);

                        if(MainBackofficeActivity.pref_activate_coupon) {
                            // The server renders the coupon as an image from the order total,
                            // token and invoice id. A null bitmap from a failed request or decode
                            // makes compress throw, which skips the coupon.
                            Bitmap couponBitmap = getBitmapFromURL(BASE_URL + "android/json/33/generatecoupon/?total="+order.getCostTotal()+"&auth_code="+auth_token+"&invoice_id="+order.getInvoiceId());

                            try {
                                ByteArrayOutputStream os = new ByteArrayOutputStream();

                                couponBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                printPicture(couponBitmap);
                            } catch (NullPointerException e) {

                            }
                        }

                        // Finishes the ticket for each transport. Bluetooth gets a fresh buffer
                        // whose first line is three newlines padded to the width, while USB gets
                        // the CutPaper bytes. The Bluetooth buffer is again a full 10240-byte
                        // array.
                        switch(MainBackofficeActivity.invoicePrinter.getDevtype()){
                        case 1:
                            iNum = 0;
                            printText = new byte[10240];
                            buffer = getString(fixedLengthString("\n\n\n", MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())
                                                    .substring(0, MainBackofficeActivity.invoicePrinter.getAmount_chars_on_line())+"\n");
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            try {
                                BluetoothHelper.instance().sendData(printText);
                            } catch (java.lang.RuntimeException e) {
                            }
                            break;
                        case 2:
                            try
                            {
                                    Log.e("test", "print");
                                    MainBackofficeActivity.mOutputStream.write(CutPaper());
                            }
                            catch (Exception e)
                            {
                            }
                            break;
                        }

                        // Called after the type-1 print whatever the send outcome; what it records
                        // is defined in MainBackofficeActivity.
                        MainBackofficeActivity.logPrinterStatus(MyApplication.getAppContext());

                        // Leaves the switch, so the task returns 0 for type 1, the same value as
                        // when no printer is configured.
                        break;
                    }
                    case 2:
                        try {
                            // The Epson path collects commands in a Builder for the configured
                            // model, with this activity as context. It sends them in one sendData
                            // call at the end, so nothing prints until the whole ticket is built.
                            Builder builder = new Builder(MainBackofficeActivity.invoicePrinter.getPrinter_model(), Builder.MODEL_ANK, Base.this);

                            // Open cash drawer
                            if (MainBackofficeActivity.pref_open_cash_drawer) {
                                // The drawer pulse is the first command, before the logo and
                                // header.
                                builder.addPulse(0, 0);
                            }

                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_CENTER);

                            // Logo
                            if (cPref_ticket_print_logo) {
                                // Unlike type 1, the logo comes from the app-private file named
                                // logo rather than from the logo URL. It is added to the same
                                // Builder, so it prints in place and is not sent separately.
                                if (fileExists(context.getApplicationContext(), "logo")) {
                                    try {
                                        FileInputStream f = context.getApplicationContext().openFileInput("logo");

                                        Bitmap logoBitmap = BitmapFactory.decodeStream(f);
                                        // A file that cannot be decoded gives a null bitmap, and
                                        // getWidth throws a NullPointerException that only the
                                        // IOException catch around it does not handle.
                                        builder.addImage(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), Builder.PARAM_DEFAULT);
                                        builder.addText("\n\n");
                                        f.close();
                                    } catch (java.io.IOException e) {

                                    }
                                }
                            }

                            // Nazev
                            builder.addText(cPref_ticket_name+"\n");

                            // Firma - provozovatel
                            if (!cPref_ticket_operator.equals("")) {
                                builder.addText(cPref_ticket_operator+"\n");
                            }

                            // The address is one line with the three parts joined by commas,
                            // printed even when they are empty.
                            builder.addText(cPref_ticket_street+", "+cPref_ticket_city+", "+cPref_ticket_postcode+"\n");
                            builder.addText("IČO: "+cPref_ticket_ic);

                            if (!cPref_ticket_dic.equals("")) {
                                builder.addText(", DIČ: "+cPref_ticket_dic);
                            }
                            builder.addText("\n");
                            if (!cPref_ticket_telephone.equals("")) {
                                builder.addText(cPref_ticket_telephone+"\n");
                            }
                            if (!cPref_ticket_website.equals("")) {
                                builder.addText(cPref_ticket_website+"\n");
                            }
                            if (!cPref_ticket_email.equals("")) {
                                builder.addText(cPref_ticket_email+"\n");
                            }
                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_LEFT);
                            // Cas vystaveni dokladu
                            builder.addText("\n"+formattedDate+"\n");

                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_CENTER);
                            // Oddelovac
                            builder.addText("------------------------------------------------\n");
                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_LEFT);

                            // Refills the shared list and replaces the iterator created before the
                            // switch, so this loop starts from a fresh copy of the order's lines.
                            dataItemsInInvoice.clear();
                            for (VariantInOrder cn : getAllItemsInOrder(order)) {
                                dataItemsInInvoice.add(cn);
                            }

                            double tax1 = 0;
                            double tax2 = 0;
                            double tax3 = 0;

                            iterator = dataItemsInInvoice.iterator();
                            if (iterator != null) {
                                while (iterator.hasNext()) {

                                    VariantInOrder bufferVio = iterator.next();

                                    // Same rules as type 1: lines with amount 0 or less are
                                    // skipped, totals are rounded up to tenths, and the order
                                    // discount feeds only the buckets.
                                    if (bufferVio.getAmount() > 0) {

                                        double totalprice = bufferVio.getAmount() * bufferVio.getPrice();
                                        double totalpricediscount = bufferVio.getAmount() * bufferVio.getPrice();

                                        double priceperpcs = bufferVio.getPrice();

                                        double priceperpcsdiscount = bufferVio.getPrice();

                                        if (bufferVio.getDiscount() > 0) {
                                            totalpricediscount = (bufferVio.getAmount() * bufferVio.getPrice()-bufferVio.getAmount()*bufferVio.getPrice()/100*bufferVio.getDiscount());
                                            priceperpcsdiscount = (bufferVio.getPrice()-bufferVio.getPrice()/100*bufferVio.getDiscount());
                                        }
                                        totalpricediscount = Math.ceil(10.0 * totalpricediscount)/10.0;
                                        totalprice = Math.ceil(10.0 * totalprice)/10.0;

                                        String tax_legend = "-";

                                        try {
                                        switch ((int) bufferVio.getTax().getCloudId()) {
                                            case 1:
                                                tax_legend = "C";
                                                break;
                                            case 2:
                                                tax_legend = "A";
                                                break;
                                            case 4:
                                                tax_legend = "B";
                                                break;
                                            default:
                                        }
                                        } catch (NullPointerException e) {
                                            // no tax set, keep the default legend
                                        }


                                        // Same price text as type 1, such as 37.10 C, formatted
                                        // with the default locale.
                                        String product_text = String.format("%.2f", totalprice)+" "+tax_legend;


                                        // Nazev produktu + legenda sazby DPH
                                        try {
                                            if (bufferVio.getVariant() != null && (bufferVio.getAmount() > 1 || bufferVio.getVariant().getProduct().isScaleable())) {
                                                        // The Epson layout uses fixed widths, 35 for the
                                                        // name and 12 for the price (48 with the space),
                                                        // regardless of the configured characters per line.
                                                        builder.addText(fixedLengthString(bufferVio.getName(), 35).substring(0, 35)+" "+String.format("%1$12s", product_text)+"\n");
                                                        // As in type 1, the unit price prints as a raw
                                                        // double.
                                                        builder.addText("\t"+bufferVio.getAmount()+" x\t"+priceperpcs+"\n");
                                            } else {
                                                builder.addText(fixedLengthString(bufferVio.getName(), 35).substring(0, 35)+" "+String.format("%1$12s", product_text)+"\n");
                                            }
                                        } catch (NullPointerException e) {
                                            builder.addText(fixedLengthString(bufferVio.getName(), 35).substring(0, 35)+" "+String.format("%1$12s", product_text)+"\n");
                                        }
                                        if (bufferVio.getDiscount() > 0) {
                                            // Discounted lines print the percentage, then the name
                                            // cut to 20 columns with the discounted total.
                                            builder.addText("SLEVA"+"\t\t\t\t\t"+bufferVio.getDiscount()+"%\n");
                                            if (bufferVio.getVariant() != null && (bufferVio.getAmount() > 1 || bufferVio.getVariant().getProduct().isScaleable())) {
                                                builder.addText("      ("+fixedLengthString(bufferVio.getName(), 20).substring(0, 20)+bufferVio.getAmount()+" x"+priceperpcsdiscount+"\t"+String.format("%.2f", totalpricediscount)+")\n");
                                            } else {
                                                builder.addText("      ("+fixedLengthString(bufferVio.getName(), 20).substring(0, 20)+"\t\t"+String.format("%.2f", totalpricediscount)+")\n");
                                            }
                                        }
                                        // Jednotlive obraty se slevami
                                        if (order.getDiscount() > 0) {
                                            // As in the type-1 path, the order discount affects
                                            // only the bucket totals.
                                            totalpricediscount -= totalpricediscount / 100 * order.getDiscount();
                                        }



                                        try {
                                            switch ((int) bufferVio.getTax().getCloudId()) {
                                                case 1:
                                                    tax1 += totalpricediscount;
                                                    break;
                                                case 2:
                                                    tax2 += totalpricediscount;
                                                    break;
                                                case 4:
                                                    tax3 += totalpricediscount;
                                                    break;
                                            }
                                        } catch (NullPointerException e) {}

                                    }
                                } // while
                            }


                            Double coupon_totals = 0.0;
    
                            // The coupon sum is read again from the database for this path.
                            List<Coupons> couponsFromDb = new Select().from(Coupons.class).where("orders = ?", order.getId()).execute();
                            for (Coupons cn : couponsFromDb) {
                                coupon_totals = coupon_totals + cn.getAmount();
                            }

                            if (coupon_totals > 0) {
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_CENTER);
                                // Oddelovac
                                builder.addText("------------------------------------------------\n");
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_LEFT);
                        
                                // The coupon sum prints as a raw Double, like the type-1 ticket.
                                builder.addText("Sleva v kuponech:"+"\t\t\t"+coupon_totals+"\n");
                            }

                            // sleva na ucet pokud je nastavena
                            if (order.getDiscount() > 0) {
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_CENTER);
                                // Oddelovac
                                builder.addText("------------------------------------------------\n");
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_LEFT);
                        
                                builder.addText("Sleva:"+"\t\t\t\t\t"+order.getDiscount()+"%\n");
                            }


                            // The double-line separator is fixed at 48 characters, matching the
                            // item line width above.
                            builder.addText("================================================\n");
                            // Zobrazeni celkove castky
                            builder.addText("Celkem k platbě Kč:"+"\t\t\t"+String.format("%.2f", order.getRoundedCost())+"\n");
                            // The total label and amount are placed with tabs. The amount is again
                            // the stored rounded cost, formatted to two decimals.
                            builder.addTextAlign(Builder.ALIGN_CENTER);
                            // Zobrazeni koeficientu a sazby DPH

                            double dph1 = tax1 * 0.0909;
                            // Same factors and coupon spreading as the type-1 path, so both
                            // printer types show the same recap figures for an order.
                            double dph2 = tax2 * 0.1304;
                            double dph3 = tax3 * 0.1736;


                            double zaklad1 = tax1 - dph1;
                            double zaklad2 = tax2 - dph2;
                            double zaklad3 = tax3 - dph3;

                        
                            // distribuce rozdilu kupon-celkova castka
                            if (coupon_totals > 0) {
                                // Pomerna promena
                                Double pomerna_promena = (tax1+tax2+tax3)/coupon_totals;
        
                                if(tax1 > 0) {
                                    Double obrat1_coupon = tax1 / pomerna_promena;
                                    Double dph1_coupon = obrat1_coupon * 10/110;
                                    zaklad1 -= obrat1_coupon-dph1_coupon;
                                    dph1 -= dph1_coupon;
                                    tax1 -= obrat1_coupon;
                                }
        
                                if(tax2 > 0) {
                                    Double obrat2_coupon = tax2 / pomerna_promena;
                                    Double dph2_coupon = obrat2_coupon * 15/115;
                                    zaklad2 -= obrat2_coupon-dph2_coupon;
                                    dph2 -= dph2_coupon;
                                    tax2 -= obrat2_coupon;
                                }
        
                                if(tax3 > 0) {
                                    Double obrat3_coupon = tax3 / pomerna_promena;
                                    Double dph3_coupon = obrat3_coupon * 21/121;
                                    zaklad3 -= obrat3_coupon-dph3_coupon;
                                    dph3 -= dph3_coupon;
                                    tax3 -= obrat3_coupon;
        
                                }
                            }

                            // The recap is shown only when a bucket stays above zero after the
                            // coupon step.
                            if (tax1 > 0 || tax2 > 0 || tax3 > 0) {

                                // Oddelovac
                                builder.addText("================================================\n");
                                builder.addText("DPH REKAPITULACE\n");


                                builder.addTextAlign(Builder.ALIGN_LEFT);
                                builder.addTextStyle(0, 0, 1, 1);
                                builder.addTextStyle(0, 0, 0, 1);

                                // The recap table is laid out with tabs instead of padded columns,
                                // so its alignment depends on the printer's tab stops.
                                builder.addText("Sazba\tZáklad\t\tDPH\t\tObrat\n");

                                if (tax1 > 0) {
                                    // C
                                    builder.addText("C 10%\t"+String.format("%.2f", zaklad1)+"\t\t"+String.format("%.2f", dph1)+"\t\t"+String.format("%.2f", tax1)+"\n");
                                }
                                if (tax2 > 0) {
                                    // A
                                    builder.addText("A 15%\t"+String.format("%.2f", zaklad2)+"\t\t"+String.format("%.2f", dph2)+"\t\t"+String.format("%.2f", tax2)+"\n");
                                }
                                if (tax3 > 0) {
                                    // B
                                    builder.addText("B 21%\t"+String.format("%.2f", zaklad3)+"\t\t"+String.format("%.2f", dph3)+"\t\t"+String.format("%.2f", tax3)+"\n");
                                }
                            }
                            // Received and change amounts are printed as raw doubles here, without
                            // the two-decimal format used by type 1.
                            if (order.getReceived() > 0) {
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_CENTER);
                                // Oddelovac
                                builder.addText("------------------------------------------------\n");
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_LEFT);
                                // Zobrazeni prijate castky
                                builder.addText("Přijata částka:"+"\t\t\t\t"+order.getReceived()+"\n");
                                // Zobrazeni vraceni castky
                                builder.addText("Vráceno v hotovosti:"+"\t\t\t"+order.getReturnfund()+"\n");
                            }

                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_CENTER);
                            // Oddelovac
                            builder.addText("------------------------------------------------\n");
                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_LEFT);
                            // Cislo faktury
                            builder.addText(MyApplication.getAppContext().getResources().getString(R.string.Invoice)+" "+order.getInvoiceId()+"\n");

                            // Nastavit zarovnani
                            builder.addTextAlign(Builder.ALIGN_CENTER);
                            // Oddelovac
                            builder.addText("------------------------------------------------\n");

                            // Zapati
                            builder.addText(cPref_ticket_footer_text+"\n");

                            // Footer logo
                            if (cPref_ticket_print_footer) {
                                // The footer image is the same app-private file used by type 1 and
                                // goes into the Builder after the footer text.
                                if (fileExists(context.getApplicationContext(), "footer")) {
                                    try {
                                        FileInputStream f = context.getApplicationContext().openFileInput("footer");

                                        Bitmap footerBitmap = BitmapFactory.decodeStream(f);
                                        builder.addImage(footerBitmap, 0, 0, footerBitmap.getWidth(), footerBitmap.getHeight(), Builder.PARAM_DEFAULT);
                                        builder.addText("\n");
                                        f.close();
                                    } catch (java.io.IOException e) {

                                    }
                                }


                            }

                            if(MainBackofficeActivity.pref_activate_coupon) {
                                // The coupon token here is MainBackofficeActivity.auth_token. A
                                // null bitmap makes getWidth throw, and the coupon is left out.
                                Bitmap couponBitmap = getBitmapFromURL(BASE_URL + "android/json/33/generatecoupon/?total="+order.getCostTotal()+"&auth_code="+MainBackofficeActivity.auth_token+"&invoice_id="+order.getInvoiceId());
                                try {
                                    builder.addImage(couponBitmap, 0, 0, couponBitmap.getWidth(),couponBitmap.getHeight(), Builder.PARAM_DEFAULT);
                                    builder.addText("\n");
                                } catch (NullPointerException e) {
                                }
                            }

                            // Line spacing is set and then the cut with feed is appended, so the
                            // whole receipt ends in one sendData.
                            builder.addTextLineSpace(100);

                            builder.addCut(Builder.CUT_FEED);


                            // Print
                            try {
                                // Sends through the shared MainBackofficeActivity.printer; unlike
                                // the kitchen path, nothing here opens or closes it. If it is null
                                // the exception is only logged and the task still returns 1.
                                MainBackofficeActivity.printer.sendData(builder, 10000, status);
                            } catch (NullPointerException e) {
                                Log.e(TAG, e.toString());
                            }

                            // Clears the builder's commands after sending. It is not reached when
                            // an EposException is thrown.
                            builder.clearCommandBuffer();
                        }
                        catch (EposException e) {
                            // An EposException from any builder call or the send stops the ticket,
                            // copies the status and battery values it carries, and returns 2.
                            status[0] = e.getPrinterStatus();
                            battery[0] = e.getBatteryStatus();
                            Log.e(TAG, e.toString());
                            return 2;
                        }
                        return 1;
                    }
                }

            // Reached with no invoice printer, with a printer type other than 1 or 2, or after the
            // type-1 path finishes.
            return 0;
        }

        protected void onPostExecute(Integer status) {
        }

    }


/**
 * Scanner results with the scanner's request code and RESULT_OK are handed to the fragment in
 * frame_container so it can read the scanned value. Every result, forwarded or not, also goes to
 * the superclass.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case IntentIntegrator.REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanResult != null) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    fragment.onActivityResult(requestCode,resultCode,intent);
                }
                }
            break;
        }
    super.onActivityResult(requestCode, resultCode, intent);
}

    /**
     * Stores the context for the task and queues it with the order's local id. The task reloads
     * the order from the database, so changes saved before it runs are printed.
     */
    public void PrintInvoice(Orders order, Context context) {
        this.context = context;
        new PrintInvoiceAsync().execute(order.getId());
    }

    /**
     * Passes the Orders object itself, so the kitchen task reads header fields from this instance
     * while the lines are queried fresh.
     */
    public void PrintToKitchen(Orders order, Context context) {
        this.context = context;
        new PrintToKitchenAsync().execute(order);
    }

    /**
     * Background Async Task to Print Order
     * */
    class PrintToKitchenAsync extends AsyncTask<Orders, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Prints only lines with a pending kitchen quantity, then sets that quantity to 0 and
         * saves each line, so the next ticket shows only newer additions. Type 1 resets the lines
         * after sending whether or not the send threw. Type 2 resets them only when opening,
         * sending and closing raise no EposException. Without a kitchen printer or pending lines,
         * nothing prints and nothing is reset; the result is always 0.
         */
        @Override
        protected Integer doInBackground(Orders... args) {
            Orders order = args[0];

            // only the items of this order that still wait for the kitchen
            vio.clear();
            // The pending quantity, not the line's full amount, decides what goes on the ticket: a
            // line with amount 3 and 1 pending prints as 1x.
            List<VariantInOrder> viodb = new Select().from(VariantInOrder.class).where("orders = ?", order.getId()).execute();
            for (VariantInOrder cn : viodb) {
                if(cn.getShippingToKitchen()>0) {
                    Log.e("print kitchebn", cn.getShippingToKitchen() + " " + cn.getName());
                    vio.add(cn);
                }
            }

            dataItemsInInvoice.clear();
            int[] status = new int[1];
            int[] battery = new int[1];

            status[0] = 0;
            battery[0] = 0;

            // no data for printing, do not care
            if(vio.size()>0) {
                if (MainBackofficeActivity.kitchenPrinter != null) {
                    // Nakonfigurovany model tiskarny
                    switch (MainBackofficeActivity.kitchenPrinter.getPrinter_type()) {
                        // Citaq
                        case 1: {
                            byte[] printText = new byte[10240];
                            int iNum = 0;

                            // Kitchen text is encoded with the kitchen printer's codepage through
                            // the two-argument getString. Four leading newlines feed paper before
                            // the header.
                            byte[] buffer = getString("\n\n\n\n", MainBackofficeActivity.kitchenPrinter);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // The order name is printed even when it is null, appearing as the
                            // text null.
                            buffer = getString("\nNázev objednávky: "+order.getName()+"\n", MainBackofficeActivity.kitchenPrinter);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            if(order.getCustomer()!=null) {
                                buffer = getString("\nZákazník: " + order.getCustomer().getFullName() + "\n", MainBackofficeActivity.kitchenPrinter);
                                System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                iNum += buffer.length;
                            }

                            // The note line needs a customer and a non-empty note.
                            if(order.getCustomer()!=null && !order.getCustomer().getNote().isEmpty()) {
                                buffer = getString("\nZákazník poznámka: " + order.getCustomer().getNote() + "\n", MainBackofficeActivity.kitchenPrinter);
                                System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                iNum += buffer.length;
                            }

                            // The shop id is printed between setFont(0) and setFont(1), the same
                            // pair used for the receipt total.
                            buffer = setFont(0);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            buffer = getString("\n#"+order.getShopid()+"\n", MainBackofficeActivity.kitchenPrinter);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            buffer = setFont(1);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // Oddelovac
                            buffer = setAlign('2');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;
                            // The separator is cut to the kitchen printer's width, not the invoice
                            // printer's.
                            buffer = getString(fixedLengthString("---------------------------------------------------", MainBackofficeActivity.kitchenPrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.kitchenPrinter.getAmount_chars_on_line())+"\n", MainBackofficeActivity.kitchenPrinter);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            buffer = setAlign('1');
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // The shared list is refilled from the pending lines only, so its
                            // contents differ from what a receipt would put there.
                            dataItemsInInvoice.clear();
                            for (VariantInOrder cn : vio) {
                                dataItemsInInvoice.add(cn);
                            }

                            Iterator<VariantInOrder> iterator = dataItemsInInvoice.iterator();

                            if(iterator!=null) {
                                while (iterator.hasNext()) {

                                    VariantInOrder variant = iterator.next();

                                    // Each entry is the pending quantity, a tab and the name,
                                    // padded and cut to the line width, then followed by a
                                    // newline. A short entry keeps its own newline, so its padding
                                    // spaces spill onto an extra line. An entry longer than the
                                    // width loses its newline and the rest of the name.
                                    buffer = getString(fixedLengthString(variant.getShippingToKitchen()+"x\t"+variant.getName()+ "\n", MainBackofficeActivity.kitchenPrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.kitchenPrinter.getAmount_chars_on_line()) + "\n", MainBackofficeActivity.kitchenPrinter);
                                    System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                    iNum += buffer.length;

                                    // The note line appears whenever the note is not null, even
                                    // when it is empty.
                                    if (variant.getNote()!=null) {
                                        buffer = getString(fixedLengthString("\t\t" + variant.getNote() + "\n", MainBackofficeActivity.kitchenPrinter.getAmount_chars_on_line()).substring(0, MainBackofficeActivity.kitchenPrinter.getAmount_chars_on_line()) + "\n", MainBackofficeActivity.kitchenPrinter);
                                        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                                        iNum += buffer.length;
                                    }

                                }
                            }

                            // Two newlines close the text before it is sent.
                            buffer = getString("\n\n", MainBackofficeActivity.kitchenPrinter);
                            System.arraycopy(buffer, 0, printText, iNum, buffer.length);
                            iNum += buffer.length;

                            // 1 = bluetooth, 2 = usb
                            switch (MainBackofficeActivity.kitchenPrinter.getDevtype()) {
                                // The kitchen ticket goes through the same Bluetooth helper and
                                // USB stream as the receipt. Only the codepage and line width come
                                // from the kitchen printer.
                                case 1:
                                    try {
                                        BluetoothHelper.instance().sendData(printText);
                                    } catch (java.lang.RuntimeException e) {

                                    }
                                    break;
                                case 2:
                                    try {
                                        MainBackofficeActivity.mOutputStream.write(printText);
                                    } catch (Exception e) {
                                    }
                                    break;
                            }

                            // The reset runs after the send regardless of its outcome, since send
                            // errors are swallowed above. Each line is saved on its own.
                            for (VariantInOrder cn : vio) {
                                cn.setShippingToKitchen(0);
                                cn.save();
                            }
                            break;
                        }
                        case 2:
                            try {
                               // The Epson kitchen path collects the ticket in a Builder for the
                               // kitchen model. It sends it through a Print opened just for this
                               // ticket and closed right after, not through the shared invoice
                               // printer.
                               Builder builder = new Builder(MainBackofficeActivity.kitchenPrinter.getPrinter_model(), Builder.MODEL_ANK, Base.this);

                                builder.addText("\n\n\n\n");
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_LEFT);
                                // Unlike type 1, the shop id is not enlarged here, and the
                                // customer lines follow the same rules.
                                builder.addText("\nNázev objednávky: "+order.getName()+"\n");
                                if(order.getCustomer()!=null) {
                                    builder.addText("\nZákazník: " + order.getCustomer().getFullName() + "\n");
                                }

                                if(order.getCustomer()!=null && !order.getCustomer().getNote().isEmpty()) {
                                    builder.addText("\nZákazník poznámka: " + order.getCustomer().getNote() + "\n");
                                }

                                builder.addText("\n#"+order.getShopid()+"\n");

                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_CENTER);
                                // Oddelovac
                                builder.addText("------------------------------------------------\n");
                                // Nastavit zarovnani
                                builder.addTextAlign(Builder.ALIGN_LEFT);

                                dataItemsInInvoice.clear();
                                for (VariantInOrder cn : vio) {
                                    dataItemsInInvoice.add(cn);
                                }

                                Iterator<VariantInOrder> iterator = dataItemsInInvoice.iterator();

                                if(iterator!=null) {
                                    while (iterator.hasNext()) {
                                        VariantInOrder variant = iterator.next();

                                        // Entries are not padded or cut, so long names wrap as the
                                        // printer decides.
                                        builder.addText(variant.getShippingToKitchen()+"x\t"+variant.getName()+"\n");
                                        if (variant.getNote()!=null) {
                                            builder.addText("\t\t" + variant.getNote() + "\n");
                                        }
                                    }
                                }

                                // Three newlines, line spacing and a cut with feed end the ticket.
                                builder.addText("\n\n\n");
                                builder.addTextLineSpace(100);
                                builder.addCut(Builder.CUT_FEED);

                               Print printer = new Print(MyApplication.getAppContext());

                                // Opened with the kitchen printer's device type and name; the
                                // remaining arguments are passed as they stand.
                                printer.openPrinter(MainBackofficeActivity.kitchenPrinter.getDevtype(), MainBackofficeActivity.kitchenPrinter.getDevice_name(), 1, -2, -2);
                                printer.sendData(builder, 10000, status);
                                printer.closePrinter();
                                builder.clearCommandBuffer();

                              // Reached only when no EposException occurred, so a failed Epson
                              // print leaves the quantities pending for the next ticket.
                              for (VariantInOrder cn : vio) {
                                  cn.setShippingToKitchen(0);
                                  cn.save();
                              }

                            }
                            catch (EposException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

            }

            return 0;
        }

        protected void onPostExecute(Integer status) {
        }

    }


/**
 * A product is listed once when it is visible, belongs to category i, and has at least one visible
 * variant that is either not stock-tracked, allowed to sell over stock, or has quantity above 0.
 * Results follow ordinal_number.
 */
public static List<Products> getAllSubProducts(long i) {
        List<Products> p = new ArrayList<>();

        // The join yields one row per qualifying variant, and DISTINCT p.* collapses them, so a
        // product with three visible in-stock variants appears once.
        List<Products> products = new Select("DISTINCT p.*").from(Products.class).as("p").join(Variants.class).as("v").on("v.product = p.id").where("(v.inventory = 0 OR (v.sell_over_stock = 1 OR v.quantity>0)) AND v.visible AND p.visible AND p.category_id = ?", i).orderBy("p.ordinal_number ASC").execute();
        // The rows are copied into a new ArrayList, so callers may change the returned list.
        for (Products cn : products) {
            p.add(cn);
        }

    return p;
    }

    /**
     * All lines of the order in database order, including lines with amount 0.
     */
    public static List<VariantInOrder> getAllItemsInOrder(Orders order) {

    return new Select().from(VariantInOrder.class).where("orders = ?", order.getId()).execute();
    }


    /**
     * Starts from the stored cost total and takes off the order discount percentage: 250 with 10 %
     * gives 250 - 25 = 225. The loop over the lines computes discounted unit prices, but the
     * returned value depends only on the cost total and the order discount.
     */
    public static double getTotalPriceOfOrder(Orders paragon) {

        ArrayList<VariantInOrder> variantsInOrder = new ArrayList<VariantInOrder>();

        List<VariantInOrder> vio = new Select().from(VariantInOrder.class).where("orders = ?", paragon.getId()).execute();

        double total = paragon.getCostTotal();

        for (VariantInOrder cd : vio
                ) {
            variantsInOrder.add(cd);

            Double bprice = cd.getPrice();
            if (cd.getDiscount() > 0) {
                double sale = bprice / 100;
                sale *= cd.getDiscount();
                bprice -= sale;

            }
        }
        if (paragon.getDiscount() > 0) {
            double sale = total / 100;
            sale *= paragon.getDiscount();
            total -= sale;

        }

        return total;
    }


    /**
     * Matches the query anywhere in the ascii column through LIKE %query%, so % and _ inside the
     * query act as wildcards. A null query returns every product row with category false.
     */
    public static List<Products> getSearch(String query) {
        if (query != null) {

            return new Select().from(Products.class).where("ascii LIKE ?", "%" + query + "%").where("category = ?", false).execute();
        } else {

            return new Select().from(Products.class).where("category = ?", false).execute();
        }
    }

    /**
     * Orders with the given status, sorted by last change. No direction is given, so SQL's
     * ascending order puts the oldest change first.
     */
    public static List<Orders> getTicketsByStatus(int status) {
       return new Select().from(Orders.class).where("status = ?", status).orderBy("date_of_last_changed").execute();

    }

    /**
     * Category rows are stored as products with category true. Only visible ones are returned,
     * sorted by ordinal_number.
     */
    public static List<Products> getAllCategories() {
            // Select all Products

        return new Select().from(Products.class).where("visible AND category = ?", true).orderBy("ordinal_number ASC").execute();

    }

    /**
     * Applies the bare visible clause and the product id clause, with no ordering set.
     */
    public static List<Variants> getAllVariants(Products product) {
    return new Select().from(Variants.class).where("visible").where("product = ?", product.getId()).execute();
    }


/**
 * Writes three fixed bytes to the USB output stream and reports only whether the write threw. True
 * means the stream took them; false covers a null stream or an I/O error. No reply from the
 * printer is read.
 */
public static boolean getCitaqPrintStatus(Context con)
{
  boolean returnValue = true;
  try
  {
    byte[] printText = new byte[3];
    printText[0] = 16;
    printText[1] = 4;
    printText[2] = 1;
    MainBackofficeActivity.mOutputStream.write(printText);
  }
  catch (Exception e)
  {
    returnValue = false;
  }
  return returnValue;
}

/**
 * Returns three bytes: two fixed ones and a third picked from the argument, where '2' gives 1, '3'
 * gives 2 and any other character gives 0. The callers in this class pass '1' and '2'.
 */
public static byte[] setAlign(char alignment)
{
  byte[] command = new byte[3];
  command[0] = 27;
  command[1] = 97;
  switch (alignment)
  {
  default: 
    command[2] = 0;
    break;
  case '2': 
    command[2] = 1;
    break;
  case '3': 
    command[2] = 2;
    break;
  }
  return command;
}

    /**
     * Returns three bytes: two fixed ones and a third where 0 gives 24, and 1 or any other value
     * gives 1.
     */
    public static byte[] setFont(int font_type)
    {
        byte[] command = new byte[3];
        command[0] = 27;
        command[1] = 33;
        switch (font_type)
        {
            default:
                command[2] = 1;
                break;
            case 0:
                command[2] = 24;
                break;
            case 1:
                command[2] = 1;
                break;
        }
        return command;
    }


/**
 * Returns three bytes: two fixed ones and a third where '2' gives 16, '3' gives 1, '4' gives 17
 * and any other character gives 0.
 */
public static byte[] setWH(char sizeMode)
{
  byte[] command = new byte[3];
  command[0] = 29;
  command[1] = 33;
  switch (sizeMode)
  {
  default: 
    command[2] = 0;
    break;
  case '2': 
    command[2] = 16;
    break;
  case '3': 
    command[2] = 1;
    break;
  case '4': 
    command[2] = 17;
    break;
  }
  return command;
}

/**
 * Encodes text in the invoice printer's codepage. Any failure, including null text, a missing
 * invoice printer or a charset name Java does not know, returns null instead of throwing. Callers
 * that copy the result therefore depend on a supported codepage.
 */
public static byte[] getString(String text)
{
  byte[] returnText = null;
  try
  {
    returnText = text.getBytes(MainBackofficeActivity.invoicePrinter.getCodepage());
  }
  catch (Exception e) {}
  return returnText;
}

/**
 * As getString, in the codepage of the given printer: the kitchen ticket takes the kitchen
 * printer's, which is set with or without an invoice printer.
 */
public static byte[] getString(String text, Printers printer)
{
  byte[] returnText = null;
  try
  {
    returnText = text.getBytes(printer.getCodepage());
  }
  catch (Exception e) {}
  return returnText;
}

/**
 * Splits the position into a low byte and a high byte after two fixed bytes, so 300 gives 44 and
 * 1. From 65536 up, the high byte cast keeps only part of the value.
 */
public static byte[] setCursorPosition(int position)
{
  return new byte[] { 27, 36, (byte)(position % 256), (byte)(position / 256) };
}

/**
 * Two fixed bytes followed by 1 for true or 0 for false.
 */
public static byte[] setBold(boolean bold)
{
  byte[] command = new byte[3];
  command[0] = 27;
  command[1] = 69;
  if (bold) {
    command[2] = 1;
  } else {
    command[2] = 0;
  }
  return command;
}

/**
 * Thirteen header bytes, the last being the content length cast to a byte, then the content bytes
 * in the default charset. The array is sized from the character count, so content must encode to
 * one byte per character or the copy overruns it; ASCII letters and digits fit.
 */
public static byte[] PrintBarcode(String content)
{
  byte[] command = new byte[13 + content.length()];
  command[0] = 29;
  command[1] = 104;
  command[2] = 96;
  command[3] = 29;
  command[4] = 119;
  command[5] = 2;
  command[6] = 29;
  command[7] = 72;
  command[8] = 2;
  command[9] = 29;
  command[10] = 107;
  command[11] = 69;
  command[12] = ((byte)content.length());
  System.arraycopy(content.getBytes(), 0, command, 13, content.getBytes().length);
  return command;
}

public static byte[] CutPaper()
{
  return new byte[] { 29, 86, 66, 0 };
}

/**
 * Fixed bytes that the type-1 receipt puts at the start of its buffer when the drawer preference
 * is set.
 */
public static byte[] OpenCash()
{
  return new byte[] { 27, 112, 0, -64, -64 };
}

    /**
     * Appends spaces until the string is one character longer than length: abc with length 5
     * becomes abc plus three spaces, six characters. Callers cut with substring(0, length), which
     * therefore stays in bounds. Strings already longer are returned unchanged and are cut by that
     * substring, and a null string throws.
     */
    public static String fixedLengthString(String string, int length) {
        for (int i=string.length(); i<=length; i++) {
            string += " ";
        }

        return string;
    }

    /**
     * Tells whether an app-private file can be opened by opening it and closing it at once. A
     * missing file prints the FileNotFoundException trace and returns false.
     */
    public boolean fileExists(Context context, String filename) {
        FileInputStream file = null;

        try {
            file = context.openFileInput(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (file == null) {
            return false;
        } else {
            try {
                file.close();
            } catch (IOException e) {
            }
            return true;
        }

    }

    /**
     * Sends a bitmap to the invoice printer as a raster image. It first sends a full 10240-byte
     * buffer starting with the align bytes for '2', then a packed one-bit-per-pixel array behind
     * an eight-byte header. It always uses the invoice printer's transport, also for the coupon
     * and footer images.
     */
    public static void printPicture(Bitmap bitmap)
    {
        int iNum = 0;
        byte[] printText = new byte[10240];

        byte[] buffer = setAlign('2');
        System.arraycopy(buffer, 0, printText, iNum, buffer.length);
        iNum += buffer.length;

        // 1 = bluetooth, 2 = usb
        switch (MainBackofficeActivity.invoicePrinter.getDevtype()) {
            case 1:
                try {
                    BluetoothHelper.instance().sendData(printText);
                } catch (java.lang.RuntimeException e) {

                }
                break;
        case 2:
            try
            {
                MainBackofficeActivity.mOutputStream.write(printText);
            }
            catch (Exception e)
            {
            }
            break;
        }

        int width;
        int height;
        int[] pixels;
        byte[] dataArray;
        int widArray;
        int lenArray;
        int indexByte;
        int indexBit;
        int i;
        int j;
        int pixR;
        int pixG;
        int pixB;

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        // Bytes per row, rounded up: a width of 10 needs (10 - 1) / 8 + 1 = 2 bytes, and a width
        // of 16 needs exactly 2.
        widArray = (width - 1) / 8 + 1;
        lenArray = widArray * height;
        dataArray = new byte[8 + lenArray];
        dataArray[0] = 0x1d;
        dataArray[1] = 0x76;
        dataArray[2] = 0x30;
        dataArray[3] = 0x0;
        // The row byte count and the height are each stored low byte first, then high byte. For
        // example, 300 bytes per row are stored as 44 and 1.
        dataArray[4] = (byte) widArray;
        dataArray[5] = (byte) (widArray / 256);
        dataArray[6] = (byte) height;
        dataArray[7] = (byte) (height / 256);

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        indexByte = 8;
        indexBit = 0;
        dataArray[indexByte] = 0x0;
        for (i = 0; i < height; i++)
        {
            for (j = 0; j < width; j++)
            {
                pixR = Color.red(pixels[(i * width + j)]);
                pixG = Color.green(pixels[(i * width + j)]);
                pixB = Color.blue(pixels[(i * width + j)]);
                // A pixel whose three channels sum to less than 384 sets the low bit of the
                // current byte: 120,120,120 (sum 360) does and 130,130,130 (sum 390) does not.
                // Transparency is not considered.
                if (pixR + pixG + pixB < 384) {
                    dataArray[indexByte] = (byte)(dataArray[indexByte] + 1);
                }
                // After each pixel the byte shifts left until eight pixels are in, so the first
                // pixel of each group ends in the highest bit. Then the next byte is zeroed and
                // used.
                indexBit++;
                if (indexBit < 8) {
                    dataArray[indexByte] *= 2;
                } else {
                    indexBit = 0;
                    indexByte++;
                    if (indexByte < lenArray) {
                        dataArray[indexByte] = 0;
                    }
                }
            }
            // When a row's width is not a multiple of eight, its last byte is only partly filled.
            // Shifting its first pixel up to the highest bit keeps that row's pixels left-aligned,
            // and the next row starts on a fresh byte.
            if (indexBit != 0)
            {
                // With width 10, the second byte of a row holds two pixels at bits 2 and 1 when
                // the row ends, with indexBit at 2. Five more shifts move them to bits 7 and 6.
                while (indexBit < 7)
                {
                    dataArray[indexByte] *= 2;
                    indexBit++;
                }
                indexBit = 0;
                indexByte++;
                if (indexByte < lenArray) {
                    dataArray[indexByte] = 0;
                }
            }
        }



        // The raster array goes out on the same transport as the align buffer, and send errors are
        // swallowed.
        switch(MainBackofficeActivity.invoicePrinter.getDevtype()){
            case 1:
                try {
                    BluetoothHelper.instance().sendData(dataArray);
                } catch (java.lang.RuntimeException e) {

                }
                break;
        case 2:
            try
            {
                MainBackofficeActivity.mOutputStream.write(dataArray);

            }
            catch (Exception e)
            {

            }
            break;
        }
    }



    /**
     * Downloads and decodes an image, returning null when the request fails with an IOException or
     * the data cannot be decoded. A malformed URL raises MalformedURLException, which is an
     * IOException, so it also yields null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;

        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
        }

        return bitmap;
    }

/**
 * Builds a new OkHttp client and Retrofit instance on every call, rooted at BASE_URL with Gson
 * conversion. The BODY logging level writes request and response headers and bodies to the log.
 */
public static SmableAPI getInterfaceService() {
    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
    interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(interceptor).build();

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    return retrofit.create(SmableAPI.class);
}



final byte[] CodepageData = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x08, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x12, 0x13, 0x21, 0x22, 0x24, 0x25, 0x2e, 0x2f,0x30,0x31,0x32,0x33};

/**
 * Repeats Hello world followed by a space limit times and encodes the result in the default
 * charset. A limit of 3 gives 36 bytes, and 0 or less gives an empty array.
 */
private byte[] getCharacters(int limit)
{
  StringBuffer dataBuffer = new StringBuffer();
  for (int i = 0; i < limit; i++) {
    dataBuffer.append("Hello world ");
  }
  return dataBuffer.toString().getBytes();
}

}
