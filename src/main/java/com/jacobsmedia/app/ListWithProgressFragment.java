package com.jacobsmedia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.sagacom.themountain1059.R;

/**
 * A ListFragment with its own layout, which holds the list (android:id/list), its empty text
 * (android:id/empty) and a progress view (listProgress) shown while the list is hidden.
 */
public abstract class ListWithProgressFragment extends ListFragment {

    public final int _layoutResId;
    public TextView _emptyText;
    public View _progress;

    public ListWithProgressFragment(int layoutResId) {
        _layoutResId = layoutResId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(_layoutResId, container, false);
        _emptyText = root.findViewById(android.R.id.empty);
        _progress = root.findViewById(R.id.listProgress);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _emptyText = null;
        _progress = null;
    }

    /**
     * Shows the list or the progress view, fading when animated. Without a view (in a scroller)
     * there is nothing to show.
     */
    public void setListShown(boolean shown, boolean animate) {
        View root = getView();
        if (root == null || _progress == null) {
            return;
        }
        View list = root.findViewById(android.R.id.list);
        View in = shown ? list : _progress;
        View out = shown ? _progress : list;
        if (animate) {
            out.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        onListItemClick(position);
    }

    public void onListItemClick(int position) {
    }
}
