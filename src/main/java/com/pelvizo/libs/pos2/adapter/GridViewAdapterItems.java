package com.pelvizo.libs.pos2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.pelvizo.libs.pos2.ImageLoader;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Products;

import java.util.ArrayList;

/**
 * RecyclerView grid of products and categories with stable ids. It reports clicks to an
 * OnTileClickListener and filters by name or ascii.
 */
public class GridViewAdapterItems extends RecyclerView.Adapter<GridViewAdapterItems.ViewHolder> implements Filterable  {

    private static final String TAG ="GridViewAdapterItems";
    /**
     * mProvider is the list on screen; mProviderOrig is the full list that filters search.
     */
    private ArrayList<Products> mProvider = new ArrayList<>();
    private ArrayList<Products> mProviderOrig = new ArrayList<>();
    public ImageLoader imageLoader;
    private Context mContext;
    OnTileClickListener onItemClickListner;
    /**
     * Provide a direct reference to each of the views within a data item
     * Used to cache the views within the item layout for fast access
     */
    public static class ViewHolder extends AbstractDraggableItemViewHolder {
        public ImageView imgItem;
        public TextView txtItem;
        public LinearLayout layout;

        public ImageView imageButton3;
        public LinearLayout mContainer;

        public ViewHolder(View v) {
            super(v);
            imgItem = (ImageView) v.findViewById(R.id.imageView);
            txtItem = (TextView) v.findViewById(R.id.category_name);
            layout = (LinearLayout) v.findViewById(R.id.container);
            mContainer = (LinearLayout) v.findViewById(R.id.container);

        }
    }

    public GridViewAdapterItems(ArrayList<Products> providerList,Context context) {
        mContext = context;
        imageLoader = new ImageLoader(context.getApplicationContext());
        mProviderOrig = providerList;
        mProvider = providerList;
        // Stable ids require getIds to be unique across all products in the list.
        setHasStableIds(true);
    }

    /**
     * clear() runs on the old lists before the fields are reassigned, unless the list passed is the
     * one already held: that list keeps its items.
     */
    public void swap(ArrayList<Products> providerData){
        if (providerData != mProviderOrig) {
            mProvider.clear();
            mProviderOrig.clear();
        }
        mProvider = providerData;
        mProviderOrig = providerData;
        notifyDataSetChanged();
        notifyItemRangeChanged(0,getItemCount());
    }

    public int getCount() {
        return mProvider.size();
    }

    @Override
    public long getItemId(int position) {
        return mProvider.get(position).getIds();
    }




    @Override
    public Filter getFilter() {
        return myFilter;
    }


    Filter myFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Products> tempList = new ArrayList<>();
            // constraint is the result from text you want to filter against.
            if(constraint != null && mProviderOrig !=null) {
                int length = mProviderOrig.size();
                int i = 0;
                while(i < length){
                    Products item = mProviderOrig.get(i);
                    if(item.getName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase())){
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
            // Only mProvider changes, so filtering again always starts from the full list.
            mProvider= (ArrayList<Products>) results.values;
            notifyDataSetChanged();

        }

    };

    // Create new views (invoked by the layout manager)
    @Override
    public GridViewAdapterItems.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_category, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Products item = mProvider.get(position);

       // setOnItemClickListner must be called before the first click, otherwise the listener field
       // is null.
       holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when this holder was last bound.
                onItemClickListner.OnItemClicked(false,position);
            }
        });

        if (!item.isCategory()) {
            // Long clicks are wired only for products; a holder bound to a category drops the listener.
            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onItemClickListner.OnItemClicked(true,position);
                    // Returning true consumes the long press, so releasing the touch fires no click.
                    return true;
                }
            });

        } else {
            holder.mContainer.setOnLongClickListener(null);
        }



        if(item.getShowImage()) {
            holder.layout.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
            imageLoader.DisplayImage(item.getImage(), holder.imgItem,300,180);
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txtItem.setTextColor(Color.parseColor("#333333"));
        }else{
            try{
                // A null color reaches the catch: white background with black text instead of
                // white text on the item color.
                holder.layout.getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);
                holder.imgItem.setVisibility(View.GONE);
                holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));
            }catch (NullPointerException ex){
                holder.layout.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
                holder.imgItem.setVisibility(View.GONE);
                holder.txtItem.setTextColor(Color.parseColor("#000000"));
            }

        }
        holder.txtItem.setText(item.getName());

    }

    // Return the size of your dataset (invoked by the layout manager)

    @Override
    public int getItemCount() {
        return mProvider.size();
    }
    /**
     * Callback for grid taps; isLongClick tells a long press from a plain click.
     */
    public interface OnTileClickListener{
        void OnItemClicked(boolean isLongClick, int position);
    }

    public void setOnItemClickListner(OnTileClickListener onItemClickListner) {

        this.onItemClickListner = onItemClickListner;
    }
}
