/*
 * Lists configured printers with their printer name, device name and assignment. Rows are recycled
 * through a ViewHolder tag. Each bind sets the names, then sets the warning icon and the width
 * share of the assignment text from the printer's active flag, then maps the numeric assignment
 * code to a fixed label. Every one of these fields is written on each bind, so recycled rows show
 * no leftovers.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvizo.libs.pos2.ImageLoader;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Printers;

import java.util.ArrayList;

public class PrinterListAdapter extends ArrayAdapter<Printers> {

	/**
	 * The same list object passed to the superclass; getCount and getView read it directly.
	 */
	ArrayList<Printers> data = new ArrayList<Printers>();

	private LayoutInflater mInflater;
	public ImageLoader imageLoader;

	public PrinterListAdapter(Context context, int resourceId, ArrayList<Printers> data) {
		super(context, resourceId, data);
		this.data = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(context.getApplicationContext());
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

		if (rowView == null) {
			// The row layout is fixed here, so the resourceId given to the constructor only
			// reaches the superclass.
			rowView = mInflater.inflate(R.layout.list_at,
					 parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.printer_name = (TextView) rowView.findViewById(R.id.printer_name);
			viewHolder.device_name = (TextView) rowView.findViewById(R.id.device_name);
			viewHolder.clip_to = (TextView) rowView.findViewById(R.id.clip_to);
			viewHolder.warning = (ImageView) rowView.findViewById(R.id.warning);

			rowView.setTag(viewHolder);
		}

		// fill the data
		ViewHolder holder = (ViewHolder) rowView.getTag();

			Printers item = data.get(position);

			holder.printer_name.setText(item.getPrinter_name());
			holder.device_name.setText(item.getDevice_name());

		// For active printers the warning icon is hidden. clip_to gets zero width and weight 4 so
		// it takes over the freed space. Inactive rows get the inflated layout back (weight 3 and
		// the icon), as a recycled row may have shown an active printer.
		if(item.isActive()){
			holder.warning.setVisibility(View.GONE);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
			p.weight = 4;
			holder.clip_to.setLayoutParams(p);
		}else{
			holder.warning.setVisibility(View.VISIBLE);
			holder.clip_to.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
		}

		 // Codes 1, 2 and 3 each get their own fixed label. Any other value, including 0 or a
		 // negative number, falls to the default label.
		 switch (item.getClip_to()){
			 case 1:
				 holder.clip_to.setText("Tisk účtenek");
				 break;
			 case 2:
				 holder.clip_to.setText("Tisk bonů do kuchyně");
				 break;
			 case 3:
				 holder.clip_to.setText("Tisk bonů na bar");
				 break;

			 default:
				 holder.clip_to.setText("Nepřiřazeno");
		 }

		return rowView;
	}

	static class ViewHolder {
		TextView printer_name;
		TextView device_name;
		TextView clip_to;
		ImageView warning;
	}
}
