// Stand-in for advrecyclerview 0.x (not served; 1.0.0 is androidx-based): what an adapter whose
// items can be dragged answers to the drag manager.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.support.v7.widget.RecyclerView;

public interface DraggableItemAdapter<VH extends RecyclerView.ViewHolder> {
    // x, y relative to the item view's top left.
    boolean onCheckCanStartDrag(VH holder, int position, int x, int y);

    // null = the item may move anywhere.
    ItemDraggableRange onGetItemDraggableRange(VH holder, int position);

    void onMoveItem(int fromPosition, int toPosition);
}
