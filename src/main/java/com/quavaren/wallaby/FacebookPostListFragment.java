/*
 * Shows a feature's Facebook posts in a list with pull-to-refresh, and lets the user post a
 * message to one of the feature's handles. onAttach reads the feature and the host interfaces,
 * onCreate registers the login callback, and onCreateView builds the colored layout inside a
 * swipe-refresh wrapper, except in scroller mode where no view is made. onActivityCreated picks a
 * token and starts loader 0; onLoadFinished fills the adapter, builds the handle names and either
 * hands the adapter to the ready listener or shows the list. When the post button needs a login,
 * onSuccess reloads and sets a flag so the next finished load reopens the post flow.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;
import com.sagacom.themountain1059.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostListFragment extends ListWithProgressFragment
        implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface, FacebookCallback<LoginResult> {

    private static final String TAG = "FacebookPostListFragment";
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Both formats capture the default locale once, at class load, and are shared by every
     * instance of this fragment.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    /**
     * Set only when the post button starts a login; onSuccess, onCancel and onError clear it. It
     * tells onSuccess whether to reload and then resume posting.
     */
    private boolean _refreshOnFacebookLogin;
    /**
     * Set by onSuccess and consumed by the next non-scroller onLoadFinished, which then calls
     * onPostButtonClick again.
     */
    private boolean _doPostOnLoad = false;

    /**
     * Either the current user token or the app token "applicationId|clientToken"; in this code it
     * is only read when building user image URLs in the adapter.
     */
    private String _accessToken;
    /**
     * When true, no view is built and loaded results go to _readyListener instead of the on-screen
     * list.
     */
    private boolean _isInScroller;
    private FacebookPosts _feature;
    private TextView _postButton;
    private TextView _title;

    /**
     * Both are filled by onLoadFinished and stay null before the first load. _handleChoices holds
     * display names at the same indexes as _feature._handles.
     */
    private HashMap<String, FacebookPostLoader.FacebookHandleInfo> _handleInfoMap;
    private String[] _handleChoices;

    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;

    private FacebookPostAdapter _adapter;

    private OnListFeatureReadyListener _readyListener;

    /**
     * Receives login results through the forwarding in onActivityResult.
     */
    private CallbackManagerImpl _facebookCallbackManager;

    private SwipeRefreshLayout _swipeRefreshLayout;

    public FacebookPostListFragment() {
        super(R.layout.fragment_facebook_post_list);
    }

    /**
     * A handle with no loader info is ignored. If the page allows posting, a text dialog asks for
     * the message and only a non-empty message is sent. Otherwise an alert names the page that
     * refuses posts.
     */
    public void doPost(final String handle) {
        FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handle);
        if (info == null) {
            return;
        }

        boolean canPost = info.canPost;
        final String name = info.name;

        if (canPost) {
            String prompt = getString(R.string.facebook_post_to_format, name);
            TextDialogFragment dialog = new TextDialogFragment();
            Bundle dialogArgs = new Bundle(1);
            dialogArgs.putString("titleString", prompt);
            dialog.setArguments(dialogArgs);
            dialog._listener = new TextDialogFragment.TextDialogFragmentListener() {
                @Override
                public void onTextDialogComplete(String message) {
                    if (!TextUtils.isEmpty(message)) {
                        doFacebookPost(handle, message);
                    }
                }
            };
            dialog.show(getChildFragmentManager(), "input");
        } else {
            String message = getString(R.string.facebook_does_not_allow_posts_format, name);
            AlertDialogFragment.newInstance(null, message, false).show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Sends {"message": message} as a POST to "/<handle>/feed" with the current user token,
     * without blocking. The callback shows a posted or failed alert. The JSONException can only
     * come from building the body, and then nothing is sent.
     */
    private void doFacebookPost(String handle, String message) {
        try {
            final JSONObject json = new JSONObject();
            json.put("message", message);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            GraphRequest request = GraphRequest.newPostRequest(accessToken, "/" + handle + "/feed", json, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    int msgId;
                    if (error != null) {
                        Log.e(TAG, "Error posting: " + error.getErrorMessage());
                        msgId = R.string.facebook_post_failed;
                    } else {
                        msgId = R.string.facebook_post_posted;
                    }

                    AlertDialogFragment.newInstance(0, msgId, false).show(getChildFragmentManager(), "alert");
                }
            });

            request.executeAsync();

        } catch (JSONException ex) {
            Log.e(TAG, "Exception creating JSON with Facebook message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing until a load has produced handle choices. With an unexpired token that holds
     * publish_actions, one handle is posted to directly and several are offered in a list.
     * Otherwise a login with that permission starts, and onSuccess picks the flow up again.
     */
    public void onPostButtonClick() {
        if (_handleChoices == null || _handleChoices.length == 0) {
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired() && token.getPermissions().contains("publish_actions")) {

            if (_handleChoices.length > 1) {
                ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.facebook_post_to, _handleChoices);
                // The picked index maps straight into _feature._handles because onLoadFinished
                // built _handleChoices in the same order.
                dialog._listener = (listDialog, which) -> doPost(_feature._handles.get(which));
                dialog.show(getChildFragmentManager(), "list");

            } else {
                doPost(_feature._handles.get(0));
            }

        } else {
            _refreshOnFacebookLogin = true;
            LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singleton("publish_actions"));
        }
    }

    /**
     * The host context must implement both interfaces, and arguments with the scroller flag and
     * the feature must be present; otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            _featureSupport = ((FeatureSupportInterface) context);
            _volleyProvider = ((VolleyProvider) context);

        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement FeatureSupportInterface and VolleyProvider");
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is bound to this manager, so login results reach onSuccess, onCancel or
        // onError only through the forwarding in onActivityResult.
        _facebookCallbackManager = new CallbackManagerImpl();
        LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode the view fields and _swipeRefreshLayout stay null. Later code checks
        // _isInScroller before touching them.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Stop clicks on the empty area
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        _postButton = view.findViewById(R.id.facebookPostsButton);
        _postButton.setOnClickListener(v -> onPostButtonClick());

        _title = view.findViewById(R.id.facebookPostsTitle);

        // Set title, button colors
        Resources resources = getResources();
        FeatureColors colors = _feature._colors;
        int foregroundColor = colors._foreground;
        int backgroundColor = colors._background;

        if (_feature._showTitle) {
            _title.setBackgroundColor(colors._titleBackground);
            _title.setTextColor(colors._titleText);
            _title.setText(_feature._name);
            // The title sits at the bottom and is either start-aligned or centered, as the feature
            // says.
            _title.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));

        } else {
            _title.setVisibility(View.GONE);
        }

        if (_feature._hasPosting) {
            _postButton.setTextColor(foregroundColor);

            // Index 0 of getCompoundDrawables is the left drawable. Multiplying it by the logo
            // color tints it without replacing its shape.
            Drawable buttonDrawable = _postButton.getCompoundDrawables()[0];
            if (buttonDrawable != null) {
                buttonDrawable.setColorFilter(_feature._logoColor, PorterDuff.Mode.MULTIPLY);
            }

        } else {
            _postButton.setVisibility(View.GONE);
        }

        // Set up list dividers
        ListView listView = view.findViewById(android.R.id.list);
        // Dividers use the foreground color, so they match the row text colors set in the adapter.
        Drawable listDivider = FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.NONE);
        listView.setDivider(listDivider);
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        // The inflated layout is wrapped, and the wrapper is what the fragment returns. Its
        // canChildScrollUp checks the list itself, not the wrapped root.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(backgroundColor);
        _swipeRefreshLayout.setColorSchemeColors(
                colors._header, colors._buttonSelected,
                colors._buttonPressed, foregroundColor);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created in both modes, so the scroller's ready listener always receives a
        // non-null adapter.
        _adapter = new FacebookPostAdapter();
        setListAdapter(_adapter);

        // If we don't have a Facebook key. Just exit
        Facebook facebookApi = (Facebook) _featureSupport.getApiOfType(ApiType.FACEBOOK);
        // Without a Facebook API the method returns before any loader starts, so the list stays
        // empty.
        if (facebookApi == null) {
            return;
        }

        // Hides the list and blocks swiping until onLoadFinished shows it again and re-enables
        // swiping.
        if (!_isInScroller) {
            setListShown(false, true);
            _swipeRefreshLayout.setEnabled(false);
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A missing or expired user token is cleared, so the loader receives null, and the app
        // token is kept for image URLs. Both branches start the same loader id 0.
        if (token == null || token.isExpired()) {
            // Remove current access token
            AccessToken.setCurrentAccessToken(null);

            // Create app access token
            _accessToken = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();

            // initLoader reuses an existing loader 0, with its delivered data, if one already
            // exists, for example after a configuration change.
            LoaderManager.getInstance(this).initLoader(0, null, this);

        } else {
            _accessToken = token.getToken();
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    /**
     * Without this forwarding, the login started by onPostButtonClick would never report back to
     * this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass this back to Facebook to see if we got a valid session
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a FacebookPostFragment with the feature and the tapped post. The host decides how to
     * show it from the feature's content display type.
     */
    @Override
    public void onListItemClick(int position) {
        FacebookPost post = _adapter.getItem(position);
        Log.d(TAG, "onListItemClick: " + post._id);

        Feature.DetailDisplayType displayType = _feature._contentDisplayType;
        Fragment contentFragment = new FacebookPostFragment();

        Bundle newArgs = new Bundle(2);
        newArgs.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
        newArgs.putParcelable("com.quavaren.wallaby.POST", post);

        contentFragment.setArguments(newArgs);
        _featureSupport.showFeatureContentFragment(this, displayType, contentFragment);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: " + _feature._name);

        return new FacebookPostLoader(getActivity(), _feature._handles,
                AccessToken.getCurrentAccessToken(), _feature._limit);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        // Data is expected to be a list of posts. Null leaves the adapter empty but still rebuilds
        // the handle choices.
        List<FacebookPost> posts = (ArrayList<FacebookPost>) data;
        // The scroller listener is told before the adapter is cleared, so it can react to the
        // contents being replaced.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(_feature, _adapter);
        }

        _adapter.clear();

        if (posts != null) {
            // A limit of 0 means no cap. For example, with a limit of 5, eight posts add only the
            // first five, while three posts are all added.
            int maxPosts = _feature._limit;
            if (maxPosts != 0 && posts.size() > maxPosts) {
                for (int i = 0; i < maxPosts; i++) {
                    _adapter.add(posts.get(i));
                }
            } else {
                _adapter.addAll(posts);
            }
        }

        // Each handle shows the name from the loader's info, or the raw handle when there is no
        // info. For example, handles ["a","b"] with info only for "a" named "A" give ["A","b"].
        _handleInfoMap = ((FacebookPostLoader) loader)._handleInfoMap;
        List<String> handles = _feature._handles;
        _handleChoices = new String[handles.size()];
        for (int i = 0; i < _handleChoices.length; i++) {
            FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handles.get(i));
            _handleChoices[i] = info != null ? info.name : handles.get(i);
        }

        if (_isInScroller) {
            if (_readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }

        } else {
            // Stops the refresh spinner, allows swiping again and shows the list, animating only
            // when the fragment is resumed.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            setListShown(true, isResumed());

            // The flag is cleared before the call, so a login-triggered reload reopens the post
            // flow exactly once, now with fresh handle info.
            if (_doPostOnLoad) {
                _doPostOnLoad = false;
                onPostButtonClick();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset: " + _feature._name);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels only the requests in the shared queue that are tagged with this fragment object.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onRefresh(){
        // restartLoader drops the old loader's data and loads again. Both a swipe and a successful
        // login arrive here.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        if (accessToken != null) {
            _accessToken = accessToken.getToken();
        }

        if (_refreshOnFacebookLogin) {
            _refreshOnFacebookLogin = false;
            _doPostOnLoad = true;
            _swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onCancel() {
        // Clearing the flag stops a later, unrelated login from triggering a reload and post.
        _refreshOnFacebookLogin = false;
    }

    @Override
    public void onError(FacebookException exception) {
        _refreshOnFacebookLogin = false;
        Log.e(TAG, "Exception opening Facebook session: " + exception.getMessage(), exception);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////////////////////

    public static class Holder {
        /**
         * Per-row cache of child views, stored as the row's tag so recycled rows skip the
         * findViewById lookups.
         */
        NetworkImageView userImage;
        NetworkImageView postImage;
        TextView userName;
        TextView date;
        TextView message;
        TextView likes;
        TextView comments;
    }

    /**
     * Builds rows from facebook_post_list_item, and through DateAdapterInterface gives each
     * position's post date to the code that uses it.
     */
    public class FacebookPostAdapter extends ArrayAdapter<FacebookPost> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final String _userImageUrlFormat;

        public FacebookPostAdapter() {
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This format is filled in Locale.US with the post's user id and the fragment's
            // current _accessToken every time a row is bound.
            _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = _inflater.inflate(R.layout.facebook_post_list_item, parent, false);
            }

            FacebookPost post = getItem(position);

            final Holder holder;
            // A recycled row reuses its holder. A new row looks up its views and applies the
            // colors once. The button is made non-focusable so that, in a ListView, tapping the
            // row still counts as an item click.
            if (view.getTag() instanceof Holder) {
                holder = (Holder) view.getTag();

            } else {
                holder = new Holder();
                ColorableImageButton button = view.findViewById(R.id.facebookPostFacebookButton);
                button.setFocusable(false);
                holder.userImage = view.findViewById(R.id.facebookPostUserImage);
                holder.postImage = view.findViewById(R.id.facebookPostPostImage);
                holder.userName = view.findViewById(R.id.facebookPostUserName);
                holder.date = view.findViewById(R.id.facebookPostDate);
                holder.message = view.findViewById(R.id.facebookPostStory);
                holder.likes = view.findViewById(R.id.facebookPostLikes);
                holder.comments = view.findViewById(R.id.facebookPostComments);

                int foregroundColor = _feature._colors._foreground;
                button.setColorFilter(_feature._logoColor, PorterDuff.Mode.MULTIPLY);
                holder.userName.setTextColor(foregroundColor);
                holder.date.setTextColor(foregroundColor);
                holder.message.setTextColor(foregroundColor);
                holder.likes.setTextColor(foregroundColor);
                holder.comments.setTextColor(foregroundColor);

                view.setTag(holder);
            }

            // The URL is rebuilt on each bind, so a token changed by onSuccess is used by rows
            // bound afterwards.
            String url = String.format(Locale.US, _userImageUrlFormat, post._userId, _accessToken);
            holder.userImage.setImageUrl(url, _volleyProvider.getImageLoader());

            String imageUrl = post._picture;
            // With no picture URL the post image is removed from the layout, so the row shrinks.
            if (!TextUtils.isEmpty(imageUrl)) {
                holder.postImage.setVisibility(View.VISIBLE);
                holder.postImage.setImageUrl(imageUrl, _volleyProvider.getImageLoader());

            } else {
                holder.postImage.setVisibility(View.GONE);
            }

            holder.userName.setText(post._userName);

            // Age is shown in seconds under a minute, minutes under an hour, and hours under a
            // day. For example, 90,000 ms gives "1m" and 12,000,000 ms gives "3h". Older posts
            // show day and short month, plus the two-digit year when it differs from the current
            // year.
            long timeAgo = System.currentTimeMillis() - post._date.getTime();
            String timeAgoString;
            if (timeAgo < 1000*60) {
                timeAgoString = String.format(DEFAULT_LOCALE, "%ds", timeAgo / 1000);
            } else if (timeAgo < 1000*60*60) {
                timeAgoString = String.format(DEFAULT_LOCALE, "%dm", timeAgo / 1000 / 60);
            } else if (timeAgo < 1000*60*60*24) {
                timeAgoString = String.format(DEFAULT_LOCALE, "%dh", timeAgo / 1000 / 60 / 60);
            } else {
                String postYear = YEAR_FORMAT.format(post._date);
                String currentYear = YEAR_FORMAT.format(new Date());
                timeAgoString = DATE_FORMAT.format(post._date);
                if (!postYear.equals(currentYear)) {
                    // A char plus a String concatenates, so this appends a space and the two-digit
                    // year.
                    timeAgoString += ' ' + postYear;
                }
            }
            holder.date.setText(timeAgoString);

            holder.message.setText(post._message);

            Resources resources = getResources();
            TextView likesView = holder.likes;
            int count = post._numLikes;
            // A count of zero hides the label with INVISIBLE, not GONE, so it keeps its space and
            // rows stay aligned.
            if (count == 0) {
                likesView.setVisibility(View.INVISIBLE);
            } else {
                likesView.setVisibility(View.VISIBLE);
                likesView.setText(resources.getQuantityString(R.plurals.facebook_likes, count, count));
            }
            TextView commentsView = holder.comments;
            count = post._numComments;
            if (count == 0) {
                commentsView.setVisibility(View.INVISIBLE);
            } else {
                commentsView.setVisibility(View.VISIBLE);
                commentsView.setText(resources.getQuantityString(R.plurals.facebook_comments, count, count));
            }

            return view;
        }

        @Override
        public Date getDateForItem(int position) {
            // Returns the same date that getView uses for the relative time text.
            return getItem(position)._date;
        }

    }

    /**
     * The swipe wrapper's direct child is the whole fragment layout, so a refresh is allowed only
     * when the list is visible and already at its top.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp() {
            View listView = getListView();
            // canScrollVertically(-1) is true when there is content above. A hidden list reports
            // false here, but swiping is disabled while loading anyway.
            return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
    }

}
