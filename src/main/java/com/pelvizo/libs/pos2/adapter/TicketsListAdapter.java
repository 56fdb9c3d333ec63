package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Orders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Saved orders, one row each: name, total and time of the last change, and a check box that
 * selects the order for merging or splitting. The check box reports to the listener and keeps the
 * choice in Orders.selected; a tap elsewhere on the row reaches the ListView's own listener.
 */
public class TicketsListAdapter extends ArrayAdapter<Orders> {

    int resourceId;
    private Context mContext;
    OnTicketCheckedListener onItemClickListner;

    public TicketsListAdapter(Context context, int layoutResourceId, ArrayList<Orders> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        this.resourceId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Orders item = getItem(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(resourceId, parent, false);

        TextView firstline = (TextView) rowView.findViewById(R.id.firstline);
        TextView secondline = (TextView) rowView.findViewById(R.id.secondline);
        final CheckBox check = (CheckBox) rowView.findViewById(R.id.check);

        firstline.setText(item.getName());
        secondline.setText(String.format("%.2f", item.getCostTotal()) + " "
                + mContext.getResources().getString(R.string.var_currency) + " | "
                + new SimpleDateFormat("HH:mm").format(new Date(item.getDate_of_last_changed())));
        check.setChecked(item.getSelected() != null && item.getSelected());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(check.isChecked());
                item.save();
                onItemClickListner.OnItemClicked(item, check.isChecked());
            }
        });

        return rowView;
    }

    public void setOnItemClickListner(OnTicketCheckedListener onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    public interface OnTicketCheckedListener {
        void OnItemClicked(Orders item, boolean checked);
    }
}
