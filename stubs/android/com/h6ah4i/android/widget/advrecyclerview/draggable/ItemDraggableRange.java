// Stand-in for advrecyclerview 0.x (not served; 1.0.0 is androidx-based): the type of the range
// an item may be dragged within.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

public class ItemDraggableRange {
}
