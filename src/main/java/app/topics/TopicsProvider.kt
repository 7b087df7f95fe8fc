package app.topics

import android.content.Context

import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

import com.google.common.util.concurrent.ListenableFuture

abstract class TopicsProvider {

    abstract fun fetchTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    class TopicsManagerProvider(private val topicsManager: TopicsManager): TopicsProvider() {
        // Runs the suspending topics call in a coroutine and exposes the result as a future.
        override fun fetchTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
            val scope = CoroutineScope(Dispatchers.Default)
            // The value of topicsManager.getTopics(request) completes the returned future.
            return scope.async {
                topicsManager.getTopics(request)
            }.asListenableFuture()
        }

    }

    companion object {

        @JvmStatic
        fun create(context: Context): TopicsProvider? {

            // Returns null when no TopicsManager is available for this context, so callers must
            // handle a null provider.
            val topicsManager = TopicsManager.obtain(context)
            return if (topicsManager != null) {
                TopicsManagerProvider(topicsManager)
            } else null
        }
    }
}
