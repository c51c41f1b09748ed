package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.main.MainActivity;
import com.lornebex.couponsherpa.main.SplashActivity;
import com.lornebex.couponsherpa.store.StoreHeader;
import com.lornebex.couponsherpa.store.StoreItem;
import com.lornebex.couponsherpa.store.StoreListActivity;
import com.nortafen.m2m.internal.M2MServiceUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.M2MServer;

/**
 * Runs the app's screens as the system would, against the API and m2m server stand-ins (as a rule),
 * and meets them as a person does: the start, the screen a tap opens, the drawer, what a screen shows.
 */
public class AppScreens extends ApiStandIn {
    private M2MServer m2m;

    @Override
    protected void before() throws Throwable {
        super.before();
        m2m = M2MServer.start();
        M2MServiceUtil.getMiscPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("m2m-api-host", m2m.authority()).commit();
    }

    @Override
    protected void after() {
        super.after();
        m2m.stop();
    }

    /**
     * Starts the app as a person does after the first launch: the splash, then the main screen it
     * opens, with the home tab loaded. The caller's test runs the main package instrumented (the
     * splash measures its waits with System.nanoTime).
     */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        // a device's clock holds the date where the main looper's starts near 0: past the home's
        // "30 s since the last load" (none yet: 0), as on a device
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("CouponSherpa", Context.MODE_PRIVATE).edit().putInt("launch_count", 1).commit();
        Intent next = nextStarted(Robolectric.setupActivity(SplashActivity.class), 20_000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ViewGroup sections = main.get().findViewById(R.id.featured_section_container);
        Looping.until(() -> sections.getChildCount() > 1);
        return main;
    }

    /**
     * Runs the main looper on its clock in 250 ms steps, while background work goes on, until the
     * activity starts another one (within maxMillis of that clock); then creates and shows that one.
     */
    public static Activity next(Activity from, long maxMillis) throws InterruptedException {
        return show(nextStarted(from, maxMillis));
    }

    private static Intent nextStarted(Activity from, long maxMillis) throws InterruptedException {
        for (long clock = 0; clock <= maxMillis; clock += 250) {
            Intent next = started(from);
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        fail(from.getClass().getSimpleName() + " started nothing within " + maxMillis + " ms");
        return null;
    }

    /** Creates and shows the activity the intent names. */
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the stores from the main screen's drawer, as a tap does: the main screen goes to the
     * background and the store list starts. Returns the store list, with its shown page loaded.
     */
    public static StoreListActivity openStores(ActivityController<MainActivity> main) {
        choose(main.get(), R.id.cs__main__nav__stores);
        Intent intent = opened(main.get());
        main.pause().stop();
        StoreListActivity stores = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
        untilShown(shownList(stores));
        return stores;
    }

    /** The store list of the page the store list screen shows. */
    public static RecyclerView shownList(StoreListActivity stores) {
        return shownPage(stores).findViewById(R.id.recyclerView);
    }

    /** The page the store list screen shows (its category row and store list). */
    public static View shownPage(StoreListActivity stores) {
        return shownPage(stores.findViewById(R.id.viewPager), R.id.recyclerView);
    }

    /** The page the pager shows: the child at its scroll position that holds the view with this id. */
    public static View shownPage(ViewPager pages, int holding) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() == pages.getScrollX() && page.findViewById(holding) != null) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The next screen the activity opened (system screens, such as a permission request, skipped), or null. */
    public static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** The screen the activity opened last; fails when it opened none. */
    public static Intent opened(Activity from) {
        Looping.until(() -> true);
        Intent next = started(from);
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        return next;
    }

    /** The screen the activity opened last for a result (system screens skipped), with its request code. */
    public static ShadowActivity.IntentForResult openedForResult(Activity from) {
        Looping.until(() -> true);
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        while (next != null && next.intent.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivityForResult();
        }
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", next);
        return next;
    }

    /** Picks an item of the activity's drawer, as a tap on it does. */
    public static void choose(Activity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        Looping.until(() -> true);
    }

    /** The device reports a GPS fix here. */
    public static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /**
     * Runs the main looper, its clock on in 100 ms steps, and the background work for a moment
     * (images, which Volley hands on after a delay, and late answers).
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            Looping.until(Duration.ofMillis(100), () -> true);
        }
    }

    /** Runs the main looper's clock on until the recycler view shows rows and has laid them out. */
    public static void untilShown(RecyclerView list) {
        Looping.until(Duration.ofMillis(100), () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0 && !list.isLayoutRequested());
    }

    /**
     * A store list as it reads: "[X]" for a section header, the store's name for a store, "*" after
     * a favourite's name, "…" after a store whose favourite change is under way.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof StoreHeader) {
                rows.add("[" + ((TextView) row.findViewById(R.id.item_text)).getText() + "]");
            } else if (row instanceof StoreItem) {
                String name = ((TextView) row.findViewById(R.id.primary_text_view)).getText().toString();
                ImageView star = row.findViewById(R.id.favorite_image);
                if (star.getVisibility() != View.VISIBLE) {
                    name += " …";
                } else if (shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.cs__icon__favorite_on) {
                    name += " *";
                }
                rows.add(name);
            }
        }
        return rows;
    }

    /** The store row with this name; fails when the list shows none. */
    public static StoreItem storeRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof StoreItem && ((TextView) row.findViewById(R.id.primary_text_view)).getText().toString().equals(name)) {
                return (StoreItem) row;
            }
        }
        fail("no row for " + name + " in " + rows(list));
        return null;
    }

    /** The texts a view shows, in order, the hidden ones left out. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
