/*
 * Lists orders as rows showing time, invoice label and total, and narrows them with a text filter.
 * Two lists start as the same list passed in: origdata, which every search reads, and data, which
 * getCount, getItem and getView read. performFiltering builds a new list of matches on the
 * filter's worker thread. publishResults points data at that list and calls notifyDataSetChanged
 * so the list redraws. Filtering only reads origdata, so the caller's list is not altered by it.
 * Rows are recycled through a ViewHolder tag and restyled by order status on every bind.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvizo.libs.pos2.ImageLoader;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Orders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderListAdapter extends ArrayAdapter<Orders> implements Filterable {

	/**
	 * The list currently shown. Each filter result replaces this reference rather than changing
	 * the list's contents.
	 */
	ArrayList<Orders> data = new ArrayList<Orders>();
	 /**
	  * The full list that each search runs against, so changing or shortening the text can bring
	  * hidden rows back.
	  */
	 ArrayList<Orders> origdata = new ArrayList<Orders>();

	private LayoutInflater mInflater;
	public ImageLoader imageLoader;

	public OrderListAdapter(Context context, int resourceId, ArrayList<Orders> data) {
		super(context, resourceId, data);

		System.out.println("SETS!");

		this.origdata = data;
		this.data = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(context.getApplicationContext());

	}

	/**
	 * A single Filter instance, handed out by getFilter on every call.
	 */
	Filter myFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			ArrayList<Orders> tempList=new ArrayList<Orders>();
			// match the constraint against name, shop id and invoice id
			if(constraint != null && origdata!=null) {
				int length=origdata.size();
				int i=0;
				while(i<length){
					Orders item=origdata.get(i);

					// An order matches if the lower-cased constraint occurs in its lower-cased
					// name, in its shop id as text, or in its invoice id as text. For example,
					// "12" matches invoice 1205 and shop 312.
					if(item.getName().toLowerCase().contains(constraint.toString().toLowerCase())
					|| String.valueOf(item.getShopid()).contains(constraint.toString().toLowerCase())
					|| String.valueOf(item.getInvoiceId()).toLowerCase().contains(constraint.toString().toLowerCase()))
					{
						tempList.add(item);
					}

					i++;
				}

				// Values and count are filled only when a constraint is given and origdata exists.
				filterResults.values = tempList;
				filterResults.count = tempList.size();
				System.out.println("size of tempList" +tempList.size());
			}
			return filterResults;
		}

		@Override
		public void publishResults(CharSequence contraint, FilterResults results) {
			// The cast holds because performFiltering stores an ArrayList<Orders> in values.
			data = (ArrayList<Orders>) results.values;

			System.out.println("start publishResults" +data.size());
			notifyDataSetChanged();
		}
	};

	@Override
	public Filter getFilter() {
		return myFilter;
	}

	@Override
	public int getCount() {
		// The count comes from data, not from the superclass list, so only the filtered orders are
		// shown.
		return this.data.size();
	}

	/**
	 * The item comes from data as well, so a tapped row gives the order it shows.
	 */
	@Override
	public Orders getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses the recycled row when there is one. The holder is made only on first inflation,
		// so the fields below must be set again on every bind.
		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.listview_orderlist,
					 parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.date = (TextView) rowView.findViewById(R.id.date);
			viewHolder.total = (TextView) rowView.findViewById(R.id.total);
			viewHolder.shopid = (TextView) rowView.findViewById(R.id.shopid);
			viewHolder.listoforder = (LinearLayout) rowView.findViewById(R.id.listoforder);
			rowView.setTag(viewHolder);
		}

		// fill the data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		System.out.println("Position" + position);
		System.out.println("Positionname" + data.get(0).getDate_of_created());

		Orders order_item = data.get(position);

		// Shows the time of the last change, not of creation, as 24-hour hours and minutes, e.g.
		// 14:05.
		long yourmilliseconds = order_item.getDate_of_last_changed();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date resultdate = new Date(yourmilliseconds);
		holder.date.setText(sdf.format(resultdate));

		// Status 0 hides the row's content block. Statuses 3 and 4 grey out the text on a light
		// grey background, with different labels. Any other status gets a white background, black
		// text and a green total. The other branches set the block visible again, because a
		// recycled row may have been hidden by status 0.
		switch (order_item.getStatus()) {
			case 0:
				holder.listoforder.setVisibility(View.GONE);

			break;
			case 3:
				holder.shopid.setText(order_item.getInvoiceId()+" | "+order_item.getName());
				holder.listoforder.setBackgroundColor(Color.parseColor("#f5f5f5"));
				holder.date.setTextColor(Color.parseColor("#bdbdbd"));
				holder.total.setTextColor(Color.parseColor("#bdbdbd"));
				holder.shopid.setTextColor(Color.parseColor("#bdbdbd"));
				holder.listoforder.setVisibility(View.VISIBLE);
			break;
			case 4:
				holder.shopid.setText(order_item.getInvoiceId()+" | storno účet");
				holder.listoforder.setBackgroundColor(Color.parseColor("#f5f5f5"));
				holder.date.setTextColor(Color.parseColor("#bdbdbd"));
				holder.total.setTextColor(Color.parseColor("#bdbdbd"));
				holder.shopid.setTextColor(Color.parseColor("#bdbdbd"));
				holder.listoforder.setVisibility(View.VISIBLE);
				break;

			default:
				holder.shopid.setText(String.valueOf(order_item.getInvoiceId()));
				holder.listoforder.setBackgroundColor(Color.parseColor("#ffffff"));
				holder.date.setTextColor(Color.parseColor("#000000"));
				holder.total.setTextColor(Color.parseColor("#669900"));
				holder.shopid.setTextColor(Color.parseColor("#000000"));
				holder.listoforder.setVisibility(View.VISIBLE);
		}

		// Runs after the switch so this background overrides the one the status chose.
		if(order_item.getNeed_send_to_bo()){
			holder.listoforder.setBackgroundColor(Color.parseColor("#ffcdd2"));
		}

		// Two decimals in the default locale, then a space and the currency string resource. For
		// example, 123.456 becomes "123.46" followed by the currency text.
		holder.total.setText(String.format("%.2f",order_item.getCostTotal()) +" "+ getContext().getResources().getString(R.string.var_currency));

		return rowView;
	}

	static class ViewHolder {
		TextView date;
		TextView total;
		TextView shopid;
		LinearLayout listoforder;
	}
}
