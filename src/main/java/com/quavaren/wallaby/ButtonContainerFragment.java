/*
 * Shows a set of Feature buttons from the fragment arguments, either as a ListView filled by
 * FeatureListAdapter or as a RecyclerView grid or single row filled by ButtonGridAdapter, with two
 * image buttons that flip between them using four animators. onAttach must run first: it takes the
 * host context as image loader, feature support and event tracker, reads the ButtonContainer and
 * contents, and derives the pixel sizes that onCreateView and both adapters read. onCreateView
 * wires the views, decides title visibility, dividers, tile size and the first view shown. Clicks
 * from either view end in onItemClick(Feature), and onDestroyView drops the view references.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.sagacom.themountain1059.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnItemClickListener so ListView row clicks come back here; grid clicks arrive through
 * ButtonGridAdapter instead.
 */
@SuppressLint("ClickableViewAccessibility")
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {

    // region Other

    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public ImageLoader _imageLoader;
    public final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Never null once onAttach has run: either the parcelable list from the arguments or an
     * immutable empty list.
     */
    public List<Feature> _contents;
    public ButtonContainer _feature;

    /**
     * Row height in pixels, converted from the feature's dp value; 0 means no fixed height, and
     * the adapters then skip every height override.
     */
    public int _rowHeight;
    public int _gradientPadding;

    /**
     * When true, onCreateView hides the title container and always starts on the tile view.
     */
    public boolean inScroller;
    /**
     * True for bottom navigation or a single-line tile setting; selects a one-row horizontal grid
     * instead of a vertical grid.
     */
    public boolean singleRow;
    /**
     * Stays 0 unless the feature asks for padded images; both adapters skip image padding at 0.
     */
    public int imagePadding;
    public int horizontalPadding;
    /**
     * Number of grid columns, or the row length limit for bottom navigation; values of 0 or less
     * fall back to 3.
     */
    public int tileColumns;
    public int tileWidth;
    public int tileHeight;
    /**
     * Start margin given to list text when the row shows no image.
     */
    public int _textMargin;

    /**
     * Loaded in onCreateView. The left pair brings the grid in and the list out; the right pair
     * does the reverse.
     */
    public Animator _flipLeftIn;
    public Animator _flipLeftOut;
    public Animator _flipRightIn;
    public Animator _flipRightOut;

    // endregion Other

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any failing cast is rethrown with one message naming all three interfaces; fields
        // assigned before the failing cast keep their values.
        try {
            _imageLoader = ((VolleyProvider)context).getImageLoader();
            _featureSupport = (FeatureSupportInterface)context;
            _eventTracker = (EventTrackerInterface)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface, VolleyProvider, and EventTrackerInterface");
        }

        // Arguments are required. The feature read below is dereferenced right away, so the bundle
        // must also contain it.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        List<Feature> contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (contents != null) {
            _contents = contents;
        } else {
            _contents = Collections.emptyList();
        }

        _textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);

        // Converts dp to pixels, rounding half up: density 1.5 and 45 dp give 67.5 + 0.5 = 68.0,
        // so 68 px.
        _rowHeight = (int)(getResources().getDisplayMetrics().density * _feature._rowHeight + 0.5);
        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);

        // Without _imagePadded both paddings keep their default of 0.
        if (_feature._imagePadded) {
            imagePadding = getResources().getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
            horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        }

        tileColumns = _feature._tileViewNumberAcross > 0 ? _feature._tileViewNumberAcross : 3;

        singleRow = _feature._displayType == Feature.DisplayType.BOTTOM_NAV || _feature._tileViewSingleLine;

        // getBoolean yields false when the key is absent.
        inScroller = args.getBoolean("com.quavaren.wallaby.IN_SCROLLER");

        Log.d("ButtonContainer", "onAttach contents "
                + _contents.size()
                + ", row height "
                + _rowHeight
                + ", columns "
                + tileColumns
                + ", singleRow "
                + singleRow);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_button_container, container, false);
        // Returning true marks every touch that reaches the root as handled, so touches on its
        // empty areas do not fall through to views behind it.
        root.setOnTouchListener((v, event) -> true);

        _titleContainer = root.findViewById(R.id.buttonContainerTitleContainer);
        _title = root.findViewById(R.id.buttonContainerTitle);
        _listButton = root.findViewById(R.id.buttonContainerListButton);
        _tileButton = root.findViewById(R.id.buttonContainerTileButton);
        _listView = root.findViewById(R.id.buttonContainerListView);
        _gridView = root.findViewById(R.id.buttonContainerGridView);

        FeatureColors colors = _feature._colors;
        root.setBackgroundColor(colors._background);

        // The list and tile toggle buttons are only useful when both views are configured;
        // otherwise they are removed from layout.
        boolean hasBothViews = _feature._listViewSettings != null && _feature._tileViewSettings != null;
        if (hasBothViews) {
            _listButton.setImageTintList(colors._buttonBackground);
            _tileButton.setImageTintList(colors._buttonBackground);
        } else {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        }

        // The title container also holds the toggle buttons, so with no title it is hidden only
        // when those buttons are gone too.
        if (_feature._showTitle) {
            _titleContainer.setBackgroundColor(colors._titleBackground);
            _title.setTextColor(colors._titleText);
            _title.setText(_feature._name);

            int gravity = Gravity.CENTER_HORIZONTAL;
            if (_feature._titleAlignStart) {
                gravity = Gravity.START;
            }
            _title.setGravity(gravity | Gravity.BOTTOM);
        } else if (_listButton.getVisibility() == View.GONE){
            // We need the title container for the image button row
            _titleContainer.setVisibility(View.GONE);
        }

        // Overrides the choice above even when a title or toggle buttons exist: for example single
        // row, 5 items and 3 columns hides it.
        if (_feature._displayType == Feature.DisplayType.BOTTOM_NAV
            || (singleRow && _contents.size() > tileColumns)
            || inScroller){    // No titles in a scroller
            Log.d("ButtonContainer", "onCreateView is bottom nav or extra contents with single row or in scroller");
            _titleContainer.setVisibility(View.GONE);
        }

        Resources resources = getResources();
        // Without list settings the ListView gets no adapter and stays empty.
        if (_feature._listViewSettings != null) {
            Log.d("ButtonContainer", "hasListView");
            FeatureListAdapter adapter = new FeatureListAdapter();
            adapter.clear();
            if (_contents != null) {
                adapter.addAll(_contents);
            }
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(adapter);

            ButtonContainer.ListViewSettings listSettings = _feature._listViewSettings;

            // Centered images get no divider; otherwise a divider inset according to where the
            // image sits, or NONE when rows have no image.
            if (listSettings.hasImage && listSettings.imagePosition == ButtonContainer.Position.CENTER) {
                _listView.setDividerHeight(0);
            } else {
                FeatureColors.ImagePosition imgPos;
                if (!listSettings.hasImage) {
                    imgPos = FeatureColors.ImagePosition.NONE;
                } else if (listSettings.imagePosition == ButtonContainer.Position.LEFT) {
                    imgPos = FeatureColors.ImagePosition.LEFT;
                } else {
                    imgPos = FeatureColors.ImagePosition.RIGHT;
                }

                InsetDrawable divider = FeatureColors.createDividerDrawable(resources, colors._foreground, imgPos);

                _listView.setDivider(divider);
                _listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
            }
        }

        // Flip left to grid view
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        // Each incoming animator makes its view visible when it starts; each outgoing animator
        // hides its view when it ends and sets alpha back to 1, so the view is fully opaque when
        // it is next flipped in.
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                super.onAnimationStart(animation);
                _gridView.setVisibility(View.VISIBLE);
            }
        });
        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                super.onAnimationEnd(animation);
                _listView.setVisibility(View.INVISIBLE);
                _listView.setAlpha(1f);
            }
        });

        // Flip right to list view
        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
                super.onAnimationStart(animation);
                _listView.setVisibility(View.VISIBLE);
            }
        });
        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                super.onAnimationEnd(animation);
                _gridView.setVisibility(View.INVISIBLE);
                _gridView.setAlpha(1f);
            }
        });

        // Integer division drops any remainder: a 1080 px container gives 360 px tiles at 3
        // columns, and 1000 px gives 333 px with 1 px unused. The container must be non-null. A
        // width of 0 (not yet laid out) gives tileWidth 0, which onCreateViewHolder treats as
        // "keep the layout's width", or for square tiles as "take the size from the grid".
        tileWidth = container.getWidth() / tileColumns;
        // Height is chosen in this order: square tiles copy the width, then a set row height, then
        // a text-only size when tile settings have no image, else the image size. Example: not
        // square, row height 0, tile settings without image gives the text size dimension.
        if (_feature._tileViewSquare) {
            tileHeight = tileWidth;
        } else if (_rowHeight > 0){
            tileHeight = _rowHeight;
        } else if (_feature._tileViewSettings != null && !_feature._tileViewSettings.hasImage) {
            tileHeight = resources.getDimensionPixelSize(R.dimen.feature_button_container_text_size);
        } else {
            tileHeight = resources.getDimensionPixelSize(R.dimen.feature_button_container_image_size);
        }

        Log.d("ButtonContainer", "tile width = "
                + tileWidth
                + ", tile height = "
                + tileHeight
                + ", imagePadding = "
                + imagePadding
                + ", container width = "
                + container.getWidth()
                + ", columns = "
                + tileColumns);

        if (_feature._tileViewSettings != null) {
            Log.d("ButtonContainer", "hasTileView");

            // Single row uses one horizontal span so all tiles sit in one scrolling row; otherwise
            // a vertical grid with tileColumns spans.
            GridLayoutManager gridLayoutManager;
            if (singleRow) {
                gridLayoutManager = new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false);
            } else {
                gridLayoutManager = new GridLayoutManager(getContext(), tileColumns);
            }

            _gridView.setLayoutManager(gridLayoutManager);
            _gridView.setHasFixedSize(true);

            ButtonGridAdapter adapter;
            // Bottom navigation shows at most tileColumns items: 5 items with 4 columns give the
            // first 4. The adapter copies the list, so it does not depend on the subList view.
            if (_feature._displayType == Feature.DisplayType.BOTTOM_NAV && _contents.size() > tileColumns) {
                adapter = new ButtonGridAdapter(_contents.subList(0, tileColumns));
            } else {
                adapter = new ButtonGridAdapter(_contents);
            }
            _gridView.setAdapter(adapter);
        }

        // A container inside a scroller always starts on the tile view, whatever the feature's
        // default is.
        boolean isListViewDefault = !inScroller && _feature._isListViewDefault;
        toggleViews(isListViewDefault, false);

        // User toggles animate; the initial call above sets visibility directly.
        _listButton.setOnClickListener(v ->toggleViews(true, true));
        _tileButton.setOnClickListener(v -> toggleViews(false, true));


        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Drops the references so the destroyed view hierarchy is not held; toggleViews and the
        // adapters must not touch these views again until onCreateView has run.
        _titleContainer = null;
        _title = null;
        _listButton = null;
        _tileButton = null;
        _listView = null;
        _gridView = null;
    }

    // region Functional methods

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list adapter was filled from _contents in the same order, so the row position
        // indexes _contents directly.
        onItemClick(_contents.get(position));
    }

    /**
     * A true argument shows the list, false shows the grid, and the matching toggle button becomes
     * selected. When animating, out and in animators start together and their listeners handle
     * visibility; otherwise visibility is set directly.
     */
    public final void toggleViews(boolean isListViewDefault, boolean animate) {
        if (isListViewDefault) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            if (animate && _flipRightOut != null) {
                _flipRightOut.start();
                _flipRightIn.start();
            } else {
                // Not needed if animation enabled
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);
            if (animate && _flipRightOut != null) {
                _flipLeftOut.start();
                _flipLeftIn.start();
            } else {
                // Not needed if animation enabled
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs the click by name first. Features shown in-app get a fragment built and handed to
     * feature support along with this fragment and the detail display type; external and empty
     * features handle their own selection with the activity.
     */
    public final void onItemClick(Feature feature) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature._name);
        if (feature._detailDisplayType != Feature.DetailDisplayType.EXTERNAL && !(feature instanceof EmptyFeature)) {
            Fragment fragment = feature.fragmentForContainer(_featureSupport, false);
            _featureSupport.showFeatureContentFragment(this, feature._detailDisplayType, fragment);

        } else {
            feature.onSelected(getActivity(), _featureSupport);
        }
    }

    // endregion Functional methods

    // region Views

    public View _titleContainer;
    /**
     * These view references are set in onCreateView and cleared in onDestroyView.
     */
    public TextView _title;
    public ImageButton _listButton;
    public ImageButton _tileButton;
    public ListView _listView;
    public RecyclerView _gridView;

    /**
     * Caches a row's image and text views; stored as the row's tag so lookup and styling run once
     * per inflated row.
     */
    public static class ListHolder {
        public NetworkImageView image;
        public TextView text;
    }

    /**
     * Picks one row layout from the list settings at construction; images load only when the
     * settings include an image.
     */
    public class FeatureListAdapter extends ArrayAdapter<Feature> {

        public final LayoutInflater _inflater;

        public final int _layoutResourceId;
        public final boolean _loadImages;

        public FeatureListAdapter() {
            // Passes resource 0 because getView inflates rows itself rather than letting
            // ArrayAdapter do it.
            super(requireContext(), 0);

            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ButtonContainer.ListViewSettings settings = _feature._listViewSettings;
            // Center and right image positions have their own layouts; any other position, and
            // rows without images, use the left layout.
            if (settings.hasImage) {
                _loadImages = true;

                if (settings.imagePosition == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.button_center_list_item;
                } else if (settings.imagePosition == ButtonContainer.Position.RIGHT) {
                    _layoutResourceId = R.layout.button_right_list_item;
                } else {
                    _layoutResourceId = R.layout.button_left_list_item;
                }
            } else {
                _loadImages = false;

                _layoutResourceId = R.layout.button_left_list_item;

            }
        }

        @NonNull
        @Override
        public final View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View root;
            ListHolder holder;

            if (convertView == null) {
                root = _inflater.inflate(_layoutResourceId, parent, false);
            } else {
                root = convertView;
            }

            // A view without a holder tag is new, so the colours, gravity, padding and sizes below
            // are applied once; recycled rows skip to binding the image and text.
            if (root.getTag() instanceof ListHolder) {
                holder = (ListHolder)root.getTag();
            } else {
                holder = new ListHolder();
                holder.image = root.findViewById(R.id.buttonItemImage);
                holder.text = root.findViewById(R.id.buttonItemText);

                FeatureColors colors = _feature._colors;
                ButtonContainer.ListViewSettings settings = _feature._listViewSettings;

                // Text colour follows button state: normal, pressed and selected colours from the
                // feature.
                if (settings.hasText) {
                    holder.text.setTextColor(FeatureColors.createColorStateList(colors._buttonNormal,
                            colors._buttonNormal,
                            colors._buttonPressed,
                            colors._buttonSelected));

                    // LEFT maps to start, CENTER to centered horizontally, and anything else to
                    // end, always centered vertically.
                    if (settings.textPosition == ButtonContainer.Position.LEFT) {
                        holder.text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else {
                        holder.text.setGravity((settings.textPosition == ButtonContainer.Position.CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.END) | Gravity.CENTER_VERTICAL);
                    }

                    if (_rowHeight != 0) {
                        holder.text.setMinimumHeight(_rowHeight);
                    }

                } else {
                    holder.text.setVisibility(View.GONE);
                }

                if (_loadImages) {
                    // The outer edge gets the screen's horizontal margin and the inner edge the
                    // image padding; relative padding mirrors in right-to-left layouts. LEFT gives
                    // start horizontalPadding, end imagePadding.
                    if (imagePadding > 0) {
                        switch (settings.imagePosition) {
                            case LEFT:
                                holder.image.setPaddingRelative(horizontalPadding, imagePadding, imagePadding, imagePadding);
                                break;
                            case CENTER:
                                holder.image.setPaddingRelative(horizontalPadding, imagePadding, horizontalPadding,imagePadding);
                                break;
                            case RIGHT:
                                holder.image.setPaddingRelative(imagePadding, imagePadding, horizontalPadding, imagePadding);
                                break;
                        }
                    }

                    holder.image.setScaleType(settings.isScaleFill
                            ? ImageView.ScaleType.CENTER_CROP
                            : ImageView.ScaleType.FIT_CENTER);

                    // Tinting only happens when the layout gives the text a background. With
                    // _softenOverlay it is replaced by the gradient and the text's top padding
                    // grows to _gradientPadding. The colour filter is then applied to the new
                    // drawable.
                    Drawable background = holder.text.getBackground();
                    if (background != null) {
                        if (_feature._softenOverlay) {
                            holder.text.setBackgroundResource(R.drawable.background_overlay_gradient);
                            background = holder.text.getBackground();
                            holder.text.setPadding(holder.text.getPaddingLeft(), _gradientPadding, holder.text.getPaddingRight(), holder.text.getPaddingBottom());
                        }
                        // mutate keeps the colour filter from reaching other views that share the
                        // same drawable state.
                        background.mutate().setColorFilter(colors._background, PorterDuff.Mode.MULTIPLY);
                    }

                    // Linear layouts make the image a square of the row height; other layouts only
                    // get the height.
                    if (_rowHeight != 0) {
                        ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                        params.height = _rowHeight;
                        if (params instanceof LinearLayout.LayoutParams) {
                            params.width = _rowHeight;
                        }
                        holder.image.setLayoutParams(params);
                    }
                } else {
                    // The text's layout params are cast to LinearLayout, so the left row layout
                    // must hold the text in a LinearLayout.
                    holder.image.setVisibility(View.GONE);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.text.getLayoutParams();
                    params.leftMargin = _textMargin;
                    holder.text.setLayoutParams(params);
                }

                if (_rowHeight != 0) {
                    root.setMinimumHeight(_rowHeight);
                }

                root.setTag(holder);
            }

            // A null item leaves the row's previous image and text in place.
            Feature item = getItem(position);
            if (item != null) {
                if (_loadImages) {
                    holder.image.setImageUrl(item._image, _imageLoader);
                } else {
                    holder.image.setImageDrawable(null);
                }
                holder.text.setText(item._name);
            }

            return root;
        }
    }

    /**
     * Holds a tile's image, its caption under the image, and the label used when the caption is
     * not.
     */
    public static class GridHolder extends RecyclerView.ViewHolder {

        public NetworkImageView image;
        public TextView text;
        public TextView gridText;

        public GridHolder(View view) {
            super(view);
        }
    }

    /**
     * Copies the item list at construction, so later changes to the source list do not reach the
     * grid. Settings come from the tile settings, which are non-null whenever onCreateView builds
     * this adapter.
     */
    public class ButtonGridAdapter extends RecyclerView.Adapter implements GridItemClickListener {

        public final List<Feature> items;
        public final ButtonContainer.TileViewSettings settings;

        public ButtonGridAdapter(List<Feature> items) {
            this.items = items != null ? new ArrayList<>(items) : Collections.emptyList();
            this.settings = _feature._tileViewSettings;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns a GridHolder.
            GridHolder gridHolder = (GridHolder)holder;
            Feature feature = items.get(position);
            String name = feature._name;
            String image = feature._image;
            boolean hasImage = settings.hasImage;
            boolean hasText = settings.hasText;

            Log.d("ButtonContainer", "onBindViewHolder " + name + ", hasImage " + hasImage + ", hasText " + hasText);

            // With images: text settings put the name in the caption; no text and no image URL put
            // the name in gridText as a fallback; no text with a URL shows no label. Without
            // images the name goes in gridText.
            if (hasImage) {
                if (hasText) {
                    gridHolder.text.setText(name);
                    gridHolder.gridText.setText(null);
                } else if (TextUtils.isEmpty(image)) {
                    gridHolder.text.setText(null);
                    gridHolder.gridText.setText(name);
                } else {
                    gridHolder.text.setText(null);
                    gridHolder.gridText.setText(null);
                }

                // Clearing the drawable keeps a recycled tile from showing the previous item's
                // picture.
                if (TextUtils.isEmpty(image)) {
                    gridHolder.image.setImageDrawable(null);
                } else {
                    gridHolder.image.setImageUrl(image, _imageLoader);
                }
            } else {
                // No image
                gridHolder.gridText.setText(name);
            }
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int width = tileWidth;
            int height = tileHeight;
            // A container that was not laid out yet gave no tile size, so square tiles take theirs
            // from the grid.
            if (_feature._tileViewSquare && width <= 0) {
                // Example: a 900 px grid with 3 columns gives 300 by 300 px tiles.
                width = parent.getWidth() / tileColumns;
                height = width;
            }

            View tileView = inflater.inflate(R.layout.button_grid_item, parent, false);
            GridHolder holder = new GridHolder(tileView);
            holder.image = tileView.findViewById(R.id.buttonItemImage);
            holder.text = tileView.findViewById(R.id.buttonItemText);
            holder.gridText = tileView.findViewById(R.id.buttonGridItemText);

            // The position is read at click time, so the click follows whatever item the holder is
            // currently bound to.
            tileView.setOnClickListener(v ->  onGridItemClick(holder.getAdapterPosition()));

            // The inflated width is kept when no tile width is known; with no params at all, a
            // missing width becomes WRAP_CONTENT. Height is always set, e.g. 360 px width and 120
            // px height give a 360 by 120 tile.
            ViewGroup.LayoutParams layoutParams = tileView.getLayoutParams();
            if (layoutParams == null) {
                Log.d("ButtonContainer", "holder set width null layout params: " + width + " x " + height);
                layoutParams = new ViewGroup.LayoutParams(width <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width, height);
            } else {
                Log.d("ButtonContainer", "holder set width had layout params: " + width + " x " + height);
                if (width > 0) {
                    layoutParams.width = width;
                }
                layoutParams.height = height;
            }
            tileView.setLayoutParams(layoutParams);

            FeatureColors colors = _feature._colors;
            int foreground = colors._foreground;

            holder.gridText.setTextColor(foreground);

            // The cast requires the image to sit inside a parent whose layout params carry
            // margins.
            ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams)holder.image.getLayoutParams();

            // CENTER centers the text horizontally and any other position aligns to the end; it is
            // applied only for non-LEFT positions, so LEFT keeps the layout's own gravity.
            int gravity = Gravity.CENTER_VERTICAL |
                    (settings.textPosition == ButtonContainer.Position.CENTER
                            ? Gravity.CENTER_HORIZONTAL
                            : Gravity.END);

            if (settings.hasImage) {
                // Override the margins from the layout
                imageParams.setMargins(0, 0, 0, 0);

                // Start and end margins are cleared too because, once set, they take precedence
                // over left and right when the layout direction is resolved.
                imageParams.setMarginEnd(0);
                imageParams.setMarginStart(0);

                boolean hasText = settings.hasText;

                // With text and imagePadding 16 the padding is 16, 8, 16, 0; without text it is 16
                // on all sides.
                if (imagePadding > 0) {
                    // With text, less padding on top and none on the bottom
                    if (hasText) {
                        holder.image.setPadding(imagePadding, imagePadding / 2, imagePadding, 0);
                    } else {
                        holder.image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    }
                }

                if (hasText) {
                    holder.text.setTextColor(foreground);

                    if (settings.textPosition != ButtonContainer.Position.LEFT) {
                        holder.text.setGravity(gravity);
                    }
                } else {
                    holder.text.setVisibility(View.GONE);

                    holder.gridText.setGravity(Gravity.CENTER);
                }

                holder.image.setScaleType(settings.isScaleFill
                        ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);
            } else {
                // No image, so the name goes in gridText
                // If this is BOTTOM_NAV display type, adjust accordingly
                if (_feature._displayType == Feature.DisplayType.BOTTOM_NAV) {
                    // Bottom navigation tiles drop the image and show a bold label in the kanit
                    // font, uniformly autosized; a restricted context cannot load the font, so the
                    // default typeface is made bold instead.
                    holder.image.setImageDrawable(null);

                    Context context = tileView.getContext();
                    Typeface typeface = !context.isRestricted()
                            ? ResourcesCompat.getFont(context, R.font.kanit) : null;
                    holder.gridText.setTypeface(typeface, Typeface.BOLD);
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.gridText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

                    imageParams.setMargins(0, 0, 0, 0);
                } else {
                    // Not bottom nav: blank square tinted with the foreground color
                    holder.image.setDefaultImageResId(R.drawable.square);
                    // The square placeholder is tinted with the foreground colour so tiles without
                    // images still show a coloured block.
                    holder.image.setColorFilter(colors._foreground, PorterDuff.Mode.MULTIPLY);

                    // Copies the top margin to the bottom so the block has even spacing above and
                    // below.
                    imageParams.bottomMargin = imageParams.topMargin;
                }

                holder.text.setVisibility(View.GONE);

                if (settings.textPosition != ButtonContainer.Position.LEFT) {
                    holder.gridText.setGravity(gravity);
                }
            }

            // Writes the margin changes made above back to the image.
            holder.image.setLayoutParams(imageParams);

            return holder;
        }

        @Override
        public final void onGridItemClick(int position) {
            // Indexes this adapter's own copy, which for bottom navigation may be shorter than
            // _contents, then reuses the fragment's click handling.
            ButtonContainerFragment.this.onItemClick(items.get(position));
        }
    }

    /**
     * Lets the grid adapter report a tile click by its position in the adapter.
     */
    public interface GridItemClickListener {
        void onGridItemClick(int viewPosition);
    }

    // endregion Views
}
