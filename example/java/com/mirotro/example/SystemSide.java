/*
 * Plays the Android system under Robolectric. The example steps call idle to run work queued on
 * the main looper, wait to advance the looper's clock, and openStarted to bring up the activity an
 * SDK call asked for.
 */
package com.mirotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;

/** The system's part of the example: runs the main looper and opens the activities asked for. */
public final class SystemSide {

    private SystemSide() {
    }

    /** Runs everything posted to the main thread that is due. */
    public static void idle() {
        // Tasks posted with a delay stay queued until wait advances the clock past them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread. */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the activity that `from` asked to start, as the system would; null when it asked for none. */
    public static Activity openStarted(Activity from) {
        // Takes the next recorded start request off from's queue, so each call opens a different
        // one. A request without a component gives null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("[system] opened " + type.getSimpleName());
            idle();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
