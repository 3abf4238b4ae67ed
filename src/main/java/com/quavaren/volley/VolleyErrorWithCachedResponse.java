package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A failed load whose answer is still cached: the cause is the load's error, the response the
 * answer parsed from the cache.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {

    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
        super(cause);
        this.response = response;
    }
}
