/*
 * Renders order lines as rows showing count, name, total price, note, discount and, for scaleable
 * products, a per-unit price line. Each getView call inflates a new row from the constructor's
 * layout and fills it from the item at that position, read through ArrayAdapter's getItem. A
 * listener for editing a line and for key events can be stored through setOnItemClickListner.
 */
package com.pelvizo.libs.pos2.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvizo.libs.pos2.ImageLoader;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import java.util.ArrayList;

public class InvoiceListAdapter extends ArrayAdapter<VariantInOrder> {

    ArrayList<VariantInOrder> data = new ArrayList<>();

    Context mContext;
    private LayoutInflater mInflater;
    public ImageLoader imageLoader;
    Activity activity;
    int resourceId;
    OnLineEditListener onItemClickListner;

    @Override
    public long getItemId(int position) {
        // Position-based id.
        return position;
    }

    public InvoiceListAdapter(Context context, int resource, ArrayList<VariantInOrder> objects) {
        super(context, resource, objects);
        mContext = context;
        resourceId = resource;
        data = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final VariantInOrder item = getItem(position);
        ViewHolder holder;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused. Views set in only one
        // branch, such as the discount, therefore start from the layout's own state rather than
        // from a previous line's.
        view = layoutInflater.inflate(resourceId, parent, false);

        holder = new ViewHolder();
        holder.iiiCount = (TextView) view.findViewById(R.id.iiiCount);
        holder.iiiName = (TextView) view.findViewById(R.id.iiiName);
        holder.iiiPrice = (TextView) view.findViewById(R.id.iiiPrice);
        holder.iiiDiscount = (TextView) view.findViewById(R.id.textsale);
        holder.iiiNote = (TextView) view.findViewById(R.id.textnote);
        holder.iiiWeight = (TextView) view.findViewById(R.id.textweight);
        holder.swipe = (LinearLayout) view.findViewById(R.id.swipe);
        view.setTag(holder);

        // The line total is unit price times amount. For example, 24.5 × 2 gives 49.0, shown as
        // 49.00 below. The discount does not enter this figure.
        final double price = item.getPrice() * item.getAmount();

        holder.iiiCount.setText(String.valueOf(item.getAmount()));
        // A null or empty product name shows the quick sale label.
        if (item.getProductName() == null || item.getProductName().isEmpty()) {
            holder.iiiName.setText("Rychlý prodej");

        } else {

            holder.iiiName.setText(item.getProductName());

        }

        if (item.getVariant() != null) {
            // Scaleable products show the amount with the product's unit. Lines with no variant or
            // with a non-scaleable product hide the weight line.
            if (item.getVariant().getProduct().isScaleable()) {
                holder.iiiCount.setText(String.valueOf(item.getAmount()) + " " + item.getVariant().getProduct().getUnit());

                // The per-unit line appears only when the variant's price is not exactly 1. It
                // then shows the line's price, the currency and the unit.
                if (item.getVariant().getPrice() != 1) {
                    holder.iiiWeight.setVisibility(View.VISIBLE);
                    holder.iiiWeight.setText(item.getPrice() + " " +
                            getContext().getResources().getString(R.string.var_currency) +
                            "/" +
                            item.getVariant().getProduct().getUnit());
                } else {
                    holder.iiiWeight.setVisibility(View.GONE);
                }
            } else {
                holder.iiiWeight.setVisibility(View.GONE);
            }
        } else {
            holder.iiiWeight.setVisibility(View.GONE);
        }
        if (item.getNote() != null && !item.getNote().isEmpty() ) {
            holder.iiiNote.setVisibility(View.VISIBLE);
            holder.iiiNote.setText(item.getNote());
        } else {
            holder.iiiNote.setVisibility(View.GONE);
        }

        // Formatting uses the default locale, so the decimal separator follows the device
        // settings, for example 49.00 or 49,00.
        String textprice = String.format("%.2f", price);

        holder.iiiPrice.setText(textprice +" "+getContext().getResources().getString(R.string.var_currency));
        // The discount field is shown only for a positive discount, as the reason, the value and a
        // percent sign.
        if (item.getDiscount() > 0) {
            holder.iiiDiscount.setVisibility(View.VISIBLE);
            holder.iiiDiscount.setText(item.getDiscountReason() +" "+String.valueOf(item.getDiscount()) + " %");
        }
        return view;
    }

    static class ViewHolder {
        TextView iiiCount;
        LinearLayout swipe;
        TextView iiiName;
        TextView iiiDiscount;
        TextView iiiNote;
        TextView iiiPrice;
        TextView iiiWeight;

    }

    /**
     * Callbacks for editing a single order line and for passing on key events.
     */
    public interface OnLineEditListener {
        void editAVariantInCart(VariantInOrder item);
        boolean dispatchKeyEvent(KeyEvent event);
    }

    /**
     * Stores the listener.
     */
    public void setOnItemClickListner(OnLineEditListener onItemClickListner) {

        this.onItemClickListner = onItemClickListner;
    }
}
