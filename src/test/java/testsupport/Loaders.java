package testsupport;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.robolectric.Robolectric;

/** Runs a loader as the screens do: initLoader(...).forceLoad() in a FragmentActivity, then onLoadFinished. */
public final class Loaders {
    private Loaders() {}

    public static <T> T load(Function<FragmentActivity, Loader<T>> create) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        AtomicReference<T> result = new AtomicReference<>();
        activity.getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks<T>() {
            @Override
            public Loader<T> onCreateLoader(int id, Bundle args) {
                return create.apply(activity);
            }

            @Override
            public void onLoadFinished(Loader<T> loader, T data) {
                result.set(data);
            }

            @Override
            public void onLoaderReset(Loader<T> loader) {
            }
        }).forceLoad();
        Looping.until(() -> result.get() != null);
        return result.get();
    }
}
