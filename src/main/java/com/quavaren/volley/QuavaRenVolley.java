/*
 * Builds Volley request queues with a disk cache in a "volley" subfolder of the app's cache
 * directory, and lazily creates one in-memory bitmap cache. Image loaders that ask for the image
 * cache all get the same instance.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Request queues and the image cache that all image loaders share.
 */
public class QuavaRenVolley {

    /**
     * Null until the first call to getSharedImageCache; the synchronized getter makes concurrent
     * first calls create a single cache.
     */
    private static ImageLoader.ImageCache _sharedImageCache;

    /**
     * A started request queue; a null stack uses Volley's default HTTP stack.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context, BaseHttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack != null ? stack : new HurlStack()));
        // The queue is started before it is returned, so requests added by callers are dispatched
        // at once.
        queue.start();
        return queue;
    }

    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_sharedImageCache == null) {
            // LruCache counts entries here because sizeOf is not overridden, so it holds at most
            // 40 bitmaps keyed by URL and evicts the least recently used.
            LruCache<String, Bitmap> cache = new LruCache<>(40);
            _sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return _sharedImageCache;
    }
}
