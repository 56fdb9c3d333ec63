/*
 * Shows the orders stored with status 3, and lets the user load one, filter them by table, merge
 * several, or split one into a new order. initData fills the shared tickets list and initView
 * binds it to the list. The checkbox callback OnItemClicked keeps checkedOrders up to date, and
 * initFunctions shows or hides the split and merge menu items to match. Splitting rebinds the same
 * ListView to OrderSplitAdapter over two parallel lists, variantInOrder and moveVariants. The
 * split callbacks then move amounts between them by index, and onBackPressed returns them to the
 * original order. The menu items are captured in onCreateOptionsMenu, and initFunctions and
 * onBackPressed use them without a null check, so the menu must exist first.
 */
package com.pelvizo.libs.pos2;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvizo.libs.pos2.adapter.OrderSplitAdapter;
import com.pelvizo.libs.pos2.adapter.TicketsListAdapter;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.TableCategories;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import java.util.ArrayList;
import java.util.List;

public class LoadOrderActivity extends Base implements TicketsListAdapter.OnTicketCheckedListener,OrderSplitAdapter.OnSplitClickListener {
	int order_id;
	String name;
	static ListView ticketsListview,splitOrderListview;
	/**
	 * Static, so it is shared by every instance of the activity; the table filter and initData
	 * both clear it and refill it in place.
	 */
	static ArrayList<Orders> tickets = new ArrayList<Orders>();
	/**
	 * Items of the order being split; index i always pairs with index i of moveVariants.
	 */
	static ArrayList<VariantInOrder> variantInOrder = new ArrayList<VariantInOrder>();
	/**
	 * Counterpart items in splitOrder, created in the same order as variantInOrder so the two
	 * lists stay aligned by position.
	 */
	static ArrayList<VariantInOrder> moveVariants = new ArrayList<VariantInOrder>();
	static TicketsListAdapter ticketsListAdapter;
	static OrderSplitAdapter orderSplitAdapter;
	/**
	 * Non-null only while a split is in progress; onBackPressed uses it to decide whether to undo
	 * the moved amounts.
	 */
	Orders splitOrder = null;
	private Menu pMenu;
	MenuItem btn_split = null;
	MenuItem btn_merge = null;
	/**
	 * Orders ticked in the list, in the order they were ticked; merging treats the first entry as
	 * the target.
	 */
	ArrayList<Orders> checkedOrders = new ArrayList<Orders>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_order);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setTitle("Objednávky");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// initData must run before initView, because initView decides between the list and the
		// empty view from the size of tickets.
		initData();
		initView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		pMenu = menu;
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.load_order, menu);
    	
		// Split and merge stay hidden until initFunctions sees at least one ticked order.
		btn_split = menu.findItem(R.id.btn_split);
		btn_merge = menu.findItem(R.id.btn_merge);
		btn_split.setVisible(false);
		btn_merge.setVisible(false);
		MenuItem order_split = menu.findItem(R.id.order_split);
		order_split.setVisible(false);
		
		// The tables filter item is shown only when at least one Tables row exists.
		final List<Tables> tableDb = new Select().from(Tables.class).execute();
		MenuItem tables = menu.findItem(R.id.tables);
		if (!tableDb.isEmpty())
			tables.setVisible(true);
		else 
			tables.setVisible(false);
		
    	return super.onCreateOptionsMenu(menu);
	}

	public void initData() {

		tickets.clear();
		// Each loaded order has its selected flag cleared and saved, so every checkbox starts
		// unticked after a reload.
		List<Orders> dbTickets = getTicketsByStatus(3);

		for (Orders cn : dbTickets) {
			cn.setSelected(false);
			cn.save();
			tickets.add(cn);
		}

	}
	
	public void initView(){
		ticketsListview = (ListView) findViewById(R.id.orderListview);
		
		if(tickets.size() == 0){
			ticketsListview.setVisibility(View.GONE);
			TextView emptyView = (TextView)findViewById(R.id.empty_view);
			emptyView.setVisibility(View.VISIBLE);
		}else {
			ticketsListview.setVisibility(View.VISIBLE);
			TextView emptyView = (TextView)findViewById(R.id.empty_view);
			emptyView.setVisibility(View.GONE);
		}
		
		// A new adapter is built on every call over the same tickets list, so a refill of that
		// list followed by initView is enough to refresh the screen.
		ticketsListAdapter = new TicketsListAdapter( MyApplication.getAppContext(), R.layout.listview_doubleline_with_flip, tickets); 
		ticketsListAdapter.notifyDataSetChanged();
		ticketsListAdapter.setOnItemClickListner(this);
		ticketsListview.setAdapter(ticketsListAdapter);
		ticketsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Tapping a row hands the order to the backoffice screen through a static field
				// and closes this screen.
				MainBackofficeActivity.order = tickets.get(position);
				finish();
			}
		});

	}
	
	public void initOrder(){
		// Reuses the same ListView as the order list and swaps in the split adapter; from here on,
		// rows are driven through the OnSplitClickListener callbacks.
		splitOrderListview = (ListView) findViewById(R.id.orderListview);

		orderSplitAdapter = new OrderSplitAdapter( MyApplication.getAppContext(), R.layout.listview_split_order, variantInOrder,moveVariants); 
		orderSplitAdapter.notifyDataSetChanged();
		orderSplitAdapter.setOnItemClickListner(this);
		splitOrderListview.setAdapter(orderSplitAdapter);
		splitOrderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Row taps do nothing in split mode.
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			}
		});
	}


	@Override
	public void OnItemClicked(Orders item, boolean checked) {
		if (checked) {
			checkedOrders.add(item);
		}else{
			checkedOrders.remove(item);
		}
		// Called on every tick or untick, so the title and buttons always match the current
		// selection.
		initFunctions();
	}
	
	private void initFunctions(){
		if(checkedOrders.size()>0){

			// The title shows the number of ticked orders, for example "2", on the accent colour.
			getSupportActionBar().setTitle(String.valueOf(checkedOrders.size()));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.accent)));
			
			btn_split.setVisible(true);
			btn_merge.setVisible(true);
			btn_merge.setEnabled(false);
			btn_split.setEnabled(true);
			
			// With exactly one order ticked only split is enabled; with two or more only merge is
			// enabled.
			if(checkedOrders.size()>1){
				btn_split.setEnabled(false);
				btn_merge.setEnabled(true);
			}
		}else{
			getSupportActionBar().setTitle("Objednávky");
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));
			btn_split.setVisible(false);
			btn_merge.setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tables:
			List<TableCategories> tableCategoriesfromdb = new Select().from(TableCategories.class).orderBy("ordinal_number ASC").execute();
			final ArrayList<Tables> tables = new ArrayList<Tables>();
			final ArrayList<String> tablesString = new ArrayList<String>();
			// These lists are final so the dialog callbacks can fill and read them after this
			// method returns.
			final ArrayList<TableCategories> tableCategories = new ArrayList<TableCategories>();
			final ArrayList<String> tableCategoriesString = new ArrayList<String>();
			tableCategories.clear();
			tableCategoriesString.clear();
			for (TableCategories cn : tableCategoriesfromdb) {
				tableCategories.add(cn);
				tableCategoriesString.add(cn.getName());
			}
			// Without categories, a single dialog lists every table; otherwise the user first
			// picks a category and then a table inside it.
			if(tableCategories.size()==0){
				List<Tables> tablesfromdb = new Select().from(Tables.class).orderBy("ordinal_number ASC").execute();		
				tables.clear();
				tablesString.clear();
				for (Tables cn : tablesfromdb) {
					tables.add(cn);
					tablesString.add(cn.getName());
				}

				new MaterialDialog.Builder(LoadOrderActivity.this)
				.title(R.string.Table)
				.items(tablesString)
				.itemsCallback(new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						Tables table = tables.get(which);
						
						tickets.clear();
				
						// Replaces the list with the status 3 orders of the chosen table, oldest
						// change first, and rebuilds the view.
						List<Orders> dbTickets = new Select().from(Orders.class).where("status = 3 AND tables = ?",table.getId()).orderBy("date_of_last_changed").execute();

						for (Orders cn : dbTickets) {
							tickets.add(cn);
						}
						
						initView();
					}	
				}).show();
				
			}else{
				new MaterialDialog.Builder(LoadOrderActivity.this)
				.title(R.string.Table)
				.items(tableCategoriesString)
				.itemsCallback(new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						
						final TableCategories cat = tableCategories.get(which);
						
						// Tables are matched to a category by its row id.
						List<Tables> tablesfromdb = new Select().from(Tables.class).where("category=?",cat.getId()).orderBy("ordinal_number ASC").execute();
						
						// The same lists are refilled, so the index given to the second dialog
						// matches the tables of the chosen category.
						tables.clear();
						tablesString.clear();
						for (Tables cn : tablesfromdb) {
							tables.add(cn);
							tablesString.add(cn.getName());
						}
						
						new MaterialDialog.Builder(LoadOrderActivity.this)
						.title(R.string.Table)
						.items(tablesString)
						.itemsCallback(new MaterialDialog.ListCallback() {

							@Override
							public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
								Tables table = tables.get(which);
								tickets.clear();
								List<Orders> dbTickets = new Select().from(Orders.class).where("status = 3 AND tables = ?",table.getId()).orderBy("date_of_last_changed").execute();
								for (Orders cn : dbTickets) {
									tickets.add(cn);
								}

								initView();
							}	
						}).show();
						
						
					}	
				}).show();
			}
		
			break;
		case R.id.btn_merge: 
			if(checkedOrders.size()>1){
	            // Asks for the merged order's name; the dialog marks input outside 2 to 255
	            // characters in red.
	            new MaterialDialog.Builder(this)
	                    .title(R.string.NameOfOrder)
	                    .inputType(InputType.TYPE_CLASS_TEXT)
	                    .neutralText("Zpět")
	                    .inputRangeRes(2, 255, R.color.md_red_500)
	                    .input("","", new MaterialDialog.InputCallback() {
	                        @Override
	                        public void onInput(MaterialDialog dialog, CharSequence input) {
	                        						            
							// Every ticked order, the first one included, gets status 4, and its
							// items are pointed at the first order. The first order is then reset
							// to status 3 with the new name on each pass. After the loop only the
							// first order keeps status 3 and holds all the items.
							for(Orders cn: checkedOrders){
								cn.setStatus(4);
								cn.setCancel_reason("Spojení účtu");
								cn.save();
							
								new Update(VariantInOrder.class).set("orders = "+checkedOrders.get(0).getId()).where("orders = ?", cn.getId()).execute();
								if(checkedOrders.get(0).getId()!=cn.getId())
									new Base().sendToBo(cn.getId());
								
								checkedOrders.get(0).setStatus(3);
								checkedOrders.get(0).setCancel_reason(null);
								checkedOrders.get(0).setName(input.toString());
								checkedOrders.get(0).setDate_of_last_changed(System.currentTimeMillis());
								checkedOrders.get(0).save();
								new Base().sendToBo(checkedOrders.get(0).getId());
							}
				
							// Reloads the list, then clears the selection so initFunctions
							// restores the title and hides the buttons.
							initData();
							initView();
							checkedOrders.clear();
							initFunctions();
	                        }
	                    }).show();	
				
			}else{
				Toast.makeText(this, "Je třeba zvolit víc jak jeden účet.", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.btn_split:
			if(checkedOrders.size()==1){
				getSupportActionBar().setTitle(checkedOrders.get(0).getName());
				pMenu.findItem(R.id.btn_split).setVisible(false);
				pMenu.findItem(R.id.btn_merge).setVisible(false);
				pMenu.findItem(R.id.order_split).setVisible(true);
				
				
				// A split order that already exists is reused, so pressing split again does not
				// create a second empty order.
				if(splitOrder == null){
					splitOrder = new Orders();
					splitOrder.setStatus(3);
					splitOrder.setDate_of_created(System.currentTimeMillis());
					splitOrder.setDate_of_last_changed(System.currentTimeMillis());
					splitOrder.setEmployee(MainBackofficeActivity.loggedEmployee);
					splitOrder.save();
				}
				
				
				variantInOrder.clear();
				moveVariants.clear();
				// each item of the selected order gets an empty counterpart in the new order
				for(VariantInOrder cn : new Select().from(VariantInOrder.class).where("orders=?",checkedOrders.get(0).getId()).execute()){
					variantInOrder.add(cn);
					VariantInOrder moveVariant = new VariantInOrder();
					moveVariant.setVariant(cn.getVariant());
					moveVariant.setName(cn.getProductName());
					moveVariant.setPrice(cn.getPrice());
					moveVariant.setDiscount(cn.getDiscount());
					moveVariant.setNameOfDiscount(cn.getNameOfDiscount());
					moveVariant.setOrders(splitOrder);
					moveVariant.setAmount(0.0);
					moveVariant.setTax(cn.getTax());
					moveVariant.save();
					
					moveVariants.add(moveVariant);
				}
				initOrder();
			}else{
				Toast.makeText(this, "Je třeba zvolit jeden účet.", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.order_split:
				 new MaterialDialog.Builder(this)
                 .title(R.string.NameOfOrder)
                 .inputType(InputType.TYPE_CLASS_TEXT)
                 .neutralText("Zpět")
                 .inputRangeRes(2, 255, R.color.md_red_500)
                 .input("","", new MaterialDialog.InputCallback() {
                     @Override
                     public void onInput(MaterialDialog dialog, CharSequence input) {
                    	
                     	 // Confirming the split names the new order and sends both orders. It then
                     	 // clears splitOrder, so a later back press no longer undoes the moves.
                     	 splitOrder.setName(input.toString());
	    					splitOrder.save();
	    					
	    					
	    					new Base().sendToBo(checkedOrders.get(0).getId());
	    					new Base().sendToBo(splitOrder.getId());
	    					splitOrder = null;
	    					
	    					MenuItem orderSplitItem = pMenu.findItem(R.id.order_split);
	    					orderSplitItem.setVisible(false);
	    					checkedOrders.clear();
	    					
	    					// initFunctions runs before initData, so the title and buttons reset
	    					// first and the list is then reloaded from the database.
	    					initFunctions();
	    					initData();
	    					initView();
                     }
                 }).show();	
			
			break;

		// Any other item, including the home arrow, behaves like the back button.
		default:
			onBackPressed();
			break;
		}
		return true;
	}


	

	
	@Override
	public void onBackPressed() {
		// Walks the paired lists by index and adds each moved amount back. Example: with 1 left in
		// the original and 2 moved, the original is restored to 3. All rows of the split order are
		// then deleted, and the order with them.
		if(splitOrder != null){
			// return moved amounts to the original order and discard the unfinished split order
			int i=0;
			for(VariantInOrder cn : moveVariants){
				if(cn.getAmount()>0){
					variantInOrder.get(i).setAmount(variantInOrder.get(i).getAmount()+cn.getAmount());
					variantInOrder.get(i).save();
				}
				i++;
			
			}
			new Delete().from(VariantInOrder.class).where("orders = ?", splitOrder.getId()).execute();
			splitOrder.delete();
			splitOrder = null;
		}
	
		// The split confirm item is hidden on every back press, whether or not a split was open.
		MenuItem orderSplitItem = pMenu.findItem(R.id.order_split);
		orderSplitItem.setVisible(false);
	    
		// While orders are ticked, back clears the selection and reloads the list instead of
		// leaving the screen.
		if(checkedOrders.size()>0){
			checkedOrders.clear();
			initData();
			initFunctions();
			initView();
		}else{
			this.finish();
		}
		
	}
	
	@Override
	public void OnInCartClicked(int position) {
		// Moves one unit from the original item to its counterpart at the same index. Below one
		// unit nothing changes, so amounts never go negative.
		if(variantInOrder.get(position).getAmount()>=1){
			variantInOrder.get(position).setAmount(variantInOrder.get(position).getAmount()-1);
			variantInOrder.get(position).save();
			moveVariants.get(position).setAmount(moveVariants.get(position).getAmount()+1);
			moveVariants.get(position).save();
		}
		
		// Rebuilds the split adapter so both columns show the new amounts.
		initOrder();
		
	}

	@Override
	public void OnToNewCartClicked(final int position) {
		// The dialog is titled with the product name and accepts a decimal number, the amount that
		// should end up in the new order.
		new MaterialDialog.Builder(this)
        .title(variantInOrder.get(position).getProductName())
        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
        .neutralText("Zpět")
        .input("Počet", "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                        	
            	// The order's total is what is left in it plus what is already moved. The input
            	// becomes the new moved amount and the rest goes back. Example: 3 left and 2 moved
            	// makes a total of 5; an input of 4 leaves 1 and moves 4. An input above the total
            	// is rejected.
            	// An empty field or "." alone moves nothing.
            	try {
            		// This parse only checks the input; its value is parsed again below.
            		Double.valueOf(input.toString());
            	} catch (NumberFormatException e) {
            		return;
            	}
            	double amount = variantInOrder.get(position).getAmount();
            	if((moveVariants.get(position).getAmount() + amount) >= (Double.valueOf(input.toString()))){
            		variantInOrder.get(position).setAmount((moveVariants.get(position).getAmount() + variantInOrder.get(position).getAmount())-Double.valueOf(input.toString()));
            		moveVariants.get(position).setAmount(Double.valueOf(input.toString()));
            		variantInOrder.get(position).save();
            		moveVariants.get(position).save();
            		initOrder();
                }else{
                	// The requested amount is more than the original and the split order hold
                	// together, so both amounts are left unchanged.
                	Toast.makeText(LoadOrderActivity.this, "Tolik kusů není v předchozím účtu", Toast.LENGTH_SHORT).show();
                }
            }
        }).show();		
	}

	

}
