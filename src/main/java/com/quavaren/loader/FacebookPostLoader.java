/*
 * Runs on the loader's background thread. For each handle it queues a page request and a posts
 * request, sends them all in one blocking Graph batch, then reads the responses back in pairs.
 * Page responses fill _handleInfoMap, which is cleared first so it reflects only the latest load.
 * Posts from all handles are merged into one list and sorted by date, while caching, redelivery
 * and reset come from CompleteAsyncTaskLoader.
 */
package com.quavaren.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.quavaren.wallaby.data.FacebookPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the posts of the given Facebook handles through the Graph API, newest first, and keeps
 * each handle's name and whether it takes posts in {@link #_handleInfoMap}. Each handle's page and
 * posts are asked for in one batch.
 */
public class FacebookPostLoader extends CompleteAsyncTaskLoader<ArrayList<FacebookPost>> {

    private static final String TAG = "FacebookPostLoader";
    /**
     * limit(0) with summary(true) asks for the like and comment totals without the individual
     * items.
     */
    private static final String POST_FIELDS = "message,full_picture,from,created_time,"
            + "likes.limit(0).summary(true),comments.limit(0).summary(true)";

    public static class FacebookHandleInfo {
        public final String name;
        public final boolean canPost;

        public FacebookHandleInfo(String name, boolean canPost) {
            this.name = name;
            this.canPost = canPost;
        }
    }

    public final HashMap<String, FacebookHandleInfo> _handleInfoMap = new HashMap<>();

    private final List<String> _handles;
    private final AccessToken _token;
    private final int _limit;

    /**
     * A null token asks with the app's client token; a limit of 0 asks for the Graph API's
     * default number of posts.
     */
    public FacebookPostLoader(Context context, List<String> handles, AccessToken token, int limit) {
        super(context);
        _handles = handles;
        _token = token;
        _limit = limit;
    }

    @Override
    public ArrayList<FacebookPost> loadInBackground() {
        ArrayList<GraphRequest> requests = new ArrayList<>();
        for (String handle : _handles) {
            Bundle pageParameters = new Bundle();
            pageParameters.putString(GraphRequest.FIELDS_PARAM, "name,can_post");
            // The page request is always added before its handle's posts request, and the index
            // math below depends on this order.
            requests.add(new GraphRequest(_token, handle, pageParameters, HttpMethod.GET));
            Bundle postParameters = new Bundle();
            postParameters.putString(GraphRequest.FIELDS_PARAM, POST_FIELDS);
            if (_limit != 0) {
                postParameters.putInt("limit", _limit);
            }
            requests.add(new GraphRequest(_token, handle + "/posts", postParameters, HttpMethod.GET));
        }
        List<GraphResponse> responses = GraphRequest.executeBatchAndWait(requests);

        _handleInfoMap.clear();
        ArrayList<FacebookPost> posts = new ArrayList<>();
        // Handle i's answers sit at 2i and 2i + 1; with three handles, the second handle's page is
        // response 2 and its posts are response 3.
        for (int i = 0; i < _handles.size(); i++) {
            JSONObject page = responses.get(2 * i).getJSONObject();
            // A missing page object only leaves the handle out of the map; its posts are still
            // read.
            if (page != null) {
                _handleInfoMap.put(_handles.get(i), new FacebookHandleInfo(page.optString("name"), page.optBoolean("can_post")));
            }
            JSONObject feed = responses.get(2 * i + 1).getJSONObject();
            JSONArray data = feed != null ? feed.optJSONArray("data") : null;
            for (int j = 0; data != null && j < data.length(); j++) {
                try {
                    // A post that fails to parse is logged and skipped, so one bad entry does not
                    // drop the rest.
                    posts.add(new FacebookPost(data.getJSONObject(j)));
                } catch (JSONException | ParseException ex) {
                    Log.e(TAG, "Skipping a post of " + _handles.get(i) + ": " + ex.getMessage());
                }
            }
        }
        // Sorted newest first across all handles; with the limit at 10 and three handles, up to 30
        // posts end up here.
        posts.sort((a, b) -> b._date.compareTo(a._date));
        return posts;
    }
}
