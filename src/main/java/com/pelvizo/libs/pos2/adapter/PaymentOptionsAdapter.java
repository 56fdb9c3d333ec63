/*
 * Lists payment options by name and highlights one of them. selected holds the position of the
 * highlighted row; it is set at construction and is public, so callers can change it. getView
 * compares each position with it and picks the colours. Rows are recycled through a ViewHolder
 * tag, and the count and items come straight from data.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.PaymentOptions;

import java.util.ArrayList;

public class PaymentOptionsAdapter extends ArrayAdapter<PaymentOptions> {
	public ArrayList<PaymentOptions> data = new ArrayList<PaymentOptions>();
	/**
	 * A position, not an option id: when selected is 2, the third row is highlighted.
	 */
	public long selected = 0;

	private Context mContext;
	 private LayoutInflater mInflater;
	
	public PaymentOptionsAdapter(Context context, int resourceId, ArrayList<PaymentOptions> data, long selected) {
		super(context, resourceId, data);
		this.mContext = context;
		this.data = data;
		mInflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selected = selected;
	}


	@Override
	public int getCount() {
		// The count is read from data, which is the same list object passed to the superclass.
		return this.data.size();
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;

	    if (rowView == null) {
	      rowView = mInflater.inflate(R.layout.payment_options_list,
                 parent, false);
	      
	      ViewHolder viewHolder = new ViewHolder();
	      viewHolder.image = (ImageView) rowView.findViewById(R.id.payment_options_image);
	      viewHolder.text = (TextView) rowView.findViewById(R.id.payment_options_text);
		  viewHolder.payment_linear = (LinearLayout) rowView.findViewById(R.id.payment_linear);
	      rowView.setTag(viewHolder);
	    }
	    
	    // fill the data
	    ViewHolder holder = (ViewHolder) rowView.getTag();
			PaymentOptions app_item =  data.get(position);
		
		holder.text.setText(app_item.getName());
		
		// Both branches set the background and text colour, so a recycled row that was highlighted
		// loses the highlight when bound to another position.
		if(position == selected){
			holder.payment_linear.setBackgroundColor(Color.parseColor("#009688"));
			holder.text.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			holder.payment_linear.setBackgroundColor(Color.parseColor("#FFFFFF"));
			holder.text.setTextColor(Color.parseColor("#000000"));
		}


		return rowView;
	}
	 
	static class ViewHolder {

		ImageView image;
		TextView text;
		LinearLayout payment_linear;
	}
}
