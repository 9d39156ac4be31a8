/*
 * Shows the TV guide as either a time grid or, when a showing filter is active, a stacked list,
 * and keeps the two in step on one guide time. Lifecycle callbacks hand the saved scroll time,
 * scroll offset and filters to GridGuideController and StackedGuideController, and the options
 * overlay and date picker call back to change them. Favourites, HD and streaming-only toggles are
 * stored both in preferences and in the saved state, and onCreate reads them back from
 * preferences. A singleton helper tracks background and player broadcasts, and resume jumps to the
 * current time when a stale position is detected. An optional web banner is probed off the main
 * thread before it is loaded.
 */
package com.brivivik.whs.views.tabs;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.guide.GuideLoaderManager;
import com.brivivik.whs.views.guide.GuideReceiver;
import com.brivivik.whs.views.guide.grid.ChannelBarLayout;
import com.brivivik.whs.views.guide.grid.ChannelListCursorAdapter;
import com.brivivik.whs.views.guide.grid.GridGuideController;
import com.brivivik.whs.views.guide.grid.GuideView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.stacked.StackedGuideController;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.GuideOptionsOverlay;
import com.brivivik.whs.views.utils.DateTimePickerDialog;
import com.brivivik.whs.widgets.OptionsHeaderToggle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class GuideTab extends BaseFragment 
							implements View.OnClickListener, DateTimePickerDialog.OnDateTimeSetListener, View.OnTouchListener, 
							FilterOptionsOverlay.FilterOptionsListener, GuideOptionsOverlay.EditLineupListener,
							IGridFragmentController {
	private static final String TAG = GuideTab.class.getSimpleName();
	/**
	 * These keys serve both as preference keys and as Bundle keys; each is the class's simple name
	 * plus a suffix, for example "GuideTab.favorite".
	 */
	public static final String KEY_FAVORITE = TAG + ".favorite",
								KEY_HD = TAG + ".hd",
								KEY_STREAMING_ONLY = TAG + ".streamingOnly",
			 					KEY_LIST_POSITIONS = TAG + ".listPositions",
			 					KEY_CHANNELBAR_STATE = TAG + ".channelBarState";
	private static final String KEY_SHOW_HIDDEN = TAG + ".showHidden",
			 					KEY_SCROLL_TIME = TAG + ".scrollTime",
			 					KEY_SCROLL_Y = TAG + ".scrollY";
	private static final String KEY_SHOWING_FILTER = TAG + ".showingFilter";
	/**
	 * Five minutes, 300,000 ms; the helper compares time spent in the background against it when a
	 * foreground broadcast arrives.
	 */
	private static final long DEFAULT_PAUSE_TIME_THRESHOLD_MS = 5 * 60 * 1000;

	/**
	 * The guide time both views scroll to; null means the current time, and several methods
	 * recreate it as a fresh GregorianCalendar before they use it.
	 */
	private Calendar _calendar = null;
	private Button _nowBtn;
	protected ShowingFilter _showingFilter;
	protected StackedGuideController _stackedController;
	protected GridGuideController _gridController;
	protected GuideBannerWebClient _guideWebClient;
	protected View _stackedRoot;
	protected boolean _isStackedVisible = false;
	/**
	 * Starts true so the first onCreateView shows the progress view; it is kept across view
	 * recreation so the new view shows the same state.
	 */
	protected boolean _isProgressLoading = true;
	private GuideReceiver _receiver;
	private MenuItem _optionsItem;
	/**
	 * Bundle built from preferences in onCreate when there is no saved state; onCreateView uses it
	 * in place of a null savedInstanceState.
	 */
	private Bundle _savedInstanceStateFromSP = null;
	private OptionsHeaderToggle _optionToggle;
	protected View _loadingProgress;
	private DateTimePickerDialog _dateTimePickerDialog;
	private BannerLoaderTask _bannerLoaderTask;
	private String _bannerUrl;
	private BackgroundStatusAndPlayerHelper _backgroundStatusAndPlayerHelper;
 	private WebView _bannerWebview;
 	private View _guideRoot;
 	private View _customNav;

	/**
	 * Returns the shared GuideLoaderManager instance rather than the fragment's own manager;
	 * onStart and onStop drive it with doStart and doRetain.
	 */
	@Override
	public LoaderManager getLoaderManager() {
		return GuideLoaderManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Missing preferences default to false, so every filter toggle starts off.
		IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        boolean hasFavs = prefs.getBoolean(GuideTab.KEY_FAVORITE, Boolean.FALSE);
        boolean hasHD = prefs.getBoolean(GuideTab.KEY_HD, Boolean.FALSE);
        boolean hasStreamingOnly = prefs.getBoolean(GuideTab.KEY_STREAMING_ONLY, Boolean.FALSE);
        
        // With no saved state, a bundle is built from the stored toggles, so the grid controller
        // always receives a non-null bundle below.
        if (savedInstanceState == null) {
        	savedInstanceState = new Bundle();
       		savedInstanceState.putBoolean(GuideTab.KEY_FAVORITE, hasFavs);
        	savedInstanceState.putBoolean(GuideTab.KEY_HD, hasHD);
        	savedInstanceState.putBoolean(GuideTab.KEY_STREAMING_ONLY, hasStreamingOnly);
        	_savedInstanceStateFromSP = savedInstanceState;
		}

        _backgroundStatusAndPlayerHelper = BackgroundStatusAndPlayerHelper.getInstance();
		_gridController = new GridGuideController();
		// The controller must exist before the three filter setters below, which write into it.
		_gridController.onCreate(this, savedInstanceState);

        _gridController.setShowOnlyFavs(savedInstanceState.getBoolean(KEY_FAVORITE));
        _gridController.setShowOnlyHD(savedInstanceState.getBoolean(KEY_HD));
        _gridController.setShowOnlyStreaming(savedInstanceState.getBoolean(KEY_STREAMING_ONLY));
		
		_stackedController = new StackedGuideController();
		_showingFilter = new ShowingFilter();
		_guideWebClient = new GuideBannerWebClient();
		
		setHasOptionsMenu(true);
		
		// The receiver hears "epg_load_failed" broadcasts and also becomes the loader manager's
		// event listener; onDestroy undoes both.
		_receiver = new GuideReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("epg_load_failed");
		GuideLoaderManager.getInstance().setGuideEventListener(_receiver);
		BaseApplication.registerNotificationReceiver(_receiver, filter);
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		
		// The grid loader is started even when the stacked view will be shown, so switching back
		// to the grid needs no reload.
		_gridController.initLoader();
		
		// Only one of the two views is started: the stacked controller when a showing filter is
		// active, otherwise the grid.
		if (_stackedController != null && _showingFilter.hasFilter()) {
			_stackedController.onStart();
		} else if (_gridController != null) {
			_gridController.setStopped(false);
		}

		GuideLoaderManager.getInstance().doStart();
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

        if (_bannerWebview != null) {
			_bannerWebview.onResume();
		}

        // Refreshes the time bar, since the clock may have moved on while the fragment was paused.
        _gridController.getTimeBarGrid().refresh();
		
		// Java precedence groups this as force OR (in background AND (position in the past OR
		// threshold exceeded)), so a forced jump applies even without a background visit.
		if (thereIsForceScrollToNow() || wasInBackground() && (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded())) {
			scrollToNow();
		}

		// The posted runnable runs on a later pass of the main looper, after onResume returns, so
		// filter handling and the view re-attach run on the views in their current state; the same
		// jump check then runs again.
		new Handler().post(new Runnable() {
			public void run() {
				try {
					handleFilterChanged();
					htcFix();
					if (thereIsForceScrollToNow() || wasInBackground() && (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded())) {
						scrollToNow();
					}
				} catch (Exception e) {
					Log.w(TAG, "failed to handle filter change", e);
				}
			}
		});

	}
	
	@Override
	public void htcFix() {
		final View view = getView();
		if (view != null) {
			final ViewGroup parent = (ViewGroup) view.getParent();
			if (parent == null || view == null) return;
			parent.removeView(view);
			parent.addView(view);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		// Falls back to the preference-built bundle, which is only set when onCreate had no saved
		// state.
		if (savedInstanceState == null) {
			savedInstanceState = _savedInstanceStateFromSP;
		}
		
		View curView = inflater.inflate(R.layout.fragment_guide, container, false);
		
		_loadingProgress = curView.findViewById(R.id.progress);
		
		// Keeps the existing guide time if the fragment survived with its calendar; otherwise
		// starts from the current time.
		if(_calendar == null){
			_calendar = new GregorianCalendar();
		}
		
		setupActionBar(curView, savedInstanceState);
		setupBanner(curView);
		
		if (savedInstanceState != null) {
			// When the app came back from the background with a past or stale position, the saved
			// scroll time and offset are not restored, so the guide reopens at the current time.
			if (wasInBackground() && (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded())) {
			} else {
				long scrollTime = savedInstanceState.getLong(KEY_SCROLL_TIME);	
				_calendar.setTimeInMillis(scrollTime);
				int scrollY = savedInstanceState.getInt(KEY_SCROLL_Y);
				_gridController.setScrollY(scrollY);
			}

			// A showing filter saved by onSaveInstanceState replaces the empty one created in
			// onCreate.
			if (savedInstanceState.containsKey(KEY_SHOWING_FILTER)) {
				_showingFilter = savedInstanceState.getParcelable(KEY_SHOWING_FILTER);
			}
		}
		
		// Any past position, or a background stay over the threshold, clears the calendar so
		// setNewDate below replaces it with the current time; a calendar created moments earlier
		// in this method already lies in the past and is therefore also rebuilt.
		if (isGuidePositionBeforeCurrentTime() || wasBackgroundThresholdExceeded()) {
			_calendar = null;
		}
		
		// Must run before setNewDate, because setupGridView assigns the button that setNewDate
		// writes the header text to.
		setupGridView(curView);
		setupFilteredView(curView, savedInstanceState);

		// Copies the restored filter's rating and genre settings into the stacked controller
		// before it is shown.
		if (_stackedController != null) {
			_stackedController.setStarRating(_showingFilter.getStarRating());
			_stackedController.setMpaaRating(_showingFilter.getMpaaRating());
			_stackedController.setTvRating(_showingFilter.getTvRating());
			_stackedController.setGenre(_showingFilter.getGenre());
		}

		setNewDate(_calendar, false, true);
		setGuideStartDate(_calendar);

		// With an active filter the stacked list replaces the grid right away, starting the
		// stacked controller.
		if (_showingFilter.hasFilter()) {
			showStacked();
		}

		// Restores the loading indicator state kept in _isProgressLoading onto the freshly
		// inflated progress view.
		if (_isProgressLoading) {
			progressLoading();
		} else {
			dismissLoadingProgress();
		}

		if (getActivity() != null) {
			getActivity().getActionBar().show();
	        getActivity().getActionBar().setHomeButtonEnabled(false);
	        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
	        getActivity().getActionBar().setDisplayShowHomeEnabled(true);
		}
		
		return curView;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();

		// Both controllers drop their view references here, while the fragment object and its
		// controllers live on.
		if (_stackedController != null) {
			_stackedController.detach();
	    }
		if (_gridController != null) {
			_gridController.onDetach();
		}
	    
		_stackedRoot = null;
		_loadingProgress = null;
		// Set to false so a later view does not show a spinner left from this one.
		_isProgressLoading = false;
		
		// Cancelling the probe stops its onPostExecute from touching the banner after the view is
		// gone.
		if (_bannerLoaderTask != null) {
			_bannerLoaderTask.cancel(true);
		}
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// Clears the background flags, so each resume only reacts to broadcasts that arrive after
		// this pause.
		_backgroundStatusAndPlayerHelper.resetStatus();
		
		getActivity().runOnUiThread(new Runnable() { public void run() {
			if (_bannerWebview != null) {
		        _bannerWebview.onPause();
			}
		} });
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();

		if (_stackedController != null) {
			_stackedController.onStop();
		}
		if (_gridController != null) {
			_gridController.setStopped(true);
		}

		// Lets the shared loader manager keep its loaders while the fragment is stopped; onStart
		// calls doStart to resume them.
		GuideLoaderManager.getInstance().doRetain();
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		
		// Unregistered in the reverse order of onCreate; the receiver is then nulled, so the
		// fragment must not be reused after this.
		BaseApplication.unregisterNotificationReceiver(_receiver);
		GuideLoaderManager.getInstance().setGuideEventListener(null);
		_receiver.onDestroy(null);
		_receiver = null;

		if (_gridController != null) {
			_gridController.onDestroy();
		}
		
		// The WebView is destroyed from a runnable on the UI thread; it runs at once if this call
		// is already on that thread.
		getActivity().runOnUiThread(new Runnable() { public void run() {
			if (_bannerWebview != null) {
				_bannerWebview.removeAllViews();
				_bannerWebview.destroy();
				_bannerWebview = null;				
			}
		} });
		_guideWebClient = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		
		// Rebuilds the banner so its size and zoom match the new screen width.
		setupBanner(getView());
		
		if (_stackedController != null) {
			_stackedController.onOrientationChanged();
		}
		
		//reset listener to point to the new context
		_dateTimePickerDialog = (DateTimePickerDialog)getActivity().getFragmentManager().findFragmentByTag("dateTimeDialog"); 
		if (_dateTimePickerDialog != null) {
			_dateTimePickerDialog.setOnDateTimeSetListener(this);
		}

		// On phones an open picker is dismissed and shown again with the time it currently shows,
		// so the user's choice carries over into the new layout.
		if((MoxiDefaults.defaults().isPhone()) && (_dateTimePickerDialog != null) && (_dateTimePickerDialog.getDialog() != null)) {
			Calendar currentCalendar = _dateTimePickerDialog.getCurrentCalendar();
			_dateTimePickerDialog.dismiss();
			
			showDatePickerDialog(currentCalendar);
		}	
		
		// Rebuilds the pre-API-16 toggle action view, which also re-reads whether a filter is
		// applied.
		setupOptionsItem(_optionsItem);
		
		adjustScrollPosition();
        getActivity().getActionBar().setHomeButtonEnabled(false);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        getActivity().getActionBar().setDisplayShowHomeEnabled(true);

	}

	/**
	 * Writes the controller's own scroll offset back into it, so the setter's effects run again on
	 * the resized views.
	 */
	private void adjustScrollPosition() {
		if (_gridController != null) {
			int scrollY = _gridController.getScrollY();
			_gridController.setScrollY(scrollY);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.i(TAG, "onHiddenChanged " + hidden);
		super.onHiddenChanged(hidden);
		
		// When the tab becomes visible again it reinstates its custom navigation view in the
		// action bar.
		if (!hidden) {
			getActivity().getActionBar().setCustomView(_customNav);
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
			getActivity().getActionBar().setHomeButtonEnabled(false);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		
		// Stores everything onCreate and onCreateView read back: filter, toggles and the guide
		// time.
		outState.putParcelable(KEY_SHOWING_FILTER, _showingFilter);
    	outState.putBoolean(KEY_FAVORITE, _gridController.isShowOnlyFavs());
    	outState.putBoolean(KEY_HD, _gridController.isShowOnlyHD());
    	outState.putBoolean(KEY_STREAMING_ONLY, _gridController.isShowOnlyStreaming());
    	outState.putBoolean(KEY_SHOW_HIDDEN, _gridController.isShowHidden());
		// Creates a calendar when the guide time is null, so a concrete scroll time is always
		// saved.
		if(_calendar == null){
			_calendar = new GregorianCalendar();
		}
        outState.putLong(KEY_SCROLL_TIME, _calendar.getTimeInMillis());
        _gridController.saveState(outState);
        if (_stackedController != null) {
			_stackedController.saveState();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.actions_guide, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem optionsItem = menu.findItem(R.id.options);
		_optionsItem = optionsItem;
		if (optionsItem != null) {
			setupOptionsItem(optionsItem);
			updateMenuItemViews(optionsItem);
		}
	}
	
	/**
	 * Only below API 16 is the options item replaced with a custom toggle; its tag holds the menu
	 * item so a click is routed to onOptionsItemSelected like a normal menu tap.
	 */
	private void setupOptionsItem(MenuItem optionsItem) {
		if (Build.VERSION.SDK_INT < 16) {
			optionsItem.setActionView( R.layout.options_toggle);
	        View layout = optionsItem.getActionView();
	        OptionsHeaderToggle toggle = (OptionsHeaderToggle)layout.findViewById(R.id.id_options_toggle);
	        _optionToggle = toggle;
	        toggle.setChecked(isFilterApplied());
	        toggle.setTag(optionsItem);
	        toggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
	        	MenuItem item = (MenuItem)v.getTag();
	        	onOptionsItemSelected(item);
	        } });
		}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
    	if (item.getItemId() == R.id.options) {
    		
    		UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "guide.tab.options", null, null);
    		// The overlay gets the current filter, whether the channel bar is anything but fully
    		// collapsed, and the HD, favourites and streaming toggles.
    		GuideOptionsOverlay fragment = GuideOptionsOverlay.newInstance(_showingFilter, 
    				_gridController.getChannelBarLayout().getState() != ChannelBarLayout.State.FullCollapse, 
    				_gridController.isShowOnlyHD(),
    				_gridController.isShowOnlyFavs(), 
    				_gridController.isShowOnlyStreaming());
    		// Sets this fragment as the overlay's target; this class implements the overlay's
    		// listener interfaces.
    		fragment.setTargetFragment(this, 0);
    		addOptionsFragment(fragment);

    		// Recolours the options icon right away, since the filter state may already differ
    		// from what the icon shows.
    		updateMenuItemViews(item);
    	} else {
    		handled = super.onOptionsItemSelected(item);
    	}
    	
    	return handled;
    }
    
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs on every invalidateOptionsMenu, so icon colours always follow the current filter
		// state.
		for (int i = 0; i < menu.size(); ++i) {
			updateMenuItemViews(menu.getItem(i));
		}

		super.onPrepareOptionsMenu(menu);
	}
		
	@Override
    @SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Used as the banner WebView's touch listener: move events are consumed so the banner
		// cannot be dragged or scrolled, while taps pass through.
		return event.getAction() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public void onClick(View v) {
		// The date button opens the picker at the current guide time.
		if (v.getId() == R.id.btn_guide_now){
			showDatePickerDialog(_calendar);
		}
	}
	
	@Override
	public void onDateTimeSet(Calendar newDate) {
		setNewDate(newDate, true, true);
		// Dropped after use, since onConfigurationChanged looks the dialog up again by tag.
		_dateTimePickerDialog = null;
	}
	
	@Override
	public void setNewDate(Calendar newDate, boolean updateGuide, boolean updateHeaderDisplay) {

		_calendar = newDate;
		
		if(_calendar == null){
			_calendar = new GregorianCalendar();
		}

		if (updateGuide) {
			Fragment currentFragment = getContentFragment();
			if (currentFragment instanceof GuideTab){
				GuideTab gFm = (GuideTab) currentFragment;
				gFm.setGuideStartDate(_calendar);
			}
		}
		if (updateHeaderDisplay) {
			// Tablets use the WeekDay2 format and phones the WeekDay format for dates other than
			// today.
			IMoxi.MoxiTimeFormat timeFormat = IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay2;
			if (MoxiDefaults.defaults().isPhone()) {
				timeFormat = IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay;
			}
			String dateDisplay = DateExtensions.getFormatter(timeFormat).format(_calendar.getTime());
			Boolean isToday = DateExtensions.isToday(_calendar);
			// For today a phone shows only the localised "today" string, with "Today" as default;
			// a tablet shows that string, a comma and the month-day text with every period turned
			// into a space.
			if (isToday){
				if (MoxiDefaults.defaults().isPhone()) {
					dateDisplay = MoxiSharedPreferences.getInstance().getString("today", "Today");
				} else {
					dateDisplay = MoxiSharedPreferences.getInstance().getString("today", "Today")+", " + DateExtensions.getFormatter(IMoxi.MoxiTimeFormat.MoxiTimeFormatMonthDay).format(_calendar.getTime());
					dateDisplay = dateDisplay.replace('.', ' ');
				}
			}
			// Requires setupGridView to have assigned the button first.
			_nowBtn.setText(dateDisplay);
		}
	}

	@Override
	public GuideView getGuideView(){
		return _gridController.getGuideView();
	}
	
	@Override
	public ShowingFilter getShowingFilter() {
		return _showingFilter;
	}

	@Override
	public void afterViewsMeasured(){
		if(_calendar == null){
			_calendar = new GregorianCalendar();
		}

		if (getGuideView() != null) {
			getGuideView().scrollTo(_calendar);
		}
		if (_stackedController != null) {
			_stackedController.scrollTo(_calendar);
		}		
	}
	
	// IGridFragmentController members
	@Override
	public StackedGuideController getStackedController() {
		return _stackedController;
	}

	@Override
	public GridGuideController getGridController() {
		return _gridController;
	}

	@Override
	public boolean isShowOnlyHD() {
		return _gridController.isShowOnlyHD();
	}
	
	public void setShowOnlyHD(boolean showOnlyHD) {
		_gridController.setShowOnlyHD(showOnlyHD);
	}

	@Override
	public boolean isShowOnlyFavs() {
		return _gridController.isShowOnlyFavs();
	}

	public void setShowOnlyFavs(boolean showOnlyFavs) {
		_gridController.setShowOnlyFavs(showOnlyFavs);
	}

	public boolean isShowOnlyStreaming() {
		return _gridController.isShowOnlyStreaming();
	}

	@Override
	public int getScrollY() {
		return _gridController.getScrollY();
	}

	@Override
	public void setScrollY(int scrollY) {
		_gridController.setScrollY(scrollY);
	}
	
	@Override
	public boolean isStackedVisible() {
		return _isStackedVisible;
	}

	@Override
	public ChannelListCursorAdapter getChannelListCursorAdapter() {
		return _gridController.getChannelAdapter();
	}

	@Override
	public void dismissLoadingProgress() {
		_isProgressLoading = false;
		if (_loadingProgress != null) {
			_loadingProgress.setVisibility(View.GONE);
		} 
	}

	@Override
	public void progressLoading() {
		_isProgressLoading = true;
		if (_loadingProgress != null) {
			_loadingProgress.setVisibility(View.VISIBLE);
		} 
	}

	@Override
	public void handleFilterChanged() {
		Log.d(TAG, "handleFilterChanged HD=" + isShowOnlyHD() + " favs=" + isShowOnlyFavs());
		if (_showingFilter != null && _showingFilter.hasFilter()) {
			showStacked();
			_gridController.clearData();
			if (_stackedController != null) {
				_stackedController.performSearch();
			}
		} else {
			showGrid();
			if (_stackedController != null) {
				_stackedController.clearData();
			}
		}
		// Triggers onPrepareOptionsMenu, which recolours the options icon.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Needs the view to exist, since _stackedRoot is nulled in onDestroyView; the grid is scrolled
	 * to the guide time and gets its loader and the favourites and HD filters again.
	 */
	private void showGrid() {
		_isStackedVisible = false;
		_gridController.getGuideRoot().setVisibility(View.VISIBLE);
		_stackedRoot.setVisibility(View.GONE);
		getGuideView().scrollTo(_calendar);
		_gridController.initLoader();
		getGuideView().applyFilters(isShowOnlyFavs(), isShowOnlyHD());
	}

	/**
	 * The stacked controller is started and given the grid's scroll time only when the view
	 * changes from grid to stacked, not on repeated calls.
	 */
	private void showStacked() {
		_gridController.getGuideRoot().setVisibility(View.GONE);
		_stackedRoot.setVisibility(View.VISIBLE);
		if (!_isStackedVisible && _stackedController != null) {
			_stackedController.onStart();
			Calendar time = getGuideView().getScrollTime();
			_stackedController.scrollTo(time);
		}
		_isStackedVisible = true;
	}
	private void updateMenuItemViews(MenuItem item) {
		if (item.getItemId() == R.id.options) {
			// The options icon is coloured whenever any filter applies; every other icon is shown
			// uncoloured.
			if (isFilterApplied()) {
				ColorImageHelper.colorize(item.getIcon(), true);
			} else {
				ColorImageHelper.colorize(item.getIcon(), false);
			}
			if (_optionToggle != null) {
				_optionToggle.setChecked(isFilterApplied());
			}
		} else if (item.getIcon() != null) {
			ColorImageHelper.colorize(item.getIcon(), false);
		}
	}

	/**
	 * With a showing filter active, the stacked list searches again; otherwise the grid gets the
	 * favourites and HD filters, and on phones any active toggle, streaming included, fully
	 * collapses the channel bar.
	 */
	private void applyFilters(boolean isShowOnlyFavs, boolean isShowOnlyHD, boolean isShowStreamingOnly) {
		Log.d(TAG,"applyFilters HD=" + isShowOnlyHD + " favs="
				+ isShowOnlyFavs + " streamingOnly=" + isShowStreamingOnly
				+ " hasFilter=" + _showingFilter.hasFilter());
		if (_stackedController != null && _showingFilter.hasFilter()) {
			_stackedController.performSearch(true);
		} else {
			getGuideView().applyFilters(isShowOnlyFavs, isShowOnlyHD);
			if (MoxiDefaults.defaults().isPhone() && (isShowOnlyFavs || isShowOnlyHD || isShowStreamingOnly)){			
				_gridController.setChannelBarState(ChannelBarLayout.State.FullCollapse);
			}
		}
		getActivity().invalidateOptionsMenu();
	}
	
	private boolean isFilterApplied() {
		// Counts the stacked view as a filter, since it is only shown while a showing filter is
		// active.
		return isShowOnlyFavs() || isShowOnlyHD() || isShowOnlyStreaming() || isStackedVisible();
	}
	
	private void setupBanner(View curView) {
		final ViewGroup layout = (ViewGroup)curView.findViewById(R.id.content_layout);

		try {
			// Any error reading the preference is treated as no banner.
			_bannerUrl = MoxiSharedPreferences.getInstance().getString("grid_ad_panel_url", null);
		} catch (Exception e1) {
			_bannerUrl = null;
		}
		
		// With a URL, any previous WebView is removed and destroyed and a new one added to the
		// content layout; it is only shown on non-phones when "grid_ad_panel_visible" is true.
		// Without a URL, an existing banner is destroyed.
		if (_bannerUrl != null && _bannerUrl.length() > 0) {
			
			getActivity().runOnUiThread(new Runnable() { public void run() {
				
					if (_bannerWebview != null) {
						if (layout != null) {
							layout.removeView(_bannerWebview);
						}
						_bannerWebview.removeAllViews();
						_bannerWebview.destroy();				
						_bannerWebview = null;
					}
					_bannerWebview = new WebView(getActivity());
					layout.addView(_bannerWebview);
					if ((!MoxiDefaults.defaults().isPhone()) && MoxiSharedPreferences.getInstance().getBoolean("grid_ad_panel_visible", false)) {
						updateBanner();
					} else {
						_bannerWebview.setVisibility(View.GONE);
					}
			} });
		} else if (_bannerWebview != null){
			_bannerWebview.removeAllViews();
			_bannerWebview.destroy();				
			_bannerWebview = null;
		}
	}

	
	@SuppressLint("SetJavaScriptEnabled")
	private void updateBanner() {
		try {
			_bannerWebview.setVisibility(View.GONE);

			ViewGroup.LayoutParams lp = _bannerWebview.getLayoutParams();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// pick the banner size and zoom that fit the screen width in pixels
			float screenWidth = metrics.widthPixels;
			int newWidth, newHeight;
			int scale;
			// Width bands in pixels: for example 1080 px gives 728 x 90 at 100%, 600 px gives 546
			// x 68 at 75%, 400 px gives 364 x 45 at 50%, under 364 px gives 182 x 23 at 25%, and
			// 1456 px or wider gives 1456 x 180 at 200%.
			if (screenWidth >= 728 && screenWidth < 1456) {
				newWidth = 728;
				newHeight = 90; 
				scale = 100;
			} else if (screenWidth >= 546 && screenWidth < 728) {
				newWidth = 546;
				newHeight = 68; 
				scale = 75;
			} else if (screenWidth >= 364 && screenWidth < 546) {
				newWidth = 364;
				newHeight = 45; 
				scale = 50;
			} else if (screenWidth < 364) {
				newWidth = 182;
				newHeight = 23; 
				scale = 25;
			} else {
				newWidth = 1456;
				newHeight = 180; 
				scale = 200;
			}

			// COMPLEX_UNIT_PX leaves the value unchanged, so these sizes stay in raw pixels.
			lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, newWidth, getResources().getDisplayMetrics());
			lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, newHeight, getResources().getDisplayMetrics());
			_bannerWebview.setLayoutParams(lp);
			_bannerWebview.getSettings().setJavaScriptEnabled(true);
			_bannerWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			_bannerWebview.setVerticalScrollBarEnabled(false);
			_bannerWebview.setHorizontalScrollBarEnabled(false);
			_bannerWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// The touch listener blocks drag moves, and the web client keeps banner navigation
			// inside the view and sends other links to the browser.
			_bannerWebview.setOnTouchListener(this);
			_bannerWebview.setWebViewClient(_guideWebClient);
			_bannerWebview.setInitialScale(scale);

			if (_bannerUrl == null || _bannerUrl.length() == 0) {
				loadLocalFile();
			} else {
				_bannerLoaderTask = new BannerLoaderTask();
				_bannerLoaderTask.execute(_bannerUrl);
			}

		} catch (NullPointerException e) {
			Log.e(TAG, "error loading banner", e);
		}
	}
	
	/**
	 * Shows the WebView disabled and on a transparent background without loading any page, so
	 * disabled clicks open nothing.
	 */
	private void loadLocalFile(){
		if (_bannerWebview != null) {
			_bannerWebview.setBackgroundColor(Color.TRANSPARENT);
			_bannerWebview.setEnabled(false);
			_bannerWebview.setVisibility(View.VISIBLE);
		}
	}

	private void setupActionBar(View curView, Bundle savedInstanceState) {
		if (getActivity() != null) {
	        getActivity().getActionBar().setHomeButtonEnabled(true);
	        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		}
	}

	private void setupGridView(View curView) {
		_gridController.attach(curView);
		getGuideView().getVerticalScroll().addVerticalScrollListener(_gridController);

		// Shows the spinner when the first cursor is missing and the EPG is still being loaded
		// into the database.
		if (_gridController.getCursorCache().getCursor(0) == null && SQLiteManagerFactory.getSQLiteManager().isLoadingEPG()) {
			progressLoading();
		}

		_nowBtn = (Button)curView.findViewById(R.id.btn_guide_now);
		_nowBtn.setOnClickListener(this);
		
		// Both the channel list and the channel bar list scroll to the saved offset after their
		// next measure, so they line up with the grid.
		getGuideView().getChannelList().scrollAfterMeasure(_gridController.getScrollY());
		getGuideView().getChannelBarList().getChannelBarList().scrollAfterMeasure(_gridController.getScrollY());
		updateChannelBarLayoutState();
	}
	
	private void setupFilteredView(View curView, Bundle savedInstanceState) {
		_stackedRoot = curView.findViewById(R.id.StackedGuideRoot);
		
		if (_stackedController != null) {
			_stackedController.attach(this, curView, savedInstanceState);
		}
	}

	private void setGuideStartDate(Calendar newDate) {
		// Scrolls whichever view is active: the stacked list when a filter is set, else the grid.
		if (_stackedController != null && _showingFilter.hasFilter()) {
			_stackedController.scrollTo(newDate);
		} else {
			getGuideView().scrollTo(newDate);
		}
	}

	private void showDatePickerDialog(Calendar calendar) {
		// The dialog is shown under the tag "dateTimeDialog", which onConfigurationChanged uses to
		// find it again; a failure to show is only logged.
		_dateTimePickerDialog = DateTimePickerDialog.newInstance(calendar, this);
		try {
			_dateTimePickerDialog.show(getActivity().getFragmentManager(), "dateTimeDialog");			
		} catch (Exception e) {
			Log.w(TAG, "showDatePickerDialog " + e.getMessage());
		}
	}
	
	private void scrollToNow(){
		// The current time is rounded by the guide view before it becomes the guide time; the
		// header is updated and the active view scrolled.
		Calendar now = getGuideView().roundToGuideHalfHour(new GregorianCalendar());
		setNewDate(now, false, true);			
		setGuideStartDate(now);
	}

	private boolean isGuidePositionBeforeCurrentTime() {
		// True when the guide time lies before the current clock time.
		return _calendar.getTimeInMillis() < System.currentTimeMillis();
	}
	
	private boolean wasBackgroundThresholdExceeded() {
		return _backgroundStatusAndPlayerHelper.wasBackgroundThresholdExceeded();
	}

	private boolean wasInBackground() {
		return _backgroundStatusAndPlayerHelper.wasInBackground();
	}

	private boolean thereIsForceScrollToNow() {
		return  _backgroundStatusAndPlayerHelper.thereIsForceScrollToNow();
	}

	@Override
	public void onFilter(ShowingFilter filter) {
		// Only a filter that differs from the current one triggers an update; the existing filter
		// object is updated in place rather than replaced.
		if (!_showingFilter.equals(filter)) {
			_showingFilter.updateFrom(filter);
			handleFilterChanged();
		}
	}

	@Override
	public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter filter) {
		
		// Each of the three toggles is handled on its own: when it differs it is flipped, stored
		// in preferences for the next onCreate, tracked and applied, so changing two toggles
		// applies filters twice.
		if (filter.get_isFavoritesOnly() != _gridController.isShowOnlyFavs()){
			_gridController.setShowOnlyFavs(!_gridController.isShowOnlyFavs());

			IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			prefs.putBoolean(KEY_FAVORITE, _gridController.isShowOnlyFavs());
			
			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), String.format("favorites.filter.%s", _gridController.isShowOnlyFavs() ? "activate" : "deactivate"), null, null);
		
			applyFilters(_gridController.isShowOnlyFavs(), _gridController.isShowOnlyHD(), _gridController.isShowOnlyStreaming());
		}
		
		if (filter.get_isHDOnly() != _gridController.isShowOnlyHD()) {
			_gridController.setShowOnlyHD(!_gridController.isShowOnlyHD());

			IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			prefs.putBoolean(KEY_HD, _gridController.isShowOnlyHD());

			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), String.format("hd.filter.%s", _gridController.isShowOnlyHD() ? "activate" : "deactivate"), null, null);
			
			applyFilters(_gridController.isShowOnlyFavs(), _gridController.isShowOnlyHD(), _gridController.isShowOnlyStreaming());
		}

		if (filter.get_isStreamingOnly() != _gridController.isShowOnlyStreaming()) {
			_gridController.setShowOnlyStreaming(!_gridController.isShowOnlyStreaming());

			IMoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
			prefs.putBoolean(KEY_STREAMING_ONLY, _gridController.isShowOnlyStreaming());

			UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), String.format("streamingOnly.filter.%s", _gridController.isShowOnlyStreaming() ? "activate" : "deactivate"), null, null);
			
			applyFilters(_gridController.isShowOnlyFavs(), _gridController.isShowOnlyHD(), _gridController.isShowOnlyStreaming());
		}
	}
	
	@Override
    public void updateChannelBarLayoutState() {
		_gridController.updateChannelBarLayoutState();
	}
	
	@Override
	public void onEditLineup(boolean enabled) {
		// Editing the lineup expands the channel bar; ending it collapses the bar fully.
		_gridController.setChannelBarState(enabled ? ChannelBarLayout.State.Expand : ChannelBarLayout.State.FullCollapse);
	}
		
    // IGridFragmentController members
    @Override
	public BaseFragment getFragment() {
		return this;
	}

	@Override
	public View getGuideRoot() {
		return _guideRoot;
	}

	@Override
	public void showDatePicker(Calendar calendar) {
		showDatePickerDialog(calendar);
	}
	
	/**
	 * Process-wide singleton that records background and player broadcasts; GuideTab reads its
	 * flags on resume and in onCreateView and clears them in onPause.
	 */
	private static class BackgroundStatusAndPlayerHelper {
		
		private static BackgroundStatusAndPlayerHelper instance;
		/**
		 * Time of the last "enter.background" broadcast; it stays 0 until one arrives, and then
		 * any foreground broadcast exceeds the threshold.
		 */
		private long pauseTime = 0;
		
		protected boolean wasBackgroundThresholdExceeded = false;
		protected boolean wasInBackground = false;
		protected boolean forceScrollToNow = false;
		
		private BackgroundReceiver _backgroundReceiver = new BackgroundReceiver();
		
		/**
		 * The receiver is registered once when the singleton is created and is never unregistered
		 * by this code.
		 */
		private BackgroundStatusAndPlayerHelper() {
			BaseApplication.registerNotificationReceiver(_backgroundReceiver, _backgroundReceiver.getFilter());
		}
		
		public static BackgroundStatusAndPlayerHelper getInstance() {
			// Lazily created without synchronisation, so it is meant to be called from one thread,
			// here the lifecycle callbacks.
			if (instance == null) {
				instance = new BackgroundStatusAndPlayerHelper();
			}
			
			return instance;
		}
		
		public boolean wasBackgroundThresholdExceeded() {
			return wasBackgroundThresholdExceeded;
		}
		
		public boolean wasInBackground() {
			return wasInBackground;
		}
		
		public boolean thereIsForceScrollToNow() {
			return forceScrollToNow;
		}
		
		public void resetStatus() {
			wasBackgroundThresholdExceeded = false;
			wasInBackground = false;
			forceScrollToNow = false;
		}
		
		private class BackgroundReceiver extends BroadcastReceiver {
			public IntentFilter getFilter() {
				IntentFilter filter = new IntentFilter();
				filter.addAction("enter.background");
				filter.addAction("enter.foreground");
				filter.addAction("player_will_exit");
				return filter;
			}
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// For example, going to the background at time t and returning at t plus 6 minutes
				// gives 360,000 ms, above 300,000, so the threshold flag is set.
				if (intent.getAction().equals("enter.background")) {
					pauseTime = System.currentTimeMillis();
					wasInBackground = true;
				} else if (intent.getAction().equals("enter.foreground")) {
					//check time
					if (System.currentTimeMillis() - pauseTime > DEFAULT_PAUSE_TIME_THRESHOLD_MS) {
						Log.d(TAG, " Background threshold was exceeded");
						wasBackgroundThresholdExceeded = true;
					}
				} else if (intent.getAction().equals("player_will_exit")) {
					Log.d(TAG, " Force scroll to now");
					forceScrollToNow = true;
				}
			}
		}
	}
	
	/**
	 * Probes the banner URL off the main thread; only a 200 response loads it into the WebView,
	 * anything else falls back to loadLocalFile.
	 */
	class BannerLoaderTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// No active connection, a non-200 response, a connect or read taking over 2,000 ms, or any
				// exception all yield false, which falls back to loadLocalFile.
				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					URL url = new URL(params[0]);
					HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
					try {
						// Asks the server to close the connection, and the finally block
						// disconnects even on return or error.
						urlc.setRequestProperty("Connection", "close");
						urlc.setConnectTimeout(2000); 
						urlc.setReadTimeout(2000);
						urlc.connect();
						
						return (urlc.getResponseCode() == 200);				
					} finally {
						urlc.disconnect();
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}

			return false;
		}
		
		@Override
        protected void onPostExecute(final Boolean result) {
        	// The WebView may have been destroyed meanwhile, so it is checked for null before
        	// loading.
        	if (result) {
        		if (_bannerWebview != null) {
        			_bannerWebview.loadUrl(_bannerUrl);
        		}
			} else {
				loadLocalFile();
			}
            super.onPostExecute(result);
        }
	}

	/**
	 * Keeps navigation to the banner URL inside the WebView and opens other links in an external
	 * browser, but only while the view is enabled.
	 */
	private class GuideBannerWebClient extends WebViewClient {
		
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean shouldOverride = true;

			// Any URL containing the banner URL loads in place (returns false); every other URL is
			// blocked from the WebView, and while the view is disabled it is silently dropped.
			if (!url.contains(_bannerUrl)) {
				
				if (view.isEnabled()) {
					Log.i(TAG, "shouldOverrideUrlLoading: URL = " + url);

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));

						UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "ad.banner.click", null, null);

						// An ACTION_VIEW intent with no handler throws, which is caught and
						// logged.
						startActivity(intent);
						
					} catch (Exception e) {
						Log.e(TAG, "failed to load external browser", e);
					}
				}
			} else {
				shouldOverride = false;
			}
			
			return shouldOverride;
		}

        @Override
        public void onLoadResource(WebView view, String url) {
        	// Loading the banner's own resources disables the view, so redirects or scripts firing
        	// during loading cannot open the browser.
        	if (url != null && url.contains(_bannerUrl)) {
				if (view != null) {
					view.setEnabled(false);	
				}				
			}
            super.onLoadResource(view, url);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {

        	// Once a banner page finishes, the banner is shown and re-enabled so taps can open
        	// links.
        	if (url.contains(_bannerUrl)) { 
        		if (_bannerWebview != null) {
					_bannerWebview.setVisibility(View.VISIBLE);
				}
        		
        		if (view != null) {
        			view.setEnabled(true);	
        		}
        	}
        	
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if(_bannerWebview != null) {
            	_bannerWebview.loadUrl(""); //stop loading
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadLocalFile();
        }
	}

}
