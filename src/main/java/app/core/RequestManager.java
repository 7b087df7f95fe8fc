/*
 * Holds one Volley request queue and image loader for the whole process. Companion.getInstance
 * creates it once using double-checked locking on the volatile instance. Only the first caller's
 * context is used; later contexts are ignored. Both members are lazy, and the first use of the
 * image loader also creates the queue. The queue is built on the application context, so the
 * singleton does not hold on to an activity.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * A Singleton class that holds the 'RequestQueue' and 'ImageLoader' objects
 * of the application.
 */
public final class RequestManager {
    public static volatile RequestManager instance;
    public static final Companion Companion = new Companion();
    public final Lazy<ImageLoader> imageLoader;
    public final Lazy<RequestQueue> requestQueue;

    public RequestManager(Context context) {
        imageLoader = LazyKt.lazy(() -> new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit counts entries: up to 20 bitmaps, with the
            // least recently used evicted.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        }));
        requestQueue = LazyKt.lazy(() -> Volley.newRequestQueue(context.getApplicationContext()));
    }

    public final <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public final RequestQueue getRequestQueue() {
        return requestQueue.getValue();
    }

    public static final class Companion {
        public Companion() {
        }

        public final RequestManager getInstance(Context context) {
            RequestManager result = instance;
            if (result == null) {
                synchronized (this) {
                    // Read again under the lock because another thread may have created the
                    // instance while this one waited.
                    result = instance;
                    if (result == null) {
                        result = new RequestManager(context);
                        instance = result;
                    }
                }
            }
            return result;
        }
    }
}
