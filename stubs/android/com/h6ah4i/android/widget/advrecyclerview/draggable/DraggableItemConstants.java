// Stand-in for advrecyclerview 0.x (not served; 1.0.0 is androidx-based): the drag state bits of
// AbstractDraggableItemViewHolder.getDragStateFlags().
package com.h6ah4i.android.widget.advrecyclerview.draggable;

public interface DraggableItemConstants {
    int STATE_FLAG_IS_ACTIVE = 2;
    int STATE_FLAG_IS_UPDATED = 0x80000000;
}
