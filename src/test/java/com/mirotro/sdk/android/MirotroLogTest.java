/*
 * Checks MirotroLog's on/off switch and its TextView output, with MirotroLogic's context set to a
 * test activity. tearDown restores the switch, the view and the previous context, because all
 * three are static and shared with other tests.
 */
package com.mirotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Switchable logging, newest entry first on a TextView. */
@RunWith(RobolectricTestRunner.class)
public class MirotroLogTest {

    /**
     * Captured when the test object is built, before the test swaps in its own activity.
     */
    private final Activity previousContext = MirotroLogic.getInstance().getContext();

    @After
    public void tearDown() {
        MirotroLog.showLog = false;
        MirotroLog.setTextViewAndBuilder(null, null);
        MirotroLogic.getInstance().setContext(previousContext);
    }

    @Test
    public void logIsSwitchableAndShowsNewestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MirotroLogic.getInstance().setContext(activity);
        TextView view = new TextView(activity);
        MirotroLog.setTextViewAndBuilder(view, new StringBuilder());

        MirotroLog.showLog = false;
        MirotroLog.logD("hidden");
        // With showLog off nothing is written, and the entry is not kept for later either, as the
        // final check shows.
        assertEquals("", view.getText().toString());

        MirotroLog.showLog = true;
        MirotroLog.logD("first");
        MirotroLog.logE("second", "pay:");
        String text = view.getText().toString();
        // Each entry starts with a dashed separator line and a bracketed prefix. The later entry,
        // "second" with its "pay:" tag, comes before "first".
        assertTrue(text.startsWith("------------------------------\n["));
        assertTrue(text.matches("(?s).*\\[mirotro]pay:second.*\\[mirotro]first.*"));
        assertEquals(-1, text.indexOf("hidden"));
    }
}
