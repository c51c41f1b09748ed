package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while background threads (AsyncTask, loaders, Volley, OkHttp) do their work. */
public final class Looping {
    private Looping() {}

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        until(Duration.ZERO, condition);
    }

    /**
     * Idles the main looper, its clock run on by the step each time (as a device's runs while it
     * waits), until the condition holds; fails after ten seconds.
     */
    public static void until(Duration step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            if (step.isZero()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }
}
