/*
 * Binds each order to a recycled grid cell showing its name, total cost, employee full name and
 * the minutes since it was created. The list passed in is kept by reference, so getCount and
 * getView always reflect its current contents. Each cell stores its TextViews in a ViewHolder set
 * as the view tag, so findViewById runs only when a new cell is inflated.
 */
package com.pelvizo.libs.pos2.checks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Orders;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChecksGridAdapter  extends ArrayAdapter<Orders> {
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Layout inflated for every new cell.
     */
    int resourceId;

    /**
     * Replaced in the constructor by the caller's list, which is also the list given to
     * ArrayAdapter.
     */
    ArrayList<Orders> data = new ArrayList<Orders>();

    public ChecksGridAdapter(Context context, int resourceId, ArrayList<Orders> data) {

        super(context, resourceId, data);

        this.mContext = context;
        this.resourceId = resourceId;
        this.data = data;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return data.size();
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v = convertView;

        Orders check = data.get(position);

        if (v == null) {
            // attachToRoot is false because the GridView adds the returned view itself; parent is
            // passed only for its layout params.
            v = mInflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();

            holder.checkEmployeName = (TextView) v.findViewById(R.id.checkEmployeName);
            holder.checkTotal = (TextView) v.findViewById(R.id.checkTotal);

            holder.checkName = (TextView) v.findViewById(R.id.checkName);
            holder.checkStartTime = (TextView) v.findViewById(R.id.checkStartTime);
            v.setTag(holder);

        } else {
            // A recycled cell already carries the holder that setTag stored when it was inflated.
            holder = (ViewHolder) v.getTag();
        }

        Date now = new Date();
        // The value is subtracted from epoch milliseconds, so date_of_created must be in the same
        // unit. For example, 125000 ms gives toMinutes 2 after truncation, and the cell shows "2
        // min." with two spaces from the format and the suffix.
        long diff = now.getTime() -  check.getDate_of_created();

        String start_time = String.format("%d ",
                TimeUnit.MILLISECONDS.toMinutes(diff)
        );

        start_time += " min.";

        holder.checkTotal.setText(String.valueOf(check.getCostTotal()));
        holder.checkName.setText(String.valueOf(check.getName()));
        if (check.getEmployee() != null) {
            holder.checkEmployeName.setText(check.getEmployee().getFirstname() + " " + check.getEmployee().getSurname());
        } else {
            // Clearing is needed because a recycled cell may still show the previous order's
            // employee.
            holder.checkEmployeName.setText("");
        }
        holder.checkStartTime.setText(start_time);

        return v;
    }

    /**
     * Caches one cell's views so rebinding skips the lookups.
     */
    static class ViewHolder {
        TextView checkName;
        TextView checkTotal;
        TextView checkEmployeName;
        TextView checkStartTime;
    }
}
