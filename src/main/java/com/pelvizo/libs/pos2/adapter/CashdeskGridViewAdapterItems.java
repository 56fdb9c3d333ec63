/*
 * Backs a grid of categories and products, inflating one of two layouts per item and filtering by
 * name or ascii text. The constructor's list stays in origdata as the full set, while data holds
 * what is shown. The Filter searches origdata on its worker thread, then swaps data on the UI
 * thread and notifies the grid. getCount, getItem, getItemViewType and getView all read data, so
 * every position the grid asks about refers to the current filtered list. Items with an image have
 * it fetched asynchronously by Picasso.
 */
package com.pelvizo.libs.pos2.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvizo.libs.pos2.ImageLoader;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Products;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CashdeskGridViewAdapterItems extends ArrayAdapter<Products> implements Filterable {

    private Context mContext;
    private LayoutInflater mInflater;
    public ImageLoader imageLoader;
    Activity activity;
    int resourceId;
    int resourceIdWi;
    String language;
    Boolean submenu;

    /**
     * Full unfiltered list. The filter always searches it, so a query that narrows or widens the
     * results starts from every item.
     */
    ArrayList<Products> origdata = new ArrayList<Products>();
    /**
     * Items currently shown. It starts as the same list object as origdata and is replaced by a
     * new list after each filter pass.
     */
    ArrayList<Products> data = new ArrayList<Products>();

    public CashdeskGridViewAdapterItems(Context context, int layoutResourceID, int layoutResourceIDWi, ArrayList<Products> listProduct) {
        super(context, layoutResourceID, listProduct);
        mContext = context;
        this.resourceId = layoutResourceID;
        this.resourceIdWi = layoutResourceIDWi;
        // Both fields point at the caller's list. Until a filter runs, changes the caller makes to
        // that list appear in the grid after notifyDataSetChanged.
        origdata = listProduct;
        data = listProduct;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context.getApplicationContext());
    }


    /**
     * Overrides the ArrayAdapter count so the grid sizes itself by the filtered list rather than
     * the list handed to super.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * The id is just the position, so it changes whenever filtering moves an item.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The item comes from data as well, so a position of the filtered grid gives the item it shows.
     */
    @Override
    public Products getItem(int position) {
        return data.get(position);
    }

    /**
     * Two view types, one per layout: products without an image take resourceIdWi, categories and
     * products with an image take resourceId. The grid recycles a view only for its own type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the layout choice in getView: 0 means resourceId, 1 means resourceIdWi. For
        // example, a product with showImage false gets 1 and is only handed views inflated from
        // resourceIdWi.
        return data.get(position).isCategory() || data.get(position).getShowImage() ? 0 : 1;
    }


    @Override
    public Filter getFilter() {
        return myFilter;
    }


    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's background thread, so it only builds a new list and never
            // touches data.
            FilterResults filterResults = new FilterResults();
            ArrayList<Products> tempList = new ArrayList<>();
            // constraint is the result from text you want to filter against.
            if (constraint != null && origdata != null) {
                int length = origdata.size();
                int i = 0;
                while (i < length) {
                    Products item = origdata.get(i);
                    // Case-insensitive substring match on either the name or the ascii text. For
                    // example, the query "Tea" matches an item named "Iced tea".
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        //adding the element to filtered list
                        tempList.add(item);
                    }
                    i++;
                }
                //following two lines is very important
                //as publish result can only take FilterResults objects
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Runs on the UI thread. Replacing the reference instead of editing origdata keeps the
            // full list for the next query.
            data = (ArrayList<Products>) results.values;
            notifyDataSetChanged();
        }

    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Products item = data.get(position);

        // Picks the layout the same way getItemViewType does, so a recycled convertView always
        // comes from the matching layout and its tag holds a ViewHolder built for that layout.
        if (!item.isCategory()) {
            if (item.getShowImage()) {
                if (convertView == null) {
                    try {
                        convertView = mInflater.inflate(resourceId, parent, false);
                    }
                    catch (Resources.NotFoundException ex){
                        Log.e("CashdeskGridView",ex.toString());
                    }
                    holder = new ViewHolder();
                    holder.imgItem = (ImageView) convertView.findViewById(R.id.imageView);
                    holder.txtItem = (TextView) convertView.findViewById(R.id.category_name);
                    holder.layout = (FrameLayout) convertView.findViewById(R.id.itembox);
                    holder.textWrapper = (LinearLayout) convertView.findViewById(R.id.textWrapper);
                    // Keeping the holder in the tag lets a recycled view skip the findViewById
                    // lookups.
                    convertView.setTag(holder);
                } else {
                    holder = (CashdeskGridViewAdapterItems.ViewHolder) convertView.getTag();
                }

            } else {
                if (convertView == null) {
                    convertView = mInflater.inflate(resourceIdWi, parent, false);
                    holder = new ViewHolder();
                    holder.imgItem = (ImageView) convertView.findViewById(R.id.imageView);
                    holder.txtItem = (TextView) convertView.findViewById(R.id.category_name);
                    holder.layout = (FrameLayout) convertView.findViewById(R.id.itembox);
                    holder.textWrapper = (LinearLayout) convertView.findViewById(R.id.textWrapper);
                    convertView.setTag(holder);
                } else {
                    holder = (CashdeskGridViewAdapterItems.ViewHolder) convertView.getTag();
                }
            }
        } else {
            // Category views take textWrapper too, as a product may later be drawn in this view.
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, parent, false);
                holder = new ViewHolder();
                holder.imgItem = (ImageView) convertView.findViewById(R.id.imageView);
                holder.txtItem = (TextView) convertView.findViewById(R.id.category_name);
                holder.layout = (FrameLayout) convertView.findViewById(R.id.itembox);
                holder.textWrapper = (LinearLayout) convertView.findViewById(R.id.textWrapper);
                convertView.setTag(holder);
            } else {
                holder = (CashdeskGridViewAdapterItems.ViewHolder) convertView.getTag();
            }
        }

        if (item.isCategory()) {
            holder.imgItem.setVisibility(View.GONE);
        } else {
            try {
                // Color.parseColor throws NullPointerException for a null color string, which
                // sends products with no color to the accent color below.
                holder.textWrapper.setBackgroundColor(Color.parseColor(item.getColor()));
            } catch (NullPointerException ex) {
                // Context.getColor exists only from API 23 (M); older releases read the color
                // through Resources.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.textWrapper.setBackgroundColor(mContext.getColor(R.color.accent));
                } else {
                    holder.textWrapper.setBackgroundColor(mContext.getResources().getColor(R.color.accent));
                }
            }
            holder.imgItem.setVisibility(View.VISIBLE);
        }

        holder.imgItem.setVisibility(View.GONE);


        // Items with an image get a white background, and categories among them get dark text,
        // before Picasso loads the image into imgItem.
        if (item.getShowImage()) {
            // In SRC mode the filter color replaces the background drawable's own pixels, giving
            // plain white.
            holder.layout.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
            holder.imgItem.setVisibility(View.VISIBLE);
            if (item.isCategory()) {
                holder.txtItem.setTextColor(Color.parseColor("#333333"));
            }


            // fit() waits until the ImageView is measured, and centerCrop fills it by cropping the
            // overflow. The load finishes asynchronously after getView returns.
            Picasso.with(mContext)
                    .load(item.getImage())
                    .fit()
                    .centerCrop()
                    .into(holder.imgItem);

        } else {
            // Without an image the whole layout takes the item's color when one is set. If the
            // color is null, a recycled view keeps the background it already had.
            if (item.getColor() != null) {
                holder.layout.setBackgroundColor(Color.parseColor(item.getColor()));
            }
            holder.imgItem.setVisibility(View.GONE);
        }
        holder.txtItem.setText(item.getName());


        return convertView;
    }

    /**
     * textWrapper is null for layouts without one (grid_categories).
     */
    static class ViewHolder {
        LinearLayout textWrapper;
        ImageView imgItem;
        TextView txtItem;
        FrameLayout layout;

    }

}
