/*
 * Shows the details of one guide showing, DVR recording or VOD asset, and offers the actions that
 * fit it: watch here or on another device, record, rent, preview, cancel or delete. A static
 * factory stores one id in the argument bundle, onCreate turns that id into _showing through the
 * guide, DVR or VOD manager, and onCreateView binds the views and calls setShowing. setShowing
 * fills the labels and then calls configure, which builds the button set from VOD rules or from
 * DVR and live rules. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroyView, refreshes times, rental state and recommendations, while the heed callbacks
 * rebuild buttons or close the overlay after DVR, message and parental control changes. Watch
 * actions set _playerShowing, run it through streamability and entitlement checks that raise
 * alerts, and then either start PlayerActivity or send a WatchCommand to a chosen device.
 */
package com.brivivik.whs.views.overlays;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.commands.WatchCommand;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODService;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODShowing;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.DateFormatter;
import com.brivivik.whs.util.FlowLayoutAdapter;
import com.brivivik.whs.util.GuideLabels;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.recommendations.MoreLikeThisRequest;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.EpisodeListAdapter;
import com.brivivik.whs.views.overlays.adapters.MoreLikeThisListAdapter;
import com.brivivik.whs.views.player.AsyncTimer;
import com.brivivik.whs.views.utils.HorizontalListView;
import com.brivivik.whs.views.utils.MoxiPickerDialog;
import com.brivivik.whs.views.utils.OnMoxiSetListener;
import com.brivivik.whs.views.utils.RecordingOptionsParcel;
import com.brivivik.whs.widgets.DropDownButton;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.VODImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ShowingDetailsOverlay extends DetailsOverlay implements View.OnClickListener, IDetailsOverlay, ITrackableView, OnMoxiSetListener, BaseFragment.OnFragmentEventListener {

	private static final String TAG = ShowingDetailsOverlay.class.getSimpleName();
	/**
	 * Every constructor call overwrites this. onDestroyView clears it only while it still points
	 * to the destroyed instance, so it holds the most recently built overlay whose view is still
	 * alive.
	 */
	private static ShowingDetailsOverlay _currentShowingInstance = null;

	/**
	 * Read from the SHOW_CAST_CREW argument. The factories shown always pass false. On phones,
	 * true shows the cast and crew panel in place of the action buttons and hides the watch and
	 * see-all-times buttons.
	 */
	private boolean _showCastCrew = false;
	/**
	 * Set once a rental or free purchase request has been sent. heedVodAssetUpdate clears it and
	 * starts playback as soon as the asset reports rented, so the one tap that asked for the
	 * rental also ends in the player.
	 */
	private boolean _pendingWatch = false;
	private TextView _airDateView;
	private TextView _airDateTime;
	private TextView _newButton;
	private TextView _repeatButton;
	private TextView _mpaaButton;
	private TextView _tvRatingButton;
	private TextView _liveButton;
	private TextView _hdButton;
	private TextView _showingLength;
	private ImageView _starsImageView;
	private TextView _originalAirDateView;
	private TextView _genreView;
	private TextView _showingAudioTextView;
	private String _descriptionString;
	private TextView _descriptionView;
	private TextView _episodeTitleView;
	private TextView _episodeNumberView;
	private TextView _seasonNumberView;
	private LinearLayout _castParentView;
	private LinearLayout _crewParentView;
	private LinearLayout _castContentView;
	private LinearLayout _crewContentView;
	private TextView _castCrewMissingView;
	private Button _optionsButton;

	private Button _seeAllTimesButton;
 
	private Button _cancelButton;
	private Button _deleteButton;
	private Button _playPreviewButton;
	private Button _watchButton;
	private DropDownButton _watchDropDownButton;
	private Button _purchaseButton;
	private Button _recordSeriesButton;
	private Button _recordShowButton;
	private Button _seriesRecordingButton;
 
	private LinearLayout _detailsTab;
	private LinearLayout _castAndCrewTab;
	private LinearLayout _socialTab;
	private FrameLayout _moreAiringsTab;
	private SeriesAiringsView _seriesAiringsView;

	/**
	 * Bundle key for the id of the checked tab radio button. onSaveInstanceState writes it and
	 * onCreateView clicks that button again, so the same tab panel comes back after the fragment
	 * is recreated.
	 */
	private static final String SELECTED_TAB_BUTTON_ID = "SELECTED_TAB_BUTTON_ID";
	
	private RadioGroup _tabsButtons;
	private RadioButton _detailsButton;
	private RadioButton _castAndCrewButton;
	private RadioButton _socialButton;
	private RadioButton _moreAiringsButton;
	
	
	private IDVRManager _dvr;

	/**
	 * Bit flags that configureFromDVR ORs into a local mask. For example, an episode with no
	 * recording and no active series gets 0x01 | 0x02 = 0x03, which makes both record buttons
	 * candidates. The series button still stays hidden when an external DVR source is configured.
	 */
	private static final int SHOWINGOVERLAY_RECORD_NONE = 0x00;
	private static final int SHOWINGOVERLAY_RECORD_SHOW = 0x01;
	private static final int SHOWINGOVERLAY_RECORD_SERIES = 0x02;

	/**
	 * Argument keys. newInstance puts exactly one of them into the bundle, and onCreate tests them
	 * in this order. Values are always stored as strings, even numeric ids.
	 */
	private static final String SHOWING_ID = "showing_id";
	private static final String RECORDING_ID = "recording_id";
	private static final String ASSET_ID = "asset_id";
	/**
	 * Limit on the extra 500 ms re-posts that closeRunnable makes while the fragment is not yet
	 * visible. With 2, the lock check is attempted at most three times: at once, after 500 ms and
	 * after 1000 ms.
	 */
	protected static final int MAX_COUNT_RETRY = 2;
	private static final String SHOW_CAST_CREW = "show_cast_crew";
	/**
	 * Milliseconds per minute (60 * 1000). Dividing a duration by it gives whole minutes, for
	 * example 1,800,000 ms becomes 30.
	 */
	private static final int MILLIS_TO_MINUTES = 60000;

	/**
	 * The item on display. It may be a guide Showing, a DVR recording or a VOD asset, and the many
	 * instanceof checks in this class branch on which one it is.
	 */
	private IShowingBase _showing;
	/**
	 * The show recording that configureFromDVR finds for _showing, or one given through
	 * setRecording. It is null when nothing is scheduled or recorded, and setShowing resets it
	 * before reconfiguring.
	 */
	private IDVRShowRecording _recording;
	/**
	 * Series recording that covers the showing or its recording. A non-null value that is not
	 * complete counts as an active series and suppresses the record-series button.
	 */
	private IDVRSeriesRecording _seriesRecording;
	private IStreamingService _streamingService;
	private IMoxiSharedPreferences _prefs;
	/**
	 * True while the options overlay edits the options of the existing _recording (the options
	 * button path), and false while it creates a new recording. saveOptions reads it to choose
	 * between update and recordSeries or recordShow.
	 */
	private boolean _editExistingOptions;
	/**
	 * Recording status from DVRManager.statusForShowing. It starts as None in onCreate. The cancel
	 * button is shown only while it is InProgress, and the options editor receives it.
	 */
	private IDVRRecording.DVRShowingStatus _status;
	private HorizontalListView _moreLikeThisList;
	private View _moreLikeThisLayout;

	private ImageView ivSubscribedKey;
	private TextView tvExpirationDateAnnotation;
 
	/**
	 * The showing actually handed to the player: the movie or preview showing of a VOD asset, or
	 * the live or recorded showing chosen by getStreamShowing. Each watch handler sets it just
	 * before calling watchOnPlayerWithChecks, which reads it.
	 */
	private IShowingBase _playerShowing;
	
	/**
	 * True when the showing is on air now or will be within five minutes, as computed in
	 * configureFromDVR. It decides whether watching counts as live.
	 */
	private boolean _isLive = false;
	private String _trackerIdentity = USAGE_TRACKING_TEXT_GENERAL;

	private View _upcomingEpisodes;
	private LinearLayout _asset;
	private EpisodeListAdapter _adapter;
	private List<IShowing> _upcomingEpisodesList;
	/**
	 * One-shot timer started in onActivityCreated. On expiry it queries the upcoming episodes and
	 * posts the UI update with runOnUiThread.
	 */
	private AsyncTimer _timerUpcomingEpisodes;
	/**
	 * Flow adapter that wraps the six info labels into rows. setupWrappingInfoLayout rebuilds it,
	 * and onConfigurationChanged asks it to lay out again.
	 */
	private FlowLayoutAdapter _infoButtonFlowAdapter;
	private LinearLayout _infoButtonParentView;
	
	private Runnable _watchButtonRunnable;
	
	public static final String USAGE_TRACKING_TEXT_GENERAL = "showing.overlay";
	
	/**
	 * Kept across setShowing calls so that a request with the same recommendation id is reused.
	 * heedMoreLikeThisUpdated reads its showings once the update broadcast arrives.
	 */
	private MoreLikeThisRequest _moreLikeThisRequest;

	ArrayList<?> _actionDevices;
	ArrayList<ICastCrewBase.ICastCrewMemberBase> _castMembers;
	ArrayList<ICastCrewBase.ICastCrewMemberBase> _crewMembers;

	private View _actionButtonsParentView;
	private View _castCrewParentView;
	private View _noSignalParentView;
	private View _offNetParentView;
	TextView _streamingStatusMessage;
	private Button _streamingStatusMessageIcon;
	private String _streamingStatusMessageStr;
 
	private BroadcastReceiver _receiver; 
	/**
	 * Delay in milliseconds before the upcoming episodes query runs, that is one second after
	 * onActivityCreated.
	 */
	private static final int SLEEP_TIMER_UPCOMING_EPISODES = 1000;
	
	/**
	 * BaseFragment.OnFragmentEventListener callback. Child fragments use it to ask this overlay to
	 * remove itself, and immediate is passed through unchanged.
	 */
	@Override
	public void onRemoveFragment(boolean immediate) {
		removeOverlay(immediate);
	}

	/**
	 * Listener callback that pushes a fragment requested by a child, such as the series airings
	 * view, as a new overlay on top of this one.
	 */
	@Override
	public void onAddFragment(Fragment fragment) {
		addOverlayFragment(fragment, true);
	}

	/**
	 * Android recreates fragments through this public no-argument constructor, so all input must
	 * travel in the arguments bundle. The constructor also records the new instance as the current
	 * one.
	 */
	public ShowingDetailsOverlay() {
		_currentShowingInstance = this;
	}

	public static Fragment getCurrentShowingInstance() {
		return _currentShowingInstance;
	}

	/**
	 * The int id becomes a string because onCreate reads every id with getString and parses the
	 * numeric kinds back with Integer.valueOf.
	 */
	public static ShowingDetailsOverlay newShowingInstance(int showingId) {
		return newInstance(String.valueOf(showingId), SHOWING_ID, false);
	}

	public static ShowingDetailsOverlay newRecordingInstance(String recordingId) {
		return newInstance(recordingId, RECORDING_ID, false);
	}

	/**
	 * The asset id must be numeric. onCreate parses it with Integer.valueOf and throws
	 * NumberFormatException otherwise.
	 */
	public static ShowingDetailsOverlay newAssetInstance(String assetId) {
		return newInstance(String.valueOf(assetId), ASSET_ID, false);
	}

	/**
	 * Builds the fragment with one id under its type key plus the cast and crew flag, set through
	 * setArguments so the values survive recreation.
	 */
	private static ShowingDetailsOverlay newInstance(String id, String typeKey, boolean showCastCrew) {
		ShowingDetailsOverlay frag = new ShowingDetailsOverlay();
		Bundle arguments = new Bundle();
		arguments.putString(typeKey, id);
		arguments.putBoolean(SHOW_CAST_CREW, showCastCrew);
		frag.setArguments(arguments);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// _shouldClose is set by heedParentalControlsStatus when a lock change arrives while the
		// fragment is not resumed. Here it makes the fragment close right away.
		if(_shouldClose) {
			closeOverlay();
		}
		
		this._dvr = DVRManager.getInstance();
		this._prefs = MoxiSharedPreferences.getInstance();
		this._status = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;

		// The id lookup runs in the order showing, recording, asset, and the first key found wins.
		// If no key is present or the lookup returns null, _showing stays null and setShowing
		// fills nothing.
		Bundle arguments = getArguments();
		if(arguments != null) {
			if(arguments.containsKey(SHOWING_ID)) {
				int showingId = Integer.valueOf(arguments.getString(SHOWING_ID));
				this._showing = GuideManager.getInstance().getShowingDetails(showingId);
			} else if(arguments.containsKey(RECORDING_ID)) {
				String recordingId = arguments.getString(RECORDING_ID);
				this._showing = DVRManager.getInstance().recordingForIdentity(recordingId);
			} else if(arguments.containsKey(ASSET_ID)) {
				int assetId = Integer.valueOf(arguments.getString(ASSET_ID));
				this._showing = VODManager.getInstance().getAssetForIdentity("" + assetId);
			}
			if(arguments.containsKey(SHOW_CAST_CREW)) {
				this._showCastCrew = arguments.getBoolean(SHOW_CAST_CREW);
			}
		}
		
		// Asks the guide for at most upcoming_limit_results episodes, using the showing's channel,
		// series id, season and episode number. Each row is bound into a new Showing. The UI
		// thread shows the list only if the fragment is still visible and something came back.
		_timerUpcomingEpisodes = new AsyncTimer() {
			@Override
			public void onTimerExpired() {
			Cursor cursor = GuideManager.getInstance().getUpcomingEpisodes(
						_showing.getStation().getMajorChannelNumber(),
						_showing.getProgram().getSeriesID(),
						_showing.getProgram().getSeasonNumber(),
						_showing.getProgram().getEpisodeNumber(),
						getResources().getInteger(R.integer.upcoming_limit_results));
				final List<IShowing> upcomingEpisodes = new ArrayList<IShowing>();
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						IShowing showing = new Showing();
						showing.bind(cursor);
						upcomingEpisodes.add(showing);
						cursor.moveToNext();
					}
				}
				// The cursor is closed whenever it is non-null, including when it has no rows, so
				// an empty result does not leak it.
				if(cursor != null) {
					cursor.close();
				}
				// getActivity returns null once the fragment is detached, and in that case the
				// results are dropped.
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (isVisible() && upcomingEpisodes.size() > 0) {
								setupUpcomingEpisodes(upcomingEpisodes);
							}
						}
					});
				}
			}
		};
		
		// Handler on the main looper. onResume posts closeRunnable through it, and closeRunnable
		// re-posts itself through it.
		_closeHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registration made in onCreateView, so each view lifetime registers exactly
		// one receiver and removes it again.
		if(_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}
		// The reference is cleared only when it is this instance, so destroying an older overlay
		// does not erase the pointer to a newer one.
		if (_currentShowingInstance == this) {
			_currentShowingInstance = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		final View curView = super.onCreateView(inflater, container, savedInstanceState);
		// Registered here rather than in onCreate so that it pairs with the unregister call in
		// onDestroyView.
		registerReceiver();
		
		_activityView = curView.findViewById(R.id.showing_activity_layout);
		_activityLabel = ((TextView) _activityView.findViewById(R.id.showing_activity_label_tv));
		_capsuleFlagImageView = (ImageView) curView.findViewById(R.id.iv_showing_flag);
		_capsuleStatusImageView = (ImageView) curView.findViewById(R.id.iv_showing_status);
		_recordingStatus = (RelativeLayout) curView.findViewById(R.id.recording_status);
		_capsuleStationLogo = (ImageView) curView.findViewById(R.id.iv_showing_channel);
		_capsuleStationNumber = (TextView) curView.findViewById(R.id.tv_showing_ch_major);
		_capsuleStationLayout = (LinearLayout) curView.findViewById(R.id.showing_ch_info);
		_capsuleTitle = (TextView) curView.findViewById(R.id.fragment_title_tv);

		_airDateView = (TextView) curView.findViewById(R.id.showing_airing_date);
		_airDateTime = (TextView) curView.findViewById(R.id.showing_airing_time);

		_infoButtonParentView = (LinearLayout) curView.findViewById(R.id.ll_info_buttons);
		// The info labels are inflated without being attached (attachToRoot false). setShowing
		// adds them to _infoButtonParentView later, where the flow adapter arranges them.
		_newButton = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.button_show_details_info_highlight, _infoButtonParentView, false);
		_newButton.setTextColor(BaseApplication.getBrandColor());
		// The new and live labels share this one drawable object. The 2-pixel brand-colored
		// stroke, and any later change such as the colorize call in setShowing, therefore show on
		// both.
		GradientDrawable gd = (GradientDrawable)BaseApplication.getAppContext().getResources().getDrawable(R.drawable.overlay_new_button_bg);
		gd.setStroke(2, BaseApplication.getBrandColor());
		_newButton.setBackgroundDrawable(gd);
		_newButton.setText(getString(R.string.guide_new_title));

		_repeatButton = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.button_show_details_info, _infoButtonParentView, false);
		_repeatButton.setText(getString(R.string.guide_repeat_title));
		
		_hdButton = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.button_show_details_info, _infoButtonParentView, false);
		_hdButton.setText(getString(R.string.hd_filter_name));

		_liveButton = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.button_show_details_info_highlight, _infoButtonParentView, false);
		_liveButton.setTextColor(BaseApplication.getBrandColor());
		_liveButton.setBackgroundDrawable(gd);
		_liveButton.setText(getString(R.string.guide_live_title));

		_mpaaButton = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.button_show_details_info, _infoButtonParentView, false);

		_tvRatingButton = (TextView) getActivity().getLayoutInflater().inflate(
				R.layout.button_show_details_info, _infoButtonParentView, false);

		_starsImageView = (ImageView) curView.findViewById(R.id.showing_stars_rating);

		_originalAirDateView = (TextView) curView.findViewById(R.id.showing_original_air_date);
		_genreView = (TextView) curView.findViewById(R.id.showing_genre);
		_showingLength = (TextView) curView.findViewById(R.id.showing_length);
		_showingAudioTextView = (TextView) curView.findViewById(R.id.showing_audio);
		_descriptionView = (TextView) curView.findViewById(R.id.tv_showing_description);
		_episodeTitleView = (TextView) curView.findViewById(R.id.tv_showing_episode_title);
		_episodeTitleView.setTextColor(BaseApplication.getBrandColor());
		
		_episodeNumberView = (TextView) curView.findViewById(R.id.showing_episode);
		_seasonNumberView = (TextView) curView.findViewById(R.id.showing_season);
		_castParentView = (LinearLayout) curView.findViewById(R.id.showing_cast);
		_crewParentView = (LinearLayout) curView.findViewById(R.id.showing_crew);
		_castContentView = (LinearLayout) curView.findViewById(R.id.ll_showing_cast);
		_crewContentView = (LinearLayout) curView.findViewById(R.id.ll_showing_crew);
		_castCrewMissingView = (TextView) curView.findViewById(R.id.showing_cast_crew_placeholder);

		_deleteButton = (Button) curView.findViewById(R.id.btn_showing_delete);
		_deleteButton.setOnClickListener(this);

		_cancelButton = (Button) curView.findViewById(R.id.btn_showing_cancel);
		_cancelButton.setOnClickListener(this);

		_seeAllTimesButton = (Button) curView.findViewById(R.id.btn_showing_all_times);
		_seeAllTimesButton.setOnClickListener(this);

		_optionsButton = (Button) curView.findViewById(R.id.btn_showing_options);
		_optionsButton.setOnClickListener(this);

		_playPreviewButton = (Button) curView.findViewById(R.id.btn_watch_preview);
		_playPreviewButton.setOnClickListener(this);
		
		_programImageButton = (ImageView) curView.findViewById(R.id.vodi_asset);

		_watchButton = (Button) curView.findViewById(R.id.btn_showing_watch);
		_watchButton.setTextColor(BaseApplication.getBrandColor());
		_watchButton.setOnClickListener(this);

		_watchDropDownButton = (DropDownButton) curView.findViewById(R.id.btn_showing_media_player);
		_seriesRecordingButton = (Button) curView.findViewById(R.id.btn_show_series_record);
		_seriesRecordingButton.setOnClickListener(this);

		_recordShowButton = (Button) curView.findViewById(R.id.btn_showing_record);
		_recordShowButton.setOnClickListener(this);

		_recordSeriesButton = (Button) curView.findViewById(R.id.btn_series_record);
		_recordSeriesButton.setOnClickListener(this);

		_purchaseButton = (Button) curView.findViewById(R.id.btn_ppv_purchase);
		_purchaseButton.setTextColor(BaseApplication.getBrandColor());
		_purchaseButton.setOnClickListener(this);

		_actionButtonsParentView = curView.findViewById(R.id.showing_actions);
		_castCrewParentView = curView.findViewById(R.id.showing_cast_and_crew);
		_noSignalParentView = curView.findViewById(R.id.layout_stream_no_signal);
		_offNetParentView = curView.findViewById(R.id.layout_stream_off_net);

		_asset = (LinearLayout) curView.findViewById(R.id.assets);
		_upcomingEpisodes = curView.findViewById(R.id.upcoming_episodes);
		// The upcoming episodes and more-like-this sections start hidden. They are shown only
		// after their data arrives, in setupUpcomingEpisodes and heedMoreLikeThisUpdated.
		if(_upcomingEpisodes != null) {
			_upcomingEpisodes.setVisibility(View.GONE);
		}
		_moreLikeThisLayout = curView.findViewById(R.id.more_like_this_layout);
		if(_moreLikeThisLayout != null) {
			_moreLikeThisLayout.setVisibility(View.GONE);
		}
		_moreLikeThisList = (HorizontalListView)curView.findViewById(R.id.more_like_this_hlv);
		_tabsButtons = (RadioGroup)curView.findViewById(R.id.showing_overlay_tabs);
		if(MoxiDefaults.defaults().isPhone()) {
			_tabsButtons.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		_detailsButton = (RadioButton)curView.findViewById(R.id.btn_overlay_detail_tab);
		// The tab buttons may be missing from some layouts, so each one is null-checked before a
		// listener is attached. Every tab click goes through onClick.
		if(_detailsButton != null) {
			_detailsButton.setOnClickListener(this);		
		}
		
		_castAndCrewButton = (RadioButton)curView.findViewById(R.id.btn_overlay_cast_and_crew_tab);
		if(_castAndCrewButton != null) {
			_castAndCrewButton.setOnClickListener(this);
		}

		_socialButton = (RadioButton)curView.findViewById(R.id.btn_overlay_social_tab);
		if(_socialButton != null) {
			_socialButton.setOnClickListener(this);
		}

		_moreAiringsButton = (RadioButton)curView.findViewById(R.id.btn_overlay_more_airings_tab);
		if(_moreAiringsButton != null) {
			_moreAiringsButton.setOnClickListener(this);
		}
		
		_detailsTab = (LinearLayout)curView.findViewById(R.id.showing_details_tab);
		_castAndCrewTab = (LinearLayout)curView.findViewById(R.id.showing_cast_and_crew_tab);
		_moreAiringsTab = (FrameLayout)curView.findViewById(R.id.showing_more_airings);
		_socialTab = (LinearLayout)curView.findViewById(R.id.showing_social_tab);
		
		//Show social tab only if supported
		boolean socialSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_social_supported", false);
		// The social tab button is made visible only when the account preference turns it on.
		// Otherwise it keeps the visibility set in the layout.
		if(socialSupported) {
			_socialButton.setVisibility(View.VISIBLE);			
		}
		
		_programImage = (ProgramImage)curView.findViewById(R.id.ProgramImage);

		// After recreation, the saved tab button is clicked through performClick, so the same
		// panel-switching code in onClick runs as for a user tap. This includes building the
		// more-airings view.
		if(savedInstanceState != null) {
			RadioButton selectedTabButton = (RadioButton)curView.findViewById(savedInstanceState.getInt(SELECTED_TAB_BUTTON_ID));
			if(selectedTabButton != null) {
				selectedTabButton.performClick();
			}
		}
		
		// On phones, _showCastCrew chooses between the action buttons and the cast and crew panel.
		// The action bar also gets a custom view with an empty title and a back label that pops
		// the back stack.
		if(MoxiDefaults.defaults().isPhone()) {
			_actionButtonsParentView.setVisibility(_showCastCrew ? View.GONE : View.VISIBLE);
			_castCrewParentView.setVisibility(_showCastCrew ? View.VISIBLE : View.GONE);
			
	        LayoutInflater mInflater = LayoutInflater.from(getActivity());
	        View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);
			TextView mBackTextView = (TextView) mCustomView.findViewById(R.id.overlay_back);
	        mBackTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popBackStack(true);
				}
			});
	        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.overlay_title);
	        mTitleTextView.setText("");
	        getActivity().getActionBar().setCustomView(mCustomView);
	        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
	
		}
		
		// Without devices to watch on, the drop-down arrow on the watch button stays hidden from
		// the start.
		boolean MPsExpected = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);
		if(!MPsExpected) {
			_watchDropDownButton.setDropDownHidden(true);
		}

		ivSubscribedKey = (ImageView)curView.findViewById(R.id.iv_subscribed_key);
		//If its a VOD Asset we need to show different elements
		if (_showing instanceof IVODAsset){
			_moreAiringsButton.setVisibility(View.GONE);

			LinearLayout showingDate = (LinearLayout)curView.findViewById(R.id.showing_date);
			LinearLayout showingTime = (LinearLayout)curView.findViewById(R.id.showing_time);
			if (showingDate != null)
				showingDate.setVisibility(View.GONE);
			if (showingTime != null)
				showingTime.setVisibility(View.GONE);
			
			tvExpirationDateAnnotation = (TextView)curView.findViewById(R.id.tv_expirationDateAnnotation);
		}
		
		// Must run after every view lookup above, because setShowing writes into those views and
		// calls configure.
		setShowing(_showing);
		setBrandColorTabButtons();
		return curView;
	}
	
	/**
	 * Tints the selected and pressed states of the details tab background with the brand color. It
	 * expects a StateListDrawable whose first two children are GradientDrawables in that order;
	 * any other background shape makes the casts throw ClassCastException.
	 */
	private void setBrandColorTabButtons()
	{
		StateListDrawable gradientDrawable = (StateListDrawable) _detailsButton.getBackground();
		DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) gradientDrawable
				.getConstantState(); 
		Drawable[] children = drawableContainerState.getChildren();

		GradientDrawable selectedDrawable = (GradientDrawable) children[0];
		GradientDrawable pressedDrawable = (GradientDrawable) children[1];	
		
		selectedDrawable.setColor(BaseApplication.getBrandColor());
		pressedDrawable.setColor(BaseApplication.getBrandColor());
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		if (_tabsButtons != null)
			saveInstanceState.putInt(SELECTED_TAB_BUTTON_ID, _tabsButtons.getCheckedRadioButtonId());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The upcoming episodes query needs an episode number and a series id, so the timer starts
		// only for episodes that have both. The first results appear one second later.
		if(_showing != null && _showing.getProgram().isEpisode() && _showing.getProgram().getEpisodeNumber() != null && _showing.getProgram().getSeriesID() != null)
			_timerUpcomingEpisodes.start(SLEEP_TIMER_UPCOMING_EPISODES);
	}
	
	/**
	 * Listens for three app-wide actions through BaseApplication's notification registry. A time
	 * format change reformats the date and time the same way setShowing does. The VOD and
	 * recommendation updates go to heed methods that ignore ids other than this overlay's.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("time_format_changed");
		filter.addAction("vod_asset_update");
		filter.addAction("more_like_this_updated");
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "ShowingDetailsOverlay recieved " + intent.getAction());
				String action = intent.getAction();
				if(action.equals("time_format_changed")) {
					String date = "";
					String s = "";
					if (_showing.getStartDate() != null) {
						date = DateExtensions.formatDate(_showing.getStartDate(),
								IMoxi.MoxiTimeFormat.MoxiTimeFormatDate);
					}
					// The time text needs both ends of the airing, so it is built only when an end
					// date exists. Otherwise it stays empty.
					if (_showing.getEndDate() != null) {
						s = DateExtensions.formatStartTime(getActivity(), _showing.getStartDate(),
								_showing.getEndDate());
					}
					_airDateView.setText(date);
					_airDateTime.setText(s);
				} else if(action.equals("vod_asset_update")) {
					heedVodAssetUpdate(intent);
				} else if (action.equals("more_like_this_updated")) {
					heedMoreLikeThisUpdated(intent);
				}
			}
		};
		BaseApplication.registerNotificationReceiver(_receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// The series airings view is torn down first. The upcoming timer is then cancelled so that
		// it cannot fire and query the guide for a destroyed fragment.
		if (_seriesAiringsView != null) 
		{
			_seriesAiringsView.destroyView();
		}
		super.onDestroy();
		cancelTimerMiniGuide();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_show_details;
	}
	
	@Override
	public IShowingBase getShowing() {
		return _showing;
	}

	@Override
	public IDVRRecording getRecording() {
		return _recording;
	}
	
	@Override
	public void setRecording(IDVRRecording recording) {
		// Only show recordings are accepted. Any other recording type leaves _recording unchanged.
		if(recording instanceof IDVRShowRecording) {
			_recording = (IDVRShowRecording)recording;
		}
	}
	
	@Override
	public String activityTextForRecording(IDVRRecording recording) {
		// Asks the recording's own DVR for its pending action when there is a recording, and
		// otherwise the active device's DVR for the showing. It falls back to DVR_ACTION_NONE when
		// neither is available, and the action is then turned into display text.
		IDVRAction.EDVRAction action = IDVRAction.EDVRAction.DVR_ACTION_NONE;
		if(_recording != null) {
			action = _recording.getDvr().actionForShowing(_recording);
		} else if (_showing != null && Moxi.activeMoxi() != null){
			action = Moxi.activeMoxi().getDvr().actionForShowing(_showing);
		}
		return activityTextForAction(action);
	}
	
	/**
	 * Tells whether the given action's text matches the text of any action the DVR currently lists
	 * for this showing. The record handlers use this to skip a repeat request. Matching is by
	 * display text, so actions with equal text count as the same, and empty texts are left out.
	 */
	private boolean activityPending(IDVRAction.EDVRAction action) {
		ArrayList <String> pendingTextArray = new ArrayList <String>();
		List<IDVRAction.EDVRAction> actions = null;
		String activityText = activityTextForAction(action);
		if(_recording != null) {
			actions = _recording.getDvr().actionsForShowing(_recording);
		} else if(_showing != null) {
			actions = _dvr.actionsForShowing(_showing);
		}
		
		if (actions.size() > 0) {
			for (IDVRAction.EDVRAction dvrAction : actions) {
				String text = activityTextForAction(dvrAction);
				if(!TextUtils.isEmpty(text)) {
					pendingTextArray.add(text);
				}
			}
		}
		return pendingTextArray.contains(activityText);
	}
	
	@Override
	public boolean setActivity(String text) {
		boolean activity = super.setActivity(text);
		// While the base class shows an activity message, the cancel, delete and options buttons
		// are hidden, so the user cannot act on a recording that is still changing.
		if (activity) {
			showHideManageButtons(false);
		}
		return activity;
	}

	private void heedVodAssetUpdate(Intent intent) {
		String assetId = intent.getStringExtra("vod_asset_id");
		Log.i(TAG, "heedVodAssetUpdate " + assetId);
		// Reacts only to updates for the asset on display. Activity text and buttons are refreshed
		// first, and a watch left pending by a rental then continues into the usual playback
		// checks with the movie showing.
		if(assetId.equals(_showing.getIdentity()) && _showing instanceof VODAsset) {
			configureActivity();
			configure();
			VODAsset vodAsset = (VODAsset)_showing;
			if (_pendingWatch && vodAsset.isRented()) {
				_pendingWatch = false;
				_playerShowing = vodAsset.getMovieShowing();
				watchOnPlayerWithChecks();
			}
		}
	}
	
	/**
	 * Resets the recording state and fills every detail label from the given showing. It ends with
	 * configure and configureActivity, which set up the buttons. A null showing leaves the views
	 * as they were.
	 */
	public void setShowing(IShowingBase showing) {
		_showing = showing;
		_recording = null;
		_seriesRecording = null;
		boolean isVod = (showing instanceof IVODAsset);

		if (_showing != null) {
			IProgramBase program = _showing.getProgram();

			if (isVod) {
				_capsuleStationLayout.setVisibility(View.GONE);
			} else {
				configureStation();
			}
			configureProgramTitle();
			setupMoreLikeThis();
			String date = "";
			if (_showing.getStartDate() != null) {
				date = DateExtensions.formatDate(_showing.getStartDate(),
						IMoxi.MoxiTimeFormat.MoxiTimeFormatDate);
			}
			String time = "";
			if (_showing.getEndDate() != null) {
				time = DateExtensions.formatStartTime(getActivity(), _showing.getStartDate(),
						_showing.getEndDate());
			}
			_airDateView.setText(date);
			_airDateTime.setText(time);

			if(_originalAirDateView != null) { //Tablet has only
				_originalAirDateView.setVisibility(View.INVISIBLE);
				// Non-movies without an MPAA rating (value 0) show the original air date, labelled
				// as original air date for episodes and as debut date otherwise. Movies and rated
				// programs show the release year, and only when it is non-zero. A zero epoch air
				// date counts as missing.
				if(program.getType() != IProgramBase.EProgrammingType.PROGRAMMINGTYPE_MOVIE && program.getMpaaRating() == 0) {
					if(program.getOriginalAirDate() != null && program.getOriginalAirDate().getTimeInMillis() != 0) {
						// The air date is formatted with a GMT formatter, so it is treated as a
						// GMT calendar date. Subtracting the local offset moves a GMT-midnight
						// value to local midnight of the same day before the isToday test. At
						// UTC-5 the offset is -18,000,000 ms, so five hours are added.
						Calendar offsetDate = new GregorianCalendar();
						int offset = offsetDate.getTimeZone().getOffset(program.getOriginalAirDate().getTimeInMillis());
						offsetDate.setTimeInMillis(program.getOriginalAirDate().getTimeInMillis() - offset);
						String dateValue;
						if (DateExtensions.isToday(offsetDate)) {
							dateValue = getString(R.string.today);
						} else {
							DateFormatter dateFormatter = DateExtensions.getGMTFormatter(
								IMoxi.MoxiTimeFormat.MoxiTimeFormatDate);
							dateValue = dateFormatter.format(program.getOriginalAirDate().getTime());
						}
						if(program.getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE)
							colorizeTextTextView(_originalAirDateView, R.string.original_air_date_label, dateValue);
						else 
							colorizeTextTextView(_originalAirDateView, R.string.debut_date_label, dateValue);
						_originalAirDateView.setVisibility(View.VISIBLE);
					}
				} else {
					if(program.getReleaseYear() != 0) {
						colorizeTextTextView(_originalAirDateView, R.string.release_year_label, Integer.toString(program.getReleaseYear())); 
						_originalAirDateView.setVisibility(View.VISIBLE);
					}					
				}
			}
			
			// VOD run time is divided by 60 with integer division, so 5400 shows as 90 in the
			// minutes label. Linear showings use end minus start instead.
			if(_showing instanceof VODAsset) {
				colorizeTextTextView(_showingLength, R.string.showing_overlay_length_label, 
						getString(R.string.showing_overlay_minutes_label, 
						((VODAsset)_showing).getRunTimeInt()/60));
			}else if (_showing.getEndDate() != null && _showing.getStartDate() != null) {
				// For example, an airing from 20:00 to 20:30 spans 1,800,000 ms, which divided by
				// MILLIS_TO_MINUTES shows as 30 minutes.
				long showingLength = (_showing.getEndDate().getTimeInMillis() - _showing.getStartDate().getTimeInMillis())/MILLIS_TO_MINUTES;
				colorizeTextTextView(_showingLength, R.string.showing_overlay_length_label,
						getString(R.string.showing_overlay_minutes_label, showingLength));
			}

			// Every info label is hidden first, so only those that fit this showing appear again,
			// even if setShowing runs again.
			_liveButton.setVisibility(View.GONE);
			_newButton.setVisibility(View.GONE);
			_repeatButton.setVisibility(View.GONE);
			_hdButton.setVisibility(View.GONE);
			_mpaaButton.setVisibility(View.GONE);
			_tvRatingButton.setVisibility(View.GONE);

			// A live showing gets only the live label. Episodes that are not live get either new
			// or repeat, where new means neither live nor repeat. Other program types get neither.
			boolean live = (_showing.isLive());
			boolean isNew = (!live && !_showing.isRepeat());
			String mpaaRating = GuideLabels.labelForValue(_showing.getProgram()
					.getMpaaRating(), 1, true);
			String tvRating = GuideLabels.labelForValue(_showing.getTvRating(), 0,
					true);
			boolean isHD = _showing.isHD();
			if (live) {
				_liveButton.setVisibility(View.VISIBLE);
				ColorImageHelper.colorize(_liveButton.getBackground(), true);
			}
			else if (program.getType() == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE) {
				if (isNew) {
					_newButton.setVisibility(View.VISIBLE);
				} else {
					_repeatButton.setVisibility(View.VISIBLE);
				}
			}
			if (isHD) {
				_hdButton.setVisibility(View.VISIBLE);
			}
			// labelForValue returns null when there is no label for the rating value, and the
			// rating label then stays hidden.
			if (mpaaRating != null) {
				_mpaaButton.setText(mpaaRating);
				_mpaaButton.setVisibility(View.VISIBLE);
			}
			if (tvRating != null) {
				_tvRatingButton.setText(tvRating);
				_tvRatingButton.setVisibility(View.VISIBLE);
			}

			int starRating = _showing.getProgram().getStarRating();
			// Negative star ratings are clamped to 0. getIdentifier returns 0 when the named
			// drawable does not exist, so the stars image is hidden both for a zero rating and for
			// a missing resource.
			if (starRating < 0) {
				starRating = 0;
			}
			int starResId = getResources().getIdentifier(GuideLabels.starImage(starRating),
					"drawable", getActivity().getPackageName());
			if (starRating > 0 && starResId > 0) {
				_starsImageView.setVisibility(View.VISIBLE);
				_starsImageView.setImageResource(starResId);
				ColorImageHelper.colorize(_starsImageView.getDrawable(), true);
			} else {
				_starsImageView.setVisibility(View.GONE);
			}

			if (_genreView != null) {
				List<String> genres = _showing.getProgram().getGenres();
				if (genres != null && genres.size() != 0) {
					StringBuffer genreNames = new StringBuffer();
					boolean append = false;
					// This sorts the list returned by getGenres in place before joining it with ",
					// ". The empty-length branch is reached only when every genre string is empty.
					Collections.sort(genres); //sort alphabetically
					for (String genre : genres) {
						if (append) {
							genreNames.append(", ");
						}
						genreNames.append(genre);
						append = true;
					}
					String genreText = String.format(Locale.getDefault(), "%s", genreNames.toString());
					if (genreNames.length() == 0) {
						_genreView.setVisibility(View.GONE);
					} else {
						colorizeTextTextView(_genreView, R.string.genre_label, genreText);
						_genreView.setVisibility(View.VISIBLE);
					}
				} else {
					_genreView.setVisibility(View.GONE);
				}
			}
			
			if(_showingAudioTextView != null) //Tablet has only
			{
				//Audio languages for VOD assets
				if(isVod) 
				{
					IVODAsset asset = (IVODAsset)_showing;
					if(asset != null && !TextUtils.isEmpty(asset.getLanguages())) {
						// The comma list is split with the whitespace around each comma removed.
						// Each code becomes its display name in the current locale with the first
						// letter uppercased, so "en, fr" shows as "English, French" under an
						// English locale. Arrays.asList gives a fixed-size list, which still
						// allows set.
						List<String> languageCodes = Arrays.asList(asset.getLanguages().split("\\s*,\\s*"));
						for (int i=0;i < languageCodes.size(); i++) {
							String code = languageCodes.get(i).trim();
							Locale currentLocale = Locale.getDefault();
							Locale locale = new Locale(code);
							String language = locale.getDisplayLanguage(currentLocale);
							language = language.substring(0,1).toUpperCase(Locale.getDefault()) + language.substring(1);
							languageCodes.set(i, language);
						}
						String languageString = TextUtils.join(", ", languageCodes);
						if(!TextUtils.isEmpty(languageString)) {
							colorizeTextTextView(_showingAudioTextView, R.string.showing_overlay_audio_label, languageString);
						} else {
							_showingAudioTextView.setVisibility(View.GONE);
						}
					} else {
						_showingAudioTextView.setVisibility(View.GONE);
					}
				} else {
					_showingAudioTextView.setVisibility(View.GONE);
				}
			}
			
			if(_programImage != null && !isVod) {
				_programImage.setProgramId(_showing.getProgram().getTmsid());
			}
			
			if(_recordingStatus != null) {
				_recordingStatus.setVisibility(View.VISIBLE);
			}
			// Only VOD assets show the asset image button, and the ProgramImage is then hidden.
			// Linear showings load the ProgramImage by program id instead.
			_programImageButton.setVisibility(isVod ? View.VISIBLE : View.GONE);
			if (_programImageButton.getVisibility() == View.VISIBLE) {
				if(isVod) {
					IVODAsset asset = (IVODAsset)_showing;
					((VODImage)_programImageButton).setImageId(asset.getImageId(), ImageCache.ImageType.VOD_OVERLAY);
					if (tvExpirationDateAnnotation != null) {
						Calendar rentalExpiry = asset.getRentalExpiry();
	
						if (rentalExpiry != null) {
							long rentalTimeSinceNow = rentalExpiry.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
							// The preference gives hours and defaults to 24, and multiplying by
							// 3,600,000 turns it into milliseconds, so 24 becomes 86,400,000. A
							// rental closer to expiry than that shows its expiry in the warning
							// color, and an already expired one (negative remaining time) shows it
							// too.
							long expirationDateAnnotation = MoxiSharedPreferences.getInstance().getLong("vod_expires_annotation", 24) * (60*60*1000);
	
							if (rentalTimeSinceNow < expirationDateAnnotation) {
								String rentalExpiryDate = DateExtensions.formatDate(rentalExpiry,
										IMoxi.MoxiTimeFormat.MoxiTimeFormatDayTime2);
								colorizeTextTextView(tvExpirationDateAnnotation, R.string.vod_expires_annotation, 
										rentalExpiryDate, R.color.overlay_delete_button_text_color);
								tvExpirationDateAnnotation.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				if(_programImage != null) {
					_programImage.setVisibility(View.GONE);
				}
			}
		
			_descriptionString = _showing.getProgram().getDescription();
			if (_descriptionString == null || _descriptionString.length() == 0) {
				_descriptionView.setVisibility(View.GONE);
			} else {
				_descriptionView.setVisibility(View.VISIBLE);
				_descriptionView.setText(_descriptionString);
			}
			String episodeTitle = _showing.getProgram().getEpisodeTitle();
			if(episodeTitle != null && episodeTitle.length() > 0) {
				_episodeTitleView.setText(episodeTitle);
				_episodeTitleView.setVisibility(View.VISIBLE);
			} else {
				_episodeTitleView.setVisibility(View.GONE);
			}
			String episodeNumber = _showing.getProgram().getEpisodeNumber();
			int seasonNumber = _showing.getProgram().getSeasonNumber();
			if(_episodeNumberView != null) { //Tablet has only
				// Episode and season labels appear only when both an episode number and a positive
				// season exist. Phones use the short string forms.
				if (episodeNumber != null && seasonNumber > 0) {
					String s = MoxiDefaults.defaults().isPhone() ? getString(R.string.showing_overlay_episode_label_short, episodeNumber) :
						getString(R.string.showing_overlay_episode_label, episodeNumber); 
					_episodeNumberView.setText(s);
				} else {
					_episodeNumberView.setVisibility(View.GONE);
				}
			}
			
			if(_seasonNumberView != null) { //tablet has only
				if (episodeNumber != null && seasonNumber > 0) {
					String s = MoxiDefaults.defaults().isPhone() ? getString(R.string.showing_overlay_season_label_short, seasonNumber) :
						getString(R.string.showing_overlay_season_label, seasonNumber);
					_seasonNumberView.setText(s);
				} else {
					_seasonNumberView.setVisibility(View.GONE);
				}
			}
			if (_infoButtonParentView != null) {
				// The labels are added in the same order as the list given to
				// setupWrappingInfoLayout, which then arranges them into wrapping rows.
				_infoButtonParentView.addView(_newButton);
				_infoButtonParentView.addView(_repeatButton);
				_infoButtonParentView.addView(_hdButton);
				_infoButtonParentView.addView(_liveButton);
				_infoButtonParentView.addView(_mpaaButton);
				_infoButtonParentView.addView(_tvRatingButton);
				setupWrappingInfoLayout(false);
			}
			
			/*
			 *	Setup Cast and Crew 
			 */
		
			setupCast();
			setupCrew();
			// The placeholder appears only when both the cast and the crew sections ended up
			// hidden.
			if (_castCrewMissingView != null &&_castParentView.getVisibility() != View.VISIBLE && _crewParentView.getVisibility() != View.VISIBLE) {
				_castCrewMissingView.setVisibility(View.VISIBLE);
			}
			
			
			// configure sets up the buttons before configureActivity, which comes from the base
			// class, shows any pending DVR activity text.
			configure();
			/*
			 * Setup activity area
			 */
			
			configureActivity();
		
			
			// The key icon appears when the account's streaming entitlement for this kind of
			// content (VOD or live) is on but getStreamShowing finds nothing streamable right now.
			if (ivSubscribedKey != null) {
				boolean isStreamable = false;
				IShowingBase streamShowing = getStreamShowing();
				if (streamShowing != null && streamShowing.isStreamable()) {
					isStreamable = true;
				}
				
				if (isVod) {
					ivSubscribedKey.setVisibility(isVodStreamingEntitelmentEnabled() && !isStreamable ? View.VISIBLE : View.GONE);
				} else {
					ivSubscribedKey.setVisibility(isLiveStreamingEntitelmentEnabled() && !isStreamable ? View.VISIBLE : View.GONE);
				}
			}
			
			// The same button reads as remove for a VOD rental and as delete for a recording.
			int i = isVod ? R.string.vod_remove_label : R.string.dvr_show_delete_label;
			_deleteButton.setText(getActivity().getResources().getString(i));	
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// After rotation or resize, the info labels are laid out again so they wrap to the new
		// width.
		if(_infoButtonFlowAdapter != null) {
			_infoButtonFlowAdapter.queueLayoutUpdate();
		}
	}

	private void setupWrappingInfoLayout(boolean isConfig) {
		// Wraps the six info labels, in the same order they were added to the parent, in a new
		// flow adapter. queueLayoutUpdate defers the actual arrangement.
		List<View> infoViews = new ArrayList<View>();
		infoViews.add(_newButton);
		infoViews.add(_repeatButton);
		infoViews.add(_hdButton);
		infoViews.add(_liveButton);
		infoViews.add(_mpaaButton);
		infoViews.add(_tvRatingButton);
		_infoButtonFlowAdapter = new FlowLayoutAdapter(_infoButtonParentView, infoViews.toArray(new View[infoViews.size()]), getActivity());
		_infoButtonFlowAdapter.queueLayoutUpdate();
	}

	private void setupCast() {
		// When the cast list is empty, the whole cast section is hidden. Otherwise a clickable row
		// is appended for each member; rows are only added here, never removed.
		List<ICastCrewBase.ICastCrewMemberBase> cast = fetchCastCrewMembers(true);
		if (cast.size() == 0) {
			_castParentView.setVisibility(View.GONE);
		} else {
			for (final ICastCrewBase.ICastCrewMemberBase member : cast) {
				_castContentView.addView(layoutCastCrew(_castContentView.getContext(), member));
			}
		}
	}

	private void setupCrew() {
		// Same as setupCast, but with the crew role mask and the crew views.
		List<ICastCrewBase.ICastCrewMemberBase> crew = fetchCastCrewMembers(false);
		if (crew.size() == 0) {
			_crewParentView.setVisibility(View.GONE);
		} else {
			for (final ICastCrewBase.ICastCrewMemberBase member : crew) {
				_crewContentView.addView(layoutCastCrew(_crewContentView.getContext(), member));
			}
		}
	}

	private void setupMoreLikeThis() {
		// Runs only when recommendations are enabled in the preferences, the program has a
		// recommendation id and an account is active. The request is reused when its correlation
		// id matches, and it loads with the account's guide identifier. Results arrive later as a
		// more_like_this_updated broadcast.
		if (_showing.getProgram() != null && MoxiSharedPreferences.getInstance()
				.getBoolean("mobile_recommendation_supported", false)) {
			String recommendationId = _showing.getProgram().getRecommendationId();
			IMoxiAccount account = MoxiAccount.activeAccount();
			if (recommendationId != null && account != null) {
				if(_moreLikeThisRequest == null || !_moreLikeThisRequest.getCorrelationId().equals(recommendationId)) {
					_moreLikeThisRequest = new MoreLikeThisRequest(recommendationId);
				}
				String guideId =  account.getSettingValue("guide_identifier");
				_moreLikeThisRequest.loadData(guideId);
			}
		}
	}
	
	private void heedMoreLikeThisUpdated(Intent intent) {
		String correlationId = intent.getStringExtra("more_like_this_correlation_id");
		Log.i(TAG, "heedMoreLikeThisUpdated " + correlationId);
		// Broadcasts for other recommendation ids are ignored. With results, a fresh adapter fills
		// the horizontal list, and a tap opens that showing's overlay, asking for the PIN first
		// when parental controls do not report it unlocked. No results hide the section.
		if(_showing.getProgram() != null && correlationId.equals(_showing.getProgram().getRecommendationId())) {
			if(_moreLikeThisList != null) {
				if(_moreLikeThisRequest != null && _moreLikeThisRequest.getShowings().size() > 0) {
					final List<IShowing> recommendations = _moreLikeThisRequest.getShowings();
					MoreLikeThisListAdapter adapter = new MoreLikeThisListAdapter(getActivity(), recommendations);
					_moreLikeThisList.setAdapter(adapter);
					
					_moreLikeThisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							final IShowing currentShowing = recommendations.get(position);
							// Showing identities are parsed as ints because newShowingInstance
							// takes an int id.
							final int showingId = Integer.valueOf(currentShowing.getIdentity());
							
							if (ParentalControls.EPCLockType.PCLOCK_UNLOCKED != ParentalControls.getInstance().lockTypeForShowing(currentShowing, true)) {
								ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
	
									@Override
									public void onPINEntryResult(boolean success) {
									if (success) {
										openShowingOverlay(showingId);		
									}
								}
							});
						} else {
							openShowingOverlay(showingId);		
						}
						}
					});
					
					_moreLikeThisLayout.setVisibility(View.VISIBLE);
				} else {
					_moreLikeThisLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Opens another details overlay for the given guide showing on top of this one.
	 */
	private void openShowingOverlay(int showId)
	{
		Fragment fragment = newShowingInstance(showId);
		addOverlayFragment(fragment, true);
	}

	private void setupUpcomingEpisodes(List<IShowing> upcomingEpisodes) {
		Log.d(TAG, "setupUpcomingEpisodes");
		
		// Stores the list, shows the section and builds an adapter that receives this overlay,
		// then adds the rows through showUpcomingEpisodes.
		_upcomingEpisodesList = upcomingEpisodes;
		_upcomingEpisodes.setVisibility(View.VISIBLE);
		_adapter = new EpisodeListAdapter(getActivity(), _upcomingEpisodesList, this);
		if (_adapter != null) {
			showUpcomingEpisodes();
		}
	}

	private void showUpcomingEpisodes() {
		Log.d(TAG, "showUpcomingEpisodes");
		// After each adapter row a blank spacer of vod_padding width is added.
		// heedParentalControlsStatus clears the container and calls this again so the rows reflect
		// the new lock state.
		int padding = (int) getActivity().getResources().getDimension(R.dimen.vod_padding);
		for (int i = 0; i < _adapter.getCount(); i++) {
			_asset.addView(_adapter.getView(i, null, _asset));
			View view = new View(getActivity());
			view.setLayoutParams(new LinearLayout.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT));
			_asset.addView(view);
		}
	}

	private void cancelTimerMiniGuide() {
		// Cancels only while the timer is still live, so a second call does nothing.
		if (_timerUpcomingEpisodes != null && !_timerUpcomingEpisodes.isCancelled()) {
			_timerUpcomingEpisodes.cancel();
		}
	}

	/**
	 * Returns the members whose role bits overlap the cast mask or the crew mask. A member with
	 * roles in both groups appears in both lists. The result is never null: a missing program or
	 * cast and crew gives an empty list, which the callers test with size.
	 */
	private List<ICastCrewBase.ICastCrewMemberBase> fetchCastCrewMembers(boolean fetchCast) {
		List<ICastCrewBase.ICastCrewMemberBase> members = new ArrayList<ICastCrewBase.ICastCrewMemberBase>();

		IProgramBase program;
		if(_showing instanceof DVRRecording) {
			// dvr recordings don't have a cast crew relationship so use ID
			program = GuideManager.getInstance().programWithExternalID(_showing.getProgram().getIdentity());
		} else {
			program = _showing.getProgram();
		}
		
		if (program != null) {
			if(program.getCastCrew() != null) {
				// role bit masks for all cast or all crew roles
				int i; 
				if (fetchCast) {
					 i = 268369935;
				} else {
					i = 61680;
				}
				
                for (final ICastCrewBase.ICastCrewMemberBase member : program.getCastCrew().getMembers()) {
                        // A single shared bit is enough for a member to be included; the member
                        // does not need every role in the mask.
                        if ((member.getRoles().getValue() & i) != 0) {
                                members.add(member);
                        }
                }
			}
		}

		return members;
	}

	/**
	 * Inflates one name and role row into a new RelativeLayout. Clicking the row opens
	 * ActorShowingsOverlay for that member's identity and name.
	 */
	private View layoutCastCrew(Context context, final ICastCrewBase.ICastCrewMemberBase member) {
		RelativeLayout castCrewView = new RelativeLayout(context);
		
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater vi;
		vi = (LayoutInflater) context.getSystemService(inflater);
		vi.inflate(R.layout.fragment_cast_crew, castCrewView, true);

		TextView nameText = (TextView) castCrewView.findViewById(R.id.tv_cast_crew_name);
		TextView roleText = (TextView) castCrewView.findViewById(R.id.tv_cast_crew_role);

		String roleDescription;
		// A member whose role value is exactly 1 shows no role text. Any other value shows the
		// member's role description.
		if (member.getRoles().getValue() != 1) {
			roleDescription = member.getRoleDescription();
		} else {
			roleDescription = "";
		}

		nameText.setText(member.getName());
		if (!roleDescription.isEmpty()) {
			roleText.setText(roleDescription);
		}

		castCrewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = ActorShowingsOverlay.newInstance(member.getIdentity(), null, member.getName());
				addOverlayFragment(fragment, true);
			}
		});
		return castCrewView;
	}

	private void configure() {
		// VOD assets follow purchase and rental rules. Every other showing follows DVR and
		// live-watch rules.
		if (_showing instanceof IVODAsset) {
			configureFromVOD();
		} else {
			configureFromDVR();
		}
	}

	/**
	 * Rebuilds the record, watch and manage buttons for linear showings and recordings. It also
	 * refreshes _status, _recording and _seriesRecording from the DVR manager, so each call sees
	 * the current DVR state. The builder collects a diagnostic dump that is logged only in debug
	 * mode.
	 */
	private void configureFromDVR()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ShowingDetailOverlay.configureFromDVR()");
		builder.append("\nshowing=" + _showing);
		if (_showing != null) {
			_playPreviewButton.setVisibility(View.GONE);
			_purchaseButton.setVisibility(View.GONE);
			_deleteButton.setVisibility(View.GONE);
			
			MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

			// The pair holds the status and the matching show recording, either of which may
			// describe no recording. The series lookup prefers the recording when there is one.
			Pair<IDVRRecording.DVRShowingStatus, IDVRShowRecording> statusRecording = DVRManager.getInstance().statusForShowing(_showing);
			_status = statusRecording.first;
			_recording = statusRecording.second;
			_seriesRecording = DVRManager.getInstance().seriesForShowing(_recording != null ? _recording : _showing);
			int record = 0;
			boolean activeSeries = (_seriesRecording != null && 
					!_seriesRecording.getShowingStatus().equals(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) ? true : false) ;
			boolean hidePurchaseButton = true;
			// The DVR source counts as external when the preference equals "mr", ignoring case. An
			// external source hides the record-series and series-recording buttons, and
			// showHideManageButtons also hides options.
			boolean externalDVR = prefs.getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr");
			boolean recordable = false;
			// Station recordability comes from the station itself, except for existing recordings,
			// which use whether the station's channel is still tunable.
			if (!(_showing instanceof IVODAsset)) {
				recordable = _showing.getStation().isRecordable();
				if (_showing instanceof IDVRRecording) {
					recordable = GuideManager.getInstance().isStationChannelTunable(_showing.getStation().getTmsid(),
							_showing.getStation().getMajorChannelNumber());
				}
			}
			// PPV showings get neither record flag. Record series needs an episode and no active
			// series. Record show needs a recordable showing with no recording yet, or an existing
			// recording that is resumable.
			if (recordable) {
				if (!_showing.isPPV()) {
					if(_seriesRecording == null || (_seriesRecording != null && !activeSeries)) {
						// There is no active series recording 
						// We should enable Record Series
						if (_showing.getProgram().isEpisode())
							record |= SHOWINGOVERLAY_RECORD_SERIES;
					}
				
					if (_recording == null) {
						if (_showing.isRecordable())
						record |= SHOWINGOVERLAY_RECORD_SHOW;
					} 
					
					if (_recording != null) {
						if (_recording.isResumable())
						record |= SHOWINGOVERLAY_RECORD_SHOW;
					} 
				}
			}
			_recordShowButton.setVisibility((record & SHOWINGOVERLAY_RECORD_SHOW)==0 ? View.GONE : View.VISIBLE);
			_recordSeriesButton.setVisibility(externalDVR || (record & SHOWINGOVERLAY_RECORD_SERIES)==0 ? View.GONE : View.VISIBLE);
			_purchaseButton.setVisibility(hidePurchaseButton ? View.GONE : View.VISIBLE);

			// Collects the account's headed devices that the WatchCommand reports can accept a
			// watch or play command. The list stays empty unless the preference turns device
			// watching on.
			boolean mpSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);
			List<IMoxi> watchableMPs = new ArrayList<IMoxi> ();
			IMoxiAccount account = MoxiAccount.activeAccount();
			if (account != null && mpSupported) {
				for(IMoxi moxi : account.getHeadedMoxis()) {
					if (new WatchCommand(moxi).canSendWatchPlay()) {
						watchableMPs.add(moxi);
					}
				}
			}
			
			// onAirAt returning 0 counts as on air. Checking now and five minutes ahead makes a
			// showing that starts within five minutes count as live. The recording's options are
			// passed along when there is a recording.
			boolean onAir = (_showing.onAirAt(new GregorianCalendar(), (_recording != null ? _recording.getOptions(): null)) == 0);
			Calendar plusFive = new GregorianCalendar();
			plusFive.add(Calendar.MINUTE, 5);
			boolean onAirInFiveMin = (_showing.onAirAt(plusFive, (_recording != null ? _recording.getOptions(): null)) == 0);
			_isLive = (onAir || onAirInFiveMin);
			
			boolean isRecorded = (_recording != null && (_recording.getShowingStatus().equals(IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) ||
						_recording.getShowingStatus().equals(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete)));
			
			
			boolean isTunable = _showing.getStation().isTunable();
			// Watching here needs a live, entitled showing, or a recording that is in progress or
			// complete and entitled. Watching on a device needs a live showing on a tunable
			// station, or such a recording, plus at least one watchable device.
			boolean watchEnabled = ((_isLive && _showing.isEntitled()) || (isRecorded && _recording.isEntitled()));
			boolean watchOnMpEnabled = ((_isLive && isTunable) || isRecorded) && (watchableMPs.size() > 0);

			if (LogManager.isDebug()) {
				builder.append("\nShowingInfo");
				builder.append("\n-> showing.sortableepisodetitle=" + _showing.getSortableEpisodeTitle());
				builder.append("\n-> showing.sortabletitle=" + _showing.getSortableTitle());
				builder.append("\n-> showing.title=" + _showing.getTitle());
				builder.append("\n-> showing.identity=" + _showing.getIdentity());
				builder.append("\n-> showing.station.major.channel.number=" + _showing.getStation().getMajorChannelNumber());
				builder.append("\n-> showing.startTimeInInterval=" + _showing.getStartTimeInterval());
				builder.append("\n-> showing.endTimeInterval=" + _showing.getEndTimeInterval());
				builder.append("\nStation => " +  _showing.getStation());
				if(_showing.getStation() != null) {
					builder.append("\n-> station.majorChannelNumber=" + _showing.getStation().getMajorChannelNumber());
					builder.append("\n-> station.tmsId=" + _showing.getStation().getTmsid());
					builder.append("\n-> station.getStationChannelId=" + _showing.getStation().getStationChannelId());
					builder.append("\n-> station.isTunable=" + _showing.getStation().isTunable());
					builder.append("\n-> station.isRecordable=" + _showing.getStation().isRecordable());
					builder.append("\n-> station.getServiceTier" + _showing.getStation().getServiceTier());
					builder.append("\n-> station.getStationChannelId=" + _showing.getStation().getStationChannelId());
				}
				builder.append("\nCaps");
				builder.append("\nisTunnable=" + isTunable);
				builder.append("\nonAir=" + onAir);
				builder.append("\nonAirInFiveMin=" + onAirInFiveMin);
				builder.append("\nisLive=" + _isLive);
				builder.append("\nwatchEnabled=" + watchEnabled);
				builder.append("\ncwatchOnMpEnabled=" + watchOnMpEnabled);
				Log.d(TAG, builder.toString());
			}
			configureWatchButtonForWatch(watchEnabled, watchOnMpEnabled, watchableMPs);
			showHideManageButtons(_recording != null);	
			_seriesRecordingButton.setVisibility(externalDVR || _seriesRecording == null ? View.GONE : View.VISIBLE);
			
			// In the phone cast and crew mode the watch and see-all-times buttons are hidden,
			// matching the action panel that onCreateView hid.
			if (MoxiDefaults.defaults().isPhone() && _showCastCrew) {
				_watchDropDownButton.setVisibility(View.GONE);
				_seeAllTimesButton.setVisibility(View.GONE);
			}	
			
			configureCapsuleStatus(_status);
		}
		
			_seeAllTimesButton.setVisibility(View.GONE);
	}
	
	
	/**
	 * The main button watches on this device when allowed, otherwise on the default device. The
	 * arrow always opens the device picker. The arrow is hidden for local watching when there are
	 * no devices, and for device watching when there are fewer than two. When neither mode
	 * applies, the button is hidden and the arrow state is left as it was.
	 */
	public void configureWatchButtonForWatch(boolean watchEnabled, boolean watchOnMpEnabled, List<IMoxi> watchableMps){
		_watchButton.setVisibility(View.GONE);

		if (watchEnabled) {
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override public void run() { handleWatchOnDeviceButton();}});
		} else if (watchOnMpEnabled) {
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_on_device_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override public void run() { handleWatchOnMPButton();}});
		} else {
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override public void run() { handleWatchOnDeviceButton();}});
		}
		
		_watchDropDownButton.setDropDownButtonRunnable(new Runnable() {
			@Override public void run() { handleWatchOptionButton();}});
		_watchDropDownButton.setVisibility((watchEnabled || watchOnMpEnabled) ? View.VISIBLE : View.GONE);
		if (watchEnabled) {
			if(watchableMps.size() < 1) {
				_watchDropDownButton.setDropDownHidden(true);
			}else {
				_watchDropDownButton.setDropDownHidden(false);
			}
		} else if (watchOnMpEnabled) {
			if(watchableMps.size() < 2) {
				_watchDropDownButton.setDropDownHidden(true);
			}else {
				_watchDropDownButton.setDropDownHidden(false);
			}
		}
	}


	/**
	 * Chooses the watch action from the rental state. A rented, licensed, entitled asset resumes
	 * when it has a rental position above 0 and starts from the beginning otherwise. A free or
	 * subscription asset that is licensed for purchase gets a watch that first runs the free
	 * checks. The arrow is always hidden for VOD.
	 */
	private void configureFromVOD() {

		_playPreviewButton.setVisibility(View.GONE);
		_recordShowButton.setVisibility(View.GONE);
		_recordSeriesButton.setVisibility(View.GONE);
		_seriesRecordingButton.setVisibility(View.GONE);

		IVODAsset asset = (IVODAsset) _showing;
		boolean isRented = asset.isRented();
		boolean isLicensed = asset.isLicensed();
		boolean isLicensedForPurchase = asset.isLicensedForPurchase();
		boolean isSVOD = asset.isSubscribable();
		// Free means price 0 and a category whose service type is not SVOD. A null category makes
		// the asset not free.
		boolean isFreeVOD = asset.getPrice() == 0 && 
				asset.getRefCategory() != null &&
				asset.getRefCategory().getServiceType() != IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD;

		_watchButton.setVisibility(View.GONE);
		
		boolean showWatchButton = false;
		if(isRented && isLicensed){
			if (asset.isEntitled()) {
					if (asset.getRentalPosition() > 0) {
						_watchDropDownButton.setButtonText(getResources().getString(R.string.resume_button_text));
						_watchDropDownButton.setButtonClickRunnable(new Runnable() {
							@Override public void run() { handleResumeOnDeviceButton();}});
						
						showWatchButton = true;
					} else {
						_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
						_watchDropDownButton.setButtonClickRunnable(new Runnable() {
							@Override public void run() { handleWatchOnDeviceButton();}});
						showWatchButton = true;
					}
			}
		} else if(isLicensedForPurchase && (isFreeVOD || isSVOD)){
			_watchDropDownButton.setButtonText(getResources().getString(R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override public void run() { handleWatchFreeVodOnDeviceButton();}});
			showWatchButton = true;
		}

		if(!showWatchButton) {
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override public void run() { handleWatchOnDeviceButton();}});
		}
		
		_watchDropDownButton.setDropDownButtonRunnable(new Runnable() {
			@Override public void run() { handleWatchOptionButton();}});
		_watchDropDownButton.setVisibility(showWatchButton ? View.VISIBLE: View.GONE);
	
		_watchDropDownButton.setDropDownHidden(true);

		_purchaseButton.setVisibility(View.GONE);
		boolean isPurchaseEntitled = MoxiSharedPreferences.getInstance().getBoolean("mobile_purchase_vod_android", false);
		boolean pinsOn = (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON);
		boolean pinsOnForVOD = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.vod.purchase", true);
		boolean vodAllowFree = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.vod.allow.free", true);
		boolean vodAllowPreview = MoxiSharedPreferences.getInstance().getBoolean("%%prefix:account%%parental.controls.vod.allow.preview", true);
		// Renting is offered only for a paid, unrented asset that is licensed for purchase, and
		// only when the purchase preference is on. Free and subscription assets use the watch
		// button instead.
		if (!isRented && isPurchaseEntitled && isLicensedForPurchase && !isFreeVOD && !isSVOD) {
			_purchaseButton.setVisibility(View.VISIBLE);
			setupPurchaseButtonWithCost(asset.getPrice(), true, "vod_purchase_label");
		}
		
		if ((isLicensed && asset.hasPreview() && asset.isEntitled()) ){
			_playPreviewButton.setVisibility(View.VISIBLE);
		} else {
			_playPreviewButton.setVisibility(View.GONE);
		}
		_seeAllTimesButton.setVisibility(View.GONE);
		_optionsButton.setVisibility(View.GONE);
		_cancelButton.setVisibility(View.GONE);
		boolean deleteSupported = isDeleteSupported();
		// A rental can be removed only when rented and when removal is enabled for VOD.
		_deleteButton.setVisibility((isRented && deleteSupported)? View.VISIBLE : View.GONE);
		
		if (_capsuleFlagImageView != null) {
			_capsuleFlagImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Prices are in minor units divided by the currency fraction and formatted with the currency's
	 * format preference. For example 499 with 100.0 and "$%.2f" gives "$4.99". The label key is
	 * looked up in the preferences with the key itself as fallback, and the VOD form appends the
	 * cost after a space.
	 */
	private void setupPurchaseButtonWithCost(int costValue, boolean vodFormat, String label){
		String cost;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String currency = prefs.getString("vod_billing_currency", "USD");
		String currencyFormatKey = String.format("%s%s", currency, "_currency_format");
		String currencyFormat = prefs.getString(currencyFormatKey, "$%.2f");
		float currencyFraction = prefs.getFloat("vod_billing_currency_fraction", 100.0f);
		cost = String.format(currencyFormat, (float)costValue/currencyFraction);

		if(vodFormat){
			_purchaseButton.setText(String.format("%s %s", prefs.getString(label, label), cost));
		} else {
			_purchaseButton.setText(prefs.getString(label, label));
		}
	}
	
	/**
	 * Each kind has its own preference flag. A plain guide showing can be deleted only when a
	 * recording exists for it.
	 */
	private boolean isDeleteSupported() {
		boolean isSupported = false;
		if (_showing instanceof IVODAsset) {
			isSupported = MoxiSharedPreferences.getInstance().getBoolean(
					"mobile_vod_remove_supported", false);
		} else if (_showing instanceof IDVRRecording) {
			isSupported = MoxiSharedPreferences.getInstance().getBoolean(
					"mobile_dvr_delete_recording_supported", false);
		} else if (_recording != null) {
			isSupported = MoxiSharedPreferences.getInstance().getBoolean(
					"mobile_dvr_delete_recording_supported", false);
		}
		return isSupported;
	}

	/**
	 * VOD assets can never be cancelled. Recordings, and showings that have one, follow the cancel
	 * preference.
	 */
	private boolean isCancelSupported() {
		boolean isSupported = false;
		if (_showing instanceof IVODAsset) {
			isSupported = false;
		} else if (_showing instanceof IDVRRecording) {
			isSupported = MoxiSharedPreferences.getInstance().getBoolean(
					"mobile_dvr_cancel_recording_supported", false);
		} else if (_recording != null) {
			isSupported = MoxiSharedPreferences.getInstance().getBoolean(
					"mobile_dvr_cancel_recording_supported", false);
		}
		return isSupported;
	}

	@Override
	public void onClick(View v) {
		// Action buttons are dispatched in the first chain. The tab ids are checked in separate
		// blocks that each show one panel and hide the others. More airings also builds its view
		// on first use.
		int buttonId = v.getId();
		
		if (buttonId == R.id.btn_showing_delete) {
			handleDeleteButton();
		} else if (buttonId == R.id.btn_showing_cancel) {
			handleCancelButton();
		} else if (buttonId == R.id.btn_showing_all_times) {
			handleProgramButton();
		} else if (buttonId == R.id.btn_showing_options) {
			handleOptionButton();
		} else if (buttonId == R.id.btn_showing_watch) {
			if(_watchButtonRunnable != null) {
				_watchButtonRunnable.run();
			}
		}
		else if (buttonId == R.id.btn_showing_media_player) {
			showDeviceSelection();
		} else if (buttonId == R.id.btn_show_series_record) {
			handleSeriesRecordingButton();
		} else if (buttonId == R.id.btn_showing_record) {
			handleRecordShowButton();
		} else if (buttonId == R.id.btn_series_record) {
			handleRecordSeriesButton();
		} else if (buttonId == R.id.btn_ppv_purchase) {
			handlePurchaseButton();
		} else if (buttonId == R.id.btn_watch_preview) {
			handlePlayPreviewButton();			
		}  
		
		if (buttonId == R.id.btn_overlay_detail_tab) {
			_castAndCrewTab.setVisibility(View.GONE);
			_socialTab.setVisibility(View.GONE);
			_moreAiringsTab.setVisibility(View.GONE);
			_detailsTab.setVisibility(View.VISIBLE);
		}
		
		if (buttonId == R.id.btn_overlay_cast_and_crew_tab) {
			_detailsTab.setVisibility(View.GONE);
			_socialTab.setVisibility(View.GONE);
			_moreAiringsTab.setVisibility(View.GONE);
			_castAndCrewTab.setVisibility(View.VISIBLE);
		}

		if (buttonId == R.id.btn_overlay_social_tab) {
			_detailsTab.setVisibility(View.GONE);
			_castAndCrewTab.setVisibility(View.GONE);
			_moreAiringsTab.setVisibility(View.GONE);
			_socialTab.setVisibility(View.VISIBLE);
		}

		if (buttonId == R.id.btn_overlay_more_airings_tab) {
			handleMoreAiringsButton();
		}
	}

	private void showHideManageButtons(boolean show) {
		// Even when asked to show them, each button stays hidden when there is no recording.
		// Options is also hidden for an external DVR, cancel is hidden unless supported and in
		// progress, and delete is hidden unless supported.
		if(show) {
			boolean hideButtons = (_recording == null);
			_optionsButton.setVisibility((hideButtons || MoxiSharedPreferences.getInstance().getString("mobile_dvr_source", "moxi").equalsIgnoreCase("mr")) ? View.GONE : View.VISIBLE);
			_cancelButton.setVisibility((hideButtons || !isCancelSupported() ||
					!_status.equals(IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress)) ? View.GONE : View.VISIBLE);
			_deleteButton.setVisibility((hideButtons || !isDeleteSupported()) ? View.GONE: View.VISIBLE);
		} else {
			_deleteButton.setVisibility(View.GONE);
			_cancelButton.setVisibility(View.GONE);
			_optionsButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the recording options overlay with a parcel that describes which fields to show and
	 * what the save button says. The visible bits are ORed onto a base of 4: a series adds 8, and
	 * 0x13 more unless complete, giving 31. A scheduling or future show gives 4|3 = 7, an
	 * in-progress show gives 4|2 = 6, and anything else keeps 4.
	 */
	private void edit(boolean ppv, IDVRRecordingOptions options, IDVRRecording.DVRShowingStatus status) {
		boolean active = false;
		int recordingStatus = 0;
		boolean series = (options instanceof IDVRSeriesOptions);
		// bit mask of the options shown in the recording options overlay
		int visibleOptions = 4;
		String title;
		if(options instanceof IDVRSeriesOptions) {
			visibleOptions |= 8;
			if(status != IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) { 
				visibleOptions |= 0x13;
			}
			title = String.format("%s %s", _showing.getTitle(), getString(R.string.dvr_series_options_label)); 
		} else {
			switch (status) {
			case DVRShowingStatusScheduling:
				visibleOptions |= 3;
				break;
			case DVRShowingStatusFuture:
				visibleOptions |= 3;
				break;
				
			case DVRShowingStatusInProgress:
				visibleOptions |= 2;
				break;
			default:
				break;
			}
			title = _showing.getTitle();
		}
		String saveTitle;
		
		// For a series the save title says update when an active series exists and record
		// otherwise. Shows say update when editing existing options, PPV when purchasing, and
		// record otherwise.
		if(series) {
			active = (_seriesRecording != null && _seriesRecording.getShowingStatus() != IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
			if(active) {
				saveTitle = getString(R.string.dvr_series_update_label);
			} else {
				saveTitle = getString(R.string.dvr_series_record_label);
			}
		}else if(_editExistingOptions) {
			saveTitle = getString(R.string.dvr_show_update_label);
		} else if(ppv) {
			saveTitle = getString(R.string.dvr_ppv_label);
		} else {
			saveTitle = getString(R.string.dvr_show_record_label);
		}
		
		// The parcel receives the ordinal of the current recording's display status, or 0 when
		// there is no recording.
		if (getRecording() != null) {
			recordingStatus = getRecording().getDisplayStatus().ordinal();
		}
		RecordingOptionsParcel parcel = new RecordingOptionsParcel(_showing.getProgram().getTmsid(), 
							recordingStatus, title, saveTitle, visibleOptions, true, options, _recording);
		options(parcel);

	}

	/**
	 * When editing, an update is sent only if the options differ from the original, so an
	 * unchanged save does nothing. Otherwise a new series or show recording is scheduled, chosen
	 * by the options type, with the DVR's make-room setting.
	 */
	public void saveOptions(IDVRRecordingOptions options, IDVRRecordingOptions original) {
		
		if(_editExistingOptions) {
			if(!options.isEqualToOptions(original)) {
				_dvr.update(_recording, options, _dvr.getMakeRoom(), null);
			}
		} else {
			if(options instanceof IDVRSeriesOptions) {
				_dvr.recordSeries(_showing, _dvr.getMakeRoom(), (IDVRSeriesOptions) options);
			} else {
				_dvr.recordShow(_showing, _dvr.getMakeRoom(), options);
			}
		}
	}

	/**
	 * When the DVR uses defaults, the recording is scheduled at once with null options. Otherwise
	 * a copy of the app's default options, as series or show options, opens in the editor in
	 * scheduling status and marked as a new recording.
	 */
	private void record(boolean isSeries) {
		boolean usesDefaults = _dvr.getUsesDefaults();
		if(usesDefaults) {
			if(isSeries) {
				_dvr.recordSeries(_showing, _dvr.getMakeRoom(), null);
			} else {
				_dvr.recordShow(_showing, _dvr.getMakeRoom(), null);
			}
		} else {
			IDVRRecordingOptions defaultOptions = MoxiSharedPreferences.getInstance().getDefaultOptions();
			IDVRRecordingOptions options;
			if(isSeries) {
				DVRSeriesOptions seriesOptions = new DVRSeriesOptions();
				seriesOptions.copyFromOptions(defaultOptions);
				options = seriesOptions;
			} else {
				DVRRecordingOptions myOptions = new DVRRecordingOptions();
				myOptions.copyFromOptions(defaultOptions);
				options = myOptions;
			}
			_editExistingOptions = false;
			edit(_showing.isPPV(), options, IDVRRecording.DVRShowingStatus.DVRShowingStatusScheduling);
		}
	}

	private void handleOptionButton() {
		// Options can be edited only for an existing recording, which sets edit mode so that
		// saveOptions sends an update.
		if(_recording != null) {
			_editExistingOptions = true;
			edit(_recording.isPPV(), _recording.getOptions(), _status);
		}
	}
	
	/**
	 * Plays the asset's preview showing through the same checks as a full watch.
	 */
	private void handlePlayPreviewButton() {
		if (_showing instanceof VODAsset){
			VODAsset asset = (VODAsset)_showing;
			_playerShowing = asset.getPreviewShowing();
			watchOnPlayerWithChecks();
		}
	}
	
	private void handleDeleteButton() {
		// For VOD the rental is removed and the activity text refreshed. A recording is deleted
		// after a confirmation alert unless the preference turns that alert off, and the delete is
		// tracked for the active tab.
		if (_showing instanceof VODAsset) {
			VODManager.getInstance().removeVodRental((VODAsset)_showing);
			configureActivity();
		} else if(_recording!= null) {
			boolean askToDelete = _prefs.getBoolean("recording_ask_delete", true);
			if(askToDelete) {
				MoxiSharedPreferences.displayAlert("alert_show_delete_message", new MoxiSharedPreferences.OnAlertButtonListener() {
					@Override
					public void onClick(int alertId, int buttonId) {
						// Deletion runs only when the alert reports BUTTON_NEGATIVE. Every other
						// button dismisses the alert.
						if (buttonId == DialogInterface.BUTTON_NEGATIVE){
							_dvr.deleteRecording(_recording);
							UsageTracker.getSharedTracker()
							    .sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
							    		"showing.overlay.delete", null, null);
						}
					}
				}, "alert_no", "alert_yes");
			} else {
				_dvr.deleteRecording(_recording);
				UsageTracker.getSharedTracker()
			    	.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
			    			"showing.overlay.delete", null, null);
			}
		}
	}
	
	/**
	 * Alert listener for the rent-anyway warnings. The positive button sends the purchase,
	 * refreshes activity and marks a pending watch, so heedVodAssetUpdate starts playback once the
	 * asset is rented. The cast requires _showing to be a VODAsset, and the listener is used only
	 * from VOD paths.
	 */
	MoxiSharedPreferences.OnAlertButtonListener purchaseWarningListener = new MoxiSharedPreferences.OnAlertButtonListener() {
		@Override
		public void onClick(int alertId, int buttonId) {
			switch (buttonId) {
				case DialogInterface.BUTTON_NEGATIVE:
					Log.d(TAG, "Cancel");
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Log.d(TAG, "Rent");
					VODManager.getInstance().purchaseVodAsset((VODAsset)_showing);
					configureActivity();
					_pendingWatch=true;
					break;
			}
		}
	};
	
	/**
	 * Shared listener for alerts that only inform the user and need no action.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertCancelListener = new MoxiSharedPreferences.OnAlertButtonListener() {
		@Override
		public void onClick(int alertId, int buttonId) {}
	};
	
	/**
	 * Runs the movie showing through the checks in order, and the first one that fails raises its
	 * alert. Most alerts use the purchase warning listener, so the user can still take the free
	 * asset. Missing subscription and lost connectivity alerts only dismiss. When every check
	 * passes, the asset is purchased and a watch is marked pending.
	 */
	private void handleWatchFreeVodOnDeviceButtonWithChecks() {
		if (_showing instanceof VODAsset){
			VODAsset asset = (VODAsset)_showing;
			VODShowing vodShowing = asset.getMovieShowing();
			if(vodShowing == null){
				MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
			}else if(vodShowing.isSubscribable() && !vodShowing.isSubscribed()){
				MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);
			}else if(!vodShowing.isEntitled()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
			}else if(!vodShowing.isLicensed()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed_free_purchase_warning", purchaseWarningListener);
			}
			else if(!vodShowing.isPlatformSupported()){
				String platform = getResources().getString(R.string.android_tablet);
				if(MoxiDefaults.defaults().isPhone()){
					platform = getResources().getString(R.string.android_phone);
				}
				MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform_free_purchase_warning",
						purchaseWarningListener, platform);
			}else if(!vodShowing.hasStreamingService()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
			}else if(!vodShowing.isLocationValid()) { 
				if(!Reachability.getInstance().isReachable())
					MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
				else{
					// The geo restriction value is used as an index into the enum values to choose
					// the out-of-home or out-of-country message.
					IStreamable.EStreamableGeoRestrictions stationStreamable = IStreamable.EStreamableGeoRestrictions.values()[vodShowing.getGeoRestrictions()];
					switch(stationStreamable)
					{
						case STREAMABLE_IN_HOME_OR_ON_NETWORK:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home_free_purchase_warning", purchaseWarningListener);
							break;
						case STREAMABLE_IN_COUNTRY:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country_free_purchase_warning", purchaseWarningListener);
							break;
						default:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_free_purchase_warning", purchaseWarningListener);
							break;						
					}
				}
			} else { 
				VODManager.getInstance().purchaseVodAsset((VODAsset)_showing);
				configureActivity();
				_pendingWatch = true;
			}	
		}
	}
	
	private void handleWatchFreeVodOnDeviceButton() {
		ParentalControls.EPCLockType lockType = _showing.getLockType();
		// A PIN is asked for only when the showing is locked and parental controls are on. The
		// checks then run only after a correct PIN.
		boolean locked = (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED && ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON);
		if(locked){
			ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {	
				@Override
				public void onPINEntryResult(boolean success) {
					if (success) {
						handleWatchFreeVodOnDeviceButtonWithChecks();	
					}
				}
			}, true);
		} else {
			handleWatchFreeVodOnDeviceButtonWithChecks();
		}
	}
	
	private void options(RecordingOptionsParcel parcel) {
		Fragment fragment = RecordingOptionsOverlay.newInstance(parcel);
		addOverlayFragment(fragment, true);
	}
	
	private void handleCancelButton() {
		// Cancelling applies only to a recording in progress. It follows the same confirmation
		// pattern as delete: BUTTON_NEGATIVE cancels, and the preference can skip the alert.
		if (_recording != null && _status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) { 
			boolean askToDelete = _prefs.getBoolean("recording_ask_delete", true);
			if(askToDelete) {
				MoxiSharedPreferences.displayAlert("alert_show_cancel_message" , new MoxiSharedPreferences.OnAlertButtonListener() {
					@Override
					public void onClick(int alertId, int buttonId) {
						if (buttonId == DialogInterface.BUTTON_NEGATIVE){
							_dvr.cancelRecording(_recording);
							UsageTracker.getSharedTracker()
								.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
										"showing.overlay.cancel", null, null);
						}
					}
				}, "alert_no", "alert_yes");
			} else {
				_dvr.cancelRecording(_recording);
				UsageTracker.getSharedTracker()
		    		.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
		    				"showing.overlay.cancel", null, null);
			}
		}
	}

	private void handleRecordShowButton() {
		try {
			// Skips the request when a show scheduling action with the same text is already
			// pending. Any exception is caught and logged as a warning, so a failure here does not
			// crash the tap handler.
			if (!activityPending(IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SHOW)) {
				record(false);
				UsageTracker.getSharedTracker()
						.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
								"showing.overlay.record.once", null, null);
			}
		} catch (Exception e) {
			Log.w(TAG, "handleRecordShowButton " + e.getMessage());
		}
	}

	private void handleRecordSeriesButton() {
		try {
			// Same as the show path, but checks for a pending series scheduling action and records
			// a series.
			if (!activityPending(IDVRAction.EDVRAction.DVR_ACTION_SCHEDULING_SERIES)) {
				record(true);
				UsageTracker.getSharedTracker()
						.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
								"showing.overlay.record.series", null, null);
			}
		} catch (Exception e) {
			Log.w(TAG, "handleRecordSeriesButton " + e.getMessage());
		}
	}
	
	/**
	 * For VOD, the same checks as the free path run without the subscription check, and success
	 * rents the asset with a pending watch. Other showings are treated as PPV and go through
	 * record(false), unless a purchase action is already pending.
	 */
	private void handlePurchaseButtonWithChecks() {
		if (_showing instanceof VODAsset){
			VODAsset asset = (VODAsset)_showing;
			VODShowing vodShowing = asset.getMovieShowing();
			if(vodShowing == null){
				MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
			}
			else if(!vodShowing.isEntitled()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
			}
			else if(!vodShowing.isLicensed()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed_purchase_warning", purchaseWarningListener);
			}
			else if(!vodShowing.isPlatformSupported()){
				String platform = getResources().getString(R.string.android_tablet);
				if(MoxiDefaults.defaults().isPhone()){
					platform = getResources().getString(R.string.android_phone);
				}
				MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform_purchase_warning",
						purchaseWarningListener, platform);
			}else if(!vodShowing.hasStreamingService()) {
				MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
			}else if(!vodShowing.isLocationValid()) { 
				if(!Reachability.getInstance().isReachable())
					MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
				else{
					IStreamable.EStreamableGeoRestrictions stationStreamable = IStreamable.EStreamableGeoRestrictions.values()[vodShowing.getGeoRestrictions()];
					switch(stationStreamable)
					{
						case STREAMABLE_IN_HOME_OR_ON_NETWORK:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home_purchase_warning", purchaseWarningListener);
							break;
						case STREAMABLE_IN_COUNTRY:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country_purchase_warning", purchaseWarningListener);
							break;
						default:
							MoxiSharedPreferences.displayAlert("alert_not_streamable_purchase_warning", purchaseWarningListener);
							break;						
					}
				}
			} else { 
				VODManager.getInstance().purchaseVodAsset((VODAsset)_showing);
				configureActivity();
				_pendingWatch=true;
			}	
		} else {
			if (!activityPending(IDVRAction.EDVRAction.DVR_ACTION_PURCHASING_PPV)) {
				record(false);
				UsageTracker.getSharedTracker()
				.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
						"showing.overlay.purchase", null, null);
			}
		}
	}
	
	private void handlePurchaseButton() {
		boolean locked = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		String pin = ParentalControls.getInstance().getPIN();
		ParentalControls.EPCLockType lockType = _showing.getLockType();
		// A PIN is needed when the showing is locked with parental controls on, or when the VOD
		// purchase PIN preference is on and a non-empty PIN has been set.
		if ((lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED && ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) ||
		(prefs.getBoolean("%%prefix:account%%parental_controls_vod_require_pin", false)  && (pin != null && pin.length() > 0))) {
			locked = true;
		}
		
		if(locked) {
			ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
				@Override
				public void onPINEntryResult(boolean success) {
					if (success) {
						handlePurchaseButtonWithChecks();	
					}
				}
			}, true, R.string.parental_controls_enter_pin_purchase);
		} else {
			handlePurchaseButtonWithChecks();
		}
	}

	/**
	 * Lists every known device, with this overlay as listener, so a choice arrives in
	 * onMoxiPicked. Any exception from showing the dialog is logged rather than thrown.
	 */
	private void showDeviceSelection() {
		MoxiPickerDialog dialog = MoxiPickerDialog.newInstance(Moxi.getMoxis(), this, false);
		try {
			dialog.show(getFragmentManager(), "pickMoxiDialog");
		} catch (Exception e) {
			Log.w(TAG, "handleMediaPlayerButton "+e.getMessage());
		}
	}

	/**
	 * Checks _playerShowing in order: presence, subscription, licence, platform, streaming service
	 * and location, and the first failure raises its alert. After that, a device that needs
	 * entitlement and is not entitled gets a manage-devices or info alert. Cellular without
	 * permission asks first, and otherwise the player opens.
	 */
	private void watchOnPlayerWithChecks() {
		if (_playerShowing == null){
			MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
		}
		else if (_playerShowing.isSubscribable() && !_playerShowing.isSubscribed()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);
		}
		else if(!_playerShowing.isLicensed()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed", alertCancelListener);
		}
		else if(!_playerShowing.isPlatformSupported()){
			String platform = getResources().getString(R.string.android_tablet);
			if(MoxiDefaults.defaults().isPhone()){
				platform = getResources().getString(R.string.android_phone);
			}
			MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform", alertCancelListener, platform);
		}
		else if(!_playerShowing.hasStreamingService()) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
		}
		else if(!_playerShowing.isLocationValid()) { 
			if(!Reachability.getInstance().isReachable())
				MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
			else{
				IStreamable.EStreamableGeoRestrictions stationStreamable = IStreamable.EStreamableGeoRestrictions.values()[_playerShowing.getGeoRestrictions()];
				switch(stationStreamable)
				{
					case STREAMABLE_IN_HOME_OR_ON_NETWORK:
						MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_home", alertCancelListener);
						break;
					case STREAMABLE_IN_COUNTRY:
						MoxiSharedPreferences.displayAlert("alert_not_streamable_out_of_country", alertCancelListener);
						break;
					default:
						MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
						break;						
				}
			}
		} else {
			boolean isDeviceEntitled = true;
			
			// The entitlement check applies only when the streaming service requires it. The
			// manage-devices preference decides whether the alert can lead to Settings.
			if (_playerShowing.getStreamingService().isEntitlementRequired() && 
					!MoxiAccount.activeAccount().getCurrentStreamingDevice().isEntitled()) {
				isDeviceEntitled = false;
				// Need to manage devices
				if(MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_managedevices", false)) {
					MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_can_manage_devices", alertListenerMobileDeviceNotEntitled);
				}else {
					MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_cannot_manage_devices", alertCancelListener);
				}
			}
			if (isDeviceEntitled) {
				// On a cellular connection with cellular streaming off, the user must accept two
				// alerts before playback. The second alert also stores the permission.
				boolean onWWAN = UpnpDiscoveryManager.getSharedSingleton().getReachability().isReachableViaWWAN();
				boolean cellularStreamingEnabled = MoxiSharedPreferences.getInstance().getBoolean("player_watch_over_wwan", false);
				if (onWWAN && !cellularStreamingEnabled) {
					MoxiSharedPreferences.displayAlert("alert_wwan_streaming_enable", alertListenerWwanStreamingEnable);
				} else {
					watchOnPlayer();
				}
			}
		}
	}

	private void handleWatchOnDeviceButton() {
		// A VOD asset plays its movie showing. Any other showing plays whatever getStreamShowing
		// picks, live or recorded, which may be null and is then reported by the checks.
		if (_showing instanceof VODAsset){
			VODAsset asset = (VODAsset)_showing;
			_playerShowing = asset.getMovieShowing();
		} else {
			_playerShowing = getStreamShowing();
		}
		watchOnPlayerWithChecks();
	}
	
	private void handleResumeOnDeviceButton() {
		// Picks the showing exactly as the watch handler does. The rental position shown by the
		// resume label is not used here.
		if (_showing instanceof VODAsset){
			VODAsset asset = (VODAsset)_showing;
			_playerShowing = asset.getMovieShowing();
		} else {
			_playerShowing = getStreamShowing();
		}
		watchOnPlayerWithChecks();
	}
	
	private void handleWatchOnMPButton() {

		// The main button in device mode sends the showing to the last device watched on, or opens
		// the picker when that device is not found.
		watchOnDefaultMoxi();
	}
	
	private void handleWatchOptionButton() {
		showDeviceSelection();
	}
	
	/**
	 * First cellular alert. BUTTON_NEGATIVE moves on to the confirmation alert, and any other
	 * button stops.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingEnable = new MoxiSharedPreferences.OnAlertButtonListener() {
		@Override
		public void onClick(int alertId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
				MoxiSharedPreferences.displayAlert("alert_wwan_streaming_confirmation", alertListenerWwanStreamingConfirmation);
			} 
		}
	};
	
	/**
	 * Confirmation alert. BUTTON_NEGATIVE stores the cellular permission, so later plays skip both
	 * alerts, and then opens the player.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingConfirmation = new MoxiSharedPreferences.OnAlertButtonListener() {
		@Override
		public void onClick(int alertId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
				MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
				watchOnPlayer();
			}
		}
	};
	
	/**
	 * For the not-entitled alert, BUTTON_POSITIVE opens the settings screen where devices can be
	 * managed. BUTTON_NEGATIVE does nothing.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertListenerMobileDeviceNotEntitled = new MoxiSharedPreferences.OnAlertButtonListener() {
		@Override
		public void onClick(int alertId, int buttonId) {
			if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
			} else if (buttonId == DialogInterface.BUTTON_POSITIVE) {
				startActivity(new Intent(BaseApplication.getAppContext(), SettingsActivity.class));
			}
		}
	};

	
	/**
	 * The button that leads here is visible only when _seriesRecording is non-null and the DVR is
	 * not external.
	 */
	private void handleSeriesRecordingButton() {
		Fragment fragment = com.brivivik.whs.views.overlays.SeriesRecordingOverlay.newInstance(_seriesRecording.getIdentity());
		addOverlayFragment(fragment, true);
	}
	
	/**
	 * Shows the more-airings panel. The SeriesAiringsView is built only on the first visit, while
	 * the panel has no children, and never for VOD assets. A recording builds it from its own
	 * identity, other showings from the program and showing identities. fetchData then loads by
	 * program, showing and series id.
	 */
	@SuppressLint("NewApi")
	private void handleMoreAiringsButton() {
		
		_detailsTab.setVisibility(View.GONE);
		_castAndCrewTab.setVisibility(View.GONE);
		_socialTab.setVisibility(View.GONE);
		_moreAiringsTab.setVisibility(View.VISIBLE);
		
		if (0 == _moreAiringsTab.getChildCount() && !(_showing instanceof VODAsset)) {
			
			if (_showing instanceof DVRRecording) {
				_seriesAiringsView = new SeriesAiringsView(getActivity(), this.getShowing().getIdentity(), this);

			} else {
				_seriesAiringsView = new SeriesAiringsView(getActivity(), this.getShowing().getProgram().getIdentity(), this.getShowing().getIdentity(), this);
			}
			_moreAiringsTab.removeAllViews();
			_moreAiringsTab.addView(_seriesAiringsView);
			_seriesAiringsView.fetchData(this._showing.getProgram().getIdentity(), this._showing.getIdentity(), this._showing.getProgram().getSeriesID()); 
		}
	
	}

	private void watchOnPlayer() {
		if(_playerShowing.hasRecordings() && _dvr.recordingForShowing(_playerShowing).getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete ) {
		}		
		// The player action is chosen from the type of _playerShowing: VOD, show recording, or
		// live showing.
		if(_playerShowing instanceof IVODAsset) {
			openPlayer("action_view_vod", null);
		} else if(_playerShowing instanceof DVRShowRecording) {
			openPlayer("action_view_recording", null);
		} else {
			openPlayer("action_view_showing", null);
		}
	}
	
	
	/**
	 * Starts PlayerActivity with the streamable id, which must parse as an int, plus the resource
	 * id for VOD showings. The bottom bar flag is always true. Afterwards this device's UUID is
	 * stored as the default watch device and the watch is tracked for the active tab.
	 */
	private void openPlayer(String action, String programIdentity) {
		Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
		Bundle arg = new Bundle();
		
		playerIntent.setAction(action);

		arg.putInt("id_stremeable_object", Integer.valueOf((programIdentity != null ? programIdentity : _playerShowing.getIdentity())));
	
		if (action.equals("action_view_vod")){
			if(_playerShowing instanceof VODShowing) {
				arg.putInt("id_resource_id", Integer.valueOf(((VODShowing)_playerShowing).getResource().getIdentity()));
			}
		}
		
		MoxiSharedPreferences.getInstance().getBoolean("player_bottom_bar_visible", true);
		boolean bottomBarVisible = true;
		
		arg.putBoolean("show_player_bottom_bar", bottomBarVisible);
		playerIntent.putExtras(arg);
		getActivity().startActivity(playerIntent);
		MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", MoxiDefaults.defaults().UUID());
		UsageTracker.getSharedTracker()
		    .sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
				    		"showing.overlay.watch", null, null);
	}
	
	/**
	 * Looks up the stored default device name in the active account. A match receives the showing;
	 * otherwise the picker opens. Without an active account nothing happens.
	 */
	private void watchOnDefaultMoxi() {
		String defaultDeviceName = MoxiSharedPreferences.getInstance().getString("setting_watch_default_device", null);
		IMoxiAccount activeAccount = MoxiAccount.activeAccount();
		if(activeAccount != null) {
			IMoxi lastWatchedMoxi = activeAccount.moxiWithName(defaultDeviceName);
			if (lastWatchedMoxi != null) {
				watchOnMoxi(lastWatchedMoxi);
			} else {
				showDeviceSelection();
			}
		}
	}
	
	/**
	 * Activates the device if needed. Later commands are built on Moxi.activeMoxi(). An
	 * in-progress or complete recording is played and anything else is watched. For a remote
	 * device this happens only when a watch or play command can be sent. After sending, the device
	 * name becomes the default.
	 */
	private void watchOnMoxi(IMoxi moxi) {
		// a) not active moxi 
		if(!moxi.isActive()) {
			moxi.activate();
		}
		if (moxi.isLocal()) {
			if (_recording != null && (_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress ||
					_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete)) {
				play();
			} else {			
				watch();
			}
			MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", moxi.getName());
			UsageTracker.getSharedTracker()
				.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
					    		"showing.overlay.watch", null, null);
		} else {
			WatchCommand checkCommand = new WatchCommand(Moxi.activeMoxi());
			if(checkCommand.canSendWatchPlay()) {
				if (_recording != null && (_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress ||
						_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete)) {
					play();
				} else {			
					watch();
				}
				MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", moxi.getName());
				UsageTracker.getSharedTracker()
					.sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null),
						    		"showing.overlay.watch", null, null);
			}
		}
	}
	private void watch() {
		// A show recording is played through play. Other showings are sent with WatchCommand.watch
		// to the active device, and nothing is sent when no device is active.
		if (_showing instanceof DVRShowRecording) {
			play();
		} else {
			IShowingBase showing = _showing;
			if (showing != null) {
				if (Moxi.activeMoxi() != null) {
					WatchCommand checkCommand = new WatchCommand(Moxi.activeMoxi());
					checkCommand.watch(showing);
				}
			}
		}
	}

	private void play() {
		// Sends _recording, not _showing, to the active device. Without a recording or an active
		// device nothing is sent.
		if (_recording != null) {
			if (Moxi.activeMoxi() != null) {
				WatchCommand checkCommand = new WatchCommand(Moxi.activeMoxi());
				checkCommand.watch(_recording);
			}
		}
	}

	/**
	 * A VOD asset streams itself. For a guide Showing, the current showing on the same channel is
	 * found with the time in epoch seconds. A recording in progress or complete is used when it is
	 * streamable, or when live is missing, not streamable, or the recording is not on air now.
	 * Otherwise live is used, so the result may be null.
	 */
	private IShowingBase getStreamShowing() {
		IShowingBase streamShowing = null;
		if (_showing instanceof VODAsset) {
			streamShowing =  _showing;
		} else {
			//Showing must be live or recording
			IShowingBase linearShowing = null;
			IShowingBase watchableRecording = null;
			if (_showing instanceof Showing) {
				int time = (int) (new Date().getTime() / 1000);
				linearShowing = GuideManager.getInstance().getCurrentShowingWithChannelId(_showing.getStation().getStationChannelId(), time);
			}
			if (_recording != null && (_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress ||
					_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete)) {
				watchableRecording = _recording;
			}
			boolean useRecording = false;
			if (watchableRecording != null) {
				Log.i(TAG, "streamShowing: has recording");
				// For example, a complete but non-streamable recording of an earlier airing is not
				// on air now, so it is still chosen over a streamable live channel. A
				// non-streamable recording that is still airing yields to the streamable live
				// showing.
				if (watchableRecording.isStreamable()) {
					Log.i(TAG, "streamShowing: recording is streamble");
					useRecording = true;
				} else if (linearShowing == null || !linearShowing.isStreamable() ||
						watchableRecording.onAirAt(new GregorianCalendar(), null) != 0) {
					Log.i(TAG, "streamShowing: live not streamable or recording not on now");
					useRecording = true;					
				}
			}
			if (useRecording) {
				Log.i(TAG, "streamShowing: use recording");				
				streamShowing = watchableRecording;
			} else {
				Log.i(TAG, "streamShowing: use live");				
				streamShowing =  linearShowing;
			}
		}
		return streamShowing;
	}

	@Override
	public void heedDVRUpdate() {
		// When the overlay displays a recording that the DVR no longer knows, it is removed
		// instead of reconfigured. The update is also forwarded to the airings view.
		boolean configure = true;
		if(_recording != null && _showing == _recording) {
			if(_dvr.recordingForIdentity(_recording.getIdentity()) == null) {
				configure = false;
				safeRemoveOverlay(true);
			}
		}
		if(configure) {
			configure();
		}
		if(_seriesAiringsView != null)
		{
			_seriesAiringsView.heedDVRUpdate();
		}
	}

	@Override
	public void heedMessageRemove() {
		// Same removal rule as heedDVRUpdate, but it also removes the overlay when the recording
		// reports itself invalid, and it refreshes the activity text first.
		if(_showing != null) {
			boolean configure = true;
			configureActivity();
			if(_recording != null && _showing == _recording) {
				if(_recording.isInvalid() || _dvr.recordingForIdentity(_recording.getIdentity()) == null) {
					configure = false;
					safeRemoveOverlay(true);
				}
			}
			if(configure) {
				configure();
			}
		}
	}

	@Override
	public void heedMessageAdd() {
		if(_showing != null) {
			configureActivity();
		}
	}

	@Override
	public void heedParentalControlsStatus() {
		// A locked showing or a blocked station closes the overlay, or marks it to close later if
		// not resumed. Otherwise the upcoming rows are rebuilt so their views reflect the new lock
		// state. A resumed airings view is told the status along with its visibility.
		IStationBase station =  getUpdatedStation();
		if ((_showing != null && _showing.getLockType() != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) ||
			(station != null && station.isBlocked()	)
			) {
			if(isResumed()) {
				closeOverlay();
			} else {
				_shouldClose = true;
			}
		} else {
			if (_adapter != null) {
				if (_adapter.getCount() > 0) {
					_asset.removeAllViews();
					showUpcomingEpisodes();
					}
			}	
		}
		
		if (_seriesAiringsView != null && isResumed()) 
		{
			_seriesAiringsView.heedParentalControlsStatus(isVisible());
		}
	}

	@Override
	public void heedLogosUpdate(String station) {
		if(_seriesAiringsView != null)
		{
			_seriesAiringsView.heedLogosUpdate(station);
		}
	}

	private Handler _closeHandler;
	private int _waitCount = 0;
	private boolean _shouldClose = false;
	
	/**
	 * Closes only when there is no overlay fragment or when it has the same class name as this
	 * one. It then passes the parental control change to an options overlay if getOverlayFragment
	 * now returns one.
	 */
	private void closeOverlay() {
		Boolean isEquals = true;	
		Fragment fragment = getOverlayFragment();
		if(fragment != null) {
			isEquals = getClass().getName().equals(fragment.getClass().getName());
		}
		if(isEquals) {
			removeOverlay(true);
			removeOptionsOverlays();
		}
	}	
	
	private void removeOptionsOverlays() {
		Fragment fragment = getOverlayFragment();
		if(fragment != null && fragment instanceof RecordingOptionsOverlay) {
			((RecordingOptionsOverlay)fragment).heedParentalControlsStatus();
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Posted from onResume. Once visible, it runs the lock check. While not visible it re-posts
	 * itself every 500 ms, up to MAX_COUNT_RETRY times, and then stops. Only checkToCloseOverlay
	 * resets _waitCount.
	 */
	private Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "closeRunnable-->isVisible(): "+isVisible());
			if (isVisible()){
				_closeHandler.removeCallbacks(closeRunnable);
				checkToCloseOverlay();
			}else{
				if (_waitCount < MAX_COUNT_RETRY){
					_waitCount++;
					_closeHandler.postDelayed(closeRunnable, 500);
				} else {
					_closeHandler.removeCallbacks(closeRunnable);
				}
			}
			
		}
	};


	@Override
	public void onResume() {
		super.onResume();
		if (_closeHandler != null) {
			// Removing pending callbacks before posting keeps a single check chain running, even
			// after repeated resumes.
			_closeHandler.removeCallbacks(closeRunnable);
			_closeHandler.post(closeRunnable);
		}
		setTitle("");
	}

	private void checkToCloseOverlay(){
		Log.d(TAG, "checkToCloseOverlay");
		IStationBase station = getUpdatedStation();
		ParentalControls pc = ParentalControls.getInstance();
		// Closes when there is no showing or when parental controls report the showing or its
		// refreshed station as anything but unlocked. The retry counter is reset either way.
		if (_showing == null || pc.lockTypeForShowing(_showing, true) != ParentalControls.EPCLockType.PCLOCK_UNLOCKED || 
				pc.lockTypeForStation(station) != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
			Log.d(TAG, "onResume removeAllOverlays isVisible="+isVisible());
			removeOverlay(true);
		}
		_waitCount = 0;
	}


	@Override
	public String getTrackerIdentity() {
		return _trackerIdentity;
	}

	@Override
	public String getTitle() {
		// Builds the breadcrumb from the string resource format and the title, so _showing must be
		// non-null.
		return String.format(getResources().getString(R.string.show_breadcrumb_base), _showing.getTitle());
	}

	@Override
	public void onMoxiPickedOnDevice() {
 
	}

	@Override
	public void onMoxiPicked(IMoxi moxi) {
		// Sends the showing to the picked device. When device watching is off in the preferences,
		// the watch button is hidden afterwards.
		watchOnMoxi(moxi);
		boolean MPsExpected = MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false);
		if(!MPsExpected) {
			_watchDropDownButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the header resource text in the header color and appends the value in the synopsis
	 * color. When a color is passed, only the first extra argument is used, and the value is also
	 * italicized. The rental expiry annotation uses that form.
	 */
	private void colorizeTextTextView(TextView tv, int textHeaderId, String textValue, Integer... referenceColorSecondText) {
		Spannable word = new SpannableString(BaseApplication.getAppContext().getResources().getString(textHeaderId));
		word.setSpan(new ForegroundColorSpan(BaseApplication.getAppContext().getResources().getColor(R.color.overlay_tab_more_data_header_color)), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(word);
		Spannable wordTwo = new SpannableString(textValue);
		int colorSecondText = R.color.overlay_tab_synopsis_text_color;
		
		if(referenceColorSecondText.length > 0){
			colorSecondText = referenceColorSecondText[0];
			wordTwo.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, wordTwo.length(), 0);
		}
		
		wordTwo.setSpan(new ForegroundColorSpan(BaseApplication.getAppContext().getResources().getColor(colorSecondText)), 0, wordTwo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(wordTwo);  
	}
		
	/**
	 * Live streaming counts as entitled only when both the live flag and the Android streaming
	 * flag are on, each defaulting to false.
	 */
	private static boolean isLiveStreamingEntitelmentEnabled()
	{
		boolean isLiveStreamingEnabled = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		if (prefs.getBoolean("mobile_stream_live", false) && prefs.getBoolean("mobile_stream_android", false))
			isLiveStreamingEnabled = true;
			
		return isLiveStreamingEnabled;
	}
	/**
	 * Same rule as the live check, but with the VOD streaming flag in place of the live one.
	 */
	private static boolean isVodStreamingEntitelmentEnabled()
	{
		boolean isVodStreamingEnabled = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		if (prefs.getBoolean("mobile_stream_vod", false) && prefs.getBoolean("mobile_stream_android", false))
			isVodStreamingEnabled = true;
			
		return isVodStreamingEnabled;
	}

}
