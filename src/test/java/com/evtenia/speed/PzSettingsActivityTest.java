/*
 * Checks PzSettingsActivity through its own views, which control() finds by their position in
 * focus order, so these tests depend on the screen keeping that order. Save must store what was
 * typed as strings and longs under the keys EvteNiaClient reads and then finish, and a reopened
 * screen must show the saved values. Cancel, and a port that does not parse, must leave the
 * preferences empty; the unparsable port must also keep the screen open.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PzSettingsActivityTest {

    /**
     * The screen's controls in the order they are shown: 0 dev server ip, 1 dev port, 2 metrics server ip,
     * 3 metrics port, 4 Use Dev Server, 5 Use PZ, 6 Cancel, 7 Save.
     */
    static TextView control(Activity activity, int index) {
        // Every control is cast to TextView, which works because CheckBox and Button both extend
        // it.
        return (TextView) activity.getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD).get(index);
    }

    /** Types into the first fields of the screen, in order. */
    static void type(Activity activity, String... texts) {
        // Text i goes into control i, so two texts fill only the dev server fields and four fill
        // every address and port.
        for (int i = 0; i < texts.length; i++) {
            control(activity, i).setText(texts[i]);
        }
    }

    private static SharedPreferences prefs() {
        return PzSettingsActivity.getSharedPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithTheDefaultsAndSaveStoresWhatWasTyped() {
        Activity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        // Defaults are an empty ip and ports 8811 and 56789, the same fallbacks EvteNiaClient
        // uses.
        assertEquals("", control(activity, 0).getText().toString());
        assertEquals("8811", control(activity, 1).getText().toString());
        assertEquals("56789", control(activity, 3).getText().toString());

        type(activity, "10.0.0.2", "9000", "10.0.0.3", "9001");
        ((CheckBox) control(activity, 4)).setChecked(true);
        control(activity, 7).performClick();

        assertTrue(activity.isFinishing());
        assertEquals("10.0.0.2", prefs().getString("dev_server", null));
        // Ports are stored as longs, which is how EvteNiaClient reads them.
        assertEquals(9000, prefs().getLong("dev_port", 0));
        assertEquals("10.0.0.3", prefs().getString("dev_collector_ip", null));
        assertEquals(9001, prefs().getLong("dev_collector_port", 0));
        assertTrue(prefs().getBoolean("dev_enabled", false));
        // Use PZ was left unticked, and the default of true here proves that false was actually
        // stored.
        assertFalse(prefs().getBoolean("use_pz", true));

        // A fresh screen shows the saved values instead of the defaults.
        Activity reopened = Robolectric.setupActivity(PzSettingsActivity.class);
        assertEquals("9000", control(reopened, 1).getText().toString());
        assertTrue(((CheckBox) control(reopened, 4)).isChecked());
    }

    @Test
    public void cancelStoresNothing() {
        Activity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        type(activity, "10.0.0.2", "9000");
        control(activity, 6).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void aPortThatIsNoNumberStoresNothingAndKeepsTheScreenOpen() {
        Activity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        // "80a" does not parse as a port, so Save writes none of the four fields, not even the
        // valid ones.
        type(activity, "10.0.0.2", "80a", "10.0.0.3", "9001");
        control(activity, 7).performClick();

        // The screen stays open so the port can be corrected.
        assertFalse(activity.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }
}
