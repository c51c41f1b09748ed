package testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's screens as a person meets them (with the Screens rule's stand-ins): the start after
 * the first launch, the screen a tap opens, the drawer, and what a list shows.
 */
public final class AppScreens {
    private AppScreens() {}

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
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = null;
        for (long clock = 0; next == null && clock <= 20_000; clock += 250) {
            next = started(splash);
            if (next == null) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
        }
        assertNotNull("the splash opened nothing", next);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ViewGroup sections = main.get().findViewById(R.id.featured_section_container);
        Looping.until(() -> sections.getChildCount() > 1);
        return main;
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
        ViewPager pages = stores.findViewById(R.id.viewPager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (page.getLeft() == pages.getScrollX() && page.findViewById(R.id.recyclerView) != null) {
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

    /** Picks an item of the activity's drawer, as a tap on it does. */
    public static void choose(Activity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        Looping.until(() -> true);
    }

    /** Runs the main looper and the background work for a moment (images, late answers). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            Looping.until(() -> true);
        }
    }

    /** Idles until the recycler view shows rows and has laid them out. */
    public static void untilShown(RecyclerView list) {
        Looping.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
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
