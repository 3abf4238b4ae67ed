package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a container's features stacked in one scrolling page. Features with a view of their own
 * stand in order; list features make no view and hand their adapters over, and their rows show
 * together below, newest first.
 */
public class ScrollerFragment extends Fragment implements ListFeatureInterface.OnListFeatureReadyListener {

    public ButtonContainer _feature;
    public FeatureSupportInterface _featureSupport;
    public LinearLayout _rows;

    /** The adapters of the list features that are ready, by fragment. */
    public final Map<ListFeatureInterface, ArrayAdapter<?>> _listAdapters = new LinkedHashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _featureSupport = (FeatureSupportInterface)requireActivity();

        ScrollView root = new ScrollView(requireContext());
        LinearLayout page = new LinearLayout(requireContext());
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page);
        if (_feature._colors._background != null) {
            root.setBackgroundColor(_feature._colors._background);
        }

        // The children are made once. When the view is made again (Back, the activity recreated)
        // they are found by tag, and each frame takes the id its fragment already lives under.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Feature feature : _feature._features) {
            Fragment found = getChildFragmentManager().findFragmentByTag(feature._id);
            Fragment fragment = found != null ? found : feature.fragmentForContainer(_featureSupport, true);
            if (fragment == null) {
                continue;
            }
            if (fragment instanceof ListFeatureInterface) {
                ((ListFeatureInterface)fragment).setOnListFeatureReadyListener(this);
                if (found == null) {
                    transaction.add(fragment, feature._id);
                }
            } else {
                FrameLayout frame = new FrameLayout(requireContext());
                frame.setId(found != null ? found.getId() : View.generateViewId());
                page.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (found == null) {
                    transaction.add(frame.getId(), fragment, feature._id);
                }
            }
        }
        _rows = new LinearLayout(requireContext());
        _rows.setOrientation(LinearLayout.VERTICAL);
        page.addView(_rows);
        transaction.commit();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _rows = null;
    }

    @Override
    public void onListFeatureWillReload(Feature feature, ArrayAdapter<?> adapter) {
        _listAdapters.values().remove(adapter);
        showRows();
    }

    @Override
    public void onListFeatureReady(ListFeatureInterface fragment, Feature feature, ArrayAdapter<?> adapter) {
        _listAdapters.put(fragment, adapter);
        showRows();
    }

    /**
     * One entry of the merged list: a row of one list feature.
     */
    public static class Row {
        public final ListFeatureInterface fragment;
        public final ArrayAdapter<?> adapter;
        public final int position;
        public final Date date;

        public Row(ListFeatureInterface fragment, ArrayAdapter<?> adapter, int position) {
            this.fragment = fragment;
            this.adapter = adapter;
            this.position = position;
            this.date = ((DateAdapterInterface)adapter).getDateForItem(position);
        }
    }

    /**
     * The rows of all ready list features, newest first; undated rows last.
     */
    public List<Row> getRows() {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<ListFeatureInterface, ArrayAdapter<?>> entry : _listAdapters.entrySet()) {
            for (int i = 0; i < entry.getValue().getCount(); i++) {
                rows.add(new Row(entry.getKey(), entry.getValue(), i));
            }
        }
        rows.sort(Comparator.comparing((Row row) -> row.date, Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed());
        return rows;
    }

    public void showRows() {
        if (_rows == null) {
            return;
        }
        _rows.removeAllViews();
        for (Row row : getRows()) {
            View view = row.adapter.getView(row.position, null, _rows);
            view.setOnClickListener(v -> row.fragment.onListItemClick(row.position));
            _rows.addView(view);
        }
    }
}
