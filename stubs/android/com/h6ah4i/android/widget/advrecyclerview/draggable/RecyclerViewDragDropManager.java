// Stand-in for advrecyclerview 0.x (not served; 1.0.0 is androidx-based): the drag and drop
// settings. Attaching it to a RecyclerView (the drag handed to recyclerview-v7's ItemTouchHelper)
// is not written yet.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.graphics.drawable.NinePatchDrawable;

public class RecyclerViewDragDropManager {
    private NinePatchDrawable shadowDrawable;
    private boolean initiateOnLongPress;
    private boolean initiateOnMove;

    public RecyclerViewDragDropManager() {
    }

    public void setDraggingItemShadowDrawable(NinePatchDrawable drawable) {
        shadowDrawable = drawable;
    }

    public void setInitiateOnLongPress(boolean initiateOnLongPress) {
        this.initiateOnLongPress = initiateOnLongPress;
    }

    public void setInitiateOnMove(boolean initiateOnMove) {
        this.initiateOnMove = initiateOnMove;
    }
}
