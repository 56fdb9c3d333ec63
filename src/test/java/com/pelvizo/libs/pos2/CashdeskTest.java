package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.VariantInOrder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backoffice.BackOffice;

import java.time.Duration;
import java.util.List;

/** The sale screen open on the main screen, and what its tests do there. */
public abstract class CashdeskTest extends AppTest {

    @Before
    public void noOpenOrder() {
        MainBackofficeActivity.order = null;
    }

    /** The store synced from the back office and the main screen open for the employee. */
    static MainBackofficeActivity main(long employee) throws Exception {
        synced(employee);
        return open();
    }

    /** The store synced from the back office, the employee logged in. */
    static void synced(long employee) throws Exception {
        prefs().edit().putString("pref_auth_token", TOKEN).commit();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        until(() -> sync.isFinishing() && new Select().from(Tables.class).execute().size() == 4
                && new Select().from(Employees.class).execute().size() == 2);
        prefs().edit().putLong("pref_employee_id", employee).commit();
    }

    static ActivityController<MainBackofficeActivity> screen;

    /** The main screen, on the sale screen. */
    static MainBackofficeActivity open() {
        screen = Robolectric.buildActivity(MainBackofficeActivity.class).setup();
        return screen.get();
    }

    /** Back on the main screen from a screen it started. */
    static void resume() {
        screen.pause().resume();
        idle();
    }

    /** Taps (or long-presses) the library tile with this name. */
    static void tile(MainBackofficeActivity main, String name, boolean longPress) {
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler_items_view);
        idle();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.category_name)).getText().toString().equals(name)) {
                View container = tile.findViewById(R.id.container);
                if (longPress) { // held, then released
                    long t = SystemClock.uptimeMillis();
                    container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
                    container.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
                } else {
                    container.performClick();
                }
                idle();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** Types into the latest input dialog and confirms it. */
    static void input(String text) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Chooses the entry with this text in the latest list dialog. */
    static void choose(String text) {
        MaterialDialog dialog = dialog();
        RecyclerView list = dialog.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString().equals(text)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + dialog.getItems());
    }

    static void menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    /** Scans a code with the camera: the scanner answers with its result intent. */
    static void scan(MainBackofficeActivity main, String code) {
        menu(main, R.id.setBarcodeFromCamera);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    static List<VariantInOrder> lines() {
        return new Select().from(VariantInOrder.class).where("orders = ?", MainBackofficeActivity.order.getId())
                .orderBy("date_of_created").execute();
    }

    static void click(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        idle();
    }

    /** Adds the product with this barcode as if typed in. */
    static void barcode(MainBackofficeActivity main, String code) {
        menu(main, R.id.setBarcode);
        input(code);
    }

    /** The order's lines as the phone's third tab lists them, newest first. */
    static ListView orderList(MainBackofficeActivity main) {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ListView) main.findViewById(R.id.listView1);
    }

    /** Swipes the row at this position of the list away to the right. */
    static void swipe(ListView list, int position) {
        View row = row(list, position);
        float y = row.getTop() + row.getHeight() / 2f, end = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, end, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The saved order with this name. */
    static Orders saved(String name) {
        return new Select().from(Orders.class).where("name = ?", name).executeSingle();
    }

    /** The order as the back office holds it, by the name sent (null before it arrives). */
    static JsonObject inBackOffice(String name) {
        return inBackOffice("note", name);
    }

    static JsonObject inBackOffice(String key, String value) {
        for (JsonElement order : BackOffice.state().getAsJsonArray("orders")) {
            if (order.getAsJsonObject().get(key).getAsString().equals(value)) {
                return order.getAsJsonObject();
            }
        }
        return null;
    }

    /** The row at this position of a list on screen. */
    static View row(ListView list, int position) {
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
