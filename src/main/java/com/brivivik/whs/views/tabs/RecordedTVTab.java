/*
 * Shows the DVR's recordings in an expandable list and lets the user pick one of three views
 * (recorded, scheduled or series) from a left drawer. The user can sort by time or title, limit
 * the list to streamable items, swipe rows to delete or cancel them, or pick rows in edit mode and
 * delete them together. Button taps, overlay callbacks and broadcasts all end in performSearch,
 * which starts or restarts the group loader. That loader builds a query with RecordingsQuery and
 * NamedFormatter and runs it on the DVR database. onLoadFinished passes the cursor to the group or
 * series adapter, updates visibility and the count header, and posts a runnable that re-expands
 * the remembered group. The fields _recordingType, _sortByTitle, _sortAsc and _showOnlyStreaming
 * are shared by the UI code and the loaders' background queries. They are read from shared
 * preferences in onCreate and written back there in onDestroy.
 */
package com.brivivik.whs.views.tabs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.ColorizeBrandColorHelper;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.ISQLiteManager.DatabaseSelector;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.db.query.RecordingsQuery;
import com.brivivik.whs.util.db.query.RecordingsQuery.RecordingType;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCStatus;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.PINEntryListener;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay.FilterOptionsListener;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay.ShowOptionsFilter;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay.SortOptionsListener;
import com.brivivik.whs.views.overlays.RecordedTVOptionsOverlay;
import com.brivivik.whs.views.overlays.SeriesEditPrioritiesOverlay;
import com.brivivik.whs.views.tabs.adapters.RecordedTVNavigationSpinnerAdapter;
import com.brivivik.whs.views.tabs.adapters.RecordingGroupAdapter;
import com.brivivik.whs.views.tabs.adapters.SeriesRecordingAdapter;
import com.brivivik.whs.views.utils.ButtonSwipeHandler;
import com.brivivik.whs.views.utils.ButtonSwipeHandler.CanDismissCallback;
import com.brivivik.whs.views.utils.ButtonSwipeHandler.DeleteButtonPressedCallback;
import com.brivivik.whs.views.utils.CustomDrawerLayout;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.ListViewRefresher;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;
import com.brivivik.whs.widgets.OptionsHeaderToggle;
import com.brivivik.whs.widgets.RadioButtonCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * This fragment displays a list based on the recording
 * selection from the left sliding menu. It provides
 * functionality to allow modifying priority for
 * series recordings and it also allows deletion of
 * recorded, series and scheduled items.
 */
public class RecordedTVTab extends BaseFragment implements
        android.view.View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, OnGroupExpandListener,
        OnGroupCollapseListener, SortOptionsListener, IGroupedShowingsLoader, FilterOptionsListener {

    /**
     * Id of the single group loader. onCreateLoader, onLoadFinished and onLoaderReset treat every
     * other id as a child loader, and look up its group id through the group adapter.
     */
    private static final int LOADER_ID = -1;
    /**
     * Loader argument: when it is true, onCreateLoader calls progressStart, which hides the list
     * and the empty label until the result arrives.
     */
    private static final String LOADER_BUNDLE_KEY_FOREGROUND = "loader_key_foreground";
    /**
     * These keys are used with shared preferences, not with a Bundle, by saveInstanceState and
     * readInstanceState. The recording type is stored as its enum ordinal, so the stored integer
     * only keeps its meaning while the RecordingType constants keep their order.
     */
    private static final String BUNDLE_KEY_RECORDING_TYPE = "key_rec_type";
    private static final String BUNDLE_KEY_SORT_TITLE_BOOL = "key_sort_title";
    private static final String BUNDLE_KEY_SORT_ASC_BOOL = "key_sort_asc";
    private static final String TAG = RecordedTVTab.class.getSimpleName();
    /**
     * Preference key for the streaming-only flag. saveInstanceState writes it, and so does
     * onShowOptionsFilter as soon as the flag changes.
     */
    private static final String RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE = "key_persistent_streamable_toggle";
    /**
     * The panel that onDrawerSlide moves sideways so the content follows the drawer as it opens.
     */
    protected View _contentFrame;
    private TextView _scheduledButton;
    /**
     * The drawer entry currently painted in the brand color; highlightSelectedItem repaints it in
     * the list background color before it marks a new one.
     */
    private TextView _selectedItem;
    private CustomDrawerLayout _drawerLayout;
    private RelativeLayout _drawerList;
    private ActionBarDrawerToggle _drawerToggle;
    private LinearLayout _editModeBottomPanel;
    private Button _editModeButton;
    private RadioGroup _sortGroup;
    private TextView _prioritiesButton;
    private TextView _recordedTvButton;
    private TextView _seriesButton;
    private TextView _noneLabel;
    private TextView _headerShowsCount;
    private RadioButtonCenter _timeButton;
    private RadioButtonCenter _alphaButton;
    RecordedTVNavigationSpinnerAdapter _navAdapter;
    private RecordingGroupAdapter _groupAdapter;
    private SeriesRecordingAdapter _seriesAdapter;
    private RecordingType _recordingType;
    private boolean _sortByTitle;
    private boolean _sortAsc;
    private MenuItem _reloadButton;
    private ExpandableListView _recordingResults;
    private ListViewRefresher _listViewRefresher;
    private BroadcastReceiver _receiver;
    private MenuItem _reloadProgressBar;
    /**
     * Position of the expanded group, remembered per list type so that expandGroup can reopen it
     * after a reload; -1 means no group. The series view has no such field, and nothing is
     * restored there.
     */
    private int _expandedRecordedGroupPos = -1;
    private int _expandedScheduledGroupPos = -1;
    /**
     * Set by onSortModeChanged and cleared by the next group result in onLoadFinished, which then
     * scrolls back to the first row.
     */
    private boolean _shouldScrollToTop = false;

    // options menu
    private TextView _txtViewCenteredTitle;
    /**
     * Centered-title action bar view; it is only inflated on tablets, by setUpCustomView.
     */
    private View _customNav;
    /**
     * The options menu item, kept so onConfigurationChanged can rebuild its toggle.
     */
    private MenuItem _optionsItem;
    /**
     * Only set below API 16, where setupOptionsItem replaces the options item with this toggle
     * view.
     */
    private OptionsHeaderToggle _optionToggle;

    /**
     * Created lazily by getHandler on the main looper. It is used to post the group re-expansion
     * after each load.
     */
    private Handler _handler = null;

    /**
     * Last x offset of the content frame, used below API 11 where each slide starts a
     * TranslateAnimation from this value.
     */
    protected float _lastTranslate = 0.0f;

    // edit mode enabled
    private boolean _editModeEnabled = false;

    // edit mode: the grouping ids (series ids in the series list) of the selected rows
    private final Set<String> _editModeSelection = new HashSet<String>();

    // show only streaming flag
    private boolean _showOnlyStreaming = false;

    /**
     * Reads the saved type, sort order and streaming flag, builds both adapters, registers the
     * broadcast receiver and starts the group loader, all before any view exists.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // initialize default filters for data evaluation
        _recordingType = RecordingsQuery.RecordingType.values()[MoxiSharedPreferences.getInstance().getInt(
                BUNDLE_KEY_RECORDING_TYPE, 0)];

        // readInstanceState runs right after and replaces these two values with the stored ones,
        // or with false when no value is stored.
        _sortByTitle = true;
        _sortAsc = true;

        readInstanceState(savedInstanceState);

        // The adapters are created here, before onCreateView runs, because onLoadFinished and
        // onLoaderReset hand cursors to them.
        _groupAdapter = new RecordingGroupAdapter(this.getActivity(), this);

        _seriesAdapter = new SeriesRecordingAdapter(this.getActivity(), this);

        // Maps each broadcast action to a refresh handler; actions not listed in the IntentFilter
        // below are never delivered.
        _receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // onDestroy sets _receiver to null, so a broadcast that arrives after teardown is
                // ignored.
                if (_receiver != null) {
                    if (intent.getAction().equals("message_add")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
                        heedMessageAdd();
                    } else if (intent.getAction().equals("message_remove")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
                        heedMessageRemove();
                    } else if (intent.getAction().equals("dvr_update")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
                        heedDVRUpdate();
                    } else if (intent.getAction().equals("moxi_lineup_update")) {
                        Log.i(TAG, "onReceive: " + intent.getAction());
                        heedLineupUpdate();
                    } else if (intent.getAction().equals("image_loaded")) {
                        // The station extra is only used for logging here; heedLogosUpdate redraws
                        // the visible cells.
                        String station = intent.getExtras().getString("image_extra_station");
                        Log.i(TAG, "onReceive: " + intent.getAction() + ", id = " + station);
                        heedLogosUpdate(station);
                    } else if (intent.getAction().equals("parental_controls_status")) {
                        // A parental-controls status change is handled like a DVR update: a forced
                        // background reload of the group query.
                        heedDVRUpdate();
                    }
                }
            }
        };

        // Each action added here has a matching branch in onReceive; a new action needs an entry
        // in both places.
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_add");
        filter.addAction("message_remove");
        filter.addAction("dvr_update");
        filter.addAction("moxi_lineup_update");
        filter.addAction("image_loaded");
        filter.addAction("parental_controls_status");

        // Registered with the application rather than the activity and unregistered in onDestroy.
        // The group loader is then restarted with null arguments, so this first load does not call
        // progressStart.
        BaseApplication.registerNotificationReceiver(_receiver, filter);

        // initial search on the current recording type
        getLoaderManager().restartLoader(LOADER_ID, null, this);

    }

    /**
     * Inflates the layout and wires the drawer, the edit-mode controls, the sort buttons and the
     * type buttons, then applies the adapter for the current type and requests a search. The order
     * matters: setAdapterByType needs _recordingResults, and syncState needs the toggle built by
     * setupActionBar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View curView = inflater.inflate(R.layout.fragment_recorded_tv, container, false);
        _contentFrame = curView.findViewById(R.id.content_frame);

        setupActionBar(curView);

        // edit mode elements
        _editModeButton = (Button) curView.findViewById(R.id.edit_mode_button);
        // The edit button and both bottom-panel buttons send their clicks to onClick, which tells
        // them apart by view id.
        _editModeButton.setOnClickListener(this);
        _editModeBottomPanel = (LinearLayout) curView.findViewById(R.id.edit_mode_bottom_panel);
        _editModeBottomPanel.findViewById(R.id.edit_mode_bottom_panel_cancel).setOnClickListener(this);
        _editModeBottomPanel.findViewById(R.id.edit_mode_bottom_panel_deleted_selected).setOnClickListener(this);

        _noneLabel = (TextView) curView.findViewById(R.id.recorded_tv_results_status_tv);
        // Stays hidden until progressEnd knows whether the first load has rows.
        _noneLabel.setVisibility(View.INVISIBLE);

        _headerShowsCount = (TextView) curView.findViewById(R.id.recorded_tv_header_shows_count);

        // setup our sort radio group elements
        _sortGroup = (RadioGroup) curView.findViewById(R.id.recorded_tv_sort_rg);
        // Both sort buttons go to onClick; tapping the one already active reverses the direction
        // instead of changing the sort key.
        _timeButton = (RadioButtonCenter) curView.findViewById(R.id.recorded_tv_sort_time_rb);
        _timeButton.setOnClickListener(this);
        _alphaButton = (RadioButtonCenter) curView.findViewById(R.id.recorded_tv_sort_alpha_rb);
        _alphaButton.setOnClickListener(this);

        // Must run before setSelectedItem, which highlights the type buttons this call looks up.
        setUpOptionsButtons(curView, savedInstanceState);
        setSelectedItem(_recordingType);

        // initialize our recording results expandable list view with
        // our set of showings to display
        _recordingResults = (ExpandableListView) curView.findViewById(R.id.display_results_elv);
        // The group adapter gets a reference to the list view it will fill.
        _groupAdapter.setExpandableListView(_recordingResults);

        // for handsets, hide the two sort-modes (they get shown in the options
        // overlay later).
        if (MoxiDefaults.defaults().isPhone()) {
            // On handsets the sort modes are offered in the options overlay, so the inline radio
            // group is removed from the layout.
            _sortGroup.setVisibility(View.GONE);
        }

        // apply the adapter and title for the current type and start a search
        updateSelectedNavigationItem();

        // The reload runnable is empty, so the refresher is only used through refreshCells when a
        // logo broadcast arrives.
        _listViewRefresher = new ListViewRefresher(_recordingResults);

        _listViewRefresher.setReloadDataRunnable(new Runnable() {

            @Override
            public void run() {
            }
        });

        setAdapterByType();
        updateSortFilterButtons();

        // Matches the drawer indicator to the drawer's current open or closed state.
        _drawerToggle.syncState();

        return curView;
    }

    /**
     * Only logs; views and listeners are left as they are.
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Nothing goes into the Bundle; the state that survives is written to shared preferences in
     * onDestroy.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        // Use this if we need to save any state information prior to
        // destroying this view so we can recreate.
        super.onSaveInstanceState(outState);
        // no-op for now
    }

    /**
     * Unregisters the receiver and sets the field to null. onReceive and the posted expand
     * runnable both check for null and do nothing afterwards. The type, sort and filter values are
     * then saved.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Unregister all our notifications with the
        // notification center.
        if (_receiver != null) {
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
        saveInstanceState();
    }

    /**
     * Dispatches by view id. The edit-mode ids return early; after those come the sort buttons,
     * then the priorities entry. The final branch is reached only by the recorded, series and
     * scheduled buttons, the only other views given this listener.
     */
    @Override
    public void onClick(View view) {

        int buttonId = view.getId();

        // Which button?
        if (buttonId == R.id.edit_mode_button) {
            onEditModeChanged(true);
            return;
        }

        if (buttonId == R.id.edit_mode_bottom_panel_cancel) {
            onEditModeChanged(false);
            return;
        }

        if (buttonId == R.id.edit_mode_bottom_panel_deleted_selected) {
            // Deletion must come before leaving edit mode, because disableEditMode clears
            // _editModeSelection, which selectedRecordings reads.
            onEditModeBulkDeletion();
            onEditModeChanged(false);
            return;
        }

        // Example: with time ascending, tapping the title button switches to title and keeps
        // ascending. A second tap on the title button only flips the direction, giving title
        // descending.
        if (buttonId == R.id.recorded_tv_sort_time_rb || buttonId == R.id.recorded_tv_sort_alpha_rb) {
            // is it going to address a title sorting?
            boolean sortByTitle = (buttonId == R.id.recorded_tv_sort_alpha_rb);
            // Collapsing fires onGroupCollapse, which resets the remembered position to -1 for
            // recorded and scheduled lists. After the re-sort, expandGroup therefore does not
            // reopen whatever row now sits at that position.
            int lastExpanded = _groupAdapter.getLastExpandedGroupPosition();
            if (lastExpanded >= 0) {
                _recordingResults.collapseGroup(lastExpanded);
            }

            if (sortByTitle == _sortByTitle) {
                _sortAsc = !_sortAsc;
            }
            _sortByTitle = sortByTitle;

            onSortModeChanged();
        } else if (buttonId == R.id.recorded_tv_priorities_button){
            if (MoxiDefaults.defaults().isPhone()){
                //this closes the slide menu
                checkToCloseSlideMenu();
            }
            /*
             * Check with parental controls here to see if we can show
             * the priorities overlay.
             */
            final ParentalControls pc = ParentalControls.getInstance();
            // With parental controls on, the priorities overlay opens only after a correct PIN in
            // the suspend prompt. A failed entry leaves the screen unchanged.
            if (pc.getStatus() == EPCStatus.PCSTATUS_ON) {
                pc.suspend(new PINEntryListener() {
                    @Override
                    public void onPINEntryResult(boolean success) {
                        if (success) {
                            addOverlayFragment(new SeriesEditPrioritiesOverlay(), true, false,
                                    R.animator.expand_from_center, 0, 0, 0, true);
                        }
                    }
                                                       
                });
                                
            } else {
                addOverlayFragment(new SeriesEditPrioritiesOverlay(), true, false,
                        R.animator.expand_from_center, 0, 0, 0, true);
            }
        }else {

            // Marks the tapped type button before handleOptionClick switches the list to that
            // type.
            highlightSelectedItem(view);
            
            // let's set which mode to switch in between
            handleOptionClick(buttonId);
            // closes the slide-menu for handsets
            if (MoxiDefaults.defaults().isPhone()) {
                // this closes the slide menu
                checkToCloseSlideMenu();
            }
        }
    }

    /**
     * Toggles the drawer: it closes the drawer when open and opens it otherwise.
     */
    private void checkToCloseSlideMenu() {
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            _drawerLayout.openDrawer(_drawerList);
        }
    }

    /**
     * Inflates the DVR actions and keeps references to the refresh and progress items.
     * configureReloadButton runs last because it does nothing while either reference is null.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.actions_dvr, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Stash a reference to these items for later use.
        _reloadButton = menu.findItem(R.id.refresh);
        // The spinner starts hidden; configureReloadButton then shows either the spinner or the
        // refresh button, depending on whether a request is pending.
        _reloadProgressBar = menu.findItem(R.id.refreshProgressBar);
        // Initially we hide the progress spinner, it will be shown when we're
        // actively reloading or catching up.
        _reloadProgressBar.setVisible(false);
        // Prepare our options item.
        MenuItem optionsItem = menu.findItem(R.id.options);
        _optionsItem = optionsItem;

        if (optionsItem != null) {
            // Set our default state, and connect the toggle button.
            setupOptionsItem(optionsItem);
            updateMenuItemViews(optionsItem);
        }
        configureReloadButton();
    }

    /**
     * Highlights the drawer button that matches the current _recordingType; a type with no
     * matching button leaves the highlight unchanged.
     */
    private void setSelectedItem(RecordingType item) {
        if (_recordingType == RecordingType.RECORDED) {
            highlightSelectedItem(this._recordedTvButton);
        } else if (_recordingType == RecordingType.SCHEDULED) {
            highlightSelectedItem(this._scheduledButton);
        } else if (_recordingType == RecordingType.SERIES) {
            highlightSelectedItem(this._seriesButton);
        }
    }

    /**
     * The cast to TextView holds because every caller passes one of the three type buttons.
     */
    private void highlightSelectedItem(View item) {
        // remove the currently selected item
        if ( _selectedItem != null) {
            _selectedItem.setBackgroundColor(getResources().getColor(R.color.setting_bg_color_item_list));
        }

        // set the selected item
        if (item != null) {
            _selectedItem = (TextView) item;
            _selectedItem.setBackgroundColor(BaseApplication.getBrandColor());
        }
    }

    /**
     * Only below API 16: replaces the options item with a toggle view, stores the menu item in its
     * tag and sends toggle clicks to onOptionsItemSelected, so both paths behave the same. From
     * API 16 on, nothing changes and the item's icon is used.
     */
    private void setupOptionsItem(MenuItem optionsItem) {
        if (Build.VERSION.SDK_INT < 16) {
            optionsItem.setActionView(R.layout.options_toggle);
            View actionView = optionsItem.getActionView();
            OptionsHeaderToggle toggle = (OptionsHeaderToggle) actionView.findViewById(R.id.id_options_toggle);
            _optionToggle = toggle;

            // Make sure we're in the correct state to start with.
            boolean optionsState = this.getOptionsState();
            toggle.setChecked(optionsState);

            // Save a reference to the options item for later use, and set up an
            // onClick method to simulate an ActionItem selection when the
            // toggle is pressed.
            toggle.setTag(optionsItem);
            toggle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    MenuItem item = (MenuItem) v.getTag();
                    onOptionsItemSelected(item);
                }
            });

        }
    }

    /**
     * The options icon shows as active exactly when the streaming-only filter is on.
     */
    private boolean getOptionsState() {
        return _showOnlyStreaming;
    }

    /**
     * Refresh asks the DVR manager to reload. Options opens the overlay, preset with the current
     * sort and streaming values. The home button toggles the drawer and is also passed to the
     * superclass, which decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.refresh) {
            reloadDVR();
        } else if (item.getItemId() == R.id.options) {
            RecordedTVOptionsOverlay fragment = RecordedTVOptionsOverlay.newInstance(_sortByTitle, _sortAsc,
                    _showOnlyStreaming);
            // Makes this fragment the overlay's target, so the overlay keeps a reference back to
            // it.
            fragment.setTargetFragment(this, 0);
            addOptionsFragment(fragment);
            updateMenuItemViews(item);
        } else {
            // the home button toggles the slide menu
            if (item.getItemId() == android.R.id.home) {
                checkToCloseSlideMenu();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Recolors every item's icon each time the menu is prepared, including after
     * invalidateOptionsMenu in onShowOptionsFilter.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // update our menu items views in case we need to
        for (int index = 0; index < menu.size(); index++) {
            updateMenuItemViews(menu.getItem(index));
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh, help and search are always colored as inactive. The options icon and the toggle
     * used below API 16 follow the streaming-only flag.
     */
    private void updateMenuItemViews(MenuItem item) {
        // Update the icon color for the frag menu items.
        if (item.getItemId() == R.id.refresh || item.getItemId() == R.id.help || item.getItemId() == R.id.search) {
            ColorImageHelper.colorize(item.getIcon(), false);
        } else if (item.getItemId() == R.id.options) {
            boolean optionsState = getOptionsState();
            ColorImageHelper.colorize(item.getIcon(), optionsState);
            if (_optionToggle != null) {
                _optionToggle.setChecked(optionsState);
            }
        }
    }

    /*
     * Toggle our reload button and progress bar.
     */
    private void configureReloadButton() {
        boolean hasRequest = DVRManager.getInstance().hasRecordingsRequest();
        if (_reloadButton != null && _reloadProgressBar != null) {
            if (hasRequest) {
                _reloadButton.setVisible(false);
                _reloadProgressBar.setVisible(true);
            } else if (!hasRequest) {
                _reloadButton.setVisible(true);
                _reloadProgressBar.setVisible(false);
            }
        }
    }

    /**
     * Sets the adapter for the current type, passes it the sort settings and installs its click
     * listeners. The expand and collapse listeners are only set for recorded and scheduled lists.
     * disableEditMode calls this to replace the edit-mode group click listener.
     */
    private void setAdapterByType() {

        if (_recordingType == RecordingType.SERIES) {
            this._recordingResults.setAdapter(_seriesAdapter);
            this._seriesAdapter.setSortByTitle(_sortByTitle);
            this._seriesAdapter.setSortOrder(_sortAsc);
            this._recordingResults.setOnGroupClickListener(_seriesAdapter.getGroupClickListener());
            this._recordingResults.setOnChildClickListener(_seriesAdapter.getChildClickListener());
        } else {
            this._recordingResults.setAdapter(_groupAdapter);
            _groupAdapter.setSortByTitle(_sortByTitle);
            _groupAdapter.setSortOrder(_sortAsc);
            this._recordingResults.setOnGroupClickListener(_groupAdapter.getGroupClickListener());
            this._recordingResults.setOnChildClickListener(_groupAdapter.getChildClickListener());
            this._recordingResults.setOnGroupExpandListener(this);
            this._recordingResults.setOnGroupCollapseListener(this);
        }

        // The swipe handler is rebuilt on each call because its callbacks depend on the current
        // type.
        supportSwipeToDismissRecordedOrScheduled();
    }

    /**
     * Builds the swipe-to-delete callbacks for the current type. Scheduled rows are cancelled and
     * recorded rows are deleted; in both lists only single rows can be swiped, never group rows.
     * Series rows are deleted, but can only be swiped when the preference flag is true, and it
     * defaults to false.
     */
    private void supportSwipeToDismissRecordedOrScheduled() {

        DeleteButtonPressedCallback deleteButtonCallback = null;
        CanDismissCallback canDismissCallback = null;

        if (_recordingType == RecordingType.SCHEDULED) {

            deleteButtonCallback = new DeleteButtonPressedCallback() {

                @Override
                public void onDeleteButtonClicked(View view) {
                    if (view != null) {
                        @SuppressWarnings("unchecked")
                        Pair<String, String> typeIdPair = (Pair<String, String>) view.getTag(R.id.showing_info);
                        // The row's tag holds a pair whose second value is the recording identity;
                        // the DVR manager resolves it to a show recording.
                        IDVRShowRecording recording = (IDVRShowRecording) DVRManager.getInstance().recordingForIdentity(
                                typeIdPair.second);
                        boolean isGroup = (Boolean) view.getTag(R.id.showing_is_group);
                        cancelRecording(recording, isGroup);
                    }
                }
            };

            canDismissCallback = new CanDismissCallback() {

                @Override
                public boolean canDismiss(View view) {
                    // Single scheduled rows are swiped to cancel. Group rows cannot.
                    return view != null && !(Boolean) view.getTag(R.id.showing_is_group);
                }
            };
        } else if (_recordingType == RecordingType.RECORDED) {

            deleteButtonCallback = new DeleteButtonPressedCallback() {

                @Override
                public void onDeleteButtonClicked(View view) {
                    if (view != null) {
                        @SuppressWarnings("unchecked")
                        Pair<String, String> typeIdPair = (Pair<String, String>) view.getTag(R.id.showing_info);
                        IDVRShowRecording recording = (IDVRShowRecording) DVRManager.getInstance().recordingForIdentity(
                                typeIdPair.second);
                        boolean isGroup = (Boolean) view.getTag(R.id.showing_is_group);
                        deleteRecording(recording, isGroup);
                    }
                }
            };

            canDismissCallback = new CanDismissCallback() {

                @Override
                public boolean canDismiss(View view) {
                    if (view != null) {
                        // Recorded group rows cannot be dismissed; the group flag comes from the
                        // row's tag.
                        boolean isGroup = (Boolean) view.getTag(R.id.showing_is_group);
                        return !isGroup;
                    }
                    return false;
                }
            };
        } else if (_recordingType == RecordingType.SERIES) {

            deleteButtonCallback = new DeleteButtonPressedCallback() {

                @Override
                public void onDeleteButtonClicked(View view) {
                    String seriesRecordingId = (String) view.getTag(R.id.series_recording_id);
                    IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(seriesRecordingId);
                    // Only a DVRSeriesRecording result is deleted; any other lookup result, null
                    // included, is ignored.
                    if (recording instanceof DVRSeriesRecording) {
                        IDVRSeriesRecording _seriesRecording = (IDVRSeriesRecording) recording;
                        DVRManager.getInstance().deleteRecording(_seriesRecording);
                    }
                }
            };

            canDismissCallback = new CanDismissCallback() {

                @Override
                public boolean canDismiss(View view) {
                    return MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_delete_series_supported",
                            false);
                }
            };
        } else {
            // other modes, do nothing
        }

        // Replaces any earlier touch listener on the list; for a type with no matching branch,
        // both callbacks passed in are null.
        _recordingResults.setOnTouchListener(new ButtonSwipeHandler(_recordingResults, deleteButtonCallback,
                canDismissCallback));

    }

    private void deleteRecording(IDVRShowRecording recordingToDelete, boolean isGroup) {
        // if it's a group, we need to delete all recordings in the group
        IDVRManager _dvrManager = DVRManager.getInstance();
        if (isGroup) {
            List<IDVRRecording> recordingsToDelete = null;

            _dvrManager.deleteRecordings(recordingsToDelete);
        } else { // single row
            // Deletes the single swiped recording; group rows never reach here from the recorded
            // list, because its canDismiss callback refuses them.
            _dvrManager.deleteRecording(recordingToDelete);
        }
    }

    private void cancelRecording(IDVRShowRecording recordingToCancel, boolean isGroup) {
        IDVRManager _dvrManager = DVRManager.getInstance();
        // if it's a group then we need to cancel all recordings in the group
        if (isGroup) {
            List<IDVRRecording> recordingsToCancel = null;
            _dvrManager.cancelRecordings(recordingsToCancel);
        } else {
            DVRManager.getInstance().cancelRecording(recordingToCancel);
        }
    }

    /**
     * Remembers the expanded group for the current type so that expandGroup can reopen it after
     * the next load; series lists are not tracked.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        if (this._recordingType == RecordingType.RECORDED) {
            _expandedRecordedGroupPos = groupPosition;
        } else if (this._recordingType == RecordingType.SCHEDULED) {
            _expandedScheduledGroupPos = groupPosition;
        }

    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        if (this._recordingType == RecordingType.RECORDED) {
            _expandedRecordedGroupPos = -1;
        } else if (this._recordingType == RecordingType.SCHEDULED) {
            _expandedScheduledGroupPos = -1;
        }

    }

    /**
     * Hides both the list and the empty label while a foreground load runs; progressEnd shows one
     * of them again.
     */
    private void progressStart() {
        _noneLabel.setVisibility(View.GONE);
        _recordingResults.setVisibility(View.GONE);
    }

    /**
     * Shows the list when there are rows and the empty label otherwise.
     */
    private void progressEnd(boolean hasResults) {
        if (hasResults) {
            _noneLabel.setVisibility(View.GONE);
            _recordingResults.setVisibility(View.VISIBLE);
        } else {
            _noneLabel.setVisibility(View.VISIBLE);
            _recordingResults.setVisibility(View.GONE);
        }
        // Keep the content shifted while the slide menu is open
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            // A slide offset of 1.0 moves the content frame by the full drawer width, the same as
            // a fully opened drawer.
            _drawerToggle.onDrawerSlide(_drawerLayout, 1.0f);
        }
    }

    // asks the DVR manager to refresh unless a request is already running
    private void reloadDVR() {

        if (!DVRManager.getInstance().hasRecordingsRequest()) {
            DVRManager.getInstance().refresh();
        }
    }

    /**
     * Only the refresh/progress items are updated for this broadcast; the list is not reloaded.
     */
    private void heedMessageAdd() {
        configureReloadButton();
    }

    private void heedMessageRemove() {
        configureReloadButton();
    }

    /**
     * Forced background reload: the loader is restarted, but the current list stays visible until
     * the new cursor arrives.
     */
    private void heedDVRUpdate() {
        performSearch(true, true);
    }

    private void heedLineupUpdate() {
        performSearch(true, true);
    }

    /**
     * Redraws the visible cells without a new query.
     */
    private void heedLogosUpdate(String station) {

        if (_listViewRefresher != null) {
            _listViewRefresher.refreshCells(false);
        }
    }

    /**
     * Only the active sort key shows a direction arrow. Title ascending shows the up arrow on the
     * title button and a plain time button; time descending shows the down arrow on the time
     * button and a plain title button.
     */
    private void updateSortFilterButtons() {

        if (_sortByTitle) {
            _timeButton.setButtonDrawable(R.drawable.sort_btn_time);
            _alphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
        } else {
            _alphaButton.setButtonDrawable(R.drawable.sort_btn_a);
            _timeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
        }
    }

    /******************************************************************************/
    /** LOADER STUFF */
    /******************************************************************************/
    // this should be called everytime the user switches between dvr types and
    // when there's update from the server
    // in order to display the counts properly
    private void performSearch(boolean background, boolean forced) {
        try {
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
            Bundle args = new Bundle();
            args.putBoolean(LOADER_BUNDLE_KEY_FOREGROUND, !background);
            if (loader != null && (loader.isReset() || forced)) {
                // only need to restart if the loader was reset or forced
                getLoaderManager().restartLoader(LOADER_ID, args, this);
            } else {
                getLoaderManager().initLoader(LOADER_ID, args, this);
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot get loader manager, fragment not attached");
        }
    }

    @Override
    public ShowingsQueryInfo getChildrenQuery(String groupId) {
        String sortOrder = _sortAsc ? "ASC" : "DESC";
        String select = RecordingsQuery.buildQuery(_recordingType, _showOnlyStreaming, false, _sortByTitle, sortOrder);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("group_id", groupId);
        parameters.put("date_now", "" + (System.currentTimeMillis() / 1000));
        parameters.put("asc_desc", sortOrder);
        String query = NamedFormatter.format(select, parameters);
        return new ShowingsQueryInfo(DatabaseSelector.DatabaseDVR, query, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (LogManager.isDebug()) {
            Log.d(TAG, "onCreateLoader " + id);
        }
        // any id other than the group loader's is a request for children
        CursorLoader cl = null;
        if (id != LOADER_ID) {
            // The id is copied to a final local so the anonymous loader can map it to a group id
            // through the group adapter.
            final int actId = id;
            cl = new CursorLoader(getActivity()) {

                @Override
                public Cursor loadInBackground() {

                    String groupId = _groupAdapter.getSearchGroupId(actId);
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "loadInBackground child: " + groupId);
                    }
                    ShowingsQueryInfo sqi = getChildrenQuery(groupId);
                    Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(sqi._dbType, sqi._query, null,
                            sqi._params, null);
                    return cursor;
                }
            };
        } else {
            // A null args value, as in the onCreate load, skips progressStart.
            if (args != null) {
                boolean foreground = args.getBoolean(LOADER_BUNDLE_KEY_FOREGROUND);
                if (foreground) {
                    progressStart();
                }
            }
            cl = new CursorLoader(getActivity()) {

                @Override
                public Cursor loadInBackground() {

                    Cursor cursor = null;

                    try {
                        if (LogManager.isDebug()) {
                            Log.d(TAG, "loadInBackground group");
                        }

                        String sortOrder = _sortAsc ? "ASC" : "DESC";
                        // The fourth boolean asks for grouped rows, one per group, as opposed to
                        // the per-group children built in getChildrenQuery.
                        String select = RecordingsQuery.buildQuery(_recordingType,_showOnlyStreaming, true, _sortByTitle, sortOrder);
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("group_id", "");
                        parameters.put("date_now", "" + (System.currentTimeMillis() / 1000));
                        parameters.put("asc_desc", sortOrder);
                        String query = NamedFormatter.format(select, parameters);
                        cursor = SQLiteManagerFactory.getSQLiteManager().query(DatabaseSelector.DatabaseDVR, query,
                                null, null, null);
                    } catch (Exception e) {
                        // On failure the loader returns a null cursor, which onLoadFinished treats
                        // as no results.
                        Log.w(TAG, "Exception in loadInBackground.  Probably loading EPG data");
                    }

                    return cursor;
                }
            };
        }
        return cl;
    }

    /**
     * A child result goes to the group adapter under its loader id. A group result goes to the
     * adapter for the current type, then updates visibility, scroll position and the count header.
     * In both cases the re-expansion of the remembered group is posted to the main handler, so it
     * runs after this callback has returned.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
        }

        int id = loader.getId();
        if (id != LOADER_ID) {
            try {
                // A null child cursor throws here; the catch below logs it and the result is
                // dropped.
                if (!data.isClosed()) {
                    if (LogManager.isDebug()) {
                        Log.d(TAG, "onLoadFinished set child cursor: " + id);
                    }
                    _groupAdapter.setChildrenCursor(id, data);
                }
            } catch (NullPointerException e) {
                Log.w(TAG, "failed to finish cursor load", e);
            }
        } else {
            if (_recordingType != RecordingType.SERIES) {
                _groupAdapter.setGroupCursor(data);
                _groupAdapter.notifyDataSetChanged();
            } else {
                _seriesAdapter.setGroupCursor(data);
                _seriesAdapter.notifyDataSetChanged();
            }
            // moveToFirst serves as the emptiness check: a null cursor or zero rows counts as no
            // results.
            boolean hasResults = (data != null) ? data.moveToFirst() : false;
            if (LogManager.isDebug()) {
                Log.d(TAG, "onLoadFinished group cursor hasResults: " + hasResults);
            }
            progressEnd(hasResults);
            // Scroll to the selection
            if (_shouldScrollToTop) {
                // Scrolls back to the first row after a sort change.
                _recordingResults.setSelectionAfterHeaderView();
                _shouldScrollToTop = false;
            }
            updateCountText(data);
        }

        // re-expand the previously expanded group
        if (getHandler() != null) {
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        // Skips the expansion if onDestroy has already set the receiver to null.
                        if (_receiver != null) {
                            expandGroup();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "failed to expand group", e);
                    }
                }
            };
            getHandler().post(r);
        }
    }

    /**
     * Created on the first call and reused; it is bound to the main looper, so posted runnables
     * run on the UI thread.
     */
    private Handler getHandler() {
        if (_handler == null) {
            _handler = new Handler(BaseApplication.getAppContext().getMainLooper());
        }
        return _handler;
    }

    // expand previously expanded groups
    private void expandGroup() {
        int groupPos = -1;
        if (this._recordingType == RecordingType.RECORDED) {
            groupPos = _expandedRecordedGroupPos;
        } else if (this._recordingType == RecordingType.SCHEDULED) {
            groupPos = _expandedScheduledGroupPos;
        }
        if (groupPos >= 0 && !_recordingResults.isGroupExpanded(groupPos)) {
            _recordingResults.expandGroup(groupPos);
        }
    }

    /**
     * Clears the cursor the loader is releasing: a child cursor through the group adapter, or the
     * group cursor of the adapter for the current type.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoaderReset " + (loader != null ? loader.getId() : null));
        }
        int id = loader.getId();
        if (id != LOADER_ID) {
            try {
                _groupAdapter.setChildrenCursor(id, null);
            } catch (NullPointerException e) {
                // the adapter expired before we were done
                Log.w(TAG, "Adapter expired, try again on the next query: " + e.getMessage());
            }
        } else {
            // Defensively null out our adapter to avoid access to a no-longer
            // reachable cursor.
            if (_recordingType != RecordingType.SERIES) {
                _groupAdapter.setGroupCursor(null);
            } else {
                _seriesAdapter.setGroupCursor(null);
            }
        }
    };

    // save our data in the app shared preferences
    private void saveInstanceState() {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        prefs.putInt(BUNDLE_KEY_RECORDING_TYPE, _recordingType.ordinal());
        prefs.putBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, _sortByTitle);
        prefs.putBoolean(BUNDLE_KEY_SORT_ASC_BOOL, _sortAsc);
        prefs.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
    }

    // helper method to load our data from app shared preferences
    private void readInstanceState(Bundle savedInstanceState) {
        IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        _sortAsc = prefs.getBoolean(BUNDLE_KEY_SORT_ASC_BOOL, false);
        _sortByTitle = prefs.getBoolean(BUNDLE_KEY_SORT_TITLE_BOOL, false);
        _recordingType = RecordingType.values()[prefs.getInt(BUNDLE_KEY_RECORDING_TYPE, 0)];
        _showOnlyStreaming = prefs.getBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, false);
    }

    // edit mode
    private void onEditModeChanged(boolean isProcessing) {
        _editModeEnabled = isProcessing;

        if (_editModeEnabled) {
            enableEditMode();
        } else {
            disableEditMode();
        }

    }

    /**
     * Swaps the edit button for the bottom panel and starts with an empty selection. The group
     * click listener is replaced so a tap toggles selection instead of expanding the row.
     */
    private void enableEditMode() {
        _editModeButton.setVisibility(View.GONE);
        _editModeBottomPanel.setVisibility(View.VISIBLE);
        // in edit mode a tap on a row selects it or clears its selection
        _editModeSelection.clear();
        _recordingResults.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView list, View v, int groupPosition, long id) {
                Cursor row = (Cursor) list.getExpandableListAdapter().getGroup(groupPosition);
                // Series rows are keyed by their _id; recorded and scheduled rows by grouping_id,
                // which selectedRecordings later expands into the group's recordings.
                String key = ColumnHelper.getCursorString(row, _recordingType == RecordingType.SERIES ? "_id" : "grouping_id", null);
                // remove returns true only if the key was already selected. On a first tap it
                // returns false, so the key is added and the row activated; a second tap removes
                // the key and deactivates the row. Returning true consumes the click, so the group
                // does not expand.
                boolean selected = !_editModeSelection.remove(key);
                if (selected) {
                    _editModeSelection.add(key);
                }
                v.setActivated(selected);
                return true;
            }
        });
    }

    private void disableEditMode() {
        _editModeButton.setVisibility(View.VISIBLE);
        _editModeBottomPanel.setVisibility(View.GONE);
        _editModeSelection.clear();
        // Reapplies the adapter, which brings back its own click listeners and the swipe handler.
        setAdapterByType();
    }

    // deletes (cancels when scheduled) the recordings of the selected rows
    private void onEditModeBulkDeletion() {
        List<IDVRRecording> selected = selectedRecordings();
        // Returns without calling the DVR manager when no row is selected or no selected id
        // resolves to a recording.
        if (selected.isEmpty()) {
            return;
        }
        if (this._recordingType == RecordingType.RECORDED) {
            DVRManager.getInstance().deleteRecordings(selected);
        } else if (this._recordingType == RecordingType.SCHEDULED) {
            DVRManager.getInstance().cancelRecordings(selected);
        } else if (this._recordingType == RecordingType.SERIES) {
            // Series entries are removed with the same bulk call as recorded ones.
            DVRManager.getInstance().deleteRecordings(selected);
        }
    }

    // the series of the selected rows, or every recording of the selected groups
    private List<IDVRRecording> selectedRecordings() {
        // Series keys are already recording ids. For other types, each group key is expanded by
        // running the children query: two groups with three and two episodes yield five ids. The
        // cursor is closed once its _id values have been read.
        List<String> ids = new ArrayList<String>();
        for (String key : _editModeSelection) {
            if (_recordingType == RecordingType.SERIES) {
                ids.add(key);
            } else {
                ShowingsQueryInfo sqi = getChildrenQuery(key);
                Cursor children = SQLiteManagerFactory.getSQLiteManager().query(sqi._dbType, sqi._query, null, sqi._params, null);
                while (children.moveToNext()) {
                    ids.add(ColumnHelper.getCursorString(children, "_id", null));
                }
                children.close();
            }
        }
        List<IDVRRecording> selected = new ArrayList<IDVRRecording>();
        for (String id : ids) {
            // Ids the DVR manager no longer knows return null and are dropped.
            IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(id);
            if (recording != null) {
                selected.add(recording);
            }
        }
        return selected;
    }

    /**
     * Passes the sort to the active adapter and updates the button icons. It then requests a
     * forced foreground reload and sets the flag that makes the next group result scroll to the
     * top.
     */
    private void onSortModeChanged() {
        if (this._recordingType != RecordingType.SERIES) {
            _groupAdapter.setSortByTitle(_sortByTitle);
            _groupAdapter.setSortOrder(_sortAsc);
        } else {
            _seriesAdapter.setSortByTitle(_sortByTitle);
            _seriesAdapter.setSortOrder(_sortAsc);
        }

        updateSortFilterButtons();

        // set this to true and perform a search to account for user sort cases
        performSearch(false, true);

        // Set the flag to scroll to selection.
        _shouldScrollToTop = true;
    }

    /******************************************************************************/
    /** DRAWER AND ACTION BAR NAVIGATION */
    /******************************************************************************/

    // sort settings coming from the options overlay fragment
    @Override
    public void onSort(boolean sortByTitle, boolean sortAsc) {
        _sortByTitle = sortByTitle;
        _sortAsc = sortAsc;
        onSortModeChanged();
    }

    /**
     * Applies the adapter and title for the current type and forces a foreground reload.
     */
    private void updateSelectedNavigationItem() {
        setAdapterByType();
        updateTitleText();
        // search again for the selected type of recording
        performSearch(false, true);
    }

    @Override
    public void onFilter(ShowingFilter filter) {

    }

    /**
     * Only acts when the overlay's value differs from the current one. The new value is stored at
     * once. invalidateOptionsMenu makes onPrepareOptionsMenu recolor the options icon, and a
     * forced foreground reload applies the filter to the query.
     */
    @Override
    public void onShowOptionsFilter(ShowOptionsFilter filter) {

        // we only care about the streaming-only option for now
        if (filter.get_isStreamingOnly() != _showOnlyStreaming) {
            _showOnlyStreaming = !_showOnlyStreaming;

            IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
            prefs.putBoolean(RECORDED_TV_BUNDLE_KEY_PERSISTENT_SHOW_ONLY_STREAMABLE, _showOnlyStreaming);
            // changed options switch, let's trigger all the updates
            getActivity().invalidateOptionsMenu();
            performSearch(false, true);
        }
    }

    /**
     * The drawer toggle is built first because onCreateView later calls its syncState. Phones show
     * the standard title; tablets show the centered custom title view.
     */
    private void setupActionBar(View curView) {
        setUpDrawerToggle(curView);

        getActivity().getActionBar().show();
        getActivity().getActionBar().setHomeButtonEnabled(true);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        if (MoxiDefaults.defaults().isPhone()) {
            getActivity().getActionBar().setDisplayShowHomeEnabled(false);
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
          
        } else {
            getActivity().getActionBar().setDisplayShowHomeEnabled(true);
            setUpCustomView(curView);
        }

    }

    // for tablets, set the custom layout
    private void setUpCustomView(View curView) {
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        _customNav = inflater.inflate(R.layout.custom_layout_actionbar_centered_title, null);
        // set title element
        _txtViewCenteredTitle = (TextView) _customNav.findViewById(R.id.title_action_bar);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        getActivity().getActionBar().setCustomView(_customNav, params);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * A transparent scrim keeps the content fully visible while the drawer is open.
     */
    private void setUpDrawerToggle(View curView) {

        _drawerLayout = (CustomDrawerLayout) curView.findViewById(R.id.content_layout);

        // set the scrim color to transparent
        _drawerLayout.setScrimColor(Color.TRANSPARENT);

        // l - front drawer
        _drawerList = (RelativeLayout) curView.findViewById(R.id.left_drawer);
        
        _drawerToggle = new ActionBarDrawerToggle(this.getActivity(), /* host Activity */
                _drawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /* Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The content moves by the drawer width times the slide offset: a 300 px drawer at
                // offset 0.5 gives 150 px.
                float moveFactor = (_drawerList.getWidth() * slideOffset);
                if (Build.VERSION.SDK_INT >= 11) {
                    _contentFrame.setTranslationX(moveFactor);
                } else {
                    // Below API 11 a zero-duration animation from the previous offset, with
                    // fillAfter, keeps the content at the new offset.
                    TranslateAnimation anim = new TranslateAnimation(_lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    _contentFrame.startAnimation(anim);

                    _lastTranslate = moveFactor;
                }
            }
        };

        // Registers the toggle so open, close and slide events reach the overrides above.
        _drawerLayout.setDrawerListener(_drawerToggle);
    }

    /**
     * The priorities button uses the brand-colored pressed drawable while pressed and the list
     * background color otherwise. The first matching state wins, so the pressed entry comes first.
     */
    private void updateBackgroundPriorityButton(){
        StateListDrawable states = new StateListDrawable();
        LayerDrawable pressedDrawableList = ColorizeBrandColorHelper.getLayerDrawableWithBrandColor(R.drawable.button_pressed);
        int defaultColor = BaseApplication.getAppContext().getResources()
                .getColor(R.color.setting_bg_color_item_list);

        states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawableList);
        states.addState(new int[] { -android.R.attr.state_pressed },
        // Fallback(default) color when not pressed
                new ColorDrawable(defaultColor));

        this._prioritiesButton.setBackgroundDrawable(states);
    }

    /**
     * All three type buttons start with the plain list background; setSelectedItem highlights the
     * current one afterwards.
     */
    private void setUpOptionsButtons(View curView, Bundle savedInstanceState) {

        _prioritiesButton = (TextView) curView.findViewById(R.id.recorded_tv_priorities_button);
        updateBackgroundPriorityButton();

        _recordedTvButton = (TextView) curView.findViewById(R.id.recorded_tv_type_recorded_button);
        _recordedTvButton.setBackgroundColor(this.getResources().getColor(R.color.setting_bg_color_item_list));
        _seriesButton = (TextView) curView.findViewById(R.id.recorded_tv_type_series_button);
        _seriesButton.setBackgroundColor(this.getResources().getColor(R.color.setting_bg_color_item_list));
        _scheduledButton = (TextView) curView.findViewById(R.id.recorded_tv_type_scheduled_button);
        _scheduledButton.setBackgroundColor(this.getResources().getColor(R.color.setting_bg_color_item_list));

        _prioritiesButton.setOnClickListener(this);
        _recordedTvButton.setOnClickListener(this);
        _seriesButton.setOnClickListener(this);
        _scheduledButton.setOnClickListener(this);

        // The priorities entry is hidden when the source preference equals "mr", ignoring case;
        // with no stored value the default "moxi" keeps it visible.
        _prioritiesButton.setVisibility(MoxiSharedPreferences.getInstance()
                .getString("mobile_dvr_source", "moxi")
                .equalsIgnoreCase("mr") ? View.GONE : View.VISIBLE);
    }

    /**
     * Any id other than the series or scheduled button selects the recorded view. The choice is
     * stored at once and a usage event is sent under the active tab's category. Edit mode is left
     * because selection keys differ between types. Then the adapter and title are reapplied and a
     * forced foreground reload runs.
     */
    private void handleOptionClick(int idButton) {
        String usageEventAction = "recorded.filter.activate";

        if (idButton == R.id.recorded_tv_type_series_button) {
            usageEventAction = "series.filter.activate";
            _recordingType = RecordingType.SERIES;
        } else if (idButton == R.id.recorded_tv_type_scheduled_button) {
            usageEventAction = "scheduled.filter.activate";
            _recordingType = RecordingType.SCHEDULED;
        } else {
            // "recorded.filter.activate" but as default
            _recordingType = RecordingType.RECORDED;
        }

        MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_RECORDING_TYPE, _recordingType.ordinal());
        UsageTracker
                .getSharedTracker()
                .sendEventWithCategory(
                        MoxiSharedPreferences.getInstance().getString("active_tab", null),
                        usageEventAction, null, null);
        Log.i(TAG, usageEventAction);
        String aux = MoxiSharedPreferences.getInstance().getString("active_tab", null);
        Log.i(aux, usageEventAction);
        // trigger the select of the correspondent mode
        if (_editModeEnabled) {
            onEditModeChanged(false);
        }
        setAdapterByType();
        updateTitleText();
        performSearch(false, true);
    }

    /**
     * Phones put the type name in the action bar title; tablets write it into the centered view,
     * if it has been created.
     */
    private void updateTitleText() {
        String aux = null;

        // show correspondent of the items set up
        switch (_recordingType) {
        case RECORDED:
            aux = BaseApplication.getAppContext().getString(R.string.recorded_tv_type_recorded);
            break;
        case SCHEDULED:
            aux = BaseApplication.getAppContext().getString(R.string.recorded_tv_type_scheduled);
            break;
        case SERIES:
            aux = BaseApplication.getAppContext().getString(R.string.recorded_tv_type_series);
            break;
        default:
            break;
        }

        if (MoxiDefaults.defaults().isPhone()) {
            getActivity().getActionBar().setTitle(aux);
        } else if (this._txtViewCenteredTitle != null) {
            this._txtViewCenteredTitle.setText(aux);
        }
    }

    /**
     * The singular label is used only for a count of exactly one; zero uses the plural label.
     */
    private void updateCountText(Cursor data) {
        long count = totalResults(data);
        String aux = null;
        if (count == 1) {
            aux = getResources().getString(R.string.recorded_tv_show_title);
        } else {
            aux = getResources().getString(R.string.recorded_tv_shows_title);
        }
        _headerShowsCount.setText(count + " " + aux);
    }

    /**
     * Adds up _total over the rows whose sched_start_date is non-zero. Rows (start set, 3), (start
     * 0, 5) and (start set, 1) give 4. The cursor is then moved back to the first row.
     */
    private long totalResults(Cursor cursor) {
        long total = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (ColumnHelper.getCursorInteger(cursor, "sched_start_date", 0) != 0) {
                        total += ColumnHelper.getCursorInteger(cursor, "_total", 0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.moveToFirst();
        }
        return total;
    }

    /**
     * Re-enables the home and up affordances, passes the change to the drawer toggle and, below
     * API 16, rebuilds the options toggle view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        this.getActivity().getActionBar().setHomeButtonEnabled(true);
        this.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        _drawerToggle.onConfigurationChanged(newConfig);
        if (_optionsItem != null) {
            this.setupOptionsItem(_optionsItem);
        }
    }

}
