/*
 * Binds the web link screen's views: a WebView, its progress bar, and a navigation area with back,
 * forward and share buttons. inflate handles both attached and detached inflation, so bind
 * receives the newly inflated root in either case.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sagacom.themountain1059.R;

/**
 * The views of fragment_web_link, found by id.
 */
public final class FragmentWebLinkBinding {

    private final LinearLayout rootView;
    public final WebView webLinkWebView;
    public final ProgressBar webLinkProgress;
    public final View webLinkNavigationContainer;
    public final View webLinkNavigationBackground;
    public final ImageButton webLinkBackButton;
    public final ImageButton webLinkForwardButton;
    public final ImageButton webLinkShareButton;

    private FragmentWebLinkBinding(LinearLayout rootView) {
        this.rootView = rootView;
        webLinkWebView = rootView.findViewById(R.id.webLinkWebView);
        webLinkProgress = rootView.findViewById(R.id.webLinkProgress);
        webLinkNavigationContainer = rootView.findViewById(R.id.webLinkNavigationContainer);
        webLinkNavigationBackground = rootView.findViewById(R.id.webLinkNavigationBackground);
        webLinkBackButton = rootView.findViewById(R.id.webLinkBackButton);
        webLinkForwardButton = rootView.findViewById(R.id.webLinkForwardButton);
        webLinkShareButton = rootView.findViewById(R.id.webLinkShareButton);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentWebLinkBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_web_link, parent, attachToParent);
        // When attached, inflate returns the parent and appends the new root as its last child, so
        // the root is taken from there. The parent must then be non-null.
        return bind(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    public static FragmentWebLinkBinding bind(View rootView) {
        // The view passed here has to be a LinearLayout, or the cast throws ClassCastException.
        return new FragmentWebLinkBinding((LinearLayout)rootView);
    }
}
