package app.network;

import static org.junit.Assert.assertEquals;

import com.lornebex.couponsherpa.model.Type;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testsupport.ApiStandIn;
import testsupport.Loaders;

@RunWith(RobolectricTestRunner.class)
public class InitializeLoaderTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void usesTheDefaultTypesWhenTheServerIsDown() {
        ApiServer.setAvailable(false);
        Type type = Loaders.load(activity -> new InitializeLoader(activity, "device-3", "2.3.0", ""));
        assertEquals(1, type.getErrors().length);
        assertEquals("mobile", type.getMobile_type());
        assertEquals("online", type.getOnline_type());
    }
}
