/*
 * Robolectric tests of tile reordering. The first test drives DragOnLongPressExampleActivity with
 * synthetic touch events: a long press on a tile's drag handle, then a slow drag. It reads the
 * saved order back through Base and from the sale screen's tiles. The second test calls
 * MyDraggableItemAdapter directly and moves a tile while a filter hides another. names() turns
 * product lists into names for comparison.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.pelvizo.libs.pos2.demo_d_on_longpress.DragOnLongPressExampleActivity;
import com.pelvizo.libs.pos2.demo_d_on_longpress.MyDraggableItemAdapter;
import com.pelvizo.libs.pos2.models.Products;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reordering the library's tiles by a long press on a tile's handle and a drag. */
public class ReorderTest extends CashdeskTest {

    @Test
    public void aTileDraggedByItsHandleSavesTheNewOrderThatTheSaleScreenShows() throws Exception {
        MainBackofficeActivity main = main(1);
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_reorder, 0);
        RecyclerView list = next(main, DragOnLongPressExampleActivity.class).findViewById(R.id.recycler_view);

        // Nápoje, Espresso, Čaj, Minerální voda, Kuchyně, Polévka dne…: Nápoje goes below Kuchyně
        View drinks = list.getChildAt(0);
        View handle = drinks.findViewById(R.id.drag_handle);
        // x is the handle's horizontal middle shifted by its parent's left edge, in the list's
        // coordinates; y is the middle of the first tile.
        float x = ((View) handle.getParent()).getLeft() + handle.getRight() / 2f;
        float y = drinks.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by the long-press timeout lets the long press fire and start the
        // drag before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        // The finger moves in 8-pixel steps, idling after each so the drag can follow. 4.3 tile
        // heights passes the four tiles Espresso, Čaj, Minerální voda and Kuchyně, so the dragged
        // tile drops just after Kuchyně.
        for (float to = y; to < y + 4.3f * drinks.getHeight(); to += 8) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, to, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lifting the finger ends the drag, and the new order is saved.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 0, 0));

        assertEquals(Arrays.asList("Kuchyně", "Nápoje", "Obchod"), names(Base.getAllCategories()));
        // Products under id 1 keep their own order; only the categories have moved.
        assertEquals(Arrays.asList("Espresso", "Čaj", "Minerální voda"), names(Base.getAllSubProducts(1)));

        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_sale, 0);
        // The sale screen's tiles are laid out before they are read.
        idle();
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler_items_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            shown.add(((TextView) tiles.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Kuchyně", "Nápoje", "Obchod"), shown);
    }

    @Test
    public void aTileMovedInTheFilteredListKeepsItsPlaceAmongTheHiddenOnes() throws Exception {
        synced(1);
        MyDraggableItemAdapter tiles = new MyDraggableItemAdapter(new ArrayList<>(Base.getAllSubProducts(1)),
                RuntimeEnvironment.getApplication());
        tiles.getFilter().filter("a"); // Čaj, Minerální voda; Espresso hidden
        until(() -> tiles.getItemCount() == 2);
        // In the filtered list Čaj is at 0 and Minerální voda at 1. Moving 1 to 0 puts Minerální
        // voda first, and the hidden Espresso keeps its first place in the saved order.
        tiles.onMoveItem(1, 0);
        assertEquals(Arrays.asList("Espresso", "Minerální voda", "Čaj"), names(Base.getAllSubProducts(1)));
    }

    private static List<String> names(List<Products> products) {
        List<String> names = new ArrayList<>();
        for (Products product : products) {
            names.add(product.getName());
        }
        return names;
    }
}
