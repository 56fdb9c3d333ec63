/*
 * Shows order lines with count, name, note, total price and a discount field. Every getView call
 * inflates a new row from the constructor's layout and fills it from the item returned by
 * ArrayAdapter's getItem.
 */
package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import java.util.ArrayList;

public class ItemInOrderAdapter extends ArrayAdapter<VariantInOrder> {

    ArrayList<VariantInOrder> data = new ArrayList<>();

    private Context mContext;
    private LayoutInflater mInflater;
    int resourceId;

    @Override
    public long getItemId(int position) {
        // Position-based id.
        return position;
    }

    public ItemInOrderAdapter(Context context, int resource, ArrayList<VariantInOrder> objects) {
        super(context, resource, objects);
        mContext = context;
        resourceId = resource;
        data = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        VariantInOrder item = getItem(position);
        ViewHolder holder;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(resourceId, parent, false);

        holder = new ViewHolder();
        holder.iiiCount = (TextView) view.findViewById(R.id.iiiCount);
        holder.iiiName = (TextView) view.findViewById(R.id.iiiName);
        holder.iiiPrice = (TextView) view.findViewById(R.id.iiiPrice);
        holder.iiiDiscount = (TextView) view.findViewById(R.id.textsale);
        holder.iiiNote = (TextView) view.findViewById(R.id.textnote);
        view.setTag(holder);

        // The total is unit price times amount. For example, 3 × 12.5 gives 37.5, shown as 37.50
        // in the default locale's format.
        double price = item.getPrice() * item.getAmount();

        holder.iiiCount.setText(String.valueOf(item.getAmount()));
        // A missing or empty product name shows the quick sale label, as the sale screen's list does.
        holder.iiiName.setText(item.getProductName() == null || item.getProductName().isEmpty() ? "Rychlý prodej" : item.getProductName());
        // A null note leaves the text empty. The note field's visibility is never changed here.
        holder.iiiNote.setText(item.getNote());
        holder.iiiPrice.setText(String.format("%.2f", price) +" "+getContext().getResources().getString(R.string.var_currency));
        // Only a positive discount makes the field visible, as a fixed label, the value and a
        // percent sign. Because each row is new, other rows keep the layout's own visibility.
        if (item.getDiscount() > 0) {
            holder.iiiDiscount.setVisibility(View.VISIBLE);
            holder.iiiDiscount.setText("Sleva: "+String.valueOf(item.getDiscount()) + " %");
        }

        return view;
    }

    static class ViewHolder {
        TextView iiiCount, iiiName, iiiDiscount, iiiNote, iiiPrice;

    }
}
