/*
 * Two Robolectric tests. The first expects TopicsProvider.create to give null on this device, and
 * checks that TopicsManagerProvider turns the suspending getTopics of a TopicsManager into a
 * future. The second sets the active network's capabilities through the shadow and checks
 * NetworkUtils.isNetworkConnected without the ACCESS_NETWORK_STATE permission, with it, and after
 * INTERNET is added.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest;
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse;
import androidx.privacysandbox.ads.adservices.topics.TopicsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.core.NetworkUtils;
import app.topics.TopicsProvider;
import kotlin.coroutines.Continuation;

/** The Topics API through the privacy sandbox library, and the connection check. */
@RunWith(RobolectricTestRunner.class)
public class TopicsAndNetworkTest {

    @Test
    public void topicsComeAsAFuture() throws Exception {
        // this device has no ad services: no provider
        assertNull(TopicsProvider.create(RuntimeEnvironment.getApplication()));

        GetTopicsResponse topics = new GetTopicsResponse(Collections.emptyList());
        // From Java a Kotlin suspend function takes a Continuation and may return its result
        // directly instead of suspending, so this manager completes immediately.
        TopicsManager manager = new TopicsManager() {
            @Override
            public Object getTopics(GetTopicsRequest request, Continuation<? super GetTopicsResponse> continuation) {
                return topics;
            }
        };
        // get waits at most 5 seconds and throws TimeoutException if the future is never
        // completed; assertSame checks that the very response object is passed through.
        assertSame(topics, new TopicsProvider.TopicsManagerProvider(manager)
                .fetchTopics(new GetTopicsRequest("meteo60", false)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectedUnlessTheActiveNetworkLacksInternet() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // New capabilities start empty, without NET_CAPABILITY_INTERNET.
        NetworkCapabilities local = ShadowNetworkCapabilities.newInstance();
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), local);
        // without the permission to look, the answer is yes
        assertTrue(NetworkUtils.INSTANCE.isNetworkConnected());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // With the permission granted, the empty capabilities give false; the shadow keeps this
        // same object, so adding INTERNET changes the next answer to true.
        assertFalse(NetworkUtils.INSTANCE.isNetworkConnected());
        shadowOf(local).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertTrue(NetworkUtils.INSTANCE.isNetworkConnected());
    }
}
