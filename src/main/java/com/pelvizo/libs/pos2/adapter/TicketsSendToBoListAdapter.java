package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvizo.libs.pos2.models.Orders;

import java.util.ArrayList;

/**
 * The receipts waiting to be sent to the back office. SendTicketsToBO names the type but shows no list.
 */
public class TicketsSendToBoListAdapter extends ArrayAdapter<Orders> {

	public TicketsSendToBoListAdapter(Context context, int resourceId, ArrayList<Orders> data) {
		super(context, resourceId, data);
	}
}
