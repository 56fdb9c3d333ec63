// Stand-in for advrecyclerview 0.x (not served; 1.0.0 is androidx-based): the drag and drop
// settings, and attaching them to a RecyclerView, the drag handed to recyclerview-v7's
// ItemTouchHelper. The RecyclerView's adapter is the DraggableItemAdapter itself (nothing wraps it).
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class RecyclerViewDragDropManager {
    private NinePatchDrawable shadowDrawable;
    private boolean initiateOnLongPress;
    /**
     * Stored but never read: a drag here starts only by long press, when initiateOnLongPress is
     * set; advrecyclerview, by default, also starts one as the touch moves.
     */
    private boolean initiateOnMove;
    // where the last touch went down, in the RecyclerView's coordinates
    private int touchX;
    private int touchY;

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

    public void attachRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchX = (int) (e.getX() + 0.5f);
                    touchY = (int) (e.getY() + 0.5f);
                }
                return false;
            }
        });
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return initiateOnLongPress;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            // An item may be dragged when its adapter says so for the touch point.
            @Override
            @SuppressWarnings("unchecked")
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
                View v = holder.itemView;
                int x = touchX - (v.getLeft() + (int) (v.getTranslationX() + 0.5f));
                int y = touchY - (v.getTop() + (int) (v.getTranslationY() + 0.5f));
                boolean canDrag = ((DraggableItemAdapter) rv.getAdapter())
                        .onCheckCanStartDrag(holder, holder.getAdapterPosition(), x, y);
                // onGetItemDraggableRange is never asked, so a draggable item may move anywhere,
                // unlike advrecyclerview, which keeps it within the returned range.
                return makeMovementFlags(canDrag ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
            }

            // Called at each step ItemTouchHelper moves the item past a neighbour; advrecyclerview
            // calls onMoveItem once, from the start to the final position, when the drag ends.
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                ((DraggableItemAdapter) rv.getAdapter()).onMoveItem(holder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    ((AbstractDraggableItemViewHolder) holder).setDragStateFlags(
                            DraggableItemConstants.STATE_FLAG_IS_UPDATED | DraggableItemConstants.STATE_FLAG_IS_ACTIVE);
                }
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
                super.clearView(rv, holder);
                ((AbstractDraggableItemViewHolder) holder).setDragStateFlags(DraggableItemConstants.STATE_FLAG_IS_UPDATED);
            }

            // The shadow is drawn under the dragged item.
            @Override
            public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                if (shadowDrawable != null && isCurrentlyActive) {
                    View v = holder.itemView;
                    Rect padding = new Rect();
                    shadowDrawable.getPadding(padding);
                    shadowDrawable.setBounds((int) (v.getLeft() + dX) - padding.left, (int) (v.getTop() + dY) - padding.top,
                            (int) (v.getRight() + dX) + padding.right, (int) (v.getBottom() + dY) + padding.bottom);
                    shadowDrawable.draw(c);
                }
                super.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
            }
        }).attachToRecyclerView(recyclerView);
    }
}
