/*
 * Exercises the data-control screen: access and deletion requests saved as Parse objects on the
 * stub server, the toast and button state when a save fails, destroying the screen while saves are
 * still pending, and the sharing switch that sets the SDK's submission flag. Parse is initialized
 * before each activity with the server the test needs. Server callbacks reach the main looper, so
 * tests poll while idling it.
 */
package com.pelmelix.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.parse.Parse;
import com.parse.ParseObject;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.SdkTestSupport;
import com.pelmelix.signaltracker.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GdprDataControlTest {
    @BeforeClass
    public static void startServer() {
        // The stub is started once for the whole class. Tests also call StubServer.start() to read
        // the objects it has stored.
        StubServer.start();
    }

    private static GdprDataControlActivity open(String parseServer) {
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("YOUR_PARSE_APP_ID").server(parseServer).build());
        return Robolectric.setupActivity(GdprDataControlActivity.class);
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s, and idles the main looper each round so posted
     * callbacks can run. It returns without failing on timeout, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void accessAndDeletionRequestsAreSavedOnTheServer() throws Exception {
        GdprDataControlActivity activity = open(System.getProperty("parse.server"));
        List<JsonObject> requests = StubServer.start().objects("DataRequest");
        // The stub is shared with the other tests, so only objects added after this count are
        // checked.
        int before = requests.size();

        activity.findViewById(R.id.data_access_button).performClick();
        // Waits for the first request's toast before sending the second.
        waitFor(() -> "Request received.".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.data_deletion_button).performClick();
        waitFor(() -> StubServer.start().objects("DataRequest").size() == before + 2);

        List<JsonObject> saved = StubServer.start().objects("DataRequest");
        assertEquals(before + 2, saved.size());
        int types = 0;
        for (JsonObject request : saved.subList(before, saved.size())) {
            types += request.get("Type").getAsInt();
            assertEquals("Pointer", request.getAsJsonObject("Installation").get("__type").getAsString());
        }
        // The two new requests' Type values add up to 3, and each carries an Installation pointer.
        assertEquals(3, types);
        assertEquals("Request received.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestSaysSoAndTurnsTheButtonBackOn() throws Exception {
        // Points Parse at an address where the save fails.
        GdprDataControlActivity activity = open("http://127.0.0.1:9/parse/");
        Button access = activity.findViewById(R.id.data_access_button);

        access.performClick();
        // The button is disabled while the save is in flight, and a failed save turns it back on.
        assertFalse(access.isEnabled());
        waitFor(access::isEnabled);

        assertTrue(access.isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save data request"));
    }

    @Test
    public void leavingBeforeTheRequestIsSavedClosesQuietly() throws Exception {
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("YOUR_PARSE_APP_ID").server(System.getProperty("parse.server")).build());
        ActivityController<GdprDataControlActivity> screen = Robolectric.buildActivity(GdprDataControlActivity.class).setup();
        screen.get().findViewById(R.id.data_access_button).performClick();
        screen.get().findViewById(R.id.data_deletion_button).performClick();
        // The screen is destroyed while both saves are still pending. The test passes only if
        // their callbacks reaching the destroyed screen raise nothing.
        screen.pause().stop().destroy();

        // Saves run in order, so this one's callback comes after the screen's two.
        AtomicBoolean later = new AtomicBoolean();
        new ParseObject("DataRequest").saveInBackground(e -> later.set(true));
        waitFor(later::get);

        assertTrue(later.get());
    }

    @Test
    public void sharingSwitchSetsTheSdkSubmission() {
        // Resets the SDK so the switch starts from its default submission state.
        SdkTestSupport.freshSdk();
        GdprDataControlActivity activity = open(System.getProperty("parse.server"));
        Switch sharing = activity.findViewById(R.id.allow_sharing_toggle);
        assertEquals(M2Sdk.isSubmittingData(), sharing.isChecked());

        sharing.performClick();
        // Each click sets getSubmitData to the switch's new checked state. After two clicks,
        // isSubmittingData agrees as well.
        assertEquals(sharing.isChecked(), M2Sdk.getSubmitData());
        sharing.performClick();
        assertEquals(sharing.isChecked(), M2Sdk.getSubmitData());
        assertEquals(sharing.isChecked(), M2Sdk.isSubmittingData());
    }
}
