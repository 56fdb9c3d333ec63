/*
 * Shows each Report as a list row with the report's name on the first line and its collected
 * amount, as text, on the second. The constructor stores the context and the row layout id.
 * getView inflates that layout for the item at the position and fills it. getItemId reports the
 * position itself as the id.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Report;

import java.util.ArrayList;

public class ListViewAdapterSales extends ArrayAdapter<Report> {
     int resourceId;
     ArrayList<Report> data = new ArrayList<Report>();
     private Context mContext;
     private LayoutInflater mInflater;
      
     public ListViewAdapterSales(Context context, int layoutResourceId, ArrayList<Report> data) {
         super(context, layoutResourceId, data);
         mContext = context;
         this.resourceId = layoutResourceId;
         this.data = data;
         mInflater = (LayoutInflater)context
                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     }
 
     @Override
     public long getItemId(int position) {
         // Ids are plain positions, so a row's id changes whenever the backing list is reordered
         // or resized.
         return position;
     }
 
 
     @Override
     public View getView(final int position, View convertView, ViewGroup parent) {

	     Report itm = getItem(position);

         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         // convertView is ignored, so every call inflates a fresh row from the layout id given to
         // the constructor instead of reusing one that scrolled away.
         View rowView = inflater.inflate(resourceId, parent, false);
    
         ViewHolder viewHolder = new ViewHolder();
         viewHolder.title = (TextView) rowView.findViewById(R.id.firstline);
         viewHolder.value = (TextView) rowView.findViewById(R.id.secondline);
         rowView.setTag(viewHolder);

         viewHolder.title.setText(itm.getName());
         // The collected amount is turned into its string form before display.
         viewHolder.value.setText(String.valueOf(itm.getCollected()));

	     return rowView;
     }
 
     static class ViewHolder {
         TextView title;
         TextView value;
     }
}
