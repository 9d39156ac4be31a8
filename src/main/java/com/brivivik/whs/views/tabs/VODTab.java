/*
 * Shows the video-on-demand catalogue as a fragment with a slide-out category drawer, a grid of
 * assets for a leaf category, and a scrolling list of per-category leaf views for the top level or
 * a branch. Categories load on a background task that is restarted when the VOD database broadcast
 * arrives. The showing filter and the HD-only and streaming-only flags combine into one compound
 * filter, and every change to them rebuilds that filter and redraws the current category. Tapping
 * an asset checks its parental lock before opening a details overlay.
 */
package com.brivivik.whs.views.tabs;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.filters.CompoundVODFilter;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.overlays.VODOptionsOverlay;
import com.brivivik.whs.views.utils.CustomDrawerLayout;
import com.brivivik.whs.views.vod.IVODMenuListener;
import com.brivivik.whs.views.vod.VODAssetListAdapter;
import com.brivivik.whs.views.vod.VODLeafView;
import com.brivivik.whs.views.vod.VODMenuController;
import com.brivivik.whs.widgets.OptionsHeaderToggle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VOD tab
 */
public class VODTab extends BaseFragment
        implements IVODMenuListener, AdapterView.OnItemClickListener, FilterOptionsOverlay.FilterOptionsListener {
    private static final String TAG = VODTab.class.getSimpleName();

    /**
     * Bundle key for the parcelled showing filter in saved instance state.
     */
    public static final String BUNDLE_KEY_FILTER = TAG + ".filter";

    /**
     * These two keys serve both the shared preferences and the saved-state bundle, so the HD-only
     * and streaming-only flags sit under the same names in each.
     */
    private static final String BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD = "key_persistent_hd_toggle";
    private static final String RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE =
            "key_persistent_streamable_toggle";

    /**
     * Offset reached by the last drawer slide, used as the start point of the next zero-duration
     * animation on pre-Honeycomb devices.
     */
    private float _lastTranslate = 0.0f; // For matching animation across API versions

    /**
     * Top-level categories from the last finished request; null until one finishes, and listed
     * when no category is selected.
     */
    private List<IVODCategory> _baseCategories;

    /**
     * Compound filter handed to the grid adapter and every leaf view; handleFilterChanged replaces
     * it whenever the showing filter or a flag changes.
     */
    private IVODFilter _vodFilter;

    private MenuItem _optionsItem;

    private ShowingFilter _showingFilter;
    private boolean _showOnlyHD;
    private boolean _showOnlyStreaming;

    private OptionsHeaderToggle _optionToggle;

    /**
     * Non-null while a categories request is pending, which lets startCategoriesRequest keep it to
     * one at a time.
     */
    private CategoriesRequestTask _categoriesRequestTask;

    private GridView _gridView;
    private View _contentFrame;

    /**
     * Held in a field so onDestroyView can detach the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _gridLayoutListener;

    /* Header menu controller */
    private VODMenuController _vodCategoryController;
    private CustomDrawerLayout _drawerLayout;
    private ActionBarDrawerToggle _drawerToggle;
    private RelativeLayout _drawerList;

    /**
     * One leaf view per leaf category, reused across redraws; access from the receiver and
     * showCategory synchronizes on the map itself.
     */
    private Map<IVODCategory, VODLeafView> _leafViewCache = new HashMap<IVODCategory, VODLeafView>();

    private ViewGroup _multiCategoryLayout;
    private ViewGroup _multiCategoryScroll;

    /**
     * Category shown last, where null means the top level; the rentals broadcast redraws it.
     */
    private IVODCategory _currentCategory;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        setHasOptionsMenu(true);

        // Filter state is set to defaults before super.onCreate; onRestoreInstanceState may later
        // swap in saved values.
        _showingFilter = new ShowingFilter();
        _showOnlyHD = false;
        _showOnlyStreaming = false;

        _vodFilter = CompoundVODFilter.createVODFilters(_showingFilter, _showOnlyHD, _showOnlyStreaming);

        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters here: setupActionBar must create the drawer toggle before syncState, and
     * the menu controller must exist before showCategory, which calls it.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        final View curView = inflater.inflate(R.layout.fragment_vod, container, false);

        setupActionBar(curView, savedInstanceState);

        _contentFrame = curView.findViewById(R.id.content_frame);

        _multiCategoryScroll = (ViewGroup) curView.findViewById(R.id.multicategory_scroll);
        _multiCategoryLayout = (ViewGroup) curView.findViewById(R.id.multicategory_layout);

        _gridView = (GridView) curView.findViewById(R.id.content_grid);

        // Sizes the grid columns once layout gives the grid a real width; it does nothing while
        // the grid is hidden, so only leaf categories are measured.
        _gridLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (_gridView != null && _gridView.getVisibility() == View.VISIBLE) {
                    // the method will be called when the layout has completed grid size inflation
                    int gridWidth = _gridView.getWidth() - _gridView.getPaddingLeft() - _gridView.getPaddingRight();

                    int gridPadding =
                            getActivity().getResources().getDimensionPixelSize(R.dimen.vod_padding);

                    int idealImageHeight = BaseApplication
                            .getAppContext()
                            .getResources()
                            .getDimensionPixelSize(R.dimen.vod_image_ideal_height);

                    TypedValue outValue = new TypedValue();
                    getResources().getValue(R.dimen.vod_image_aspect_ratio, outValue, true);
                    float aspectRatio = outValue.getFloat();

                    int idealImageWidth = (int) ((float) idealImageHeight * aspectRatio);

                    int idealCellWidth = idealImageWidth;

                    // Example: gridWidth 1000 and idealCellWidth 300 give 3 columns, blankSpace
                    // 1000 % 3 = 1, actualCellWidth 299, and 1000 / 299 = 3 columns again;
                    // Math.max keeps at least one column when the grid is narrower than a cell.
                    int columnCount = Math.max(1, gridWidth / idealCellWidth);
                    int blankSpace = gridWidth % columnCount;
                    int actualCellWidth = idealCellWidth - blankSpace;
                    int idealHeight = (int) ((float) actualCellWidth / aspectRatio);
                    columnCount = gridWidth / actualCellWidth;

                    _gridView.setColumnWidth(actualCellWidth);
                    _gridView.setNumColumns(columnCount);
                }
            }
        };
        _gridView.getViewTreeObserver().addOnGlobalLayoutListener(_gridLayoutListener);

        _vodCategoryController = new VODMenuController(
                curView,
                this,
                null);

        // Null selects the top-level branch, which lists leaf views for _baseCategories if they
        // have loaded yet.
        showCategory(null);

        // Matches the hamburger indicator to the drawer's current open or closed state.
        _drawerToggle.syncState();

        // Register receiver for video database loading complete
        IntentFilter intentFilter = new IntentFilter("vod_db_load_complete");
        intentFilter.addAction("vod_rentals_update");
        intentFilter.addAction("parental_controls_status");
        _broadcastReceiver = new VODBroadcastReceiver();
        BaseApplication.registerNotificationReceiver(_broadcastReceiver, intentFilter);

        // Query the portal
        VODManager.getInstance().queryPortal();
        startCategoriesRequest();

        // Runs last so a restored filter can redraw through the controller and views built above.
        onRestoreInstanceState(savedInstanceState);

        return curView;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        // On non-phone layouts the grid width follows the window, less the drawer when it is open.
        if (!MoxiDefaults.defaults().isPhone()) {
            final ViewGroup.LayoutParams layoutParams = _gridView.getLayoutParams();
            layoutParams.width = getCurrentWindowsWidth();
            _gridView.setLayoutParams(layoutParams);
        }
        super.onConfigurationChanged(newConfig);

        //restore action bar and activate its home button
        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        _drawerToggle.onConfigurationChanged(newConfig);

        // restore the options drop down item
        if (_optionsItem != null) {
            setupOptionsItem(_optionsItem);
        }
    }

    /**
     * Tears down in reverse of onCreateView: it drops the receiver, discards cached leaf views
     * tied to the old hierarchy, cancels any pending request, and detaches the grid layout
     * listener.
     */
    @Override
    @SuppressLint("NewApi")
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();

        BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);

        _leafViewCache.clear();
        if (null != _categoriesRequestTask) {
            _categoriesRequestTask.cancel(true);
            _categoriesRequestTask = null;
        }

        // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need the
        // deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _gridView.getViewTreeObserver().removeOnGlobalLayoutListener(_gridLayoutListener);
        } else {
            //noinspection deprecation
            _gridView.getViewTreeObserver().removeGlobalOnLayoutListener(_gridLayoutListener);
        }
    }

    /**
     * A transparent scrim leaves the content undimmed while the drawer slides it aside.
     */
    private void setupActionBar(View curView, Bundle savedInstanceState) {
        _drawerLayout = (CustomDrawerLayout) curView.findViewById(R.id.content_layout);
        _drawerLayout.setScrimColor(Color.TRANSPARENT);
        _drawerList = (RelativeLayout) curView.findViewById(R.id.left_drawer);
        _drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                _drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // Runs once the drawer has settled, so getCurrentWindowsWidth sees the final open
                // or closed state.
                if (!MoxiDefaults.defaults().isPhone()) {
                    final ViewGroup.LayoutParams layoutParams = _gridView.getLayoutParams();
                    layoutParams.width = getCurrentWindowsWidth();
                    _gridView.setLayoutParams(layoutParams);
                }
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                if (!MoxiDefaults.defaults().isPhone()) {
                    final ViewGroup.LayoutParams layoutParams = _gridView.getLayoutParams();
                    layoutParams.width = getCurrentWindowsWidth();
                    _gridView.setLayoutParams(layoutParams);
                }
                super.onDrawerOpened(drawerView);
            }

            /** Slides the content along with the drawer. */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Example: a 300 px drawer list at slideOffset 0.5 shifts the content 150 px to
                // the right.
                float factor = _drawerList.getWidth() * slideOffset;
                // setTranslationX needs Honeycomb; older devices get a TranslateAnimation from the
                // previous offset, with fillAfter holding the new position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    _contentFrame.setTranslationX(factor);
                } else {
                    TranslateAnimation anim = new TranslateAnimation(_lastTranslate, factor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);

                    _contentFrame.startAnimation(anim);
                    _lastTranslate = factor;
                }
            }
        };

        _drawerLayout.setDrawerListener(_drawerToggle);

        //restore action bar and activate its home button
        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setDisplayShowHomeEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
   }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The options item is saved so filter callbacks can recolour its icon later.
        inflater.inflate(R.menu.actions_vod, menu);
        super.onCreateOptionsMenu(menu, inflater);
        _optionsItem = menu.findItem(R.id.options);
        if (_optionsItem != null) {
            setupOptionsItem(_optionsItem);
            updateMenuItemViews(_optionsItem);
        }
    }


    /**
     * Example: a 1280 px display with a 320 px drawer open returns 960, and 1280 when the drawer
     * is closed.
     */
    private int getCurrentWindowsWidth() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return _drawerLayout.isDrawerOpen(Gravity.START)
                ? displayMetrics.widthPixels - _drawerList.getWidth() : displayMetrics.widthPixels;
    }

    private void setupOptionsItem(final MenuItem optionsItem) {
        // Below API 16 the options item gets a custom toggle action view; its clicks go back
        // through onOptionsItemSelected using the menu item stored as the tag.
        if (Build.VERSION.SDK_INT < 16) {
            // We need to build the toggle here for older devices
            optionsItem.setActionView(R.layout.options_toggle);
            final View actionView = optionsItem.getActionView();
            final OptionsHeaderToggle toggle = (OptionsHeaderToggle) actionView.findViewById(R.id.id_options_toggle);
            _optionToggle = toggle;
            final boolean optionsState = getOptionsState();
            toggle.setChecked(optionsState);
            toggle.setTag(optionsItem);

            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final MenuItem item = (MenuItem) v.getTag();
                    onOptionsItemSelected(item);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.options) {
            // Opens the options overlay with the current filter state, with this fragment as
            // target; onFilter and onShowOptionsFilter here take the resulting choices.
            final VODOptionsOverlay fragment =
                    VODOptionsOverlay.newInstance(_showingFilter, _showOnlyHD, _showOnlyStreaming);
            fragment.setTargetFragment(this, 0);
            addOptionsFragment(fragment);
            updateMenuItemViews(item);
            handled = true;
        } else { // One of the action buttons on the left
            // The home button opens or closes the drawer, and the item is still passed on to
            // super.
            if (item.getItemId() == android.R.id.home) { // Hamburger icon
                if (_drawerLayout.isDrawerOpen(_drawerList)) {
                    _drawerLayout.closeDrawer(_drawerList);
                } else {
                    _drawerLayout.openDrawer(_drawerList);
                }
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        for (int index = 0; index < menu.size(); index++) {
            updateMenuItemViews(menu.getItem(index));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Help and search icons stay uncoloured; the options icon, and the toggle if there is one,
     * show whether any filter is active.
     */
    private void updateMenuItemViews(final MenuItem item) {
        if (item.getItemId() == R.id.help || item.getItemId() == R.id.search) {
            ColorImageHelper.colorize(item.getIcon(), false);
        } else if (item.getItemId() == R.id.options) {
            final boolean optionsState = getOptionsState();
            ColorImageHelper.colorize(item.getIcon(), optionsState);
            if (_optionToggle != null) {
                _optionToggle.setChecked(optionsState);
            }
        }
    }

    /**
     * True when the showing filter holds criteria or either the HD-only or the streaming-only flag
     * is on.
     */
    private boolean getOptionsState() {
        boolean optionsState = false;
        final boolean filteringSet = _showingFilter != null && _showingFilter.hasFilter();

        if (filteringSet || _showOnlyHD || _showOnlyStreaming) {
            optionsState = true;
        }
        return optionsState;
    }

    /**
     * A leaf category shows its assets in the grid; null or a branch hides the grid and lists a
     * leaf view for each leaf child in the scroll area, skipping child branches.
     */
    private void showCategory(IVODCategory category) {
        _vodCategoryController.selectCategory(category, false);

        if (category != null && category.isLeaf()) {
            _gridView.setVisibility(View.VISIBLE);
            _multiCategoryScroll.setVisibility(View.GONE);

            // A new adapter is built over the category's assets each time, so a filter change
            // takes effect on redraw.
            VODAssetListAdapter adapter = new VODAssetListAdapter(getActivity(), category.getAssets(), _vodFilter, false);

            _gridView.setAdapter(adapter);
            _gridView.setOnItemClickListener(this);

        } else {
            _gridView.setVisibility(View.GONE);
            // Clearing the adapter stops the parental-controls refresh from touching a hidden
            // grid's stale data.
            _gridView.setAdapter(null);

            // Views are removed first, since the loop below re-adds cached leaf views that would
            // otherwise appear twice.
            _multiCategoryLayout.removeAllViews();
            _multiCategoryScroll.setVisibility(View.VISIBLE);

            List<IVODCategory> childCategories;

            if (category == null) {
                childCategories = _baseCategories;
            } else {
                childCategories = category.getChildCategories();
            }

            if (childCategories != null) {
                for (IVODCategory childCategory : childCategories) {
                    if (childCategory.isLeaf()) {
                        VODLeafView leafView = _leafViewCache.get(childCategory);
                        if (leafView == null) {
                            Log.d(TAG, "Leaf view - not cached");
                            leafView = new VODLeafView(getActivity(), _multiCategoryLayout, childCategory, this, _vodFilter);
                            leafView.setOnItemClickListener(this);

                            synchronized (_leafViewCache) {
                                _leafViewCache.put(childCategory, leafView);
                            }
                        } else {
                            // A cached view gets the current filter, which may have changed since
                            // the view was built.
                            leafView.setFilter(_vodFilter);
                        }
                        _multiCategoryLayout.addView(leafView.getView());
                    }
                }
            }
        }

        _currentCategory = category;
    }

    @Override
    public void onVODCategoryClicked(IVODCategory category) {
        showCategory(category);
    }

    private VODBroadcastReceiver _broadcastReceiver;

    /**
     * Database load starts a fresh categories request; a rental change drops every cached leaf
     * view and redraws so rented states reload; a parental-control change refreshes the grid and
     * cached leaf views in place.
     */
    private class VODBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.contentEquals("vod_db_load_complete")) {
                startCategoriesRequest();
            } else if (action.contentEquals("vod_rentals_update")) {
                // The asset's rented state has changed
                synchronized (_leafViewCache) {
                    _leafViewCache.clear();
                }
                showCategory(_currentCategory);
            } else if (action.contentEquals("parental_controls_status")) {
                // Refresh the grid cells
                if (_gridView != null) {
                    VODAssetListAdapter adapter = (VODAssetListAdapter) _gridView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                synchronized (_leafViewCache) {
                    for (VODLeafView leafView : _leafViewCache.values()) {
                        leafView.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Synchronized, and it does nothing while a request is pending.
     */
    private synchronized void startCategoriesRequest() {
        Log.d(TAG, "startCategoriesRequest " + ((_categoriesRequestTask == null) ? "null" : _categoriesRequestTask.getStatus()));

        if (_categoriesRequestTask == null) {
            _categoriesRequestTask = new CategoriesRequestTask();
            _categoriesRequestTask.execute();
        }
    }

    private class CategoriesRequestTask extends AsyncTask<Void, Void, List<IVODCategory>> {
        @Override
        protected List<IVODCategory> doInBackground(final Void... params) {
            // Builds its filter from the current showing filter and flags instead of reading
            // _vodFilter.
            IVODFilter filter = CompoundVODFilter.createVODFilters(_showingFilter, _showOnlyHD, _showOnlyStreaming);

            List<IVODCategory> categories = VODManager.getInstance().getCategories(getActivity(), filter);

            // Leaf asset lists are preloaded only when base categories already exist, that is on a
            // reload, checking for cancellation before each category.
            if (_baseCategories != null) {
                // Preload the asset lists of the leaf categories
                for (IVODCategory category : categories) {
                    if (isCancelled()) {
                        return categories;
                    }
                    if (category.isLeaf()) {
                        category.getAssets();
                    }
                }
            }

            return categories;
        }

        @Override
        protected void onPostExecute(final List<IVODCategory> result) {
            super.onPostExecute(result);
            // A cancelled result restarts the request; otherwise the task reference is cleared so
            // a later broadcast can start another, and the new categories go to the controller.
            if (isCancelled()) {
                startCategoriesRequest();
            } else {
                _categoriesRequestTask = null;
                _baseCategories = result;

                _vodCategoryController.updateBaseCategories(_baseCategories);
            }
        }
    }



    /**
     * Grid cells and leaf views both report here; a locked asset opens the details overlay only
     * after a PIN is accepted.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final IVODAsset asset = (IVODAsset) parent.getItemAtPosition(position);

        ParentalControls.EPCLockType lockType = asset.getLockType();

        if (lockType != ParentalControls.EPCLockType.PCLOCK_UNLOCKED)
        {
            ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener()
            {
                @Override
                public void onPINEntryResult(boolean accepted)
                {
                    if (accepted)
                    {
                        handleOnAssetClicked(asset);
                    }
                }
            });
        }
        else
        {
            handleOnAssetClicked(asset);
        }
    }

    /**
     * The overlay is built from the asset's identity, not from the asset object.
     */
    private void handleOnAssetClicked(final IVODAsset asset) {
        if (asset != null) {
            final Fragment fragment = ShowingDetailsOverlay.newAssetInstance(asset.getIdentity());
            addOverlayFragment(fragment, true);
        }
    }


    /**
     * The existing filter object is updated in place and only rebuilt when it differs; the options
     * icon is refreshed either way.
     */
    @Override
    public void onFilter(final ShowingFilter filter) {
        Log.i(TAG, "onFilter");
        if (!_showingFilter.equals(filter)) {
            _showingFilter.updateFrom(filter);
            handleFilterChanged();
        }

        updateMenuItemViews(_optionsItem);
    }

    /**
     * Each changed flag is flipped, saved to shared preferences and followed by a rebuild, so
     * changing both redraws twice.
     */
    @Override
    public void onShowOptionsFilter(final FilterOptionsOverlay.ShowOptionsFilter filter) {
        if (filter.get_isHDOnly() != _showOnlyHD) {
            _showOnlyHD = !_showOnlyHD;

            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, _showOnlyHD);

            handleFilterChanged();
        }

        if (filter.get_isStreamingOnly() != _showOnlyStreaming) {
            _showOnlyStreaming = !_showOnlyStreaming;

            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);

            handleFilterChanged();
        }

        updateMenuItemViews(_optionsItem);
    }

    /**
     * Redraws the controller's selected category so the grid or leaf views pick up the new
     * compound filter.
     */
    private void handleFilterChanged() {
        _vodFilter = CompoundVODFilter.createVODFilters(_showingFilter, _showOnlyHD, _showOnlyStreaming);

        showCategory(_vodCategoryController.getCategory());
    }

    /**
     * Only a non-null bundle triggers a restore: the showing filter comes from the bundle, the
     * flags from shared preferences, then a rebuild follows.
     */
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        if (savedInstanceState != null) {
            final ShowingFilter savedFilter = savedInstanceState.getParcelable(BUNDLE_KEY_FILTER);
            if (savedFilter != null) {
                _showingFilter = savedFilter;
            }

            _showOnlyHD = prefs.getBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, false);
            _showOnlyStreaming = prefs.getBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);

            handleFilterChanged();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    /**
     * The flags go into the bundle too, though the restore reads them from preferences.
     */
    private void saveInstanceState(final Bundle outState) {
        outState.putBoolean(BUNDLE_KEY_PERSISTENT_SHOW_ONLY_HD, _showOnlyHD);
        outState.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
        outState.putParcelable(BUNDLE_KEY_FILTER, _showingFilter);
    }
}
