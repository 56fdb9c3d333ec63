package com.pelvizo.libs.pos2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvizo.libs.pos2.models.Employees;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backoffice.BackOffice;
import backoffice.Host;

/** What every screen test shares: the back office as data.json has it, and a fresh device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TOKEN = "pokladna-1-token";

    @Before
    public void host() {
        Host.prepare();
        BackOffice.reset();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (network replies and AsyncTasks arrive on it). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The activity that the given one started next, built and shown as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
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
        int[] keys = {R.id.button16, R.id.Button02, R.id.button2, R.id.button7, R.id.Button01, R.id.button9,
                R.id.button10, R.id.button4, R.id.button11, R.id.button12};
        for (char c : pin.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        activity.findViewById(action).performClick();
    }
}
