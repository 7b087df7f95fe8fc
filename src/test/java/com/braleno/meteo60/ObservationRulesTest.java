/*
 * Covers the rules under the community map. A failed list download leaves the map empty and is
 * fetched again on the next open rather than served from the cache.
 * ObservationLoader.parseObservations keeps only complete records when a reply is cut short.
 * ObservationAmmateur keeps its timestamp through a Parcel.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import app.fragments.ObservationLoader;
import standin.ObservationHost;

/** The rules under the community map: the list's parser, its cache, an observation's parcel. */
@RunWith(RobolectricTestRunner.class)
public class ObservationRulesTest {

    @Test
    public void aFailedDownloadIsNotCachedAndATruncatedReplyEndsTheParse() throws Exception {
        UltraMainActivity activity = CommunityMapTest.start();
        String port = System.getProperty("standin.port");
        // A connection to port 1 fails, so the first load gets nothing; the finally block restores
        // the port for the next open.
        System.setProperty("standin.port", "1"); // the server can't be reached
        try {
            CommunityMapTest.openMap(activity);
        } finally {
            System.setProperty("standin.port", port);
        }
        assertTrue(CommunityMapTest.shownIds(activity).isEmpty());
        // The request count is taken after the failure, so the check below counts only the
        // reopening.
        int requests = ObservationHost.listRequests();
        // Leaving the map for the home tab makes the next openMap start a new load.
        activity.findViewById(R.id.u_carte).performClick();
        AppHost.settle(300);
        CommunityMapTest.openMap(activity);
        // Exactly one more request reaches the host, so the failed download was not kept as a
        // cached list.
        assertEquals(requests + 1, ObservationHost.listRequests());
        assertTrue(CommunityMapTest.shownIds(activity).contains(1001));

        ObservationLoader loader = new ObservationLoader(activity);
        // The first line is a full record that ends with <br> and a newline. The second is cut off
        // partway through a record, with no newline.
        String reply = "Jean_Dupont 2.0833 49.4167 2025-03-01 12:00:00 1 2  12.5 3 Belle_averse 2 1 1 0 12345 <br>\n"
                + "Paul 2.1 49.3 2025-03-01 12:00:00 0 0  10  Ciel_bl";
        // The parse runs on its own thread with a 5 s join, so a parse stuck on the truncated line
        // fails through isAlive instead of hanging the test.
        Thread parse = new Thread(() -> loader.parseObservations(
                new ByteArrayInputStream(reply.getBytes(StandardCharsets.ISO_8859_1))));
        parse.start();
        parse.join(5000);
        assertFalse(parse.isAlive());
        // Only the complete first record becomes an observation.
        assertEquals(1, loader.observations.size());
    }

    @Test
    public void anObservationKeepsItsTimeThroughAParcel() {
        ObservationAmmateur observation = new ObservationAmmateur();
        observation.setDateTime("2025-03-01 12:00:00");
        Parcel parcel = Parcel.obtain();
        observation.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        assertEquals(observation.getTimestamp(), ObservationAmmateur.CREATOR.createFromParcel(parcel).getTimestamp());
    }
}
