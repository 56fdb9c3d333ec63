/*
 * Shows customers as rows with full name, postcode and avatar, and filters them by their ascii
 * text. The constructor's list is kept as origdata and is also shown as data. The Filter builds a
 * new matching list from origdata on its worker thread, and publishResults swaps data and notifies
 * the list. getCount, getItem and getView all read data, so positions refer to the filtered list.
 * Each filter step prints a debug line to standard output.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Customers;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CustomersListAdapter extends ArrayAdapter<Customers> implements Filterable {

    /**
     * Both lists are public, so outside code can reach the full set and the shown set directly.
     */
    public ArrayList<Customers> origdata = new ArrayList<>();
    public ArrayList<Customers> data = new ArrayList<>();
    public String charAZ="0";

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * origdata, data and the ArrayAdapter's own storage all start from the caller's list.
     */
    public CustomersListAdapter(Context context, int layoutResourceID, ArrayList<Customers> data) {
        super(context, layoutResourceID, data);
        mContext = context;
        this.origdata = data;
        this.data = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public Filter getFilter() {
        System.out.println("start getFilter");

        return myFilter;
    }

    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Customers> tempList = new ArrayList<>();
            // constraint is the result from text you want to filter against.
            if(constraint != null && origdata !=null) {
                int length = origdata.size();
                int i = 0;
                while(i < length){
                    Customers item = origdata.get(i);
                    // Matches only the ascii text, case-insensitively. The full name is not
                    // searched, so a query must occur in getAscii's value.
                    if(item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())){
                        //adding the element to filtered list
                        tempList.add(item);
                    }
                    i++;
                }
                //following two lines is very important
                //as publish result can only take FilterResults objects
                filterResults.values = tempList;
                filterResults.count = tempList.size();
                System.out.println("size of tempList"+tempList.size());
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            System.out.println("start publishResults"+contraint);

            // Replacing the reference rather than editing origdata keeps every customer available
            // for the next query.
            data=(ArrayList<Customers>) results.values;
            notifyDataSetChanged();


        }

    };



    public int getCount() {
        return data.size();
    }

    /**
     * The item comes from data as well, so a position of the filtered list gives the customer shown.
     */
    @Override
    public Customers getItem(int position) {
        return data.get(position);
    }

    /**
     * Position-based id, so it changes when filtering moves a customer.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Rows are recycled: only a new row is inflated and looked up, and its holder is kept in
        // the tag for reuse.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.customer_list, parent, false);
            holder = new ViewHolder();
            holder.fullname = (TextView) convertView.findViewById(R.id.fullname);
            holder.avatar = (CircularImageView) convertView.findViewById(R.id.avatar);
            holder.postcode = (TextView) convertView.findViewById(R.id.postcode);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        final Customers item = data.get(position);

        // Name and postcode are set on every call, so a recycled row shows nothing of its previous
        // customer's text.
        holder.fullname.setText(item.getFullName());
        holder.postcode.setText(item.getPostcode());

        // Picasso throws IllegalArgumentException for an empty path. The catch then shows the person
        // icon, cancelling what a recycled row still loads for its previous customer.
        try {
            Picasso.with(mContext).load(item.getAvatar()).placeholder(R.drawable.ic_person_black_24dp)   // optional
                    .error(R.drawable.ic_person_black_24dp)      // optional
                    .into(holder.avatar);
        } catch (IllegalArgumentException ex) {
            Picasso.with(mContext).load((String) null).placeholder(R.drawable.ic_person_black_24dp).into(holder.avatar);
        }


        return convertView;
    }

    static class ViewHolder{
        TextView fullname;
        CircularImageView avatar;
        TextView postcode;
    }




}
