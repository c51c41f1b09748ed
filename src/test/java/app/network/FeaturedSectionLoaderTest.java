package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lornebex.couponsherpa.model.FeaturedSection;
import com.lornebex.couponsherpa.model.Section;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ApiStandIn;
import testsupport.Loaders;

@RunWith(RobolectricTestRunner.class)
public class FeaturedSectionLoaderTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void loadsPromotionsAndSectionsWithTheFavoritesFirst() {
        // As FeaturedFragment loads the home tab before any location is known.
        FeaturedSection featured = Loaders.load(activity -> new FeaturedSectionLoader(activity, Collections.singleton("102"), null, "2.3.0"));
        assertEquals("Cobalt Outfitters", featured.getPromotion(0).getName());
        Section online = featured.getSection(1);
        StringBuilder cards = new StringBuilder(online.getName());
        for (int i = 0; i < online.getOfferCount(); i++) {
            cards.append(';').append(online.getOffer(i).getMerchantName()).append(' ').append(online.getOffer(i).getOffer_id());
        }
        assertEquals("Online Savings;Bolt Electronics 1201;Bolt Electronics 1202;Apex Pizza 1102", cards.toString());
        assertTrue(online.hasMore());
    }
}
