/*
 * Robolectric tests that drive the start-up screens (SyncActivity, Intro, MainBackofficeActivity,
 * MainActivity) against the BackOffice fake, whose JSON state from BackOffice.state() is both
 * checked and changed to steer its answers. Results are read from shared preferences, the
 * ActiveAndroid tables, the next started intent, toasts and the latest dialog. Server calls answer
 * asynchronously, so tests poll with until or wait with settle before asserting. Changes to the
 * fake's state are made before the activity that calls it is built or pressed.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvizo.libs.pos2.models.Customers;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.PaymentOptions;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Variants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backoffice.BackOffice;

/** First start, the start-up sync, PIN login and clocking in and out. */
public class StartTest extends AppTest {

    @Test
    public void firstStartRegistersTheStoreAndGetsTheDeviceToken() throws Exception {
        // No token is stored yet, as the wait below shows, so SyncActivity leads on to Intro
        // instead of syncing.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        Intro intro = next(sync, Intro.class);
        ((EditText) intro.findViewById(R.id.store_name)).setText("Bistro U Lípy");
        ((EditText) intro.findViewById(R.id.city)).setText("Brno");
        // The ic field is filled only after switching to page 2 and idling the main looper, so the
        // page change has run first.
        intro.getPager().setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) intro.findViewById(R.id.ic)).setText("12345678");
        intro.onDonePressed();

        // Registration answers asynchronously, so the test polls until a token is stored before
        // reading anything.
        until(() -> prefs().getString("pref_auth_token", null) != null);
        String token = prefs().getString("pref_auth_token", null);
        // The new store is expected as the second sales_points entry, after the one already in the
        // fake's state, carrying the three typed values.
        JsonObject store = BackOffice.state().getAsJsonArray("sales_points").get(1).getAsJsonObject();
        assertEquals("Bistro U Lípy", store.get("store_name").getAsString());
        assertEquals("Brno", store.get("city").getAsString());
        assertEquals("12345678", store.get("ic").getAsString());
        // The stored sales channel is the id the fake gave the new store.
        assertEquals(store.get("id").getAsInt(), prefs().getInt("pref_sales_channel", 0));
        // The token is looked for as a substring of the devices array's JSON text.
        assertTrue(BackOffice.state().getAsJsonArray("devices").toString().contains(token));
        // Finishing the intro starts the next screen with sync=true.
        assertTrue(shadowOf(intro).getNextStartedActivity().getBooleanExtra("sync", false));
    }

    @Test
    public void syncFillsTheStoreAndOpensTheMainScreen() throws Exception {
        // With a token already stored, SyncActivity syncs instead of showing the intro.
        prefs().edit().putString("pref_auth_token", TOKEN).commit();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The tables fill in the background, so the wait also requires the row counts and not only
        // a finishing activity.
        until(() -> sync.isFinishing() && new Select().from(Tables.class).execute().size() == 4
                && new Select().from(Employees.class).execute().size() == 2);
        assertEquals(MainBackofficeActivity.class.getName(),
                shadowOf(sync).getNextStartedActivity().getComponent().getClassName());

        assertEquals(4, new Select().from(Taxes.class).execute().size());
        assertEquals(2, new Select().from(PaymentOptions.class).execute().size());
        assertEquals("2900000000018", new Select().from(Customers.class).where("customerId = ?", 1)
                .executeSingle().getBarcode());
        assertEquals("https://backoffice.example/images/logo.png", prefs().getString("pref_ticket_logo_src", null));
        assertTrue(prefs().getBoolean("pref_activate_coupon", false));
        assertEquals(210, prefs().getInt("pref_width_product", 0));
        // Categories live in the Products table: three rows have category set to true.
        assertEquals(3, new Select().from(Products.class).where("category = ?", true).execute().size());
        Variants tea = new Select().from(Variants.class).where("ids = ?", 103).executeSingle();
        assertEquals("Čaj", tea.getProduct().getName());
        assertEquals(false, tea.getProduct().isCategory());
        // Variant 106 arrives with no price, and its price stays null.
        assertNull(new Select().from(Variants.class).where("ids = ?", 106).executeSingle().getPrice());
        assertEquals(2, new Select().from(Tables.class).where("cloud_id = ?", 3).executeSingle().getCategory()
                .getCloud_id());

        // The synced order with cloudId 1 has status 3 and sits at table 2.
        Orders parked = new Select().from(Orders.class).where("cloudId = ?", 1).executeSingle();
        assertEquals(3, parked.getStatus());
        assertEquals(2, parked.getTable().getCloud_id());
        // Ordering by price DESC fixes the order of the two lines: 107 comes before 105.
        List<VariantInOrder> lines = new Select().from(VariantInOrder.class).where("orders = ?", parked.getId())
                .orderBy("price DESC").execute();
        assertEquals(107, lines.get(0).getVariant().getIds());
        assertEquals(105, lines.get(1).getVariant().getIds());
        assertEquals(2, lines.get(1).getTax().getCloudId());
        assertEquals(368.0, parked.getCostTotal(), 0.001);

        // a category row that lacks a field is rolled back: the categories stay as they were
        BackOffice.state().getAsJsonArray("maincat").get(0).getAsJsonObject().remove("color");
        // A second sync runs against the changed state; the visible-category count below still
        // being 3 shows the rows were left as before.
        SyncActivity again = Robolectric.buildActivity(SyncActivity.class).setup().get();
        until(again::isFinishing);
        assertEquals(3, new Select().from(Products.class).where("category = ? AND visible = ?", true, true).execute().size());
    }

    @Test
    public void errorStatusesOfTheBackOfficeCrashNeitherTheSetupNorTheSync() throws Exception {
        // sales_points is kept aside so it can be restored, while devices stays removed for the
        // whole test.
        JsonElement points = BackOffice.state().remove("sales_points");
        BackOffice.state().remove("devices");
        Intro intro = next(Robolectric.buildActivity(SyncActivity.class).setup().get(), Intro.class);
        ((EditText) intro.findViewById(R.id.store_name)).setText("Bistro U Lípy");
        intro.getPager().setCurrentItem(2);
        // This first press runs while sales_points is missing from the fake's state.
        intro.onDonePressed();
        // Lets the answer to the first press arrive before sales_points is restored.
        settle();
        BackOffice.state().add("sales_points", points);
        intro.onDonePressed();
        // The second press registers the store, which sets the sales channel.
        until(() -> prefs().getInt("pref_sales_channel", 0) != 0);
        settle();
        // devices is still missing, so no token is stored even though the store was registered.
        assertNull(prefs().getString("pref_auth_token", null));

        prefs().edit().putString("pref_auth_token", TOKEN).commit();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The sync runs with devices still missing; the test passes only if nothing throws.
        until(sync::isFinishing);
        settle();
    }

    /** Lets the replies that are on their way arrive. */
    private static void settle() throws InterruptedException {
        // There is no condition to poll for here, so a fixed 500 ms sleep followed by idling the
        // main looper gives the answers time to arrive and be handled.
        Thread.sleep(500);
        idle();
    }

    @Test
    public void startWithoutNetworkOpensTheMainScreenWithStoredData() {
        prefs().edit().putString("pref_auth_token", TOKEN).commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sync is skipped and the warning toast is already shown when
        // setup returns.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertEquals("Data nebyla aktualizována, zkontrolujte prosím připojení k síti.",
                ShadowToast.getTextOfLatestToast());
        next(sync, MainBackofficeActivity.class);
    }

    @Test
    public void pinLoginSetsTheLoggedEmployee() {
        prefs().edit().putString("pref_auth_token", TOKEN).commit();
        employee(2, 5678, 0);
        MainBackofficeActivity main = Robolectric.buildActivity(MainBackofficeActivity.class).setup().get();
        MainActivity keypad = next(main, MainActivity.class);
        // Entering the PIN and pressing button15 logs in: the keypad finishes and employee id 2 is
        // stored.
        pin(keypad, "5678", R.id.button15);
        assertTrue(keypad.isFinishing());
        assertEquals(2, prefs().getLong("pref_employee_id", 0));
        // A new MainBackofficeActivity is built so that it loads the stored id into the static
        // loggedEmployee.
        Robolectric.buildActivity(MainBackofficeActivity.class).setup();
        assertEquals(2, MainBackofficeActivity.loggedEmployee.getCloudId());
    }

    @Test
    public void clockInAndOutAnswerForKnownAndUnknownPins() throws Exception {
        prefs().edit().putString("pref_auth_token", TOKEN).commit();
        employee(1, 1234, 1);
        MainActivity keypad = Robolectric.buildActivity(MainActivity.class).setup().get();
        // button13 and button14 are told apart by the dialog text they lead to, after the fake has
        // answered.
        pin(keypad, "1234", R.id.button13);
        until(() -> dialogText().equals("Jana Nováková je přihlášen."));
        pin(keypad, "1234", R.id.button14);
        until(() -> dialogText().equals("Jana Nováková je odhlášen."));
        // One clock-in and one clock-out leave exactly two clockings in the fake's state.
        assertEquals(2, BackOffice.state().getAsJsonArray("clockings").size());

        // An unknown PIN is answered at once with a toast, so no wait is needed.
        pin(keypad, "9999", R.id.button13);
        assertEquals("Nesprávný pin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOfficeErrorForABadTokenReachesTheUser() throws Exception {
        // The fake turns this token down, and its message has to appear inside the error dialog.
        prefs().edit().putString("pref_auth_token", "neplatny").commit();
        employee(1, 1234, 1);
        MainActivity keypad = Robolectric.buildActivity(MainActivity.class).setup().get();
        pin(keypad, "1234", R.id.button13);
        until(() -> dialogText().startsWith("Nastala chyba přihlášení. Chyba: "));
        assertTrue(dialogText().contains("Neplatný token"));
    }

    static String dialogText() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Gives an empty string while no dialog or content view exists yet, so the polling
        // conditions can call equals or startsWith before the dialog appears.
        return dialog == null || dialog.getContentView() == null ? "" : dialog.getContentView().getText().toString();
    }
}
