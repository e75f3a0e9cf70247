package com.draronex.ad10;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper for the screens the page opens: the activities started, and waiting on the main looper. */
final class Screens {

    private Screens() {
    }

    /** The next activity started in the app of that class (others skipped); null if none. */
    static Intent started(Class<?> activity) {
        return started(activity.getName());
    }

    /** The next activity started in the app whose class name or action is name (others skipped); null if none. */
    static Intent started(String name) {
        Intent i;
        // Each call consumes the recorded starts up to its match, so a skipped start cannot be
        // found by a later call.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Actions are matched too, for implicit intents such as settings or view intents,
            // which have no component.
            if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round advances 10 ms of looper time and sleeps 10 ms of real time, so both posted
        // tasks and other threads make progress.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            PageCall.idle(10);
            Thread.sleep(10);
        }
    }
}
