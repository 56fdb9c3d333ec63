/*
 * Shows products as RecyclerView tiles that can be reordered by dragging a handle and narrowed by
 * a text filter on the name or ascii fields. mProvider is the list on screen and mProviderOrig is
 * the full list. The filter builds mProvider anew from mProviderOrig. onMoveItem reorders
 * mProvider, mirrors the move into mProviderOrig when the two lists differ, and then saves every
 * product's ordinal_number as its index in the full list. Stable ids come from product ids, as the
 * drag library requires. A tile's look depends on whether its image value is an http URL or a
 * colour string.
 */
package com.pelvizo.libs.pos2.demo_d_on_longpress;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.pelvizo.libs.pos2.ImageLoader;
import com.pelvizo.libs.pos2.R;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.utils.DrawableUtils;
import com.pelvizo.libs.pos2.utils.ViewUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDraggableItemAdapter extends RecyclerView.Adapter<MyDraggableItemAdapter.MyViewHolder>
        implements Filterable, DraggableItemAdapter<MyDraggableItemAdapter.MyViewHolder> {

    /**
     * The list on screen; publishResults replaces it wholesale.
     */
    private ArrayList<Products> mProvider = new ArrayList<>();
    /**
     * The full list; filtering always reads from here, and saved ordinals follow its order.
     */
    private ArrayList<Products> mProviderOrig = new ArrayList<>();
    private static final String TAG = "MyDraggableItemAdapter";
    private Context mContext;
    /**
     * Loads URL images into tiles and is built on the application context.
     */
    public ImageLoader imageLoader;

    public MyDraggableItemAdapter(ArrayList<Products> dataProvider, Context context) {
        mContext       = context;

        this.imageLoader = new ImageLoader(context.getApplicationContext());

        mProvider    = dataProvider;
        // Both fields start as the same list object. Moves reorder it in place; while a filter has
        // replaced mProvider, a move is made in mProviderOrig too.
        mProviderOrig = dataProvider;

        // DraggableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        // Nutnost k nastavení is true, pak override getitemid
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v                  = inflater.inflate(R.layout.grid_category, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Products item = mProvider.get(position);
        // matches() decides the branch below: a value starting with "http" is treated as an image
        // URL, and anything else as a colour string for Color.parseColor, such as "#FF8800".
        final Pattern pattern = Pattern.compile("^http.*");
        final Matcher m = pattern.matcher(item.getImage());
        m.find();

            // Detekce jestli to je tablet nebo mobil

            if (mContext.getResources().getBoolean(R.bool.is_phone)) {

                // On phones, only plain products (neither category nor back tile) get the +1 icon:
                // black on URL tiles, which get a white background below, and white on coloured
                // tiles.
                if (!item.isCategory() && !item.isback()) {
                    holder.imageButton3.setVisibility(View.VISIBLE);

                    if (m.matches()) {
                        holder.imageButton3.setImageResource(R.drawable.ic_exposure_plus_1_black_36dp);
                    } else {
                        holder.imageButton3.setImageResource(R.drawable.ic_exposure_plus_1_white_36dp);
                    }
                } else {
                    holder.imageButton3.setVisibility(View.GONE);
                }
            }

            if (m.matches()) {
                // SRC mode replaces the background's pixels with the colour: white behind the
                // image, with dark text.
                holder.layout.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC);
                this.imageLoader.DisplayImage(item.getImage(), holder.imgItem, 300, 180);
                holder.imgItem.setVisibility(View.VISIBLE);
                holder.txtItem.setTextColor(Color.parseColor("#333333"));
            } else {
                // A non-URL value must parse as a colour, or Color.parseColor throws
                // IllegalArgumentException.
                holder.layout.getBackground().setColorFilter(Color.parseColor(item.getImage()), PorterDuff.Mode.SRC);
                holder.imgItem.setVisibility(View.GONE);
                holder.txtItem.setTextColor(Color.parseColor("#FFFFFF"));

            }

            holder.txtItem.setText(item.getName());

        // clear the foreground state of the container when its drag state was updated
        final int dragState = holder.getDragStateFlags();

        // The container's foreground drawable state is cleared only when the drag state changed
        // and the item is the active one, so no pressed look stays after a drag.
        if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0)) {
            if (((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0)) {
                // updated
                DrawableUtils.clearState(holder.mContainer.getForeground());
            }
        }
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        if (fromPosition == toPosition) {
            return;
        }

        // Remove followed by insert shifts the items in between: moving 1 to 3 in [A,B,C,D,E]
        // gives [A,C,D,B,E].
        final Products item = mProvider.remove(fromPosition);

        mProvider.add(toPosition, item);
        if (mProvider != mProviderOrig) {
            // Filtered: the item goes before its new successor (or after its predecessor) in the full list.
            mProviderOrig.remove(item);
            // Example: full [A,B,C,D,E], shown [B,D,E], B moved from 0 to 1 makes the shown list
            // [D,B,E]; the full list without B is [A,C,D,E], and the successor E sits at 3, so B
            // goes in there, giving [A,C,D,B,E]. At the last position the item goes right after
            // its predecessor instead.
            mProviderOrig.add(toPosition + 1 < mProvider.size() ? mProviderOrig.indexOf(mProvider.get(toPosition + 1))
                    : mProviderOrig.indexOf(mProvider.get(toPosition - 1)) + 1, item);
        }

        // persist the new order of all items, hidden ones included
        for (int i = 0; i < mProviderOrig.size(); i++) {
            // Each move saves every product in the full list, one database write per item.
            Products item1 = mProviderOrig.get(i);
            item1.setOrdinal_number(i); // update the item's index value
            item1.save();
        }

        // Sent after both lists are updated, so the RecyclerView animates from the new data.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        // Converts the touch point from item-view coordinates to the container's, adding the
        // translation rounded to the nearest pixel by +0.5f and truncation. A drag starts only
        // when the point lands on the handle.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        // no drag-sortable range specified
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The product's database id is the stable id, so ids must be unique within the shown list.
        return mProvider.get(position).getId();
    }

    /**
     * Same as getItemCount: counts the shown list, not the full one.
     */
    public int getCount() {
        return mProvider.size();
    }

    @Override
    public int getItemCount() {
        return mProvider.size();
    }

    public static class MyViewHolder extends AbstractDraggableItemViewHolder {
        public ImageView imgItem;
        public ImageView imageButton3;
        public LinearLayout mContainer;
        public View mDragHandle;
        public TextView txtItem;
        public LinearLayout layout;

        public MyViewHolder(View v) {
            super(v);

            imgItem      = (ImageView) v.findViewById(R.id.imageView);
            imageButton3 = (ImageView) v.findViewById(R.id.imageButton3);
            txtItem  = (TextView) v.findViewById(R.id.category_name);
            // layout and mContainer are the same view, once used for the background and once for
            // dragging.
            layout  = (LinearLayout) v.findViewById(R.id.container);
            mContainer   = (LinearLayout) v.findViewById(R.id.container);
            mDragHandle  = v.findViewById(R.id.drag_handle);

        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     * Matching is a case-insensitive substring test on name or ascii, so "co" matches "Cola". An
     * empty constraint matches every item but still produces a new list.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<Products> tempList=new ArrayList<>();
            //constraint is the text you want to filter against.
            //mProviderOrig is the data set you will filter from
            if(constraint != null && mProviderOrig!=null) {
                int length=mProviderOrig.size();
                int i=0;
                while(i<length){
                    Products item=mProviderOrig.get(i);
                    //adding matching items to the result list
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())
                        || (item.getAscii().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                        tempList.add(item);
                    }
                    i++;
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // From here on mProvider is a list object separate from mProviderOrig, even when it
            // holds every item, so onMoveItem takes the mirroring path.
            mProvider = (ArrayList<Products>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Local alias so the drag state flags read as Draggable.STATE_FLAG_….
     */
    private interface Draggable extends DraggableItemConstants {
    }
}
