/*
 * Loads a merchant's full offer list from the store_full_offer_list endpoint and flattens it into
 * one list of Offer rows for display. The constructor picks a primary offer type and a secondary
 * one, with their header names, from the app object; doInBackground parses the JSON with Gson,
 * then emits a header row followed by that type's offers, primary section first. A missing,
 * unparsable or error-bearing reply cancels the task, and the listener then receives the error
 * strings through onError.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.app.CouponSherpaApp;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.StoreFullOfferList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static app.network.ServerConnection.baseUri;
import static app.network.ServerConnection.fetchString;
import static java.lang.String.format;

public class OfferListTask extends android.os.AsyncTask<Void, Void, ArrayList<Offer>> {
    private Uri.Builder requestBuilder;
    private String primaryKey;
    private String primaryHeader;
    private String secondaryKey;
    private String secondaryHeader;
    private String noOffersMessage;
    private String headerFormat;
    private ArrayList<String> errorMessages;
    private Listener listener;

    public OfferListTask(Context context, String merchantId, String defaultOfferType, String version) {
        requestBuilder = buildRequestUri(merchantId, version);

        // The application context must be a CouponSherpaApp; otherwise the cast throws
        // ClassCastException.
        CouponSherpaApp app = (CouponSherpaApp) context.getApplicationContext();
        this.primaryKey = defaultOfferType;
        // The secondary type is whichever of the mobile and online types the primary is not: a
        // primary equal to the mobile type pairs with online, and any other primary, including
        // online, pairs with mobile.
        this.secondaryKey = this.primaryKey.equals(app.getMobileType()) ? app.getOnlineType() : app.getMobileType();
        this.primaryHeader = app.getTypeName(this.primaryKey);
        this.secondaryHeader = app.getTypeName(this.secondaryKey);
        this.noOffersMessage = context.getString(R.string.no_offers_error);
        this.headerFormat = context.getString(R.string.cs__offer__list_type_header__format);
    }

    private Uri.Builder buildRequestUri(String merchantId, String version) {
        Uri.Builder uri = baseUri();

        uri.appendQueryParameter("r", "store_full_offer_list");
        uri.appendQueryParameter("merchant_id", merchantId);
        uri.appendQueryParameter("version", version);
        return uri;
    }

    @Override
    protected ArrayList<Offer> doInBackground(Void... voids) {
        String content = fetchString(requestBuilder);
        Gson gson = new Gson();
        StoreFullOfferList list;
        try {
            list = gson.fromJson(content, StoreFullOfferList.class);
        } catch (JsonParseException e) {
            list = null;
        }
        // Gson yields null for a null or empty reply, so fetch failures, blank bodies and
        // malformed JSON all become a list built with the no-offers message.
        if (list == null) list = StoreFullOfferList.withError(noOffersMessage);

        if (list.hasErrors()){
            errorMessages= new ArrayList<String>(Arrays.asList(list.getErrors()));
            cancel(true);
        }

        if (isCancelled())
            return null;

        String title = list.getName();
        String merchantId = list.getMerchantId();
        String logoUrl = list.getLogo();

        ArrayList<Offer> offers = new ArrayList<Offer>();

        // A type with no offers produces neither header nor rows; if both are empty the result is
        // an empty list, not a cancellation.
        Offer[] primaryOffers = list.offersForKey(primaryKey);
        if ( primaryOffers != null && primaryOffers.length > 0 ) {
            // The header text is the format resource applied in Locale.US with the type's display
            // name as its argument.
            offers.add(Offer.newHeaderOfferWithTitle(format(Locale.US, headerFormat, primaryHeader)));
            // The same Offer objects are added and then stamped in the loop below, so the list
            // sees the merchant name, id, logo and type set on each.
            offers.addAll(Arrays.asList(primaryOffers));
            for ( Offer o : primaryOffers ) {
                o.setName(title);
                o.setMerchant_id(merchantId);
                o.setLogo(logoUrl);
                o.setType(primaryKey);
            }
        }

        Offer[] secondaryOffers = list.offersForKey(secondaryKey);
        if ( secondaryOffers != null && secondaryOffers.length > 0 ) {
            offers.add(Offer.newHeaderOfferWithTitle(format(Locale.US, headerFormat, secondaryHeader)));
            offers.addAll(Arrays.asList(secondaryOffers));
            for ( Offer o : secondaryOffers ) {
                o.setName(title);
                o.setMerchant_id(merchantId);
                o.setLogo(logoUrl);
                o.setType(secondaryKey);
            }
        }

        return offers;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    @Override
    protected void onPostExecute(ArrayList<Offer> offers) {
        if (listener != null)
            listener.onResult(this, offers);
    }

    /**
     * errorMessages is null if the task was cancelled from outside before doInBackground recorded
     * any errors.
     */
    @Override
    protected void onCancelled() {
        if (listener != null)
            listener.onError(errorMessages);
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onStart();
    }

    public interface Listener {
        void onStart();
        void onResult(OfferListTask sender, ArrayList<Offer> result);
        void onError(ArrayList<String> errors);
    }
}
