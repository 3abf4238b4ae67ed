package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * The host activity's request queue and image loader.
 */
public interface VolleyProvider {

    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
