/*
 * Shows order lines so an order can be split. Each row reads the item at its position from data
 * and the item at the same position from moveData. It shows the product name, the line total, the
 * amount still in the original cart and the amount moved to the new cart. Taps on either amount
 * are passed by position to the OnSplitClickListener given through setOnItemClickListner, which
 * must be set before any row is tapped.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import java.util.ArrayList;

public class OrderSplitAdapter extends ArrayAdapter<VariantInOrder> {
     int resourceId;
     ArrayList<VariantInOrder> data = new ArrayList<VariantInOrder>();
     ArrayList<VariantInOrder> moveData = new ArrayList<VariantInOrder>();
     private Context mContext;
     OnSplitClickListener onItemClickListner;

     public OrderSplitAdapter(Context context, int layoutResourceId, ArrayList<VariantInOrder> data, ArrayList<VariantInOrder> movedata) {
         super(context, layoutResourceId, data);
         mContext = context;
         this.resourceId = layoutResourceId;
         this.data = data;
         this.moveData = movedata;
     }
 
     @Override
     public long getItemId(int position) {
         return position;
     }
 
 
     @Override
     public View getView(final int position, View convertView, ViewGroup parent) {

	     VariantInOrder itm = getItem(position);
	     // moveData is indexed with the same position, so it needs at least as many entries as
	     // data, in matching order.
	     VariantInOrder itmcart = moveData.get(position);

         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         // A new row is inflated on every call, so the click listeners below are attached fresh
         // with this row's position each time.
         View rowView = inflater.inflate(resourceId, parent, false);

         ViewHolder viewHolder = new ViewHolder();
         viewHolder.firstline = (TextView) rowView.findViewById(R.id.firstline);
         viewHolder.secondline = (TextView) rowView.findViewById(R.id.secondline);
         viewHolder.inCart = (TextView) rowView.findViewById(R.id.inCart);
         viewHolder.toNewCart = (TextView) rowView.findViewById(R.id.toNewCart);

         viewHolder.inCart.setText(String.valueOf(itm.getAmount()));
         viewHolder.toNewCart.setText(String.valueOf(itmcart.getAmount()));

	     Log.e("test", itm.getProductName());

         viewHolder.firstline.setText(itm.getProductName());
         // The line total is unit price times amount. For example, price 45 and amount 3 shows
         // "Celkem: 135" plus the suffix.
         viewHolder.secondline.setText("Celkem: "+itm.getPrice() * itm.getAmount() +" Kč");

		viewHolder.inCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is final, so each listener reports the row it was bound for.
				onItemClickListner.OnInCartClicked(position);
			}
		});

		 viewHolder.toNewCart.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 onItemClickListner.OnToNewCartClicked(position);
			 }
		 });
	     
	     return rowView;
     }

	public void setOnItemClickListner(OnSplitClickListener onItemClickListner){
		this.onItemClickListner=onItemClickListner;
	}

	 /**
	  * The position passed to both callbacks indexes data and moveData for the tapped row.
	  */
	 public interface OnSplitClickListener{
		 public void OnInCartClicked(int position);
		 public void OnToNewCartClicked(int position);
	 }

     static class ViewHolder {
         TextView firstline;
         TextView secondline;
         TextView inCart;
         TextView toNewCart;
     }
}
