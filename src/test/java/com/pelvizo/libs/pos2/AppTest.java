/*
 * Base for Robolectric screen tests. Before each test the back office is prepared and reset and no
 * employee is logged in. Static helpers drive the main looper, dialogs, both PIN keypads and
 * started activities, and pair a Bluetooth printer. Several helpers call idle() so that posted
 * work, such as showing a dialog, has run before they look at the screen.
 */
package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvizo.libs.pos2.models.Employees;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Callable;

import backoffice.BackOffice;
import backoffice.Host;

/** What every screen test shares: the back office as data.json has it, and a fresh device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Auth token that the sale-screen tests put into preferences before syncing.
     */
    static final String TOKEN = "pokladna-1-token";

    /**
     * Runs before each test; the logged employee is static and outlives any single activity, so it
     * is cleared here to keep tests apart.
     */
    @Before
    public void host() {
        Host.prepare();
        BackOffice.reset();
        MainBackofficeActivity.loggedEmployee = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog posted to the main looper has already been shown.
     */
    static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Types a PIN into the manager PIN dialog and confirms it. */
    static void managerPin(String pin) {
        View keypad = dialog().getCustomView();
        // The array index is the digit: for "1234" the clicks go to button21, button22, button23
        // and button24, and any non-digit character indexes outside the array and throws.
        int[] keys = {R.id.button31, R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25,
                R.id.button26, R.id.button27, R.id.button28, R.id.button29};
        for (char c : pin.toCharArray()) {
            keypad.findViewById(keys[c - '0']).performClick();
        }
        keypad.findViewById(R.id.button33).performClick();
        idle();
    }

    /** A Bluetooth printer paired with the terminal; what it prints arrives in the stream. */
    static PipedInputStream pairBluetoothPrinter() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Tiskárna");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device)));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The pipe buffers 1 << 16 = 65536 bytes, and a writer blocks once that much is unread.
        PipedInputStream sink = new PipedInputStream(1 << 16);
        // Bytes the app writes to the socket land in the returned stream.
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
        return sink;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (network replies and AsyncTasks arrive on it). */
    static void until(Callable<Boolean> condition) throws Exception {
        // Fails after 20 seconds of wall-clock time; the condition is checked before each idle, so
        // one that is already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background threads make progress between idles.
            Thread.sleep(10);
        }
    }

    /** The activity that the given one started next, built and shown as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the activity started another one, and that one is of the given class.
        assertNotNull(intent);
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Employees employee(long cloudId, int pin, int group) {
        Employees employee = new Employees();
        employee.setCloudId(cloudId);
        employee.setFirstname(cloudId == 1 ? "Jana" : "Petr");
        employee.setSurname(cloudId == 1 ? "Nováková" : "Svoboda");
        employee.setPin(pin);
        employee.setGroup(group);
        employee.setActive(true);
        employee.save();
        return employee;
    }

    static void pin(Activity activity, String pin, int action) {
        // The same digit-indexed mapping as managerPin, but for the activity's own keypad; action
        // is the button pressed after the digits, and no idle follows.
        int[] keys = {R.id.button16, R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button9,
                R.id.button10, R.id.button4, R.id.button11, R.id.button12};
        for (char c : pin.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        activity.findViewById(action).performClick();
    }
}
