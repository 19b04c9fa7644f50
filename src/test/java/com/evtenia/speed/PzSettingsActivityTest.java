package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PzSettingsActivityTest {

    /** The views of a type on the screen, in the order they are shown. */
    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Types into the dev server ip, dev port, metrics ip and metrics port fields, in that order. */
    static void type(Activity activity, String... texts) {
        List<EditText> edits = views(activity, EditText.class);
        for (int i = 0; i < texts.length; i++) {
            edits.get(i).setText(texts[i]);
        }
    }

    /** Presses Cancel or Save, the buttons after the two check boxes. */
    static void press(Activity activity, String label) {
        for (Button button : views(activity, Button.class)) {
            if (button.getText().toString().equals(label)) {
                button.performClick();
            }
        }
    }

    private static SharedPreferences prefs() {
        return PzSettingsActivity.getSharedPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensWithTheDefaultsAndSaveStoresWhatWasTyped() {
        Activity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        assertTrue(views(activity, TextView.class).get(0).getText().toString().endsWith(" - PZ Settings"));
        List<EditText> edits = views(activity, EditText.class);
        assertEquals("", edits.get(0).getText().toString());
        assertEquals("8811", edits.get(1).getText().toString());
        assertEquals("56789", edits.get(3).getText().toString());

        type(activity, "10.0.0.2", "9000", "10.0.0.3", "9001");
        views(activity, CheckBox.class).get(0).setChecked(true);
        press(activity, "Save");

        assertTrue(activity.isFinishing());
        assertEquals("10.0.0.2", prefs().getString("dev_server", null));
        assertEquals(9000, prefs().getLong("dev_port", 0));
        assertEquals("10.0.0.3", prefs().getString("dev_collector_ip", null));
        assertEquals(9001, prefs().getLong("dev_collector_port", 0));
        assertTrue(prefs().getBoolean("dev_enabled", false));
        assertFalse(prefs().getBoolean("use_pz", true));

        Activity reopened = Robolectric.setupActivity(PzSettingsActivity.class);
        assertEquals("9000", views(reopened, EditText.class).get(1).getText().toString());
        assertTrue(views(reopened, CheckBox.class).get(0).isChecked());
    }

    @Test
    public void cancelStoresNothing() {
        Activity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        type(activity, "10.0.0.2", "9000");
        press(activity, "Cancel");

        assertTrue(activity.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void aPortThatIsNoNumberKeepsTheIpBeforeItAndStoresNothingAfterIt() {
        Activity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        type(activity, "10.0.0.2", "80a", "10.0.0.3", "9001");
        press(activity, "Save");

        assertEquals("10.0.0.2", prefs().getString("dev_server", null));
        assertFalse(prefs().contains("dev_port"));
        assertFalse(prefs().contains("dev_collector_ip"));
    }
}
