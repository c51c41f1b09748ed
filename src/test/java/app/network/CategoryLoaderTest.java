package app.network;

import static org.junit.Assert.assertEquals;

import com.lornebex.couponsherpa.model.Category;
import com.lornebex.couponsherpa.model.CategoryList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ApiStandIn;
import testsupport.Loaders;

@RunWith(RobolectricTestRunner.class)
public class CategoryLoaderTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void loadsTheCategoriesOfAType() {
        // As StoreListFragment loads its category tabs.
        CategoryList list = Loaders.load(activity -> new CategoryLoader(activity, "online", "2.3.0"));
        StringBuilder tabs = new StringBuilder();
        for (Category category : list.getCategories()) {
            tabs.append(category.getCategory_id()).append(' ').append(category.getName()).append(' ').append(category.getNum_offers()).append(';');
        }
        assertEquals("0 All 4;1 Food 1;2 Clothing 1;3 Electronics 2;", tabs.toString());
        assertEquals("https://" + System.getProperty("cs.api.host") + "/img/category.png", list.getCategories()[1].getLogo());
    }
}
