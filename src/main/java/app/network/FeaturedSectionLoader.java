package app.network;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.AdVisibility;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.FeaturedSection;

import java.util.Set;

/**
 * Used to download a feature section object on demand.
 * The feature section is loaded from the server.
 */
public class FeaturedSectionLoader extends AsyncTaskLoader<FeaturedSection> {
    /**
     * The user's current list of saved stores.
     */
    private final Set<String> favorites;
    /**
     * The user's location.
     */
    private final Location location;
    /**
     * Bust the cache so new data can be loaded.
     */
    private final String version;

    /**
     * Creates a FeaturedSectionLoader to asynchronously retrieve news and featured deals.
     *
     * @param context   Used to process internal messages.
     * @param favorites The user's favorites.
     * @param location  The user's location, may be null.
     * @param version   The version of the featured section request.
     */
    public FeaturedSectionLoader(Context context, Set<String> favorites, Location location, String version) {
        // location may be null; the request then sends 0.0 for both coordinates.
        super(context);

        this.favorites = favorites;
        this.location = location;
        this.version = version;
    }

    /**
     * Builds the Uri builder to the featured section resource.
     *
     * @param favorites A list of the user's favorites.
     * @param location  The user's current location.
     * @param version   The request version.
     * @return A Uri builder for this resource.
     */
    private Uri.Builder buildFeaturedUri(String favorites, Location location, String version) {
        Uri.Builder builder = ServerConnection.baseUri();
        builder.appendQueryParameter("r", "featured_section");

        // The favorites parameter is left out entirely when the joined string is null or empty.
        if (!TextUtils.isEmpty(favorites)) {
            builder.appendQueryParameter("favorites", favorites);
        }

        // A real location is sent with six decimals, e.g. "37.774900". A missing one is sent as
        // "0.0".
        String latitude = location != null
                ? ServerConnection.encodeDouble(location.getLatitude())
                : ServerConnection.encodeString("0.0");
        builder.appendQueryParameter("latitude", latitude);

        String longitude = location != null
                ? ServerConnection.encodeDouble(location.getLongitude())
                : ServerConnection.encodeString("0.0");
        builder.appendQueryParameter("longitude", longitude);

        // The version is sent on every request so that a new value yields a distinct URL.
        builder.appendQueryParameter("version", version);

        return builder;
    }

    @Override
    public FeaturedSection loadInBackground() {
        // The set is joined on the background thread, just before the URL is built.
        String favoritesString = AdVisibility.join(favorites);
        Uri.Builder builder = buildFeaturedUri(favoritesString, location, version);

        String jsonResult = ServerConnection.fetchString(builder);

        FeaturedSection section = null;

        if (jsonResult != null) {
            Gson gson = new Gson();

            // Any exception is caught here, not only syntax errors. The request URL, the message
            // and the raw response are all reported to the app.
            try {
                section = gson.fromJson(jsonResult, FeaturedSection.class);
            } catch (Exception e) {
                CouponSherpaApp app = (CouponSherpaApp) getContext().getApplicationContext();

                String message = e.getMessage();
                String url = builder.toString();
                app.logFeaturedError(url, message, jsonResult, 0L);
                Log.e("Featured", message);
            }
        }

        // Never returns null: a failed fetch or parse yields a section carrying the error string.
        if (section != null) {
            return section;
        } else {
            // return a default that informs the user of errors
            return FeaturedSection.newFeaturedSectionWithError(getContext()
                    .getString(R.string.could_not_load_stores));
        }
    }
}
