package com.quavaren.wallaby.data;

import org.json.JSONObject;

/**
 * A feature's voice-ad (preroll) settings: the ad service's address and zone, and how often an
 * ad plays: limit 0 before every play, -1 once, above 0 at most once in that many minutes.
 */
public class InstreamaticSettings {

    public final String url;
    public final String zone;
    public final int limit;

    public InstreamaticSettings(JSONObject json) {
        url = json.optString("url");
        zone = json.optString("zone");
        limit = json.optInt("limit");
    }
}
