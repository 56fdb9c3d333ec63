/*
 * Shows takings per payment option. Each row sums the cost totals of the orders in dataOrders paid
 * with that option, and shows the sum above the option's name. The whole order list is scanned on
 * every bind, so the work grows with rows times orders. Rows are recycled through a ViewHolder
 * tag.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.PaymentOptions;

import java.util.ArrayList;

public class RevenuesPaymentsListAdapter extends ArrayAdapter<PaymentOptions> {
     
     public ArrayList<PaymentOptions> data = new ArrayList<PaymentOptions>();
     public ArrayList<Orders> dataOrders = new ArrayList<Orders>();
     public String charAZ = "0";
     private Context mContext;
     private LayoutInflater mInflater;
     
     public RevenuesPaymentsListAdapter(Context context, int texViewResourceId, ArrayList<PaymentOptions> data, ArrayList<Orders> dataOrders) {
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

	      // The null check is on convertView, so only a newly inflated row gets a new holder; a
	      // recycled row keeps the one it already has.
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
         PaymentOptions app_item =  data.get(position);
		 Double total = 0.0;
		 for (Orders cn : dataOrders) {
			 // == compares references, so an order counts only if its payment option is this very
			 // PaymentOptions object. An equal but separately loaded instance is not summed.
			 if(cn.getPayment_option() == app_item) {
				total = total + cn.getCostTotal();
			 }
		 }

         // Two decimals in the default locale, with the currency string appended without a space.
         // For example, a total of 250.5 shows "250.50" followed by the currency text.
         holder.firstline.setText(String.format("%.2f",total)+ getContext().getResources().getString(R.string.var_currency));
         holder.secondline.setText(app_item.getName());
         
         return rowView;
     }
 
     static class ViewHolder {
         TextView firstline;
         TextView secondline;
     }
}
