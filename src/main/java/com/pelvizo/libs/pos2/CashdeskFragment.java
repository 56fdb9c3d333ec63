/*
 * Runs a point-of-sale screen. An open order is filled from a product library, a numeric keypad
 * for ad hoc lines, typed or scanned codes and coupons, and is then parked at a table or paid. The
 * current order lives in the order field and is mirrored in MainBackofficeActivity.order. The
 * product, category and invoice lists are static and are cleared in place, so adapters built on
 * them see new content. onResume fills the item lists with fillItemsBox, sizes views in initView
 * and binds adapters in setDataAdapter, in that order. Lines are added through
 * CheckBeforeAddDataToCart, which opens an order on demand, and reloadInvoiceList then rereads the
 * order's lines and totals. Payment runs obtainInvoiceId, then printItemsToKitchen and
 * obtainShopId, and closeOrder ends the order; parking sets status 3 and follows the same kitchen
 * chain, with phone and tablet behaviour split on R.bool.is_phone.
 */
package com.pelvizo.libs.pos2;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.pelvizo.libs.pos2.adapter.CashdeskGridViewAdapterItems;
import com.pelvizo.libs.pos2.adapter.GridViewAdapterItems;
import com.pelvizo.libs.pos2.adapter.InvoiceListAdapter;
import com.pelvizo.libs.pos2.adapter.PaymentOptionsAdapter;
import com.pelvizo.libs.pos2.api.SmableAPI;
import com.pelvizo.libs.pos2.checks.ChecksActivity;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Customers;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.PaymentOptions;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.Shifts;
import com.pelvizo.libs.pos2.models.TableCategories;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Variants;
import com.pelvizo.libs.pos2.picasso.CircleTransform;
import com.pelvizo.libs.pos2.swipedismiss.SwipeDismissListViewTouchListener;
import com.pelvizo.libs.pos2.utils.LockScrener;
import com.squareup.picasso.Picasso;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives tile clicks through OnItemClicked and invoice-line edit requests through
 * editAVariantInCart. Most state is held in static fields, so lists, views and the keypad line are
 * shared by every instance of the fragment until a new onCreateView and onResume replace them.
 */
public class CashdeskFragment extends Fragment implements
        GridViewAdapterItems.OnTileClickListener ,InvoiceListAdapter.OnLineEditListener{

    static RecyclerView gridviewItemsMobile;
    /**
     * Phone item list. setDataAdapter assigns it and setNewData reuses it, so on phones
     * setDataAdapter must have run before setNewData is called.
     */
    private static RecyclerView mRecyclerView;
    private static RecyclerView.Adapter mAdapter;
    private static RecyclerView.Adapter mWrappedAdapter;
    private static RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private static RecyclerView.LayoutManager mLayoutManager;
    TabLayout tabLayout;
    /**
     * Holds the most recently started weight task; stopWeightTaskViaFTDI cancels the task
     * referenced here.
     */
    static TimerTask mTimerTask;
    /**
     * Tablet grid mode flag read by initView's grid click listener. When it is true, a tile with a
     * positive id is added to the order and any other tile returns to the root. When it is false,
     * a non-category product is added and anything else is opened as a category. Search and
     * category clicks set it to true.
     */
    static boolean subcategory = false;
    /**
     * Ids of the category opened from the tablet category list, or 0 for the root. Tapping the
     * same category again resets it to 0 and shows the root level.
     */
    static long activeCat = 0;
    static GridViewAdapterItems gridviewAdapterItems;
    static CashdeskGridViewAdapterItems tabletGridviewAdapterItems;
    static CashdeskGridViewAdapterItems gridviewAdapterCategories;
    /**
     * Tiles of the current level. fillItemsBox and the search listener clear and refill this same
     * list object, and click callbacks index into it by adapter position, so its order must match
     * what the adapter shows.
     */
    static ArrayList<Products> products = new ArrayList<>();
    /**
     * tables and tablesString are filled together in the same order, so the index a table dialog
     * reports selects the matching Tables row. The same holds for tableCategories and
     * tableCategoriesString.
     */
    static ArrayList<Tables> tables = new ArrayList<>();
    static ArrayList<String> tablesString = new ArrayList<>();
    static ArrayList<TableCategories> tableCategories = new ArrayList<>();
    static ArrayList<String> tableCategoriesString = new ArrayList<>();
    /**
     * Payment options flagged as used, in database order. The payment dialog's list positions
     * index into this list, and position 0 is preselected.
     */
    static ArrayList<PaymentOptions> paymentOptionses = new ArrayList<>();
    /**
     * Tablet category column. fillItemsBox fills it only on tablets and marks each entry as a
     * category.
     */
    static ArrayList<Products> categories = new ArrayList<>();
    /**
     * Variants of the product being added. The variant chooser reads the selected index from this
     * list, so it must not be refilled while that dialog is open.
     */
    static ArrayList<Variants> variants = new ArrayList<>();
    /**
     * Lines of the open order, newest first as loaded by reloadInvoiceList. The invoice adapter is
     * built on this list, and the item click listener reads it by position.
     */
    static ArrayList<VariantInOrder> dataItemsInInvoice = new ArrayList<>();
    protected static final String SETTINGS = null;
    public ImageLoader imageLoader;
    static GridView gridviewItems;
    /**
     * Selects which buffer the keypad digits feed: CASHDESK_CALC_TYP_PRICE, _MULTIPLE or
     * _DISCOUNT. initCashdeskCalc resets it to price.
     */
    private int cashdesk_calc_type;
    static ListView invoiceListview;
    static ListView categoryItems;
    public ProgressDialog pDialog;
    static JSONParser jParser = new JSONParser();
    static int idItem = 0;
    /**
     * Copies of the order discount, refreshed on each reloadInvoiceList. The amount falls back to
     * 0 when reading it throws, and the percentage flag is set to true there every time.
     */
    static double orderDiscountAmount = 0.0;
    static String orderDiscountReason = "";
    static boolean orderDiscountInPercentage = true;
    static SearchView searchView;
    /**
     * Keypad text typed so far for price, quantity and discount percent. initCashdeskCalc empties
     * all three, and it must run before any keypad key is pressed, because reloadCashdeskCalc
     * calls isEmpty on them.
     */
    private String bufferPrice;
    private String bufferMultiple;
    private String bufferDiscount;
    static InvoiceListAdapter invoiceListAdapter;
    /**
     * Static view root, replaced on every onCreateView. Every findViewById in this class goes
     * through it, including those in callbacks that arrive after a newer view was inflated.
     */
    static View rootView = null;
    static String barcode = "";
    /**
     * Loaded in onCreateView as the Shifts row whose endTime equals the text "null".
     */
    static Shifts shift = null;
    static Menu menu;
    /**
     * Running count persisted as pref_last_free_id. openOrder reads it, adds 1 for each order it
     * creates and writes it back with commit.
     */
    public static long FREE_ORDER_ID = 0;
    /**
     * Keypad line under construction, recreated by initCashdeskCalc. The tablet footer treats null
     * as keypad closed, and it sets the field to null when it hides the keypad.
     */
    private static VariantInOrder cashdesk_calc_vio = null;
    /**
     * The weight task posts its updates here, so the dialog's input text is set through this
     * handler rather than on the timer thread.
     */
    static final Handler handler = new Handler();
    /**
     * Single timer thread shared by all weight-polling tasks. Stopping cancels only the task, so
     * the timer stays usable for the next scaleDialog.
     */
    static Timer weightTimer = new Timer();
    /**
     * PIN dialog wrapper created just before the dialog is shown. stornoListener, removeListener
     * and itemMinusListener read its PIN and clear it, so each must run only while this field
     * refers to the dialog that called it.
     */
    LockScrener lockScrener;
    /**
     * Positions from the last swipe, kept until removeListener runs after a correct manager PIN.
     */
    private int[] positions;
    /**
     * The framework recreates fragments through a public no-argument constructor, so state arrives
     * through the lifecycle methods instead.
     */
    public CashdeskFragment() {

    }

    /**
     * Tab indexes, in the order onCreateView adds the three phone tabs. The tab listeners switch
     * on these values.
     */
    final private int TAB_CASHDESK_CALC = 0;
    final private int TAB_CASHDESK_LIBRARY = 1;
    final private int TAB_CASHDESK_ORDER = 2;
    PaymentOptionsAdapter paymentOptionsAdapter;

    // Sets the Product width and number of columns in gridviews
    // The product width INT_PRODUCT_LAYOUT_WIDTH represents a width of the Products in the Product GridView
    // The customer order layout INT_MIN_ORDER_LAYOUT_WIDTH represents a minimum of the customer order layout. It is LinearLayout with Customer Orders
    // The numbers are shown in Density-independent Pixels = dp
    private Orders order = null;
    /**
     * Overwritten from preferences in onCreateView. initView subtracts the order and category
     * widths from the screen width in dp and divides the rest by the product width to get the
     * column count.
     */
    int INT_MIN_ORDER_LAYOUT_WIDTH = 320;
    int INT_CATEGORY_LAYOUT_WIDTH = 105;
    int INT_PRODUCT_LAYOUT_WIDTH = 210;

    /**
     * Synthetic back tile with ids -1 and layout -1. OnItemClicked recognises it by the layout
     * value.
     */
    static Products backTile;
    /**
     * Keypad modes stored in cashdesk_calc_type.
     */
    final private int CASHDESK_CALC_TYP_PRICE = 1;
    final private int CASHDESK_CALC_TYP_MULTIPLE = 2;
    final private int CASHDESK_CALC_TYP_DISCOUNT = 3;
    LinearLayout btn_order_discount_tablet;
    /**
     * Static so that closeOrder, openOrder and recountTotalPrice can change button state and text.
     * gotopayTablet is the pay button on both layouts.
     */
    static Button btn_save_tablet;
    Button btn_clear_tablet;
    ImageButton btn_add_quick_product_tablet;
    static Button gotopayTablet;
    static TextView customer_tablet;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, such as ones added by the activity or by an earlier
        // call, before this fragment inflates its phone or tablet menu.
        menu.clear();
        if (getResources().getBoolean(R.bool.is_phone)) {
            inflater.inflate(R.menu.menu_action_activity, menu);
        } else {
            inflater.inflate(R.menu.menu_action_tablet, menu);
        }
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Both menu resources must define R.id.search with a SearchView action view, because it is
        // used here without a check.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.clearFocus();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        // On phones the search field starts collapsed to an icon; on tablets it is shown expanded.
        if(getResources().getBoolean(R.bool.is_phone)){
            searchView.setIconifiedByDefault(true);
        }else{
            searchView.setIconifiedByDefault(false);
        }
        // Listen to search view query text change
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // A non-empty query replaces the current level with matching products. On phones
                // the library tab is selected so the results are visible.
                if(newText.length() > 0){
                    if(getResources().getBoolean(R.bool.is_phone)){
                        tabLayout.getTabAt(TAB_CASHDESK_LIBRARY).select();
                    }
                    List<Products> productsfromdb;
                    // NFD splits accented letters into a base letter plus combining marks, and
                    // removing non-ASCII characters then drops the marks. So "Čaj" becomes "Caj"
                    // and is compared with the ascii column.
                    String output = Normalizer.normalize(newText, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                    if(output != null){
                        // Both where clauses apply together. The query returns non-category
                        // products whose ascii value contains the text anywhere, because the
                        // pattern is wrapped in percent signs.
                        productsfromdb = new Select().from(Products.class).where("ascii LIKE ?","%"+output+"%").where("category = ?", false).execute();
                    }else{
                        productsfromdb = new Select().from(Products.class).where("category = ?", false).execute();
                    }
                    // Cleared and refilled in place, so adapters holding this list see the
                    // results.
                    products.clear();
                    for (Products cn : productsfromdb) {
                        products.add(cn);
                    }
                    // Marks the grid as showing products, so a tablet tap on a result adds it
                    // instead of opening it.
                    subcategory = true;
                    // setDataAdapter must run first, so the adapter filtered next is the one just
                    // built on the results.
                    setDataAdapter();
                    if(getActivity().getResources().getBoolean(R.bool.is_phone)) {
                        gridviewAdapterItems.getFilter().filter(output);
                    }else{
                        tabletGridviewAdapterItems.getFilter().filter(output);
                    }
                }else{
                    // An empty query restores the root level and rebinds the adapters.
                    subcategory = false;
                    fillItemsBox(0);
                    setDataAdapter();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Same flow as onQueryTextChange, but the submitted text is used as typed, without
                // accent stripping, and the library tab is not selected.
                if(query.length() > 0){
                    List<Products> productsfromdb;
                    if(query != null){
                        productsfromdb = new Select().from(Products.class).where("ascii LIKE ?","%"+query+"%").where("category = ?", false).execute();
                    }else{
                        productsfromdb = new Select().from(Products.class).where("category = ?", false).execute();
                    }
                    products.clear();
                    for (Products cn : productsfromdb) {
                        products.add(cn);
                    }
                    subcategory = true;
                    setDataAdapter();
                    if(getResources().getBoolean(R.bool.is_phone)) {
                        gridviewAdapterItems.getFilter().filter(query);
                    }else{
                        tabletGridviewAdapterItems.getFilter().filter(query);
                    }
                }else{
                    subcategory = false;
                    fillItemsBox(0);
                    setDataAdapter();
                }
                return true;
            }
        };
        searchView.setOnQueryTextListener(textChangeListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A nonzero pref_customer_id is applied once. The customer and its discount are attached
        // to the open order, creating an order if needed, and the preference is reset to 0 so the next resume does
        // not attach it again. commit writes synchronously before continuing.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Long customer = preferences.getLong("pref_customer_id", 0);
        if(customer != 0){
            // openOrder returns true on every path, so a nonzero id is always attached and the
            // preference reset.
            if(openOrder()){
                setCustomer(Customers.load(Customers.class,customer));
                SharedPreferences.Editor editor= preferences.edit();
                editor.putLong("pref_customer_id",0);
                editor.commit();
            }
        }
        // When the activity already holds an order, it is adopted here and its lines are shown
        // before the item views are rebuilt.
        if (MainBackofficeActivity.order != null) {
            openOrder();
            if (order != null) {
                reloadInvoiceList();
            }
        }
        // Order matters. fillItemsBox fills the lists, initView finds the tablet grid and category
        // views and sizes them, and setDataAdapter needs those views to attach adapters.
        subcategory = false;
        fillItemsBox(0);
        initView();
        setDataAdapter();


    }

    public void getCoupon(String code) {
        // The lookup runs off the UI thread in setLoyaltyOffNextPurchase, and its result appears
        // only as a toast in onPostExecute. This method therefore returns before the coupon is
        // known.
        new setLoyaltyOffNextPurchase().execute(code);
    }

    public void getProductByScanner(String code) {
        // The "not in register" toast is shown only when barcodeCheck reports that no variant has
        // this barcode.
        boolean found = barcodeCheck(code);
        if (!found) {
            askNewVariant(code);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Replaces the static rootView used by every later lookup.
        rootView = inflater.inflate(R.layout.cashdesk_fragment, container, false);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

        ((MainBackofficeActivity) getActivity()).getSupportActionBar().setTitle("Prodej");
        gotopayTablet = (Button) rootView.findViewById(R.id.gotopay);
        btn_clear_tablet = (Button) rootView.findViewById(R.id.cashdesk_cancel);
        // Pay and cancel stay disabled until openOrder enables them; closeOrder disables them
        // again.
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);

        gotopayTablet.setOnClickListener(handlerGoToPay);

        // Phones start with the empty view in place of the order list, and openOrder swaps them.
        if (getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
            TextView discountLabel = (TextView) rootView.findViewById(R.id.textView36);
            // On phones the discount label opens the order discount dialog. Tablets use the
            // cashdesk_discount row set further down.
            discountLabel.setOnClickListener(handlerAddSaleToOrder);
            tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
            tabLayout.addTab(tabLayout.newTab().setText("Rychlý prodej"));
            tabLayout.addTab(tabLayout.newTab().setText("Knihovna"));
            tabLayout.addTab(tabLayout.newTab().setText("Objednávka"));

            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.accent));

            // IS_INIT_CASHDESK_CALC_ON_START chooses whether the phone opens on the keypad tab or
            // the library tab; closeOrder makes the same choice.
            if (MainBackofficeActivity.IS_INIT_CASHDESK_CALC_ON_START) {
                initCashdeskCalc(null);
                rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                tabLayout.getTabAt(TAB_CASHDESK_CALC).select();
            }else{
                rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                tabLayout.getTabAt(TAB_CASHDESK_LIBRARY).select();
            }
            tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.primary_text), getActivity().getResources().getColor(R.color.primary_text));
            // Each phone tab owns one panel. Selecting a tab shows its panel and unselecting it
            // hides the panel, so the visible panel follows the selected tab.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    switch (tab.getPosition()) {
                        case TAB_CASHDESK_CALC:
                            // Selecting the keypad tab always starts a fresh free line, discarding
                            // any digits typed before switching away.
                            initCashdeskCalc(null);
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                            break;
                        case TAB_CASHDESK_LIBRARY:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.VISIBLE);
                            break;
                        case TAB_CASHDESK_ORDER:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.VISIBLE);
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Log.e("onTabUnselected", tab.getPosition() + "");
                    switch (tab.getPosition()) {
                        case TAB_CASHDESK_CALC:
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                            break;
                        case TAB_CASHDESK_LIBRARY:
                            rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                            break;
                        case TAB_CASHDESK_ORDER:
                            rootView.findViewById(R.id.cashdesk_wrapper_order).setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    switch (tab.getPosition()) {
                        case TAB_CASHDESK_CALC:
                            break;
                        case TAB_CASHDESK_LIBRARY:
                            break;
                        case TAB_CASHDESK_ORDER:
                            break;
                    }
                }
            });
        } else {
            btn_order_discount_tablet = (LinearLayout) rootView.findViewById(R.id.cashdesk_discount);
            btn_order_discount_tablet.setOnClickListener(handlerAddSaleToOrder);
        }
        btn_save_tablet = (Button) rootView.findViewById(R.id.cashdesk_order);
        btn_save_tablet.setOnClickListener(handlerSaveOrder);
        btn_clear_tablet.setOnClickListener(HandlerClear);


        customer_tablet = (TextView) rootView.findViewById(R.id.textView32);
        customer_tablet.setOnClickListener(HandlerSearchCustomer);

        // Adopts the activity's open order, which may be null until openOrder runs.
        order = MainBackofficeActivity.order;
        imageLoader = new ImageLoader(getActivity());

        // Every keypad key shares calcHandler, which tells the keys apart by view id.
        Button cashdesk_calc_0 = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
        cashdesk_calc_0.setOnClickListener(calcHandler);
        Button cashdesk_calc_1 = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        cashdesk_calc_1.setOnClickListener(calcHandler);
        Button cashdesk_calc_2 = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        cashdesk_calc_2.setOnClickListener(calcHandler);
        Button cashdesk_calc_3 = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        cashdesk_calc_3.setOnClickListener(calcHandler);
        Button cashdesk_calc_4 = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        cashdesk_calc_4.setOnClickListener(calcHandler);
        Button cashdesk_calc_5 = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        cashdesk_calc_5.setOnClickListener(calcHandler);
        Button cashdesk_calc_6 = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        cashdesk_calc_6.setOnClickListener(calcHandler);
        Button cashdesk_calc_7 = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        cashdesk_calc_7.setOnClickListener(calcHandler);
        Button cashdesk_calc_8 = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        cashdesk_calc_8.setOnClickListener(calcHandler);
        Button cashdesk_calc_9 = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        cashdesk_calc_9.setOnClickListener(calcHandler);
        Button cashdesk_calc_point = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        cashdesk_calc_point.setOnClickListener(calcHandler);
        Button cashdesk_calc_negative = (Button) rootView.findViewById(R.id.cashdesk_calc_negative);
        cashdesk_calc_negative.setOnClickListener(calcHandler);
        Button cashdesk_calc_multiple = (Button) rootView.findViewById(R.id.cashdesk_calc_multiple);
        cashdesk_calc_multiple.setOnClickListener(calcHandler);
        Button cashdesk_calc_discount = (Button) rootView.findViewById(R.id.cashdesk_calc_discount);
        cashdesk_calc_discount.setOnClickListener(calcHandler);
        Button cashdesk_calc_add = (Button) rootView.findViewById(R.id.cashdesk_calc_add);
        cashdesk_calc_add.setOnClickListener(calcHandler);

        Button cashdesk_calc_tax0 = (Button) rootView.findViewById(R.id.cashdesk_calc_tax0);
        cashdesk_calc_tax0.setOnClickListener(calcHandler);
        Button cashdesk_calc_tax10 = (Button) rootView.findViewById(R.id.cashdesk_calc_tax10);
        cashdesk_calc_tax10.setOnClickListener(calcHandler);
        Button cashdesk_calc_tax15 = (Button) rootView.findViewById(R.id.cashdesk_calc_tax15);
        cashdesk_calc_tax15.setOnClickListener(calcHandler);
        Button cashdesk_calc_tax21 = (Button) rootView.findViewById(R.id.cashdesk_calc_tax21);
        cashdesk_calc_tax21.setOnClickListener(calcHandler);

        TextView cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        cashdesk_calc_amount.setOnClickListener(calcHandler);
        ImageView cashdesk_calc_amount_image = (ImageView) rootView.findViewById(R.id.cashdesk_calc_amount_image);
        cashdesk_calc_amount_image.setOnClickListener(calcHandler);
        Button cashdesk_calc_addnote = (Button) rootView.findViewById(R.id.cashdesk_calc_addnote);
        cashdesk_calc_addnote.setOnClickListener(calcHandler);

        // Get the widthPixels of a product dependes on preferences for a gridview size category
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Set default category size for a medium tablet
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // With no stored pref_width_category, the category column is 105 dp, or 210 dp on screens
        // wider than 1280 px. A stored value wins in both cases.
        INT_CATEGORY_LAYOUT_WIDTH = preferences.getInt("pref_width_category", 105);
        if (width > 1280) {
            INT_CATEGORY_LAYOUT_WIDTH = preferences.getInt("pref_width_category", 210);
        }
        INT_MIN_ORDER_LAYOUT_WIDTH = preferences.getInt("pref_min_width_order", INT_MIN_ORDER_LAYOUT_WIDTH);
        // getInt throws ClassCastException when the preference was stored as another type; the
        // width then keeps its field default of 210.
        try{
            INT_PRODUCT_LAYOUT_WIDTH = preferences.getInt("pref_width_product", 210);
        }catch(ClassCastException e){}

        // Reads the shift row whose endTime holds the text "null".
        shift = new Select().from(Shifts.class).where("endTime =?", "null").executeSingle();
        return rootView;
    }

    /**
     * Appends one key to the buffer of the current mode and pushes the parsed value into the line
     * being built. In price mode, a buffer that does not parse, such as "." alone, is reset to
     * empty and the price becomes 0.00; "5." parses as 5.0. In quantity mode such a buffer is
     * reset and the amount is kept.
     */
    private void addCashdeskCalcNumber(String number) {
        switch (cashdesk_calc_type) {
            case CASHDESK_CALC_TYP_PRICE:
                // The key is appended before the whole buffer is parsed, so "12" plus "3" gives
                // "123" and a price of 123.0.
                bufferPrice += number;
                try {
                    cashdesk_calc_vio.setPrice(Double.parseDouble(bufferPrice));
                } catch (NumberFormatException e) {
                    bufferPrice = "";
                    cashdesk_calc_vio.setPrice(0.00);
                }
                break;
            case CASHDESK_CALC_TYP_MULTIPLE:
                bufferMultiple += number;
                try {
                    // Quantity may be fractional: pressing "1", "." and "5" gives "1.5" and an
                    // amount of 1.5.
                    cashdesk_calc_vio.setAmount(Double.parseDouble(bufferMultiple));
                } catch (NumberFormatException e) {
                    bufferMultiple = "";
                }
                break;
            case CASHDESK_CALC_TYP_DISCOUNT:
                // A point is ignored in discount mode, so the buffer stays an integer percent; "1"
                // then "5" gives 15.
                if (number != ".") {
                    bufferDiscount += number;
                    cashdesk_calc_vio.setDiscount(Integer.parseInt(bufferDiscount));
                }
                break;
        }
    }

    /**
     * Starts a new keypad line in price mode with amount 1, price 0.00 and empty buffers, and
     * marks the tax button that matches the line's tax. A null variant gives a free line named by
     * IS_INIT_DEF_CASHDESK_CALC_NAME with no tax; a variant supplies its name and its product's
     * tax. Callers use it after each saved line and whenever the keypad is opened.
     */
    private void initCashdeskCalc(Variants variant) {
        cashdesk_calc_vio = null;
        bufferPrice = "";
        bufferMultiple = "";
        bufferDiscount = "";
        cashdesk_calc_type = CASHDESK_CALC_TYP_PRICE;
        TextView cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        cashdesk_calc_amount.setText("0 " + getActivity().getResources().getString(R.string.var_currency));
        //Init Variant
        cashdesk_calc_vio = new VariantInOrder();
        cashdesk_calc_vio.setVariant(variant);
        cashdesk_calc_vio.setAmount(1);
        cashdesk_calc_vio.setDate_of_created(System.currentTimeMillis());
        cashdesk_calc_vio.setPrice(0.00);
        cashdesk_calc_vio.setNameOfDiscount("Sleva");
        // A null variant, or one without a product, ends in the caught NullPointerException and
        // leaves the line without tax.
        try {
            cashdesk_calc_vio.setTax(variant.getProduct().getTax());
        } catch (NullPointerException ne) {
            cashdesk_calc_vio.setTax(null);
        }
        try {
            cashdesk_calc_vio.setName(variant.getName());
        } catch (NullPointerException ne) {
            cashdesk_calc_vio.setName(MainBackofficeActivity.IS_INIT_DEF_CASHDESK_CALC_NAME);
        }
        // All four tax buttons are cleared first so that at most one is marked. Tax cloud ids 0,
        // 1, 2 and 4 mark tax0, tax10, tax15 and tax21. Any other id marks none, and a line with
        // no tax marks tax0.
        rootView.findViewById(R.id.cashdesk_calc_tax10).setSelected(false);
        rootView.findViewById(R.id.cashdesk_calc_tax15).setSelected(false);
        rootView.findViewById(R.id.cashdesk_calc_tax21).setSelected(false);
        rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(false);
        if (cashdesk_calc_vio.getTax() != null) {
            switch ((int) cashdesk_calc_vio.getTax().getCloudId()) {
                case 0:
                    rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(true);
                    break;
                case 1:
                    rootView.findViewById(R.id.cashdesk_calc_tax10).setSelected(true);
                    break;
                case 2:
                    rootView.findViewById(R.id.cashdesk_calc_tax15).setSelected(true);
                    break;
                case 4:
                    rootView.findViewById(R.id.cashdesk_calc_tax21).setSelected(true);
                    break;
            }
        } else {
            rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(true);
        }
    }

    /**
     * Rebuilds the keypad display from the buffers. It shows the price, then " x " and the
     * quantity while in quantity mode or once a quantity was typed, then " - " and the percent
     * under the same rule. Price "120", quantity "3" and discount "10" show as 120 and the
     * currency, then x 3, then - 10%.
     */
    private void reloadCashdeskCalc() {
        TextView cashdesk_calc_amount = (TextView) rootView.findViewById(R.id.cashdesk_calc_amount);
        if (bufferPrice.isEmpty()) {
            cashdesk_calc_amount.setText("0 " + getActivity().getResources().getString(R.string.var_currency));
        } else {
            cashdesk_calc_amount.setText(bufferPrice + " " + getActivity().getResources().getString(R.string.var_currency));
        }
        if (cashdesk_calc_type == CASHDESK_CALC_TYP_MULTIPLE || !bufferMultiple.isEmpty()) {
            cashdesk_calc_amount.setText(cashdesk_calc_amount.getText() + " x " + bufferMultiple);
        }
        if (cashdesk_calc_type == CASHDESK_CALC_TYP_DISCOUNT || !bufferDiscount.isEmpty()) {
            cashdesk_calc_amount.setText(cashdesk_calc_amount.getText() + " - " + bufferDiscount + "%");
        }
    }
    /**
     * One listener serves every keypad control. Each press vibrates for 50 ms, and every digit key
     * is followed by reloadCashdeskCalc so the display tracks the buffers.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Vibrate for 50 milliseconds
            Vibrator vib = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(50);
            switch (v.getId()) {
                case R.id.cashdesk_calc_0:
                    addCashdeskCalcNumber("0");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_1:
                    addCashdeskCalcNumber("1");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_2:
                    addCashdeskCalcNumber("2");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_3:
                    addCashdeskCalcNumber("3");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_4:
                    addCashdeskCalcNumber("4");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_5:
                    addCashdeskCalcNumber("5");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_6:
                    addCashdeskCalcNumber("6");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_7:
                    addCashdeskCalcNumber("7");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_8:
                    addCashdeskCalcNumber("8");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_9:
                    addCashdeskCalcNumber("9");
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_point:
                    addCashdeskCalcNumber(".");
                    reloadCashdeskCalc();
                    break;
                // Switching mode keeps the earlier buffers; the following digits go to the
                // quantity or discount buffer instead.
                case R.id.cashdesk_calc_multiple:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_discount:
                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_negative:
                    // Toggles a leading minus on the text and flips the stored price, so "12" and
                    // 12.0 become "-12" and -12.0. Pressing again restores them.
                    bufferPrice = (bufferPrice.startsWith("-") ? bufferPrice.substring(1) : "-" + bufferPrice);
                    cashdesk_calc_vio.setPrice(-cashdesk_calc_vio.getPrice());
                    reloadCashdeskCalc();
                    break;
                // Each tax key clears all four selections, loads the Taxes row with cloud id 0, 1,
                // 2 or 4, and marks the pressed key. If no row matches, executeSingle yields null
                // and the line has no tax.
                case R.id.cashdesk_calc_tax0:
                    rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax10).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax15).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax21).setSelected(false);
                    cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("cloudId = ?", 0).executeSingle());
                    v.setSelected(true);
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_tax10:
                    rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax10).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax15).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax21).setSelected(false);
                    cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("cloudId = ?", 1).executeSingle());
                    v.setSelected(true);
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_tax15:
                    rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax10).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax15).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax21).setSelected(false);
                    cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("cloudId = ?", 2).executeSingle());
                    v.setSelected(true);
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_tax21:
                    rootView.findViewById(R.id.cashdesk_calc_tax0).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax10).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax15).setSelected(false);
                    rootView.findViewById(R.id.cashdesk_calc_tax21).setSelected(false);
                    cashdesk_calc_vio.setTax(new Select().from(Taxes.class).where("cloudId = ?", 4).executeSingle());
                    v.setSelected(true);
                    reloadCashdeskCalc();
                    break;
                // The amount text and its icon act as backspace for the current mode. In price
                // mode "12.5" becomes "12." and the price 12.0, and an emptied buffer sets the
                // price to 0.00.
                case R.id.cashdesk_calc_amount:
                case R.id.cashdesk_calc_amount_image:
                    switch (cashdesk_calc_type) {
                        case CASHDESK_CALC_TYP_PRICE:
                            if (bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-") {
                                bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
                                if (bufferPrice.length() > 0) {
                                    try {
                                        cashdesk_calc_vio.setPrice(Double.parseDouble(bufferPrice));
                                    } catch (NumberFormatException e) {
                                        cashdesk_calc_vio.setPrice(0.00);
                                    }
                                } else {
                                    cashdesk_calc_vio.setPrice(0.00);
                                }
                            } else {
                                bufferPrice = "";
                            }
                            break;
                        // Deleting past an empty quantity buffer leaves quantity mode. It moves to
                        // discount mode if a discount was typed, otherwise to price mode, and the
                        // amount returns to 1.
                        case CASHDESK_CALC_TYP_MULTIPLE:
                            if (bufferMultiple != null && bufferMultiple.length() > 0) {
                                bufferMultiple = bufferMultiple.substring(0, bufferMultiple.length() - 1);
                                if (bufferMultiple.length() > 0) {
                                    cashdesk_calc_vio.setAmount(Double.parseDouble(bufferMultiple));
                                } else {
                                    cashdesk_calc_vio.setAmount(1);
                                }
                            } else {
                                if (bufferDiscount.length() > 0) {
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_DISCOUNT;
                                } else {
                                    cashdesk_calc_type = CASHDESK_CALC_TYP_PRICE;
                                }
                                cashdesk_calc_vio.setAmount(1);
                            }
                            break;
                        case CASHDESK_CALC_TYP_DISCOUNT:
                            // Deleting past an empty discount buffer returns to quantity mode with
                            // no discount, so repeated backspaces walk from discount to quantity
                            // to price.
                            if (bufferDiscount != null && bufferDiscount.length() > 0) {
                                bufferDiscount = bufferDiscount.substring(0, bufferDiscount.length() - 1);
                                if (bufferDiscount.length() > 0) {
                                    cashdesk_calc_vio.setDiscount(Integer.parseInt(bufferDiscount));
                                } else {
                                    cashdesk_calc_vio.setDiscount(0);
                                }
                            } else {
                                cashdesk_calc_type = CASHDESK_CALC_TYP_MULTIPLE;
                                cashdesk_calc_vio.setDiscount(0);
                            }
                            break;
                    }
                    reloadCashdeskCalc();
                    break;
                case R.id.cashdesk_calc_addnote:
                    // Note dialog for the keypad line. Enter or Ok stores the trimmed text, and
                    // Zpět closes it without change.
                    final MaterialDialog noteDialog = new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.cashdesk_calc_addnote_input, true)
                            .positiveText("Ok")
                            .negativeText("Zpět")
                            .build();
                    View negative = noteDialog.getActionButton(DialogAction.NEGATIVE);
                    View positive = noteDialog.getActionButton(DialogAction.POSITIVE);
                    View view = noteDialog.getCustomView();
                    final EditText note = (EditText) view.findViewById(R.id.note);
                    noteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface v, int keyCode,
                                             KeyEvent event) {
                            // Enter is consumed on both key-down and key-up, so the field gets no
                            // newline. The note is stored only on key-up, once per press.
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    cashdesk_calc_vio.setNote(note.getText().toString().trim());
                                    reloadCashdeskCalc();
                                    noteDialog.dismiss();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cashdesk_calc_vio.setNote(note.getText().toString().trim());
                            reloadCashdeskCalc();
                            noteDialog.dismiss();
                        }
                    });
                    negative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noteDialog.dismiss();
                        }
                    });
                    noteDialog.show();
                    // Filled after show with the line's current note, so editing starts from it.
                    note.setText(cashdesk_calc_vio.getNote());

                    break;
                case R.id.cashdesk_calc_add:
                    // Nothing is added when no shift is running; otherwise this check may first
                    // open an order. Free lines ask for a name, and an empty answer keeps the
                    // default name.
                    if (CheckBeforeAddDataToCart()) {
                        MainBackofficeActivity.beep();
                        if (cashdesk_calc_vio.getVariant() == null) {
                            new MaterialDialog.Builder(getActivity())
                                    .title("Název položky")
                                    .inputType(InputType.TYPE_CLASS_TEXT)
                                    .neutralText("Zpět")
                                    .input(MainBackofficeActivity.IS_INIT_DEF_CASHDESK_CALC_NAME, "", new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(MaterialDialog dialog, CharSequence input) {
                                            if (input.toString().trim().isEmpty()) {
                                                cashdesk_calc_vio.setName(MainBackofficeActivity.IS_INIT_DEF_CASHDESK_CALC_NAME);
                                            } else {
                                                cashdesk_calc_vio.setName(input.toString());
                                            }
                                            MainBackofficeActivity.beep();
                                            // The line is tied to the order only at this point. It
                                            // is saved as a new row rather than merged, then the
                                            // list is reloaded and the keypad reset.
                                            cashdesk_calc_vio.setOrders(order);
                                            cashdesk_calc_vio.save();
                                            reloadInvoiceList();
                                            initCashdeskCalc(null);
                                        }
                                    }).show();
                        } else {
                            // For products sent to the kitchen, the kitchen count is set to the
                            // full amount of this new line.
                            if(cashdesk_calc_vio.getVariant().getProduct().isShippingToKitchen()){
                                Log.e("addtokitchen",""+cashdesk_calc_vio.getAmount());
                                cashdesk_calc_vio.setShippingToKitchen(cashdesk_calc_vio.getAmount());
                            }
                            cashdesk_calc_vio.setOrders(order);
                            cashdesk_calc_vio.save();
                            reloadInvoiceList();
                            initCashdeskCalc(null);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Opens the customer search screen. onResume is where a nonzero pref_customer_id is applied to
     * the order.
     */
    View.OnClickListener HandlerSearchCustomer = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SearchCustomers.class);
            getActivity().startActivity(intent);
        }

    };

    /**
     * With no open order, this button opens the list of stored orders: ChecksActivity on devices
     * of one manufacturer, LoadOrderActivity elsewhere. With an order open, it parks the order. An
     * already parked order (status 3) is saved again directly; otherwise the user picks a table,
     * first choosing its category when there is more than one.
     */
    View.OnClickListener handlerSaveOrder = new View.OnClickListener() {

        public void onClick(View v) {
            if (order == null) {
                // Build.MANUFACTURER is compared after trimming, and the comparison is
                // case-sensitive.
                if (Build.MANUFACTURER.trim().equals("citaq")) {
                    Intent intent = new Intent(getActivity(), ChecksActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoadOrderActivity.class);
                    startActivity(intent);
                }
            } else {

                List<TableCategories> tableCategoriesfromdb = new Select().from(TableCategories.class).orderBy("ordinal_number ASC").execute();
                tableCategories.clear();
                tableCategoriesString.clear();
                for (TableCategories cn : tableCategoriesfromdb) {
                    tableCategories.add(cn);
                    tableCategoriesString.add(cn.getName());
                }

                if (order.getStatus() != 3) {
                    // With zero or one table category, every table is listed at once. With no
                    // tables at all, the order is named instead of being placed at a table.
                    if (tableCategories.size() <= 1) {
                        List<Tables> tablesfromdb = new Select().from(Tables.class).orderBy("ordinal_number ASC").execute();
                        tables.clear();
                        tablesString.clear();
                        for (Tables cn : tablesfromdb) {
                            tables.add(cn);
                            tablesString.add(cn.getName());
                        }
                        if (tables.size() == 0) {
                            setNameOfOrder(null);
                        } else {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.Table)
                                    .items(tablesString)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            final Tables table = tables.get(which);
                                            setNameOfOrder(table);
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.Table)
                                .items(tableCategoriesString)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        final TableCategories cat = tableCategories.get(which);

                                        List<Tables> tablesfromdb = new Select().from(Tables.class).where("category=?", cat.getId()).orderBy("ordinal_number ASC").execute();
                                        tables.clear();
                                        tablesString.clear();
                                        for (Tables cn : tablesfromdb) {
                                            tables.add(cn);
                                            tablesString.add(cn.getName());
                                        }

                                        new MaterialDialog.Builder(getActivity())
                                                .title(R.string.Table)
                                                .items(tablesString)
                                                .itemsCallback(new MaterialDialog.ListCallback() {
                                                    @Override
                                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                        final Tables table = tables.get(which);
                                                        // In the category path, the order also takes the
                                                        // table's name before setNameOfOrder runs.
                                                        order.setName(tables.get(which).getName());
                                                        setNameOfOrder(table);
                                                    }
                                                }).show();
                                    }
                                })
                                .show();
                    }

                } else {
                    saveAndCallNewOrder();
                }
            }
        }

    };


    /**
     * Asks for confirmation, then cancels the open order with status 4 and a fixed reason.
     * Employees outside group 1 must first pass a manager PIN through stornoListener; group 1, or
     * no logged-in employee, cancels at once.
     */
    View.OnClickListener HandlerClear = new View.OnClickListener() {

        public void onClick(View v) {
            final MaterialDialog modal_storno = new MaterialDialog.Builder(getActivity())
                    .neutralText("Zpět")
                    .customView(R.layout.modal_storno, false)
                    .build();

            Button btn = (Button) modal_storno.getCustomView().findViewById(R.id.button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(MainBackofficeActivity.loggedEmployee!=null && MainBackofficeActivity.loggedEmployee.getGroup()!=1){
                            MaterialDialog lockDialog =  new MaterialDialog.Builder(getActivity())
                                    .customView(R.layout.manager_pin_layout, false).build();
                            lockScrener = new LockScrener(lockDialog,stornoListener);
                            lockScrener.getLockDialog().show();
                        }else{
                            // Without an open order this call throws. The catch below swallows the
                            // exception, and the confirmation closes anyway.
                            order.setDate_of_last_changed(System.currentTimeMillis());
                            order.setStatus(4);
                            order.setCancel_reason("Rychlé storno");
                            order.save();
                            closeOrder();
                        }
                    } catch (NullPointerException e) {

                    }
                    modal_storno.dismiss();
                }
            });
            modal_storno.show();
        }

    };


    /**
     * Order-wide percent discount dialog, available only while an order is open. Add is enabled
     * only for text that Integer.parseInt accepts, and Delete clears the discount and its reason.
     * Both buttons refresh the list, which copies the discount into the label and the totals.
     */
    View.OnClickListener handlerAddSaleToOrder = new View.OnClickListener() {
        public void onClick(View v) {
            if (order != null) {

                final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                        .title(R.string.discountOnInvoice)
                        .customView(R.layout.add_discoun_only_percentage, true)
                        .positiveText(R.string.BtnAdd)
                        .neutralText(R.string.BtnDelete)
                        .positiveColorRes(R.color.primary)
                        .build();
                View neutral = dialog_discout.getActionButton(DialogAction.NEUTRAL);
                View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);
                View view = dialog_discout.getCustomView();
                final EditText percentage = (EditText) view.findViewById(R.id.percentage);
                final EditText name = (EditText) view.findViewById(R.id.name);

                percentage.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        positive.setEnabled(isNumeric(s.toString().trim()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty reason falls back to the Discount string resource.
                        if (TextUtils.isEmpty(name.getText().toString().trim())) {
                            order.setDiscount_reason(getResources().getString(R.string.Discount));
                        } else {
                            order.setDiscount_reason(name.getText().toString().trim());
                        }
                        order.setDiscount(Integer.valueOf(percentage.getText().toString().trim()));
                        reloadInvoiceList();
                        dialog_discout.dismiss();
                    }
                });
                neutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        order.setDiscount_reason("");
                        order.setDiscount(0);
                        reloadInvoiceList();
                        dialog_discout.dismiss();
                    }
                });

                dialog_discout.show();
                // Add starts disabled after the dialog is shown. An existing discount above 0 is
                // prefilled, which also fires the watcher, and Add is enabled.
                positive.setEnabled(false);
                if (CashdeskFragment.isNumeric(String.valueOf(order.getDiscount())) && order.getDiscount() > 0) {
                    percentage.setText(String.valueOf(order.getDiscount()));
                    positive.setEnabled(true);
                }
                if (!TextUtils.isEmpty(order.getDiscount_reason())) {
                    name.setText(order.getDiscount_reason());
                }


            }

        }

    };
    /**
     * Line shown in the edit dialog; itemMinusListener and the note and discount buttons act on
     * it.
     */
    private VariantInOrder itemCurrentlyEditable = null;

    /**
     * Runs when the PIN dialog is confirmed. A group 1 employee with that PIN authorises the same
     * cancellation as the direct path; otherwise a toast appears and the dialog stays open. The
     * PIN is cleared in both cases, so the next attempt starts empty.
     */
    View.OnClickListener stornoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Employees employee = new Select().from(Employees.class).where("employee_group = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (employee != null) {
                order.setDate_of_last_changed(System.currentTimeMillis());
                order.setStatus(4);
                order.setCancel_reason("Rychlé storno");
                order.save();
                closeOrder();
                lockScrener.getLockDialog().dismiss();

            } else {
                Toast.makeText(getActivity(), "Pin is wrong", Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };

    /**
     * After a matching manager PIN, deletes each swiped row by id within the current order and
     * removes it from the adapter. The positions are the ones the swipe callback stored in
     * positions.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MainBackofficeActivity.beep();
            Employees employee = new Select().from(Employees.class).where("employee_group = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (employee != null) {
                for (final int position : positions) {
                    new Delete().from(VariantInOrder.class).where("id="+invoiceListAdapter.getItem(position).getId()+" AND orders = ?", order.getId()).execute();
                    invoiceListAdapter.remove(invoiceListAdapter.getItem(position));
                    reloadInvoiceList();
                }
                lockScrener.getLockDialog().dismiss();
            } else {
                Toast.makeText(getActivity(), "Pin is wrong", Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };
    /**
     * Reports every key event as not handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
    /**
     * Manager-approved path of the minus button. It lowers the edited line by 1, saves it, reloads
     * the list and updates the dialog field, so 3.0 becomes 2.0.
     */
    View.OnClickListener itemMinusListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Employees employee = new Select().from(Employees.class).where("employee_group = 1 AND pin=?", lockScrener.getPin()).executeSingle();
            if (employee != null) {
                itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount() - 1);
                itemCurrentlyEditable.save();
                reloadInvoiceList();

                itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));

            } else {
                Toast.makeText(getActivity(), "Pin is wrong", Toast.LENGTH_SHORT).show();
            }
            lockScrener.clearPin();
        }
    };

    /**
     * Payment dialog for the open order. It lists the used payment options with the first
     * preselected, shows the rounded cost and computes change as the received amount is typed.
     * Both print buttons start obtainInvoiceId with the print choice.
     */
    View.OnClickListener handlerGoToPay = new View.OnClickListener() {

        public void onClick(View v) {
            if (order == null) {
                String message = getResources().getString(R.string.string9);
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            } else {
                // where("used") keeps the rows whose used column is true.
                final List<PaymentOptions> paymentOptionsList = new Select().from(PaymentOptions.class).where("used").execute();
                final ArrayList<String> payoptions = new ArrayList<>();
                paymentOptionses.clear();
                for (PaymentOptions cn : paymentOptionsList) {
                    payoptions.add(cn.getName());
                    paymentOptionses.add(cn);
                }

                final MaterialDialog paymentDialog = new MaterialDialog.Builder(getActivity())
                        .customView(R.layout.payment_modal_activity, true)
                        .neutralText("Zpět")
                        .build();

                View neutral = paymentDialog.getActionButton(DialogAction.NEUTRAL);
                neutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        paymentDialog.dismiss();
                    }
                });

                final View view = paymentDialog.getCustomView();
                final EditText received = (EditText) view.findViewById(R.id.payment_received);
                final TextView total = (TextView) view.findViewById(R.id.payment_total);
                final TextView pay_return = (TextView) view.findViewById(R.id.payment_return);
                final TextView payment_return_header = (TextView) view.findViewById(R.id.payment_return_header);
                Button print = (Button) view.findViewById(R.id.payment_print);
                Button noPrint = (Button) view.findViewById(R.id.payment_noprint);
                final ListView listView = (ListView) view.findViewById(R.id.payment_listview);


                received.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Double returnInCash = 0.0;
                        // Each edit resets received and return to 0 first, so a cleared field
                        // leaves nothing stale. With a cost total of 180 and "200" typed, received
                        // is 200 and the return is 20.0.
                        order.setReceived(0.0);
                        order.setReturnfund(0.0);
                        if (!s.toString().trim().isEmpty()) {
                            try {
                                // Change is computed from getCostTotal, while the dialog shows
                                // getRoundedCost.
                                returnInCash = Double.parseDouble(s.toString().trim()) - order.getCostTotal();
                                order.setReceived(Double.parseDouble(s.toString().trim()));
                            } catch (NumberFormatException e) {
                                // "." alone is no amount yet
                            }
                            order.setReturnfund(returnInCash);
                            payment_return_header.setVisibility(View.VISIBLE);
                            pay_return.setVisibility(View.VISIBLE);
                        } else {
                            payment_return_header.setVisibility(View.GONE);
                            pay_return.setVisibility(View.GONE);
                        }
                        pay_return.setText(returnInCash + " " + getActivity().getResources().getString(R.string.var_currency));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // The dialog closes right away; the invoice request continues in its callbacks.
                print.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        obtainInvoiceId(true);
                        paymentDialog.dismiss();
                    }
                });

                noPrint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        obtainInvoiceId(false);
                        paymentDialog.dismiss();
                    }
                });
                // Index 0 needs at least one used option. With none, the IndexOutOfBoundsException
                // is caught, a toast shows, and the dialog never opens.
                try {
                    order.setPayment_option(paymentOptionses.get(0));
                    paymentDialog.show();
                    total.setText(order.getRoundedCost() + " " + getActivity().getResources().getString(R.string.var_currency));
                    paymentOptionsAdapter = new PaymentOptionsAdapter(getActivity(), R.layout.payment_options_list, paymentOptionses, 0);
                    paymentOptionsAdapter.notifyDataSetChanged();
                    listView.setAdapter(paymentOptionsAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            // Choosing an option stores it on the order and rebuilds the adapter
                            // with that position as its last argument.
                            order.setPayment_option(paymentOptionses.get(position));
                            paymentOptionsAdapter = new PaymentOptionsAdapter(getActivity(),
                                    R.layout.payment_options_list, paymentOptionses, position);
                            paymentOptionsAdapter.notifyDataSetChanged();
                            listView.setAdapter(paymentOptionsAdapter);
                        }
                    });
                } catch (IndexOutOfBoundsException iex) {
                    Toast.makeText(getActivity(), "Internal error", Toast.LENGTH_LONG).show();
                }

            }
        }

    };

    /**
     * True only when Integer.parseInt accepts the text: "12" and "-5" pass, while "1.5", "" and
     * values beyond the int range fail.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Edits a line's note in a single-input dialog prefilled with the current note. The answer is
     * saved to the row reloaded by id, not to the passed object. The list and the edit dialog
     * labels are then refreshed, so editAVariantInCart must have set up those labels first.
     */
    public void setNoteOfItem(final VariantInOrder item) {
        new MaterialDialog.Builder(getActivity())
                .title(item.getName())
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(getActivity().getResources().getString(R.string.Note), item.getNote(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final VariantInOrder storedItem = VariantInOrder.load(VariantInOrder.class, item.getId());
                        storedItem.setNote(input.toString());
                        storedItem.save();

                        reloadInvoiceList();
                        initItemCurrentlyEdited();
                    }
                }).show();
    }

    /**
     * Opens the edit dialog for one invoice line, with an amount field, minus and plus buttons,
     * and entries for note and discount. It records the line in itemCurrentlyEditable, which
     * initItemCurrentlyEdited and the PIN-guarded minus path read.
     */
    @Override
    public void editAVariantInCart(final VariantInOrder item) {
        itemCurrentlyEditable = item;
        final MaterialDialog dialog_item= new MaterialDialog.Builder(getActivity())
                .title(item.getProductName())
                .neutralText("Ok")
                .customView(R.layout.dialog_item_in_cart, false)
                .build();
        View view = dialog_item.getCustomView();
        itemInCartAmount = (EditText)view.findViewById(R.id.itemInCartAmount);
        Button itemInCartMinus = (Button)view.findViewById(R.id.itemInCartMinus);
        Button itemInCartPlus = (Button)view.findViewById(R.id.itemInCartPlus);
        itemInCartAddNote = (TextView)view.findViewById(R.id.itemInCartAddNote);
        itemInCartAddDiscount = (TextView)view.findViewById(R.id.itemInCartAddDiscount);
        initItemCurrentlyEdited();
        // Set before the watcher is added, so filling the field does not save the line.
        itemInCartAmount.setText(String.valueOf(item.getAmount()));
        itemInCartAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field clears it and shows the old amount as a hint. The empty text
                // fails to parse, so the amount stays unchanged until a number is typed.
                itemInCartAmount.setText("");
                itemInCartAmount.setHint(String.valueOf(item.getAmount()));
            }
        });
        itemInCartAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Log.e("input","afterTextChanged");
                try{
                    // Any parseable text, including text set by the plus and minus buttons, is
                    // saved at once and the list reloaded; "2.5" stores 2.5.
                    item.setAmount(Double.valueOf(s.toString()));
                    item.save();
                    reloadInvoiceList();
                } catch(NumberFormatException e){

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.e("input","beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("input","onTextChanged");
            }
        });

        itemInCartAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoteOfItem(itemCurrentlyEditable);
            }
        });

        itemInCartAddDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSaleOnItem(itemCurrentlyEditable);
            }
        });
        itemInCartMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Employees outside group 1 need a manager PIN to lower an amount; the plus button
                // needs none.
                if(MainBackofficeActivity.loggedEmployee!=null && MainBackofficeActivity.loggedEmployee.getGroup()!=1){
                    MaterialDialog lockDialog =  new MaterialDialog.Builder(getActivity())
                            .customView(R.layout.manager_pin_layout, false).build();
                    lockScrener = new LockScrener(lockDialog,itemMinusListener);
                    lockScrener.getLockDialog().show();
                }else{
                    itemCurrentlyEditable.setAmount(itemCurrentlyEditable.getAmount()- 1);
                    itemCurrentlyEditable.save();
                    reloadInvoiceList();
                    itemInCartAmount.setText(String.valueOf(itemCurrentlyEditable.getAmount()));
                }
            }
        });
        itemInCartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setAmount(item.getAmount()+1);
                item.save();
                reloadInvoiceList();
                itemInCartAmount.setText(String.valueOf(item.getAmount()));
            }
        });
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog_item.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog_item.show();
    }

    /**
     * These three views belong to the latest edit dialog and are reassigned by each
     * editAVariantInCart call.
     */
    private TextView itemInCartAddDiscount;
    private TextView itemInCartAddNote;
    private EditText itemInCartAmount;
    /**
     * Shows the edited line's discount, such as "15%", and its note in the dark colour. When
     * either is missing, it shows "Zadat >" in the divider colour instead.
     */
    private void initItemCurrentlyEdited(){
        if(itemCurrentlyEditable.getDiscount() > 0){
            itemInCartAddDiscount.setText(itemCurrentlyEditable.getDiscount()+"%");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.dark));
        }else{
            itemInCartAddDiscount.setText("Zadat >");
            itemInCartAddDiscount.setTextColor(getResources().getColor(R.color.divider));
        }
        if(itemCurrentlyEditable.getNote() != null && !itemCurrentlyEditable.getNote().isEmpty()){
            itemInCartAddNote.setText(itemCurrentlyEditable.getNote());
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.dark));
        }else{
            itemInCartAddNote.setText("Zadat >");
            itemInCartAddNote.setTextColor(getResources().getColor(R.color.divider));
        }
    }
    /**
     * Per-line percent discount dialog. Add accepts text that Integer.parseInt parses, defaults
     * the name to the discount string resource, saves the line and refreshes both the list and the
     * edit dialog labels. Delete clears the name and the percent and refreshes the same way.
     */
    public void setSaleOnItem(final VariantInOrder item) {
        final MaterialDialog dialog_discout = new MaterialDialog.Builder(getActivity())
                .title(item.getProductName())
                .customView(R.layout.add_discoun_only_percentage, true)
                .positiveText(R.string.BtnAdd)
                .negativeText(R.string.BtnDelete)
                .build();
        View negative = dialog_discout.getActionButton(DialogAction.NEGATIVE);
        View positive = dialog_discout.getActionButton(DialogAction.POSITIVE);
        final View view = dialog_discout.getCustomView();
        final EditText percentage = (EditText) view.findViewById(R.id.percentage);
        final EditText name = (EditText) view.findViewById(R.id.name);

        percentage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positive.setEnabled(isNumeric(s.toString().trim()));            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(name.getText().toString().trim())){
                    item.setNameOfDiscount(MyApplication.getAppContext().getResources().getString(R.string.discount));
                }else{
                    item.setNameOfDiscount(name.getText().toString().trim());
                }
                item.setDiscount(Integer.valueOf(percentage.getText().toString().trim()));
                // Toast echoing the typed name.
                Toast.makeText(getActivity(), name.getText().toString().trim(), Toast.LENGTH_LONG).show();
                item.save();
                reloadInvoiceList();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setNameOfDiscount("");
                item.setDiscount(0);
                item.save();
                reloadInvoiceList();
                initItemCurrentlyEdited();
                dialog_discout.dismiss();
            }
        });

        dialog_discout.show();
        // Same prefill as the order discount dialog: an existing discount above 0 is filled in and
        // Add is enabled.
        positive.setEnabled(false);
        if(isNumeric(String.valueOf(item.getDiscount())) && item.getDiscount() > 0){
            percentage.setText(String.valueOf(item.getDiscount()));
            positive.setEnabled(true);
        }
        if(!TextUtils.isEmpty(item.getDiscountReason())){
            name.setText(item.getDiscountReason());
        }

    }

    /**
     * Adopts the activity's order. When there is none, it creates and saves a new order named
     * "Příchod" plus the time, with status 0, both timestamps and the logged employee. Either way,
     * the activity's order, the title, the panels, the buttons and the customer row are brought in
     * line with it. It returns true on every path.
     */
    public boolean openOrder() {
        Log.e("openOrder", "openOrder");
        order = MainBackofficeActivity.order;
        if (order == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            try {
                FREE_ORDER_ID = preferences.getLong("pref_last_free_id", 0);
            } catch (NumberFormatException e) {
                FREE_ORDER_ID = 0;
            }
            Date date = Calendar.getInstance().getTime();
            // Formats the clock in the device's default time zone, so an order created at 14:05 is
            // named "Příchod 14:05".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String output = sdf.format(date);
            order = new Orders();
            order.setName("Příchod " + output);
            order.setStatus(0);
            order.setDate_of_created(System.currentTimeMillis());
            order.setDate_of_last_changed(System.currentTimeMillis());
            order.setEmployee(MainBackofficeActivity.loggedEmployee);
            order.save();
            // Incremented after the save and written with commit, so the stored count has grown by
            // the time this method returns.
            FREE_ORDER_ID += 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("pref_last_free_id", FREE_ORDER_ID);
            editor.commit();
        }
        MainBackofficeActivity.order = order;
        ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName());
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.VISIBLE);
        }
        gotopayTablet.setEnabled(true);
        btn_clear_tablet.setEnabled(true);
        // The save button reads "Uložit" while an order is open and "Objednávky" after closeOrder.
        btn_save_tablet.setText("Uložit");
        initCustomer();
        return true;
    }

    /**
     * Resets the customer area to its no-customer state and the discount label to "Sleva".
     */
    private void refreshOrder() {
        ((TextView) rootView.findViewById(R.id.textView32)).setText(R.string.CashdeskFragment6);
        ImageView cashdesk_customer_avatar = (ImageView) rootView.findViewById(R.id.cashdesk_customer_avatar);
        Picasso.with(MyApplication.getAppContext()).load(R.drawable.ic_person_black_24dp).transform(new CircleTransform()).into(cashdesk_customer_avatar);
        ((RelativeLayout) rootView.findViewById(R.id.cashdesk_detach_customer)).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.textView36)).setText("Sleva");
    }

    /**
     * Rereads the order's lines from the database and rebinds the list, swipe deletion, totals and
     * discount label. The gate at the top can open a new order as a side effect. When shifts are
     * required and none is running, it only shows a dialog and changes nothing.
     */
    public void reloadInvoiceList() {
        invoiceListview = (ListView) rootView.findViewById(R.id.listView1);
        if (CheckBeforeAddDataToCart()) {
            initCustomer();
            dataItemsInInvoice.clear();
            // Lines come back newest first by date_of_created.
            List<VariantInOrder> dbdataItemsInInvoice = new Select().from(VariantInOrder.class).where("orders=?", order.getId()).orderBy("date_of_created DESC").execute();
            for (VariantInOrder cn : dbdataItemsInInvoice) {
                dataItemsInInvoice.add(cn);
            }
            recountTotalPrice(getActivity());
            // Swiping a row deletes it. Employees outside group 1 must first pass a manager PIN,
            // which hands the positions to removeListener.
            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            invoiceListview,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
                                    positions = reverseSortedPositions;
                                    if(MainBackofficeActivity.loggedEmployee!=null && MainBackofficeActivity.loggedEmployee.getGroup()!=1){
                                        MaterialDialog lockDialog =  new MaterialDialog.Builder(getActivity())
                                                .customView(R.layout.manager_pin_layout, false).build();
                                        lockScrener = new LockScrener(lockDialog, removeListener);
                                        lockScrener.getLockDialog().show();
                                    }else{
                                        for (final int position : reverseSortedPositions) {
                                            try {
                                                // Each row is deleted by id within this order and
                                                // removed from the adapter. A stale position throws
                                                // IndexOutOfBoundsException, which is skipped, and
                                                // the list is reloaded after each position.
                                                new Delete().from(VariantInOrder.class).where("id="+invoiceListAdapter.getItem(position).getId()+" AND orders = ?", order.getId()).execute();
                                                invoiceListAdapter.remove(invoiceListAdapter.getItem(position));
                                            }catch (IndexOutOfBoundsException e){

                                            }
                                            reloadInvoiceList();
                                        }

                                    }
                                }
                            });

            invoiceListview.setOnTouchListener(touchListener);
            invoiceListview.setOnScrollListener(touchListener.makeScrollListener());
            TextView discountLabel = (TextView) rootView.findViewById(R.id.textView36);
            orderDiscountAmount = 0;
            try {
                // A throwing getter falls back to 0, and the label then shows the percent, such as
                // "10%".
                orderDiscountAmount = order.getDiscount();
            } catch (RuntimeException r) {
                orderDiscountAmount = 0;
            }
            orderDiscountReason = order.getDiscount_reason();
            orderDiscountInPercentage = true;
            discountLabel.setText(order.getDiscount() + "%");
            recountTotalPrice(getActivity());
            invoiceListview = (ListView) rootView.findViewById(R.id.listView1);
            // A new adapter is built on dataItemsInInvoice on every reload, with this fragment as
            // the line-edit listener.
            invoiceListAdapter = new InvoiceListAdapter(getActivity(), R.layout.grid_item_in_invoice, dataItemsInInvoice);
            invoiceListAdapter.notifyDataSetChanged();
            invoiceListview.setAdapter(invoiceListAdapter);
            invoiceListAdapter.setOnItemClickListner(this);
            invoiceListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    editAVariantInCart(dataItemsInInvoice.get(position));
                }
            });
            if(!getActivity().getResources().getBoolean(R.bool.is_phone)) {
                LinearLayout couponLayout = (LinearLayout) rootView.findViewById(R.id.couponLayout);
                if (MainBackofficeActivity.pref_activate_coupon) {
                    Double coupon_totals = 0.0;

                    // Coupons for the tablet coupon row are matched by the "orders" column.
                    // The row shows the sum as a negative amount, so coupons of 50 and 30 display
                    // as "-80.0" followed by the currency.
                    List<Coupons> couponsFromDb = new Select().from(Coupons.class).where("orders = ?", order.getId()).execute();
                    for (Coupons cn : couponsFromDb) {
                        coupon_totals = coupon_totals + cn.getAmount();
                    }
                    TextView couponsText = (TextView) rootView.findViewById(R.id.cashdesk_coupons_total);
                    couponsText.setText("-" + coupon_totals.toString() + " " + getActivity().getResources().getString(R.string.var_currency));
                    // With coupons enabled, the list weight drops from 12 to 11, leaving room in
                    // the parent for the coupon row; without them the row is hidden.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    p.weight = 11;
                    invoiceListview.setLayoutParams(p);
                    couponLayout.setVisibility(View.VISIBLE);
                } else {
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    p.weight = 12;
                    invoiceListview.setLayoutParams(p);
                    couponLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Phone: one list. At the root it holds categories, flagged as categories, followed by root
     * products. Inside a category it holds a back tile followed by that category's products.
     * Tablet: products of level parentId in the grid, a back tile when parentId > 0, and all
     * categories in the separate categories list. The back tile is recognised by layout -1.
     */
    public void fillItemsBox(long parentId) {
        // Both lists are cleared in place, because the adapters hold these same objects.
        categories.clear();
        products.clear();

        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (parentId > 0) {
                List<Products> productsfromdb = Base.getAllSubProducts(parentId);
                backTile = new Products();
                backTile.setIds(-1L);
                backTile.setLayout(-1);
                backTile.setName("Zpět");
                products.add(backTile);
                for (Products cn : productsfromdb) {
                    products.add(cn);
                }
            } else {
                List<Products> categoriesfromdb = Base.getAllCategories();
                for (Products cn : categoriesfromdb) {
                    // setCategory(true) is what makes reloadProductList open these tiles instead
                    // of ordering them.
                    cn.setCategory(true);
                    products.add(cn);
                }
                List<Products> productsfromdb = Base.getAllSubProducts(0);
                for (Products cn : productsfromdb) {
                    products.add(cn);
                }
            }
        } else {
            List<Products> productsfromdb = Base.getAllSubProducts(parentId);
            if (parentId > 0) {
                backTile = new Products();
                backTile.setIds(-1L);
                backTile.setLayout(-1);
                backTile.setName("Zpět");
                products.add(backTile);
            }
            for (Products cn : productsfromdb) {
                products.add(cn);
            }


            List<Products> categoriesfromdb = Base.getAllCategories();
            for (Products cn : categoriesfromdb) {
                cn.setCategory(true);
                categories.add(cn);
            }

        }
    }

    /**
     * Adds a product through its variants. With more than one variant, a chooser adds the picked
     * variant with count. With exactly one, a scaleable product opens scaleDialog and count is not
     * used; otherwise the variant is added with count. With none, variants.get(0) throws, the
     * exception is logged and nothing is added.
     */
    public void initProductToOrder(final Products product, final double count) {
        idItem++;
        variants.clear();
        List<Variants> variantsfromdb = Base.getAllVariants(product);
        List<String> variantsname = new ArrayList<>();
        for (Variants cn : variantsfromdb) {
            variantsname.add(cn.getName());
            variants.add(cn);
        }
        if (variants.size() > 1) {

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.CashdeskFragment4)
                    .items(variantsname)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            final Variants variant = variants.get(which);
                            addVariantToOrder(variant, count);
                        }
                    })
                    .show();
        } else {
            try {
                if(product.isScaleable()){
                    scaleDialog(product,variants.get(0));
                }else{
                    addVariantToOrder(variants.get(0), count);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e("CashdeskFragment", e.toString());
            }
        }
    }

    /**
     * Gate before any line is added. When shifts are in use and no shift is running, it shows a
     * dialog and returns false. Otherwise it opens an order if needed and returns true once one
     * exists, which after openOrder is every time.
     */
    private boolean CheckBeforeAddDataToCart() {
        boolean canSell = false;
        if (MainBackofficeActivity.cPref_use_shifts && MainBackofficeActivity.currentShift == null) {
            new MaterialDialog.Builder(getActivity())
                    .title("Směna neprobíhá")
                    .content("Pro prodej zapněte směnu")
                    .positiveText("Ok")
                    .show();
        } else {
            if (order == null) {
                openOrder();
            }
            if (order != null) {
                canSell = true;
            }
        }
        return canSell;
    }

    /**
     * Adds count units of a variant to the open order. A variant without a price opens the keypad
     * prefilled with that variant. A priced variant merges into an existing plain line or creates
     * a new one.
     */
    public void addVariantToOrder(Variants variant, double count) {
        if (CheckBeforeAddDataToCart()) {
            MainBackofficeActivity.beep();
            // The line name is the receipt name, then the variant name, then the product name,
            // whichever comes first that is not empty.
            String name = variant.getNameForReceipt();
            if(name.isEmpty()){
                name = variant.getName();
                if (name.isEmpty()) {
                    name = variant.getProduct().getName();
                }
            }
            if (variant.getPrice() == null) {
                if(getResources().getBoolean(R.bool.is_phone)) {
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.itemsLayout).setVisibility(View.GONE);
                    tabLayout.getTabAt(TAB_CASHDESK_CALC).select();
                    initCashdeskCalc(variant);
                }else{
                    gridviewItems.setVisibility(View.GONE);
                    initCashdeskCalc(variant);
                    rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                }
            } else {

                // If the variant has no product, nothing is saved, yet the list is still reloaded.
                if (variant.getProduct() != null) {
                    // A line is reused only if variant, name and order match and it has no note,
                    // discount or discount reason. Adding 2 to a plain line of 3 gives 5, while a
                    // line with a note gets a separate row.
                    VariantInOrder vio =
                            new Select().from(VariantInOrder.class)
                                    .where("variant =?", variant.getId())
                                    .where("note =?", "")
                                    .where("discount =?", 0)
                                    .where("discount_reason =?", "")
                                    .where("name =?", name)
                                    .where("orders =?", order.getId()).executeSingle();
                    if (vio != null) {
                        vio.setAmount(vio.getAmount() + count);
                        if(variant.getProduct().isShippingToKitchen()){
                            Log.e("add to kitchen same",count+"x");
                            // The kitchen count grows by the same count, keeping the pending
                            // kitchen quantity in step with additions.
                            vio.setShippingToKitchen(vio.getShippingToKitchen()+count);
                        }
                        vio.save();
                    } else {
                        VariantInOrder newLine = new VariantInOrder();
                        newLine.setAmount(count);
                        newLine.setVariant(variant);
                        newLine.setOrders(order);
                        newLine.setPrice(variant.getPrice());
                        if(variant.getProduct().isShippingToKitchen()){
                            Log.e("add to kitchen",count+"x");
                            newLine.setShippingToKitchen(newLine.getShippingToKitchen()+count);
                        }

                        newLine.setName(name);
                        newLine.setNote("");
                        newLine.setNameOfDiscount("");

                        newLine.setTax(variant.getProduct().getTax());
                        newLine.setDate_of_created(System.currentTimeMillis());
                        newLine.save();
                        Log.e("save", "to new product");
                    }
                }
                reloadInvoiceList();
            }
        }
    }

    /**
     * Tile callback from the phone adapter, also called by the tablet grid listeners. The back
     * tile returns to the root, a long press asks for a quantity, and a short press adds the
     * product or opens the category.
     */
    @Override
    public void OnItemClicked(boolean longPress, int position) {

        Log.d("function", "OnItemClicked" + String.valueOf(products.get(position).getLayout()));
        if (products.get(position).getLayout() == -1) {
            fillItemsBox(0);
            setNewData();
        } else {
            if (longPress) {
                openDialogOfNumberOfItem(products.get(position), getActivity());
            } else {
                reloadProductList(products.get(position));
            }
        }
    }

    /**
     * Binds the current lists to views. Phones get a fresh linear adapter on the recycler view,
     * with this fragment as tile listener. Tablets hide the keypad, pick grid layouts by product
     * width, bind products and categories, add the keypad footer once, and send grid taps to
     * OnItemClicked.
     */
    public void setDataAdapter() {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            mRecyclerView      = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
            mLayoutManager = new LinearLayoutManager(getActivity());

            // drag & drop manager
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();


            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                    (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));

            // Start dragging after long press
            mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            gridviewAdapterItems = new GridViewAdapterItems(products,getActivity());

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);

        } else {
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            rootView.findViewById(R.id.gridView1).setVisibility(View.VISIBLE);
            int layout = R.layout.grid_product_large;
            int layoutWithoutImage = R.layout.grid_product_large_without_img;

            // Product widths 126, 157 and 210 choose extra small, small and large tiles; any other
            // value keeps the large ones.
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    layout = R.layout.grid_product_extra_small;
                    layoutWithoutImage = R.layout.grid_product_extra_small_without_img;
                    break;
                case 157:
                    layout = R.layout.grid_product_small;
                    layoutWithoutImage = R.layout.grid_product_small_without_img;
                    break;
                case 210:
                    layout = R.layout.grid_product_large;
                    layoutWithoutImage = R.layout.grid_product_large_without_img;
                    break;
            }

            tabletGridviewAdapterItems = new CashdeskGridViewAdapterItems(getActivity(), layout, layoutWithoutImage, products);
            tabletGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tabletGridviewAdapterItems);


            // ListView keeps footers across setAdapter calls, so the count check stops a second
            // footer from being added on later rebinds.
            if (categoryItems.getFooterViewsCount() == 0) {
                View footer = getActivity().getLayoutInflater().inflate(R.layout.grid_categories_footer, null);
                categoryItems.addFooterView(footer);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The footer toggles the tablet keypad. With no keypad line, it hides the
                        // grid and starts a free line; otherwise it shows the grid again and drops
                        // the line.
                        if (cashdesk_calc_vio == null) {
                            gridviewItems.setVisibility(View.GONE);
                            initCashdeskCalc(null);
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.VISIBLE);
                        } else {
                            gridviewItems.setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
                            cashdesk_calc_vio = null;
                        }
                    }
                });
            }

            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, 0, categories);
            gridviewAdapterCategories.notifyDataSetChanged();
            categoryItems.setAdapter(gridviewAdapterCategories);
            // These listeners replace the grid listener set in initView, so after binding, taps go
            // through OnItemClicked.
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    OnItemClicked(false,position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    OnItemClicked(true,position);
                    return true;
                }
            });
        }

    }

    /**
     * Shows the order's customer with an avatar, a card that displays the customer note and a
     * detach button, or else the placeholder text and icon. It reads order without a null check,
     * so callers must have an order open.
     */
    public void initCustomer() {
        final TextView customertext = (TextView) rootView.findViewById(R.id.textView32);
        if (order.getCustomer() != null) {

            customertext.setText(order.getCustomer().getFullName());
            CircularImageView cashdesk_customer_avatar = (CircularImageView) rootView.findViewById(R.id.cashdesk_customer_avatar);
            Picasso.with(MyApplication.getAppContext()).load(order.getCustomer().getAvatar()).placeholder(R.drawable.ic_person_black_24dp).
                    error(R.drawable.ic_person_black_24dp).into(cashdesk_customer_avatar);
            RelativeLayout cashdesk_detach_customer = (RelativeLayout) rootView.findViewById(R.id.cashdesk_detach_customer);
            cashdesk_detach_customer.setVisibility(View.VISIBLE);
            RelativeLayout cashdesk_show_customer_card = (RelativeLayout) rootView.findViewById(R.id.cashdesk_show_customer_card);

            cashdesk_show_customer_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (order.getCustomer() != null) {
                        new MaterialDialog.Builder(getActivity())
                                .title(order.getCustomer().getFullName())
                                .content(order.getCustomer().getNote())
                                .positiveText(R.string.ok)
                                .show();
                    }
                }
            });
            cashdesk_detach_customer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Detaching clears the order discount and customer and resets pref_customer_id
                    // with apply, which writes in the background, then reloads the list.
                    order.setDiscount(0);
                    order.setCustomer(null);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor= preferences.edit();
                    editor.putLong("pref_customer_id",0);
                    editor.apply();
                    reloadInvoiceList();
                }
            });
        } else {
            customertext.setText(R.string.CashdeskFragment6);
            ImageView cashdesk_customer_avatar = (ImageView) rootView.findViewById(R.id.cashdesk_customer_avatar);
            Picasso.with(MyApplication.getAppContext()).load(R.drawable.ic_person_black_24dp).transform(new CircleTransform()).into(cashdesk_customer_avatar);
            RelativeLayout cashdesk_detach_customer = (RelativeLayout) rootView.findViewById(R.id.cashdesk_detach_customer);
            cashdesk_detach_customer.setVisibility(View.GONE);

        }
    }

    /**
     * Rebinds after fillItemsBox changes level. The phone branch puts a new local adapter on the
     * recycler view. The tablet branch mirrors setDataAdapter without the footer and routes
     * category taps to reloadProductList, replacing the toggle listener set in initView.
     */
    public void setNewData() {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            GridViewAdapterItems gridviewAdapterItems = new GridViewAdapterItems(products, getActivity());

            mRecyclerView.swapAdapter(mAdapter, false);
            mRecyclerView.setAdapter(gridviewAdapterItems);
            gridviewAdapterItems.setOnItemClickListner(this);
        } else {
            rootView.findViewById(R.id.cashdesk_calc).setVisibility(View.GONE);
            int layout = R.layout.grid_product_large;
            int layoutWithoutImage = R.layout.grid_product_large_without_img;
            switch (INT_PRODUCT_LAYOUT_WIDTH) {
                case 126:
                    layout = R.layout.grid_product_extra_small;
                    layoutWithoutImage = R.layout.grid_product_extra_small_without_img;
                    break;
                case 157:
                    layout = R.layout.grid_product_small;
                    layoutWithoutImage = R.layout.grid_product_small_without_img;
                    break;
                case 210:
                    layout = R.layout.grid_product_large;
                    layoutWithoutImage = R.layout.grid_product_large_without_img;
                    break;
            }

            tabletGridviewAdapterItems = new CashdeskGridViewAdapterItems(getActivity(), layout, layoutWithoutImage, products);
            tabletGridviewAdapterItems.notifyDataSetChanged();
            gridviewItems.setAdapter(tabletGridviewAdapterItems);
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    Log.d("Listener", "setOnItemClickListener");
                    OnItemClicked(false,position);
                }
            });
            gridviewItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    Log.d("Listener", "setOnItemLongClickListener");
                    OnItemClicked(true,position);
                    return true;
                }
            });

            gridviewAdapterCategories = new CashdeskGridViewAdapterItems(getActivity(), R.layout.grid_categories, 0, categories);
            gridviewAdapterCategories.notifyDataSetChanged();
            categoryItems.setAdapter(gridviewAdapterCategories);

            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    reloadProductList(categories.get(position));
                }
            });
        }
    }

    /**
     * On phones, a product tap adds one unit and returns to the root level, while a category tap
     * opens that level. On tablets, a product is added and the grid stays on its level.
     */
    public void reloadProductList(Products item) {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (!item.isCategory()) {
                initProductToOrder(item, 1);
                subcategory = false;
                fillItemsBox(0);
                setNewData();
            } else {
                if (!item.isCategory()) {
                    initProductToOrder(item, 1);
                } else {
                    fillItemsBox(item.getIds());
                    setNewData();
                }
            }
        } else {
            if (!item.isCategory()) {
                initProductToOrder(item, 1);
            } else {
                fillItemsBox(item.getIds());
                setNewData();
            }
        }
    }

    /**
     * Divides by screen density: 1920 px at density 1.5 is 1280 dp.
     */
    public float dpFromPx(final float px) {
        return px / getActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * On tablets, finds the category list and the grid and sizes them so whole product columns fit
     * beside the order panel. On phones it only looks up the recycler view.
     */
    private void initView() {
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            gridviewItemsMobile = (RecyclerView) rootView.findViewById(R.id.recycler_items_view);
        } else {
            //Init components
            categoryItems = (ListView) rootView.findViewById(R.id.categories);
            FrameLayout productsWrapper = (FrameLayout) rootView.findViewById(R.id.productsWrapper);
            FrameLayout leftWrapper = (FrameLayout) rootView.findViewById(R.id.left);

            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.orderLayout);
            gridviewItems = (GridView) rootView.findViewById(R.id.gridView1);

            //Get screen width
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            //Set width for components
            float scale = getContext().getResources().getDisplayMetrics().density;

            float screenSize = dpFromPx(width);

            // Worked example: 1280 px at density 1.0 is 1280 dp. Subtracting 320 for the order
            // leaves 960, subtracting 105 for categories leaves 855, and 855 / 210 floors to 4
            // columns.
            float chooseSize = screenSize - INT_MIN_ORDER_LAYOUT_WIDTH;
            float productLayoutSize = chooseSize - INT_CATEGORY_LAYOUT_WIDTH;
            Log.e("productLayoutSize width", productLayoutSize + "dp");
            int numOfProductColumn = (int) Math.floor(productLayoutSize / INT_PRODUCT_LAYOUT_WIDTH);
            gridviewItems.setNumColumns(numOfProductColumn);

            // Widths go back to pixels with +0.5 for rounding. 210 × 4 × 1.0 + 0.5 gives 840 px
            // for the products, and (105 + 840) gives 945 px for the left side.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (INT_PRODUCT_LAYOUT_WIDTH * numOfProductColumn * scale + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
            productsWrapper.setLayoutParams(lp);

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int) ((INT_CATEGORY_LAYOUT_WIDTH + INT_PRODUCT_LAYOUT_WIDTH * numOfProductColumn) * scale + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
            leftWrapper.setLayoutParams(lp1);

            // Set listeners
            categoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    subcategory = true;
                    // Tapping the category already open returns to the root; any other category
                    // opens its level. setNewData later replaces this listener.
                    if (activeCat == categories.get(position).getIds()) {
                        activeCat = 0;
                        fillItemsBox(activeCat);
                        setDataAdapter();
                    } else {
                        activeCat = categories.get(position).getIds();
                        fillItemsBox(categories.get(position).getIds());
                        setDataAdapter();
                    }
                }
            });
            gridviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                    if (subcategory) {
                        // A back tile built by fillItemsBox was never saved and has no database
                        // id, so the tap returns to the root.
                        if (products.get(position).getId() != null && Long.valueOf(products.get(position).getId()) > 0) {
                            initProductToOrder(products.get(position), 1);
                        } else {
                            subcategory = false;
                            fillItemsBox(0);
                            setDataAdapter();
                        }
                    } else {
                        if (Long.valueOf(products.get(position).getId()) > 0 && !products.get(position).isCategory()) {
                            initProductToOrder(products.get(position), 1);
                        } else {
                            subcategory = true;
                            fillItemsBox(products.get(position).getIds());
                            setDataAdapter();
                        }
                    }
                }
            });
        }
    }

    /**
     * Long-press quantity dialog that accepts digits. A whole number is passed to
     * initProductToOrder as the count, and unparseable input adds nothing. Either way, the grid
     * then returns to the root level.
     */
    public void openDialogOfNumberOfItem(final Products item, final Context context) {
        new MaterialDialog.Builder(context)
                .title(item.getName())
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(context.getResources().getString(R.string.CashdeskFragment1), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        try {
                            initProductToOrder(item, Integer.valueOf(input.toString()));
                        } catch (NumberFormatException e) {

                        }
                        subcategory = false;
                        fillItemsBox(0);
                        setNewData();
                    }
                }).show();

    }
    /**
     * Asks for a weighed quantity of a product's single variant, labelled with the product's unit.
     * When ftDev is open, it adds a manual button and fills the input from the device every 200 ms
     * until the dialog is dismissed or switched to manual.
     */
    private void scaleDialog(final Products product, final Variants variant){

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(product.getName());
        builder.content(product.getUnit());
        builder.positiveText("Ok");
        builder.negativeText("Zpět");
        if (MainBackofficeActivity.ftDev!=null && MainBackofficeActivity.ftDev.isOpen()) {
            builder.neutralText("Ručně");
        }
        // With autoDismiss off, buttons do not close the dialog by themselves. Input and the
        // negative button close it explicitly, while the manual button only stops the feed and
        // leaves the field editable.
        builder.autoDismiss(false);
        builder.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (MainBackofficeActivity.ftDev!=null && MainBackofficeActivity.ftDev.isOpen()) {
                    stopWeightTaskViaFTDI();
                }
                dialog.dismiss();
            }
        });
        builder.cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (MainBackofficeActivity.ftDev!=null && MainBackofficeActivity.ftDev.isOpen()) {
                    stopWeightTaskViaFTDI();
                }
            }
        });
        builder.input(product.getUnit(), "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                try{
                    // Only amounts above 0 are added; "0.35" adds 0.35. Zero, negative numbers and
                    // unparseable text close the dialog without any change.
                    if(Double.parseDouble(input.toString())>0){
                        VariantInOrder vio = new VariantInOrder();
                        addVariantToOrder(variant,Double.parseDouble(input.toString()));
                    }
                }catch (NumberFormatException e){

                }
                dialog.dismiss();
            }
        });
        final MaterialDialog scaleDialog = builder.show();
        if (MainBackofficeActivity.ftDev!=null && MainBackofficeActivity.ftDev.isOpen()) {
            startWeightTaskViaFTDI(scaleDialog);
        }
    }
    /**
     * Starts polling with no delay, then every 200 ms. Each tick posts to handler, which writes
     * MainBackofficeActivity.getDataFromWeightViaFTDI into the dialog's input field.
     */
    public static void startWeightTaskViaFTDI(final MaterialDialog scaleDialog) {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        scaleDialog.getInputEditText().setText(String.valueOf(MainBackofficeActivity.getDataFromWeightViaFTDI()));
                    }
                });
            }
        };
        weightTimer.schedule(mTimerTask, 0, 200);
    }
    /**
     * Cancels the task held in mTimerTask, while weightTimer keeps running for later tasks. With
     * no task started yet, it does nothing.
     */
    public static void stopWeightTaskViaFTDI() {
        if (mTimerTask != null){
            Log.e("TIMER","timer canceled");
            mTimerTask.cancel();
        }
    }

    /**
     * Attaches a customer to the open order, or detaches it when passed null, then redraws the
     * customer row. A default discount replaces the order discount only when it is above 0, while
     * the reason "Zákaznická sleva" is set for every non-null customer. With no open order, as
     * after closeOrder, the NullPointerException is caught and nothing changes.
     */
    public void setCustomer(Customers customer) {
        try {
            if (customer == null) {
                order.setCustomer(null);
            } else {
                order.setCustomer(customer);
                if (customer.getDefault_discout() > 0) {
                    order.setDiscount(customer.getDefault_discout());
                }
                order.setDiscount_reason("Zákaznická sleva");
            }
            initCustomer();
        } catch (NullPointerException e) {

        }
    }

    /**
     * Writes getTotal to the pay button on phones; on tablets it also writes it to the total label
     * with the "Platba" prefix. String.format uses the default locale, so the decimal separator
     * follows the device, and 199.5 may show as "199,50".
     */
    public void recountTotalPrice(Context context) {
        if (context.getResources().getBoolean(R.bool.is_phone)) {
            gotopayTablet.setText(String.format("%.2f", getTotal()));
        } else {
            gotopayTablet.setText("Platba " + String.format("%.2f", getTotal()) + " Kč");
            TextView totalLabel = (TextView) rootView.findViewById(R.id.textView33);
            if (order == null) {
                if (getResources().getBoolean(R.bool.is_phone)) {
                    totalLabel.setText("0,00");
                } else {
                    totalLabel.setText("Platba 0,00 Kč");
                }
            } else {
                if (getResources().getBoolean(R.bool.is_phone)) {
                    totalLabel.setText(String.format("%.2f", getTotal()));
                } else {
                    totalLabel.setText("Platba " + String.format("%.2f", getTotal()) + " Kč");
                }

            }
        }
    }

    /**
     * Returns the rounded order cost minus the order's coupons, rounded to a whole number. 249.6
     * minus a 50 coupon is 199.6, which returns 200.0. No order gives 0.0.
     */
    public double getTotal() {
        double total = 0.0;
        if (order != null) {
            total = order.getRoundedCost();
            Double coupon_totals = 0.0;

            List<Coupons> couponsFromDb = new Select().from(Coupons.class).where("orders = ?", order.getId()).execute();
            for (Coupons cn : couponsFromDb) {
                coupon_totals = coupon_totals + cn.getAmount();
            }

            total = Math.round(total - coupon_totals);
        }
        return total;
    }

    /**
     * Handles typed barcodes, camera scans, renaming the order and splitting a parked order; other
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean check = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.setBarcode:
                new MaterialDialog.Builder(getActivity())
                        .title("Čárový kod")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                barcodeCheck(input.toString());
                            }
                        }).show();
                break;
            case R.id.setBarcodeFromCamera:
                // The integrator starts the scanner from the activity, so the result reaches the
                // activity's onActivityResult first.
                IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
                scanIntegrator.initiateScan();
                break;
            case R.id.order:
                try {
                    // Without an open order, order.getName throws, and the toast below asks the
                    // user to create one. A new name must have 2 to 255 characters.
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.NameOfOrder)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .neutralText("Zpět")
                            .inputRangeRes(2, 255, R.color.md_red_500)
                            .input(order.getName(), "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    order.setName(input.toString());
                                    ((MainBackofficeActivity) getActivity()).setActionBarTitle(order.getName());
                                }
                            })
                            .show();
                } catch (NullPointerException n) {
                    Toast.makeText(getActivity(), "Vytvořte objednávku", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.splitorder:
                // Splitting needs a parked order (status 3); SplitCheckActivity receives its id
                // under the key "order".
                if (order == null || order.getStatus() != 3) {
                    Toast.makeText(getActivity(), "Je třeba mít objednávku uloženou", Toast.LENGTH_LONG).show();
                } else {

                    intent = new Intent(getActivity(), SplitCheckActivity.class);
                    intent.putExtra("order", order.getId());
                    startActivity(intent);
                }
                break;
            default:
                check = super.onOptionsItemSelected(item);
                break;
        }
        return check;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Routes scanner results. parseActivityResult returns null for other request codes, and null
     * contents mean the scan was cancelled. Codes starting with "cou" in any case go to getCoupon
     * as scanned; all others go to getProductByScanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.e("onActivityResult", "fragment");
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Log.e("MainActivity", "Cancelled from fragment");
            } else {
                if (scanResult.getContents().regionMatches(true, 0, "cou", 0, 3)) {
                    try {
                        getCoupon(scanResult.getContents());
                    } catch (NullPointerException e) {
                        Log.e("barcode", "error on getCoupon" + e);
                    }
                } else {
                    try {
                        getProductByScanner(scanResult.getContents());
                    } catch (NullPointerException e) {
                        Log.e("barcode", "error on getProductByScanner" + e);
                    }

                }

            }
        }
    }

    /**
     * Only tells the user that the code is unknown.
     */
    public void askNewVariant(String barcode) {
        String message = "Položka není v pokladně";
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes a scanned or typed code by its first three characters, ignoring case. "emp" followed
     * by digits logs in the employee with that pin, so "emp1234" uses pin 1234. "cou" starts a
     * coupon lookup. Anything else is matched against variant barcodes. It returns false only when
     * no variant has that barcode. For codes shorter than three characters, substring throws, as
     * does "emp" without a number; the exception is caught and the method returns true, so no "not
     * in register" toast is shown.
     */
    public boolean barcodeCheck(String code) {
        try{
            Employees employee;
            switch (code.substring(0, 3).toLowerCase()) {
                case "emp":
                    // Any open order is parked with saveAndCallNewOrder before the employee
                    // switches, so the next employee starts without it.
                    employee = new Select().from(Employees.class).where("pin=?", Integer.valueOf(code.substring(3))).executeSingle();
                    if (employee != null) {
                        if (order != null) {
                            saveAndCallNewOrder();
                        }
                        MainBackofficeActivity.loggedEmployee = employee;
                        MainBackofficeActivity.initDrawer();
                        Toast.makeText(getActivity(), employee.getFirstname() + " " + employee.getSurname() + " přihlášen.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "cou":
                    // On this path the coupon code is sent in lower case.
                    new setLoyaltyOffNextPurchase().execute(code.toLowerCase());
                    break;
                default:
                    final Variants variant = new Select().from(Variants.class).where("barcode = ?", code).executeSingle();
                    if (!code.isEmpty() && variant != null) {
                        addVariantToOrder(variant, 1);
                    }else{
                        if(variant == null){
                            return false;
                        }
                    }
            }
        }catch (StringIndexOutOfBoundsException | NumberFormatException e){

        }
        return true;
    }

    /**
     * "Print without number" stores shop id 1, prints to the kitchen and closes the order like the
     * success path of obtainShopId. The retry button runs the whole request again.
     */
    public void notObtainShopId() {
        new MaterialDialog.Builder(getActivity())
                .title("Chybí číslo objednávky")
                .content("Z důvodu výpadku spojení se serverem se nestáhlo poslední číslo objednávky")
                .positiveText("Zkusit znova")
                .negativeText("Zpět")
                .neutralText("Tisk bez čísla objednávky")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        obtainShopId();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        order.setShopid(1);
                        order.setDate_of_last_changed(System.currentTimeMillis());
                        order.save();
                        new Base().PrintToKitchen(order, getActivity());
                        closeOrder();
                    }
                })
                .show();
    }

    /**
     * Passes the order id to Base.sendToBo first, because the reference is dropped right after. It
     * then clears the order on both sides and resets the buttons, the customer row and the title.
     * On tablets it empties the list; on phones it restores the empty view and the start tab.
     * Finally it resets pref_customer_id.
     */
    public void closeOrder() {
        Base b = new Base();
        b.sendToBo(order.getId());
        order = null;
        MainBackofficeActivity.order = null;
        gotopayTablet.setEnabled(false);
        btn_clear_tablet.setEnabled(false);
        btn_save_tablet.setText("Objednávky");
        gotopayTablet.setText("0,00");
        refreshOrder();
        if (getActivity().getResources().getBoolean(R.bool.is_phone)) {
            if (MainBackofficeActivity.IS_INIT_CASHDESK_CALC_ON_START) {
                tabLayout.getTabAt(TAB_CASHDESK_CALC).select();
            }else{
                tabLayout.getTabAt(TAB_CASHDESK_LIBRARY).select();
            }
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.cashdesk_order_list).setVisibility(View.GONE);
        } else {
            dataItemsInInvoice.clear();
            recountTotalPrice(getActivity());
            try {
                invoiceListAdapter = new InvoiceListAdapter(getActivity(), R.layout.grid_item_in_invoice, dataItemsInInvoice);
                invoiceListAdapter.notifyDataSetChanged();
                invoiceListview.setAdapter(invoiceListAdapter);
            } catch (NullPointerException e) {
                Log.e("", e.toString());
            }
        }
        ((MainBackofficeActivity) getActivity()).setActionBarTitle("Prodej");
        // Runs after order is null, so setCustomer catches its NullPointerException; refreshOrder
        // has already reset the customer row.
        this.setCustomer(null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_customer_id",0);
        editor.apply();
    }

    /**
     * Requests the next order number with the stored auth token, which is null when absent.
     * Retrofit delivers the callbacks on the Android main thread, so UI changes are allowed there.
     * A reply with err 0 stores the id, prints to the kitchen and closes the order. Any other
     * reply, a missing body or a failure opens notObtainShopId.
     */
    public void obtainShopId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String auth_token = settings.getString("pref_auth_token", null);

        SmableAPI mApiService = MainBackofficeActivity.getInterfaceService();
        final Call<JsonObject> shopIdCall = mApiService.getShopId(auth_token);
        shopIdCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    final JsonObject body = response.body();
                    if (body.get("err").getAsInt() == 0) {
                        order.setShopid(body.get("id").getAsInt());
                        order.setDate_of_last_changed(System.currentTimeMillis());
                        order.save();
                        new Base().PrintToKitchen(order, getActivity());
                        closeOrder();
                    } else {
                        notObtainShopId();
                    }
                } catch (NullPointerException n) {
                    Log.e("obtain", n.toString());
                    notObtainShopId();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("obtain", "on failure");
                call.cancel();
                notObtainShopId();
            }
        });
    }

    /**
     * Orders with status 4, as set by the cancel flow, skip the kitchen step. The shop id request
     * and the closing happen only for other statuses.
     */
    public void printItemsToKitchen() {
        if (order.getStatus() != 4) {
            obtainShopId();
        }
    }

    /**
     * Finishes parking. With a table, it lists the orders already parked there (status 3) after a
     * "Nová objednávka" entry. Entry 0 places this order at the table, and entry n merges it into
     * the n-th parked order. Without a table, it asks for a name and clears the table.
     */
    public void setNameOfOrder(final Tables table) {
        if (table != null) {
            List<Orders> orders = new Select().from(Orders.class).where("status=3 AND tables=?", table.getId()).execute();
            final ArrayList<Orders> ordersDb = new ArrayList<>();
            final ArrayList<String> ordersString = new ArrayList<>();
            ordersString.add("Nová objednávka");
            if (orders.size() > 0) {
                for (Orders cn : orders) {
                    // Age label in whole minutes: an order created 12 min 34 s ago shows "Před 12
                    // min.". Only the minutes appear, because the pattern has a single %d.
                    long milliseconds = new Date().getTime() - cn.getDate_of_created();
                    String date = "Před " + String.format("%d ",
                            TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                            TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
                    ) + " min.";
                    ordersDb.add(cn);
                    ordersString.add(Base.getTotalPriceOfOrder(cn) + " | *" + date);
                }

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.Table)
                        .items(ordersString)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (which == 0) {
                                    order.setTable(table);
                                    saveAndCallNewOrder();
                                } else {
                                    Orders targetOrder = ordersDb.get(which - 1);
                                    // Moves every line of the current order to the chosen one,
                                    // deletes the current order and continues with the target,
                                    // which is saved again with status 3.
                                    Update update = new Update(VariantInOrder.class)
                                            .set("orders = " + targetOrder.getId())
                                            .where("orders = ?", order.getId());
                                    update.execute();
                                    order.delete();
                                    order = targetOrder;
                                    saveAndCallNewOrder();
                                }

                            }
                        })
                        .show();
            } else {
                order.setTable(table);
                saveAndCallNewOrder();
            }
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.NameOfOrder)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .neutralText("Zpět")
                    .input(order.getName(), "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // An empty answer keeps the current name.
                            if (input.toString().isEmpty()) {
                                order.setTable(null);
                            } else {
                                order.setName(input.toString());
                                order.setTable(null);
                            }
                            saveAndCallNewOrder();
                        }
                    })
                    .show();
        }
    }

    /**
     * Parks the order as status 3 with a fresh change time, then continues with the kitchen step,
     * which closes the order once a shop id is settled.
     */
    public void saveAndCallNewOrder() {
        order.setDate_of_last_changed(System.currentTimeMillis());
        order.setStatus(3);
        order.save();
        closeAndSendOrder();

    }

    /**
     * Single entry into the kitchen step, used by both payment and parking.
     */
    public void closeAndSendOrder() {
        printItemsToKitchen();
    }

    /**
     * Payment chain. On success the order gets the server invoice id and status 1, is printed if
     * requested, and then goes through closeAndSendOrder. That leads to printItemsToKitchen and
     * obtainShopId, whose success path and its "print without number" choice close the order.
     * Everything after enqueue runs in the callbacks, so initCashdeskCalc below runs only once a
     * response arrives.
     */
    public void obtainInvoiceId(final boolean print) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String auth_token = settings.getString("pref_auth_token", null);

        SmableAPI mApiService = MainBackofficeActivity.getInterfaceService();
        final Call<JsonObject> invoiceIdCall = mApiService.getInvoiceId(auth_token);
        invoiceIdCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    final JsonObject body = response.body();
                    if (body.get("err").getAsInt() == 0) {
                        // The id is kept as a string, and status 1 is set before printing and the
                        // kitchen step.
                        order.setInvoiceId(body.get("id").getAsString());
                        order.setStatus(1);
                        order.setDate_of_last_changed(System.currentTimeMillis());
                        order.save();
                        if (print) {
                            new Base().PrintInvoice(order, getActivity());
                        }
                        closeAndSendOrder();
                        initCashdeskCalc(null);
                    } else {
                        notObtainInvoiceId(print);
                    }
                } catch (NullPointerException n) {
                    notObtainInvoiceId(print);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                call.cancel();
                notObtainInvoiceId(print);
            }
        });
    }

    /**
     * Offers a retry, going back, or continuing without a tax number. Continuing saves an empty
     * invoice id with status 1 and follows the same printing and kitchen path as a successful
     * reply. Zpět leaves the order open with its status unchanged.
     */
    public void notObtainInvoiceId(final boolean print) {
        new MaterialDialog.Builder(getActivity())
                .title("Chybí daňové číslo")
                .content("Z důvodu výpadku spojení se serverem se nestáhlo poslední daňové číslo")
                .positiveText("Zkusit znova")
                .negativeText("Zpět")
                .neutralText("Tisk bez daň. čísla")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        obtainInvoiceId(print);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        order.setInvoiceId("");
                        order.setStatus(1);
                        order.setDate_of_last_changed(System.currentTimeMillis());
                        order.save();
                        if (print) {
                            new Base().PrintInvoice(order, getActivity());
                        }
                        closeAndSendOrder();
                        initCashdeskCalc(null);
                    }
                })
                .show();
    }

    /**
     * Looks up a coupon by code. doInBackground runs off the UI thread and returns a status, and
     * onPostExecute shows it on the UI thread. Status 1 means the coupon was saved against the
     * open order, 0 that the server did not report success, -1 a connection or parsing failure,
     * and -2 that no order was open.
     */
    class setLoyaltyOffNextPurchase extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... args) {
            Integer status = 0;
            if (order == null) {
                status = -2;
            } else {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<>();
                // The code is posted as the only parameter, named "barcode".
                params.add(new BasicNameValuePair("barcode", args[0]));

                JSONObject json = jParser.makeHttpRequest("https://backoffice.example/android/json/33/getCouponLoyaltyOffNextPurchase/", "POST", params);
                if (json != null) {
                    try {
                        int success = json.getInt("success");
                        if (success == 1) {
                            Double amount = 0.0;
                            try {
                                // A missing amount is logged, and the coupon is still saved with
                                // 0.0.
                                amount = json.getDouble("amount");
                            } catch (JSONException n) {
                                Log.e("coupon", n.toString());
                            }
                            Coupons coupon = new Coupons();
                            coupon.setOrder(order);
                            coupon.setAmount(amount);
                            coupon.setName(json.getString("name"));
                            coupon.setCloudId(json.getLong("id"));
                            coupon.save();
                            Log.e("coupon", "return 1");
                            status = 1;
                        } else {
                            status = 0;
                            Log.e("coupon", "return 0");
                        }
                    } catch (JSONException e) {
                        status = -1;
                        Log.e("coupon", "return -1");
                    }
                } else {
                    status = -1;
                    Log.e("coupon", "return ultra -1");
                }
            }

            return status;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(Integer status) {
            // Dismiss the progress dialog once the details loaded
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
            String message;
            switch (status) {
                case 1:
                    message = "Kupon přijat";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    // Reloading shows the coupon in the tablet coupon row and subtracts it from
                    // the total through getTotal.
                    reloadInvoiceList();
                    break;
                case 0:
                    message = "Kupon již byl použit";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    message = "Chyba spojení se serverem, zkontrolujte internetové připojení";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    message = "Vložte položky do objednávky a zkuste znovu.";
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    }
}
