package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ApiStandIn;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class CategoryTaskTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    private CategoryTask task;
    private final AtomicReference<String> end = new AtomicReference<>();

    /** Runs the task as CategoryListActivity does; returns "done" or "cancelled". */
    private String load(String type) {
        Handler handler = new Handler(Looper.getMainLooper());
        task = new CategoryTask(type, "2.3.0", handler, null, () -> end.set("cancelled"), () -> end.set("done"));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        Looping.until(() -> end.get() != null);
        return end.get();
    }

    @Test
    public void failsOnAnErrorsAnswer() {
        assertEquals("cancelled", load("gadgets"));
        assertEquals(-3, task.getResultStatus());
        assertNull(task.getCategories());
    }
}
