package app.network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testsupport.ApiStandIn;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class OfferSuccessTaskTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    @Test
    public void reportsTheAnswerOfTheDidItWorkDialog() {
        // As FeedbackClickListener runs it: the dialog position is the outcome, no listener.
        new OfferSuccessTask("1101", OfferSuccessTask.OfferOutcome.fromOrdinal(2), "2.3.0").execute((Void) null);
        Looping.until(() -> !ApiServer.outcomesOf("1101").isEmpty());
        assertEquals(Arrays.asList("didnottry"), ApiServer.outcomesOf("1101"));
    }
}
