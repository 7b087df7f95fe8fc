package app.topics

import android.content.Context

import b2.b_2
import b2.f_2

import bb.g_2
import bb.j0_2
import bb.v0_2

import t7.d_2

abstract class TopicsProvider {

    abstract fun fetchTopics(request: b_2): d_2

    class TopicsManagerProvider(private val topicsManager: f_2): TopicsProvider() {
        // Runs the suspending topics call in a coroutine and exposes the result as a future.
        override fun fetchTopics(request: b_2): d_2 {
            val scope = j0_2.a(v0_2.c())
            // The value of topicsManager.a(request) completes the returned d_2.
            return x1.b_2.c(g_2.b(scope) {
                topicsManager.a(request)
            })
        }

    }

    companion object {

        @JvmStatic
        fun create(context: Context): TopicsProvider? {

            // Returns null when no f_2 is available for this context, so callers must handle a
            // null provider.
            val f = f_2.a.a(context)
            return if (f != null) {
                TopicsManagerProvider(f)
            } else null
        }
    }
}
