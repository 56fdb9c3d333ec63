/*
 * Shows takings per tax rate. For each Taxes row it queries the ActiveAndroid database, once per
 * order in dataOrders, for that order's lines with the row's tax. It then sums their prices after
 * item and order discounts. The queries run on whatever thread calls getView, on every bind, and
 * the sum is shown above the tax's name.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import java.util.ArrayList;
import java.util.List;

public class RevenuesTaxesListAdapter extends ArrayAdapter<Taxes> {
     
     public ArrayList<Taxes> data = new ArrayList<Taxes>();
     public ArrayList<Orders> dataOrders = new ArrayList<Orders>();
     public String charAZ = "0";
     private Context mContext;
     private LayoutInflater mInflater;
     
     public RevenuesTaxesListAdapter(Context context, int texViewResourceId, ArrayList<Taxes> data, ArrayList<Orders> dataOrders) {
         super(context, texViewResourceId, data);

         this.mContext = context;
         this.data = data;

         this.dataOrders = dataOrders;
         this.mInflater = (LayoutInflater)context
     			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

     }
 
 
     @Override
     public int getCount() {
         return this.data.size();
     }
 
     @Override
     public long getItemId(int position) {
         return position;
     }
 
 
     @Override
     public View getView(int position, View convertView, ViewGroup parent) {
         
         View rowView = convertView;

	      if (convertView == null) {
		      rowView = mInflater.inflate(R.layout.listview_doubleline,
					   parent, false);
	        
	        ViewHolder viewHolder = new ViewHolder();
	          viewHolder.firstline = (TextView) rowView.findViewById(R.id.firstline);
	          viewHolder.secondline = (TextView) rowView.findViewById(R.id.secondline);
	        rowView.setTag(viewHolder);
	      }
	    
	    // fill the data
	    ViewHolder holder = (ViewHolder) rowView.getTag();
         Taxes app_item =  data.get(position);
         Double total = 0.0;

		 for (Orders cn : dataOrders) {

			 // The where clause is built by joining the order id and the tax value into the text.
			 // For example, order 17 and tax 15 give "order_id=17 AND tax=15".
			 List<VariantInOrder> vioDb = new Select()
					 .from(VariantInOrder.class)
					 .where("order_id=" + cn.getId() + " AND tax=" + app_item.getTax())
					 .execute();
			 for (VariantInOrder cn1 : vioDb) {
				 // The line price before discounts is unit price times amount.
				 Double price = cn1.getPrice() * cn1.getAmount();

				 // item discount, then order discount, both in percent
				 if (cn1.getDiscount() > 0) {
					 // The discounts are applied one after the other. For example, price 200 with
					 // a 10 % item discount becomes 180; a 5 % order discount then takes 5 % of
					 // 180, giving 171, not 5 % of the original 200.
					 double sale = price / 100;
					 sale *= cn1.getDiscount();
					 price = price - sale;
				 }
				 if (cn.getDiscount() > 0) {
					 double saleOrder = price / 100;
					 saleOrder *= cn.getDiscount();
					 price = price - saleOrder;
				 }
				 total = total + price;
			 }
		 }

         // The total is printed as a raw double with the currency string appended, so it is not
         // rounded. For example, 171.0 shows as "171.0" followed by the currency text.
         holder.firstline.setText(total +getContext().getResources().getString(R.string.var_currency));
         holder.secondline.setText(app_item.getName());
         
         return rowView;
     }
 
     static class ViewHolder {
         TextView firstline;
         TextView secondline;
     }
}
