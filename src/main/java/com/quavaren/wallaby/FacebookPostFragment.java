/*
 * Builds the view from two parcelables in its arguments: the feature, which gives the background
 * and text colours, and the post, which gives five texts and an optional picture. The picture is
 * loaded through the image loader of the host context, which must implement VolleyProvider.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.sagacom.themountain1059.R;

import java.text.DateFormat;

/**
 * One Facebook post on its own: author, time, whole message, picture, likes and comments, in the
 * feature's colours.
 */
public class FacebookPostFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when the fragment has no arguments, and
        // both parcelables must sit under the two keys read below.
        Bundle args = requireArguments();
        FacebookPosts feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        FacebookPost post = args.getParcelable("com.quavaren.wallaby.POST");
        View view = inflater.inflate(R.layout.fragment_facebook_post, container, false);
        view.setBackgroundColor(feature._colors._background);

        setText(view, R.id.facebookPostUserName, post._userName, feature);
        // The date is formatted with a medium date and a short time in the device locale.
        setText(view, R.id.facebookPostDate, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(post._date), feature);
        setText(view, R.id.facebookPostStory, post._message, feature);
        // The count chooses the plural form and is also the format argument, so a count of 1 picks
        // the singular text.
        setText(view, R.id.facebookPostLikes, getResources().getQuantityString(R.plurals.facebook_likes, post._numLikes, post._numLikes), feature);
        setText(view, R.id.facebookPostComments, getResources().getQuantityString(R.plurals.facebook_comments, post._numComments, post._numComments), feature);

        NetworkImageView picture = view.findViewById(R.id.facebookPostPostImage);
        // isEmpty is true for both null and "". With no picture the view is GONE, so it takes no
        // space.
        if (!TextUtils.isEmpty(post._picture)) {
            picture.setImageUrl(post._picture, ((VolleyProvider)requireContext()).getImageLoader());
        } else {
            picture.setVisibility(View.GONE);
        }
        return view;
    }

    private static void setText(View view, int id, String text, FacebookPosts feature) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setTextColor(feature._colors._foreground);
    }
}
