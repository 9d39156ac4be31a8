/*
 * Plays one item chosen by the host activity's intent: a live guide showing, a DVR recording or a
 * VOD asset. It also drives the ChromeView controls around that playback. onCreate resolves the
 * showing, and through setShowing the shared static IStreamingService. onStart starts streaming
 * and attaches this fragment as the service's listener, so onControlStatus and onStreamingStatus
 * drive the scrubber, spinner, error alerts and EAS alerts. Chrome actions such as play/pause,
 * scrub, skip, replay, record, options and miniguide tuning become service calls. Relative seeks
 * go through a SeekHandlerThread that reports back via onSeekChanged. Three AsyncTimers hide the
 * controls, end EAS alerts and close the first-run miniguide, and onPause and onStop undo what
 * onResume and onStart set up.
 */
package com.brivivik.whs.views.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.app.RemoteActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.commands.IWatchCommand;
import com.brivivik.whs.model.account.commands.WatchCommand;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.IDVRRoot;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.model.player.MiniGuideShowing;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.IVODRental;
import com.brivivik.whs.model.vod.model.IVODResource;
import com.brivivik.whs.model.vod.model.VODShowing;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.player.ShowingHelper;
import com.brivivik.whs.util.TimeExtensions;
import com.brivivik.whs.util.db.ShowingFilter;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.HelperLinearData;
import com.brivivik.whs.util.player.SeekHandlerThread;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.conflicts.ConflictResolverService;
import com.brivivik.whs.views.conflicts.TuneConflictResolutionFragment;
import com.brivivik.whs.views.loadingspinner.LoadingSpinner;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.tabs.RemoteTab;
import com.brivivik.whs.views.utils.OnMoxiSetListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PlayerFragment extends BaseFragment implements PlayerOptionsOverlay.PlayerOptionsSelectionListener, IStreamingService.StatusEventListener, TaskLoaderMiniGuide.TaskLoaderMiniGuideObserver, ITuneablePlayer, OnMoxiSetListener, FilterOptionsOverlay.FilterOptionsListener, AudioManager.OnAudioFocusChangeListener, SeekHandlerThread.IOperationListener {
	/**
	 * Marks an intent id that was not supplied. onCreate starts both ids at this value, and only a
	 * non-negative resource id selects the three-argument ShowingHelper lookup.
	 */
	private static final int NOT_SET = -1;

	private static final String TAG = PlayerFragment.class.getSimpleName();

	public final static String OPEN_PLAYER_FIRST_TIME = "open_player_first_time";

	public static String SELECTED_FAVORITE_MINIGUIDE_PLAYER = "selected_favorite_miniguide_player";
	public static String SELECTED_HD_MINIGUIDE_PLAYER = "selected_hd_miniguide_player";
	public static String SELECTED_SETREAMING_MINIGUIDE_PLAYER = "selected_streaming_miniguide_player";

	/**
	 * Window in milliseconds for multi-tap detection in isTouchDownCount. The taps of one gesture
	 * must fall inside it, and the tap just before them must be more than this far earlier.
	 */
	private static final long TRIPLE_TAP_MIN_TIME_MS = 1000;

	private static final String USAGETRACKER_PLAYER_ID = "player.tab";

	/**
	 * Milliseconds the controls stay up before _controlsTimer hides them. SLEEP_TIMER_MINIGUIDE
	 * plays the same role for the miniguide shown on the first player launch.
	 */
	private static final int SLEEP_TIMER = 10000;

	private static final int SLEEP_TIMER_MINIGUIDE = 5000;

	public static final String NEED_TO_CLOSE_SHOWING_OVERLAY = "need_to_close_showing_overlay";

	public final static String ACTION_INTEN_INCOMMING_PHONE_CALL = "android.intent.action.PHONE_STATE";

	private static final String STREAM_TYPE_LIVE = "live";
	private static final String STREAM_TYPE_RECORDING = "recording";

	private static final String PLATFORM_ANDROID_PHONE = "androidphone";
	private static final String PLATFORM_ANDROID_TABLET = "androidtablet";

	/**
	 * Static, so the service outlives this instance. setShowing fills it from
	 * StreamingServiceManager when it is null and swaps it when the library type changes.
	 * onDestroy clears it, so the next player gets a fresh lookup. Callers null-check it because
	 * onCreate can finish the activity before a service exists.
	 */
	private static IStreamingService _streamingService = null;
	/**
	 * Static as well, so loadMiniGuideData cancels a load started by an earlier player instance
	 * before it starts its own.
	 */
	private static TaskLoaderMiniGuide _loader = null;
	private IDVRManager _dvr;
	private IGuideManager _guideManager;
	private IShowingBase _showing = null;
	private IDVRRecording _recording;

	/**
	 * Chosen in onCreate from the intent action and switched to SHOWING by tuneToChannel. It is
	 * sent as id_content_type in every start bundle, and stopStreaming uses it to pick the
	 * tracking call.
	 */
	private IStreamingService.VideoContentType _currentType = IStreamingService.VideoContentType.NONE;
	private LoadingSpinner _spinner;
	private FrameLayout _playerView;
	private View _playerMediaContainer;
	private RelativeLayout _hidePlayerLayout;

	private RelativeLayout _debugContainerView;
	private ListView _debugEventListView;
	private ListView _debugInfoListView;
	private ArrayAdapter<String> _debugEventAdapter;
	private ArrayAdapter<String> _debugInfoAdapter;

	private boolean _isShowingComponents = true;

	private boolean _bottomBarVisible = true;
	private boolean _isShowingSliderHorizontalViews = false;

	private ChromeView _chromeView;

	private ConflictResolverService _conflictReceiver;
	private BroadcastReceiver _dvrUpdateReceiver;
	private BroadcastReceiver _bookmarkReceiver;

	private OnNetworkChangeReceiver _onNetworkChangeReceiver;

	private LayoutInflater _inflater;

	/**
	 * Set through setReTune. The next dvr_update broadcast then calls reTuneChannel, which clears
	 * it again.
	 */
	private boolean _shouldRetune = false;

	/**
	 * True for guide showings, false for VOD and recordings. It decides whether position updates
	 * may roll over to the next showing and whether reTuneChannel retunes by channel. It also sets
	 * the stream type reported in linear tracking.
	 */
	private boolean _live;
	private MiniGuideAdapterWithRefreshTwo _miniGuideAdapter;
	/**
	 * Channel and showing id that last started streaming. reTuneChannel and the two-button error
	 * alert use them to tune back.
	 */
	private int _lastMajorChannelNumber;
	private String _lastShowingId;

	private IMoxiSharedPreferences _prefs;
	private static final String NOT_SELECTED_LANGUAGE = "";
	private static final String SELECTED_LANGUAGE_INDEX = "index_selected_language";
	private static final String SELECTED_CC_AND_SUBTITLE_INDEX = "index_selected_cc_and_subtitle";
	/**
	 * Sentinel for "no closed caption chosen". The options button turns a missing saved index, or
	 * a stream caption not found in the list, into this value before opening the overlay.
	 */
	protected static final int NOT_SELECTED_CC_LANGUAGE = 999;

	/**
	 * The EAS event currently shown or force-tuned. _newEASAlert holds a higher-priority event
	 * only until updateEAS promotes it to this field.
	 */
	private EASEvent _activatedEASevent;
	/**
	 * Saved by changeStreamForEAS so stopEASForceTune can return after a forced tune: the channel,
	 * the station channel id and, for non-live content, the showing identity.
	 */
	private int _lastChannelBeforeEAS;
	private String _lastIdStreamableObjectIDBeforeEAS;
	private int _lastStationChannelBeforeEAS;

	private EASEvent _newEASAlert;

	private AsyncTimer _controlsTimer;

	private AsyncTimer _timerEAS;
	private AsyncTimer _timerFirstTimeMiniguide;

	private VolumeService _volumeService;
	private AudioService _audioService;

	private BroadcastReceiver _pcReceiver;

	/**
	 * Set by every stream error. stopStreaming then skips sending its "no error" stop status.
	 */
	private boolean _streamErrorOccur = false;

	/**
	 * Set by stopStreaming and cleared by startStreaming, so onStop does not stop and track the
	 * same stream a second time.
	 */
	private boolean _streamStopped = false;

	private boolean _showOnlyHD = false;
	private boolean _showOnlyFavs = false;
	private boolean _showOnlyStreaming = false;

	private SeekHandlerThread _seekHandlerThread;

	/**
	 * Times of the last four touch-downs, newest at index 0. addTouchDown writes it and
	 * isTouchDownCount reads it.
	 */
	private long[] _pressTimeMs = new long[4];

	/**
	 * True while an EAS forced tune has replaced the stream. It blocks toggling the chrome, drops
	 * position updates and stops a second forced tune from starting.
	 */
	private Boolean _isGoingOnFTCevent = false;

	private IStreamingService.ZoomMode _zoomMode = IStreamingService.ZoomMode.ZOOM_NONE;

	/**
	 * Preference keys for the skip and replay step. onCreate falls back to 30000 and 15000
	 * milliseconds and hands both values to SeekHandlerThread.
	 */
	protected static final String SKIPS_MILLISECONDS_FORWARD = "player_skip_interval";
	protected static final String SKIPS_MILLISECONDS_BACKWARD = "player_replay_interval";

	/**
	 * Offset taken when playback is paused, by the button or by a parental lock, and used for the
	 * matching resume.
	 */
	private long _pausedContentOffset;

	/**
	 * Time at which onCreate reported the player view to UsageTracker. onStop sends the elapsed
	 * time once and then zeroes it.
	 */
	private long _activationTime;

	/**
	 * Set by startStreaming while a VOD rental bookmark is being refreshed. _bookmarkReceiver then
	 * starts the stream at the updated position.
	 */
	boolean _waitingForBookmark = false;
	/**
	 * Start of the watch period for activity tracking. startStreaming resets it only for VOD;
	 * otherwise it keeps the time this fragment was constructed. _startBookmark is the rental
	 * position that streaming began from.
	 */
	private GregorianCalendar _startTime = new GregorianCalendar();
	private long _startBookmark;

	private boolean _displayingKeepDeleteMessage = false;

	private boolean _isPaused;
	private int _currentNumberChannel;

	private TextView _progressText;

	private RelativeLayout _thumbTextInfo;

	protected static final int TIME_TEXT_INFO_OFFSET = 10;

	/**
	 * While true, position updates are dropped so the scrubber thumb is not moved under a drag or
	 * a pending seek. A drag start and skip/replay taps set it. Issuing the seek or stopping it
	 * clears it.
	 */
	private boolean _ignorePositionUpdate;

	/**
	 * Set from operationInProgress's last argument and cleared by operationComplete. It also
	 * suppresses position updates while a tune is loading.
	 */
	private boolean _disableScrubberUpdate;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		

		// Phones run the player in landscape only. onConfigurationChanged later holds them in
		// sensor landscape.
		if (MoxiDefaults.defaults().isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		Intent intent = null;
		Bundle bundle = null;
		String action = null;

		int idStremeableObject = NOT_SET;
		int idResourceObject = NOT_SET;

		_dvr = DVRManager.getInstance();
		_guideManager = GuideManager.getInstance();

		_conflictReceiver = new ConflictResolverService(getActivity());
		// Keeps the record button in step with DVR changes. It also performs a retune that was
		// requested with setReTune.
		_dvrUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				Log.i(TAG, "onReceive: " + intent.getAction());
				if (intent.getAction().equals("dvr_update")) {
					setRecButtonStatus(isRecordingInProgress(_showing));

					if (_shouldRetune)
						reTuneChannel();
				}
			}
		};
		_bookmarkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				Log.i(TAG, "onReceive: " + intent.getAction());
				// Acts only once for each startStreaming that asked for a bookmark refresh. The
				// flag is cleared first, so a repeated broadcast does not restart the stream. The
				// refreshed rental position becomes both the start offset and _startBookmark,
				// which stopStreaming reports.
				if (_waitingForBookmark) {
					_waitingForBookmark = false;
					// wait to istart streaming when bookmark update is returned so we can seek to correct value
					_startBookmark = getStreamingOffset();
					Bundle bundle = getStreamingParams();
					if (null != _streamingService) {
						_streamingService.startStreamingAtOffset(getActivity(), bundle, getStreamingOffset());
					}
				}
			}
		};

		_onNetworkChangeReceiver = new OnNetworkChangeReceiver();

		intent = getActivity().getIntent();
		action = intent.getAction();

		bundle = getActivity().getIntent().getExtras();

		// Making sure that "id_stremeable_object" to be setted
		if (null != bundle && bundle.containsKey("id_stremeable_object")) {
			idStremeableObject = bundle.getInt("id_stremeable_object");
			if (bundle.containsKey("id_resource_id")) {
				idResourceObject = bundle.getInt("id_resource_id");
			}

			// The intent action picks the content type and how the id is resolved. VOD ids go
			// through ShowingHelper, with the resource id when one was given. Recordings come from
			// the DVR manager and showings from the guide. Only showings are marked live.
			if ("action_view_vod".equals(action)) {
				_currentType = IStreamingService.VideoContentType.VOD;
				if (idResourceObject < 0) {
					setShowing(ShowingHelper.getShowing(Integer.toString(idStremeableObject), _currentType));
				} else {
					setShowing(ShowingHelper.getShowing(Integer.toString(idStremeableObject), _currentType, Integer.toString(idResourceObject)));
				}
				_live = false;
			} else if ("action_view_recording".equals(action)) {
				_currentType = IStreamingService.VideoContentType.RECORDING;
				_recording = _dvr.recordingForIdentity("" + idStremeableObject);
				setShowing(_recording);
				_live = false;
			} else if ("action_view_showing".equals(action)) {
				_currentType = IStreamingService.VideoContentType.SHOWING;

				setShowing(_guideManager.getShowingDetails(idStremeableObject));
				_live = true;
				if (bundle.containsKey("id_station_major_channel")) {
				}
			}

			if (null != bundle && bundle.containsKey("show_player_bottom_bar")) {
				_bottomBarVisible = bundle.getBoolean("show_player_bottom_bar");
			}

			_prefs = MoxiSharedPreferences.getInstance();

			// setShowing above assigns _streamingService when it was null. If it is still null,
			// nothing can play and the activity is closed before any timer, adapter or seek thread
			// is built, which is why later code null-checks those fields.
			if (null == _streamingService) {
				getActivity().finish();
			} else {
				_streamingService.setVideoContentType(_currentType);

				_volumeService = new VolumeService(getActivity());

				_audioService = new AudioService(getActivity(), this);

				// Redraws the miniguide rows whenever a parental_controls_status broadcast
				// arrives. onResume registers it and onPause unregisters it.
				_pcReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent intent) {
						Log.i(TAG, "onReceive: " + intent.getAction());
						_miniGuideAdapter.notifyDataSetChanged();
					}
				};

				// Hides the chrome on expiry. startControlsTimer arms it for SLEEP_TIMER and
				// resetControlsTimer restarts it while it runs. Each expiry callback posts to the
				// UI thread because it touches views, and does nothing once the fragment has no
				// activity.
				_controlsTimer = new AsyncTimer() {
					@Override
					public void onTimerExpired() {
						if (null != getActivity()) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									disappearComponents();
								}
							});
						}
					}
				};
				// Ends the active EAS alert through completeEASTimer. restartEASTimer later
				// replaces this instance with a new one that does the same.
				_timerEAS = new AsyncTimer() {
					@Override
					public void onTimerExpired() {
						if (null != getActivity()) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									completeEASTimer();
								}
							});
						}
					}
				};
				// Closes the miniguide that checkIfItIsfirstTimePlayer opened on the first launch,
				// SLEEP_TIMER_MINIGUIDE after it was armed.
				_timerFirstTimeMiniguide = new AsyncTimer() {
					@Override
					public void onTimerExpired() {
						if (null != getActivity()) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (LogManager.isDebug()) {
										Log.d(TAG, "onTimerExpired MiniGuide's Timer ");
									}
									cancelTimerMiniGuide();
									_chromeView.closeMiniGuide();

								}
							});
						}
					}
				};

				_miniGuideAdapter = new MiniGuideAdapterWithRefreshTwo(getActivity());
				// The saved filter flags are read here, before the chrome is built, so the options
				// gear colour and the first miniguide filter use them.
				getSavedValueOfFilterMiniguide();

				// Debug rows are display-only: isEnabled returning false keeps them from being
				// selected or clicked.
				_debugEventAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_item_layout) {
					@Override
					public boolean isEnabled(int position) {
						return false;
					}
				};
				_debugInfoAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_item_layout) {
					@Override
					public boolean isEnabled(int position) {
						return false;
					}
				};

				UsageTracker.getSharedTracker().sendView(USAGETRACKER_PLAYER_ID);
				_activationTime = Calendar.getInstance().getTimeInMillis();

				int incrementInMillis = MoxiSharedPreferences.getInstance().getInt(SKIPS_MILLISECONDS_FORWARD, 30 * 1000);
				int decrementInMillis = MoxiSharedPreferences.getInstance().getInt(SKIPS_MILLISECONDS_BACKWARD, 15 * 1000);

				// initialize seek handler
				_seekHandlerThread = new SeekHandlerThread(1000, incrementInMillis, decrementInMillis);
				// The thread is started before its listener is set. onStop clears the listener
				// before quitting the thread.
				_seekHandlerThread.start();
				_seekHandlerThread.setOperationListener(this);
			}
		} else {
			// Without an id_stremeable_object extra there is nothing to play, so the activity is
			// closed at once.
			getActivity().finish();
		}
	}

	/**
	 * The flag is absent or false only until the first player launch. That launch stores true,
	 * opens the miniguide and arms its SLEEP_TIMER_MINIGUIDE close timer; later launches only arm
	 * the controls timer. It needs both _prefs and _chromeView, so onCreateView calls it after
	 * findAllViews.
	 */
	private void checkIfItIsfirstTimePlayer() {
		if (_prefs.contains(OPEN_PLAYER_FIRST_TIME)) {
			if (!_prefs.getBoolean(OPEN_PLAYER_FIRST_TIME, false)) {
				_prefs.putBoolean(OPEN_PLAYER_FIRST_TIME, true);
				startTimerMiniGuide();
				_chromeView.openMiniGuide();

			} else {
				startControlsTimer();
			}

		} else {
			_prefs.putBoolean(OPEN_PLAYER_FIRST_TIME, true);
			startTimerMiniGuide();
			_chromeView.openMiniGuide();
		}

	}

	/**
	 * Reads the three miniguide filters that setSavedValueOfFilterMiniguide stored; each one
	 * defaults to off.
	 */
	private void getSavedValueOfFilterMiniguide() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		_showOnlyHD = prefs.getBoolean(SELECTED_HD_MINIGUIDE_PLAYER, false);
		_showOnlyFavs = prefs.getBoolean(SELECTED_FAVORITE_MINIGUIDE_PLAYER, false);
		_showOnlyStreaming = prefs.getBoolean(SELECTED_SETREAMING_MINIGUIDE_PLAYER, false);

	}

	private void setSavedValueOfFilterMiniguide() {
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

		prefs.putBoolean(SELECTED_HD_MINIGUIDE_PLAYER, _showOnlyHD);
		prefs.putBoolean(SELECTED_FAVORITE_MINIGUIDE_PLAYER, _showOnlyFavs);
		prefs.putBoolean(SELECTED_SETREAMING_MINIGUIDE_PLAYER, _showOnlyStreaming);
	}

	/**
	 * Pushes the current HD, favourites and streaming flags into the adapter's filter, then
	 * re-runs it with a null constraint. loadFinalData and onShowOptionsFilter call it.
	 */
	private void applyFilterMiniGuide() {
		MiniGuideFilter miniGuideFilter = _miniGuideAdapter.getFilter();
		miniGuideFilter.setFilterParams(_showOnlyHD, _showOnlyFavs, _showOnlyStreaming);
		miniGuideFilter.filter(null);
	}

	/**
	 * The miniguide belongs to live guide content. VOD showings and DVR roots hide it, as
	 * isMiniGuideSupportedForShowing decides.
	 */
	private void manageUITypeShowing() {

		if (isMiniGuideSupportedForShowing()) {
			_chromeView.showMiniGuide();
		} else {
			_chromeView.hideMiniGuide();
		}

	}

	/**
	 * Stops and closes the player when the showing carries any lock type other than
	 * PCLOCK_UNLOCKED. It does the same when the refreshed station reports itself blocked.
	 */
	protected void heedParentalControlsStatus() {

		IStationBase station = getUpdatedStation();

		if (((_showing != null) && (_showing.getLockType() != ParentalControls.EPCLockType.PCLOCK_UNLOCKED)) || ((station != null) && (station.isBlocked()))) {
			stopStreaming();
			getActivity().finish();
		}
	}

	/**
	 * Re-reads the station from GuideManager by getTmsid and major channel number, so the blocked
	 * state checked by callers is the guide's current one rather than the copy held by the
	 * showing.
	 */
	private IStationBase getUpdatedStation() {
		IStationBase station = _showing.getStation();
		station = GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber());
		return station;
	}

	/**
	 * Runs after a scrub ends. When the service is not playing, or _isPaused is set, it sets the
	 * button state and keeps the controls up by resetting their timer.
	 */
	private void checkStreamingStatusAndUpdateButtons() {
		if (((_streamingService != null) && (_streamingService.isPlaying() == false)) || (_isPaused == true)) {
			_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
			resetControlsTimer();
		}

	}


	private void findAllViews(View rootView) {

		// Counts touch-downs for the tap gestures and, when both swipe preferences are on, treats
		// an up-swipe as a hand-off to the active IMoxi. It returns false, so the touch is not
		// consumed and the view's normal handling still runs.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			private int oldX = -1, oldY = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addTouchDown(SystemClock.elapsedRealtime());

					// The triple tap is tested first. On the third tap of a triple, the gap before
					// it is at most 1000 ms, so the double test fails and only one gesture fires
					// for that tap.
					if (isTouchDownCount(3)) {
						if (MoxiSharedPreferences.getInstance().isDevelopment()) {
							switchDebugView();
						}
					} else if (isTouchDownCount(2)) {
						switchPlayerZoom();
					}
				}

				// The swipe gesture needs both mobile_swipe_to_play_supported and
				// mobile_mp_supported. The down position is kept in oldX and oldY until the
				// matching up event.
				if (MoxiSharedPreferences.getInstance().getBoolean("mobile_swipe_to_play_supported", false) && MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						oldX = (int) event.getX();
						oldY = (int) event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						int xPos = (int) event.getX();
						int yPos = (int) event.getY();

						if (swipedUp(oldX, oldY, xPos, yPos, v.getHeight(), v.getWidth())) {
							handlePlayOnActiveMoxi();
						}
					}
				}

				return false;
			}

			// Up-swipe test. Example on an 800x480 view, from (400,400) to (420,100): diffX 20 is
			// below 800/4 = 200 and below diffY/2 = 150, and y fell from 400 to 100, so it counts.
			// A diagonal move to (700,100) fails, because diffX 300 is not below 200.
			private boolean swipedUp(int oldX, int oldY, int xPos, int yPos, int viewHeight, int viewWidth) {

				boolean movedUp = false;

				int diffX = Math.abs(xPos - oldX);
				int diffY = Math.abs(yPos - oldY);

				// check that the diffY is greater than diffX and that it has
				// moved up
				// also ensure there has not been too much lateral movement
				if (diffX < viewWidth / 4 && diffX < diffY / 2 && oldY > yPos) {
					movedUp = true;
				}

				return movedUp;
			}

		});


		// The cover over the video is shown by operationInProgress while a tune or seek is loading
		// and hidden again by operationComplete.
		_hidePlayerLayout = (RelativeLayout) rootView.findViewById(R.id.hide_player_layout);
		_hidePlayerLayout.setVisibility(View.GONE);

		_debugContainerView = (RelativeLayout) rootView.findViewById(R.id.container_debug_view);
		_debugContainerView.setVisibility(View.GONE);
		_debugEventListView = (ListView) rootView.findViewById(R.id.debug_events_list);
		_debugEventListView.setAdapter(_debugEventAdapter);
		// Touches on the debug lists get the same tap counting, so the overlay can be closed from
		// on top of itself. Here both the zoom and debug gestures require development mode.
		_debugEventListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (MoxiSharedPreferences.getInstance().isDevelopment() && event.getAction() == MotionEvent.ACTION_DOWN) {
					addTouchDown(SystemClock.elapsedRealtime());

					if (isTouchDownCount(3)) {
						switchDebugView();
					} else if (isTouchDownCount(2)) {
						switchPlayerZoom();
					}
				}
				return false;
			}

		});
		_debugInfoListView = (ListView) rootView.findViewById(R.id.debug_info_list);
		_debugInfoListView.setAdapter(_debugInfoAdapter);
		_debugInfoListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (MoxiSharedPreferences.getInstance().isDevelopment() && event.getAction() == MotionEvent.ACTION_DOWN) {
					addTouchDown(SystemClock.elapsedRealtime());

					if (isTouchDownCount(3)) {
						switchDebugView();
					} else if (isTouchDownCount(2)) {
						switchPlayerZoom();
					}
				}
				return false;
			}

		});
		_spinner = (LoadingSpinner) rootView.findViewById(R.id.loadingSpinner);

		_chromeView = (ChromeView) rootView.findViewById(R.id.player_chrome);

		// set thumb and text for hide
		_thumbTextInfo = (RelativeLayout) rootView.findViewById(R.id.thumbTextInfoContainer);
		_thumbTextInfo.setVisibility(View.GONE);

		_progressText = (TextView) rootView.findViewById(R.id.thumbTextInfo);
		
		_chromeView = (ChromeView) rootView.findViewById(R.id.player_chrome);
		
		// setupChrome wires every chrome callback and can only run once the ChromeView exists.
		if (null != _chromeView) {
			setupChrome();
		}

	}




	/**
	 * For VOD, each control is allowed only when its trick-mode bit in the resource is clear.
	 * Scrubbing needs both replay and skip, and the control area shows if any control is allowed.
	 * Other content follows the service: recording support, controlSupported for the buttons, and
	 * scrubbing always on.
	 */
	@SuppressWarnings("deprecation")
	private void configureBottomControlsView() {
		if (_showing instanceof VODShowing) {
			VODShowing vodObject = (VODShowing) _showing;
			boolean replaySupported = false;
			boolean skipSupported = false;
			boolean scrubSupported = false;
			boolean pauseSupported = false;

			_chromeView.setRecordingSupported(_streamingService.recordingSupported());

			// trick mode restriction bits: 0x40 replay, 0x04 pause, 0x20 skip
			replaySupported = ( ( (vodObject.getResource().getTrickModeRestrict() & 0x40) == 0) );
			_chromeView.setReplaySupported(replaySupported);

			pauseSupported = ( ( (vodObject.getResource().getTrickModeRestrict() & 0x04) == 0) );
			_chromeView.setPlayPauseSupported(pauseSupported);

			skipSupported = ( ( (vodObject.getResource().getTrickModeRestrict() & 0x20) == 0) );
			_chromeView.setSkipSupported(skipSupported);

			// Example: restriction 0x44 sets the replay and pause bits and leaves skip clear. So
			// replay is false, pause is false and skip is true, scrub is false because replay is
			// false, and setControlSupported still gets true through skip.
			scrubSupported = replaySupported && skipSupported;
			_chromeView.setScrubbingSupported(scrubSupported);

			_chromeView.setControlSupported(replaySupported || pauseSupported || skipSupported || scrubSupported);
		} else {
			_chromeView.setRecordingSupported(_streamingService.recordingSupported());
			_chromeView.setControlSupported(_streamingService.controlSupported());
			_chromeView.setReplaySupported(_streamingService.controlSupported());
			_chromeView.setPlayPauseSupported(_streamingService.controlSupported());
			_chromeView.setSkipSupported(_streamingService.controlSupported());
			_chromeView.setScrubbingSupported(true);
		}

		// A completed recording is passed to the chrome along with the showing before the chrome
		// lays out its bottom controls.
		boolean recordingComplete = (null != _recording) && _recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;

		_chromeView.setRecordingComplete(recordingComplete);
		_chromeView.setShowing(_showing);
		_chromeView.configureBottomControlsView();
	}
	
	private void setupChrome() {
		_chromeView.setTuneablePlayer(this);
		_chromeView.initElements(_miniGuideAdapter);
		// During a drag, the time label follows the thumb. When the drag ends, a seek is issued
		// relative to the current offset. _ignorePositionUpdate holds off stream position updates
		// from drag start until the seek is sent, so the thumb is not pulled back mid-drag.
		_chromeView.setOnProgressUserChangeListener(new OnProgressUserChangeListener() {
			@Override
			public void onProgressChanged(CustomSeekBar sb, long progress, boolean fromUser) {
				if (fromUser) {
					_thumbTextInfo.setVisibility(View.VISIBLE);
					// The label is padded so it sits over the thumb. For example, thumb bounds
					// left 120 and scrubber left 40 give a left padding of 120 + 40 - 10 = 150.
					int progressPosX = sb.getCustomThumb().getBounds().left;
					int scrubberBarLeft = _chromeView.getScrubberBarLeftPosition();
					
					_thumbTextInfo.setPadding(progressPosX + scrubberBarLeft - TIME_TEXT_INFO_OFFSET, 0, 0, 0);
					
					String sMin = TimeExtensions.getTime(progress);
					if (_progressText != null) {
						_progressText.setText(sMin);
					}

				}
			}

			@Override
			public void onStopProgressUpdate(long offset) {
				if (LogManager.isDebug()) {
					Log.d(TAG, "PF.onStopProgressupdate => " + offset);
				}

				startControlsTimer();
				operationInProgress(false, false, false);
				checkStreamingStatusAndUpdateButtons();

				// The drag reports a relative offset. With the current offset 5000 and a drag of
				// -8000, the target is -3000, which is clamped to 0 before seekToOffset.
				long position = _streamingService.getCurrentOffset() + offset;

				if (position < 0) {
					position = 0;
				}

				_streamingService.seekToOffset(position);
				_ignorePositionUpdate = false;
				_thumbTextInfo.setVisibility(View.GONE);
			}

			@Override
			public void onStartProgressUpdate() {
				cancelControlsTimer();
				_ignorePositionUpdate = true;
			}
		});
       
		_chromeView.setOnBottomBarClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resetControlsTimer();
			}
		});
		
		// Slide in listener
		_chromeView.setOnMiniguideViewStatus(new OnChangeViewStatus() {
			@Override
			public void setIsVisible(boolean isVisible) {
				// While the miniguide is open the controls never auto-hide. Closing it re-arms the
				// controls timer and drops the first-run miniguide timer, so that timer cannot
				// close the miniguide later.
				_isShowingSliderHorizontalViews = isVisible;
				if (isVisible) {
					cancelControlsTimer();
				} else {
					startControlsTimer();
					cancelTimerMiniGuide();
				}
			}

		});

		configureScrubberBar();

		// The record control is shown only when the service supports recording, the showing has a
		// recordable station and the recording is not already complete. A null _showing leaves the
		// control as it is.
		boolean recordingComplete = (null != _recording) && _recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
		if (null != _showing) {
			IStationBase station = _showing.getStation();

			if ((null != _streamingService) && _streamingService.recordingSupported() && (null != station) && station.isRecordable() && !recordingComplete) {
				_chromeView.showRecControl();
			} else {
				_chromeView.hideRecControl();
			}
		}

		_chromeView.setOnReplayButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Replay and skip only post a message to the seek thread, which applies the
				// configured step (15000 or 30000 ms by default) and calls back onSeekChanged.
				// Position updates are ignored until that seek is issued.
				_seekHandlerThread.getHandler().sendMessage(SeekHandlerThread.createDecrementMessage());
				_ignorePositionUpdate = true;
				resetControlsTimer();
			}
		});

		_chromeView.setOnSkipButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_seekHandlerThread.getHandler().sendMessage(SeekHandlerThread.createIncrementMessage());
				_ignorePositionUpdate = true;
				resetControlsTimer();
			}
		});

		_chromeView.setOnPlayPauseButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (_streamingService != null) {
					if (_streamingService.isPlaying()) {
						// The pause offset is kept for the later resume. For a VOD rental that is
						// not a preview, it is also stored as the rental bookmark, truncated to
						// int.
						_pausedContentOffset = _streamingService.getCurrentOffset();
						_streamingService.pauseStreamAtOffset(_pausedContentOffset);
						_isPaused = true;

						if (isVODAndNotPreview()) {
							IVODRental vodObject = (IVODRental) _showing;
							VODManager.getInstance().bookmarkVodRental(vodObject, (int) _pausedContentOffset);
						}

						_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PAUSE);
						cancelControlsTimer();
					} else {
						_streamingService.resumeStreamAtOffset(_pausedContentOffset);
						_isPaused = false;

						_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
						resetControlsTimer();
					}
				}

			}
		});

		_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);


		setRecButtonStatus(isRecordingInProgress(_showing));

		_chromeView.setOnRecButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_recording = DVRManager.getInstance().recordingForShowing(_showing);
				if (_recording == null || _recording.getShowingStatus() != IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
					// Recording starts only when there is no recording or the existing one is not
					// in progress. The button stays disabled until setRecButtonStatus runs again,
					// for example on a dvr_update broadcast, because that method re-enables it.
					_dvr.recordShow(_showing, true, null);

					setRecButtonStatus(true);
					_chromeView.disableRecButton();
				}

			}
		});

		_chromeView.setOnTopbarClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				resetControlsTimer();
			}
		});

		// Back button event listener

		_chromeView.setOnBackButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getActivity().finish();
			}
		});

		// Options button event listener

		_chromeView.setOnOptionButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (LogManager.isDebug()) {
					Log.d(TAG, "onClick btnOptions");
				}
				// The top bar height is passed along so the options overlay can be placed relative
				// to the chrome.
				int hAc = _chromeView.getTopbarHeight();


				ArrayList<Language> languages = new ArrayList<Language>();

				if (null != _streamingService) {
					languages.addAll(_streamingService.getAvailableLanguages());
				}

				if (LogManager.isDebug()) {
					for (int i = 0; i < languages.size(); i++) {
						Language language = (Language) languages.get(i);
						Log.d(TAG, "Language " + i + ": " + language.getDisplayName());
					}
				}

				// The saved language comes from preferences unless it is empty. Otherwise the
				// stream's current language is converted to its ISO3 code. onDestroy writes an
				// empty string under this key, so a choice lasts only for one player session.
				String savedLanguage = NOT_SELECTED_LANGUAGE;
				// If not exists in preferences get from streaming service
				if (_prefs != null && _prefs.contains(SELECTED_LANGUAGE_INDEX) && !NOT_SELECTED_LANGUAGE.equals(_prefs.getString(SELECTED_LANGUAGE_INDEX, NOT_SELECTED_LANGUAGE))) {
					savedLanguage = _prefs.getString(SELECTED_LANGUAGE_INDEX, NOT_SELECTED_LANGUAGE);
				}
				if (NOT_SELECTED_LANGUAGE.equals(savedLanguage)) {
					if (null != _streamingService) {
						String streamLanguage = _streamingService.getStreamLanguage();
						savedLanguage = new Language(null, streamLanguage).getIso3Language();
					}
				}

				if (LogManager.isDebug()) {
					Log.d(TAG, "onClick btnOptions getting closed captions");
				}

				// Closed Caption
				ArrayList<String> closedCaptions = new ArrayList<String>();
				if (null != _streamingService) {
					closedCaptions.addAll(_streamingService.getAvailableClosedCaptions());
				}

				if (LogManager.isDebug()) {
					Log.d(TAG, "onClick btnOptions CC size=" + closedCaptions.size());
					for (int i = 0; i < closedCaptions.size(); i++) {
						Log.d(TAG, "onClick ClosedCaption " + i + ": " + (String) closedCaptions.get(i));
					}
				}

				// The saved caption index wins unless it is the 999 sentinel. Otherwise the
				// stream's caption is looked up in the list. With captions [CC1, CC3], a stream
				// caption CC3 gives index 1, while CC2 gives -1, which becomes 999.
				int savedClosedCaptionIndex = NOT_SELECTED_CC_LANGUAGE;
				if (_prefs != null && _prefs.contains(SELECTED_CC_AND_SUBTITLE_INDEX) && _prefs.getInt(SELECTED_CC_AND_SUBTITLE_INDEX, NOT_SELECTED_CC_LANGUAGE) != NOT_SELECTED_CC_LANGUAGE) {
					savedClosedCaptionIndex = _prefs.getInt(SELECTED_CC_AND_SUBTITLE_INDEX, NOT_SELECTED_CC_LANGUAGE);
				}
				if (savedClosedCaptionIndex == NOT_SELECTED_CC_LANGUAGE) {
					if (null != _streamingService) {
						String streamCloseCaption = _streamingService.getStreamClosedCaption();
						savedClosedCaptionIndex = closedCaptions.indexOf(streamCloseCaption);
						if (savedClosedCaptionIndex < 0) {
							savedClosedCaptionIndex = NOT_SELECTED_CC_LANGUAGE;
						}
					}
				}

				// The overlay gets the current filter flags and whether the miniguide applies. The
				// controls timer is cancelled so the chrome stays up while the overlay is open;
				// onCloseDialog restarts it.
				PlayerOptionsOverlay playerOptionsFragment = PlayerOptionsOverlay.newInstance(hAc, languages, savedLanguage, closedCaptions, savedClosedCaptionIndex, PlayerFragment.this, _showOnlyHD, _showOnlyStreaming, _showOnlyFavs, isMiniGuideSupportedForShowing());
				playerOptionsFragment.setTargetFragment(PlayerFragment.this, 0);
				addOptionsFragment(playerOptionsFragment);
				cancelControlsTimer();

			}
		});

		_chromeView.updateColorOptionGear(isFilterApplied());

		setupVolume();
		configureBottomControlsView();



	}


	/**
	 * The scrubber and control buttons are shown only when a service exists and reports
	 * controlSupported. tuneToChannel calls this again after switching content.
	 */
	private void configureScrubberBar() {

		if((null != _streamingService) && _streamingService.controlSupported()){
			_chromeView.showControls();
		}else{
			
			_chromeView.hideControls();
		}
	}


	/**
	 * Binds volume both ways: hardware volume changes move the chrome's volume bar, and dragging
	 * the bar sets the level through VolumeService. The bar starts at the current and maximum
	 * volume.
	 */
	private void setupVolume() {
		if (null != _volumeService) {
			if (_chromeView != null) {
				_volumeService.setOnVolumeChangedListener(new OnVolumeChangeListener() {
					@Override
					public void onVolumeChanged(final int step, final int max) {
						_chromeView.updateVolumeBar(step, max);
					}
				});

			}
		}

		_chromeView.updateVolumeBar(_volumeService.getCurrentVolume(), _volumeService.getMaxVolume());
		_chromeView.setOnVolumeBarChangeListener(new OnVolumeBarChangeListener() {
			@Override
			public void VolumeChanged(int position) {
				_volumeService.setVolumeLevel(position);
				super.VolumeChanged(position);
			}
		});
	}

	/**
	 * Shifts the history one slot, dropping the oldest. For example, [900, 500, 0, 0] with a new
	 * tap at 1200 becomes [1200, 900, 500, 0].
	 */
	protected void addTouchDown(long elapsedRealtime) {
		_pressTimeMs[3] = _pressTimeMs[2];
		_pressTimeMs[2] = _pressTimeMs[1];
		_pressTimeMs[1] = _pressTimeMs[0];
		_pressTimeMs[0] = elapsedRealtime;
	}

	/**
	 * For two taps it requires the last two touch-downs to be less than TRIPLE_TAP_MIN_TIME_MS
	 * apart and the touch-down before them to be more than that earlier; for three taps, the last
	 * three span under the window and the fourth-newest is more than that earlier. Any other count
	 * returns false, because the defaults fail the check.
	 */
	protected boolean isTouchDownCount(int i) {

		boolean result = true;

		long blackToMiddle = Long.MAX_VALUE;
		long middleToWhite = 0;

		// Example for two taps, times 5000, 7000, 7400: the latest gap is 7400 - 7000 = 400, under
		// 1000, and the earlier gap is 7000 - 5000 = 2000, over 1000, so the result is true.
		if (i == 2) {
			middleToWhite = _pressTimeMs[1] - _pressTimeMs[2];
			blackToMiddle = _pressTimeMs[0] - _pressTimeMs[1];
		} else if (i == 3) {
			middleToWhite = _pressTimeMs[2] - _pressTimeMs[3];
			blackToMiddle = _pressTimeMs[0] - _pressTimeMs[2];
		}

		if ((blackToMiddle >= TRIPLE_TAP_MIN_TIME_MS) || (middleToWhite <= TRIPLE_TAP_MIN_TIME_MS)) {
			result = false;
		}
		return result;
	}

	/**
	 * Builds the layout and wires the chrome through findAllViews. It lets the service draw into
	 * fragment_container and fills the top bar and record button for the showing chosen in
	 * onCreate. Streaming itself starts later, in onStart.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.player_container_layout, container, false);
		findAllViews(rootView);

		_inflater = inflater;

		_playerView = (FrameLayout) rootView.findViewById(R.id.fragment_container);

		// The service builds its player view inside _playerView. setShowing later tears that view
		// down and rebuilds it in the same container when the service changes.
		if (null != _streamingService) {
			_streamingService.createView(_inflater, _playerView);
		}

		_playerMediaContainer = rootView.findViewById(R.id.container_media_player);
		_playerMediaContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A tap on the video toggles the chrome, except during an EAS forced tune, when
				// the chrome stays as it is.
				if (!_isGoingOnFTCevent) {
					if (_isShowingComponents) {
						disappearComponents();
						cancelControlsTimer();
					} else {
						appearComponents();
					}
				}

			}
		});

		if (_bottomBarVisible) {
			manageUITypeShowing();
		}

		updateDataTopBar();

		// A recording opened from the intent is already set. For live showings, an existing DVR
		// recording is looked up so the record button reflects it; VOD never has one.
		if ((_recording == null) && (_currentType != IStreamingService.VideoContentType.VOD)) {
			_recording = _dvr.recordingForShowing(_showing);
		}

		configureRecordButton();
		checkIfItIsfirstTimePlayer();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// Results arrive through loadStepData and loadFinalData, which post to the UI thread and
		// only run while an activity is attached.
		loadMiniGuideData();
	}

	/**
	 * Starts playback of _showing. It refreshes the top bar, remembers the channel and id for
	 * retunes and, for VOD, restarts the tracking clock. A rental that is not a preview may wait
	 * for a bookmark refresh, and _bookmarkReceiver finishes the start.
	 */
	private void startStreaming() {
		Log.d(TAG, "start streaming");
		_streamStopped = false;

		updateDataTopBar();

		Bundle bundle = getStreamingParams();

		// Kept for reTuneChannel and the retry alert. Content without a station, such as VOD,
		// leaves the last channel unchanged.
		if (null != _showing.getStation()) {
			_lastMajorChannelNumber = _showing.getStation().getMajorChannelNumber();
		}
		_lastShowingId = _showing.getIdentity();

		if (_showing instanceof VODShowing) {
			_startTime = new GregorianCalendar();
		}

		if (isVODAndNotPreview()) {
			VODShowing vodShowing = (VODShowing) _showing;

			// When updateRentalBookmark returns true the start is deferred to the
			// vod_bookmark_update broadcast. Otherwise streaming begins at once from the known
			// rental position.
			if (vodShowing.updateRentalBookmark()) {
				_waitingForBookmark = true;
			} else {
				if (null != _streamingService) {
					_streamingService.startStreamingAtOffset(getActivity(), bundle, getStreamingOffset());
				}

			}

		} else {
			if (null != _streamingService) {
				_streamingService.startStreamingAtOffset(getActivity(), bundle, getStreamingOffset());
			}
		}

	}

	/**
	 * VOD previews are excluded from bookmarking and rental tracking. Other content is never a VOD
	 * rental here.
	 */
	private boolean isVODAndNotPreview() {
		return (_showing instanceof VODShowing) && (((VODShowing) _showing).getResource().getType() != IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW);
	}

	/**
	 * Every start bundle carries the content type, identity, preferred language (falling back to
	 * Language's default ISO3 code), the major channel when there is a station, and a start and
	 * end position. VOD uses 0 and the run time times 1000, so a run time of 5400 gives 5400000.
	 * Other content uses the showing's time interval.
	 */
	private Bundle getStreamingParams() {

		String preferredLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", Language.getDefaultISO3Language());
		Bundle bundle = new Bundle();

		bundle.putString("id_content_type", _currentType.name());
		bundle.putString("id_stremeable_object", _showing.getIdentity());
		if (null != _showing.getStation())
			bundle.putString("id_station_major_channel", String.valueOf(_showing.getStation().getMajorChannelNumber()));
		bundle.putString("id_preferred_language", preferredLanguage);

		if (_showing instanceof VODShowing) {
			VODShowing vodObject = (VODShowing) _showing;
			bundle.putLong("key_ss_start_position", 0);
			bundle.putLong("key_ss_end_position", 1000 * vodObject.getRunTimeInt());
			bundle.putSerializable("id_resource_id", vodObject.getResource().getIdentity());
		} else {
			bundle.putLong("key_ss_start_position", _showing.getStartTimeInterval());
			bundle.putLong("key_ss_end_position", _showing.getEndTimeInterval());
		}

		return bundle;

	}

	/**
	 * Only VOD assets resume from their rental position; everything else starts at 0.
	 */
	private int getStreamingOffset() {
		int streamingOffset = 0;

		if (_showing instanceof IVODAsset) {
			IVODAsset vodObject = (IVODAsset) _showing;
			streamingOffset = vodObject.getRentalPosition();
		}

		return streamingOffset;
	}

	/**
	 * Runs on the thread pool rather than the default serial executor, so the load does not wait
	 * behind other AsyncTasks. onStop cancels it if it has not finished.
	 */
	private void loadMiniGuideData() {

		if (_loader != null) {
			_loader.cancel(true);
		}

		_loader = new TaskLoaderMiniGuide();
		_loader.setObserver(this);
		Void params = null;
		_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Both InProgress and Scheduling count as recording, so the button shows the record-on image
	 * as soon as a recording is requested.
	 */
	private Boolean isRecordingInProgress(IShowingBase showing) {
		Pair<IDVRRecording.DVRShowingStatus, IDVRShowRecording> statusRecording = DVRManager.getInstance().statusForShowing(_showing);
		IDVRRecording.DVRShowingStatus _status = statusRecording.first;

		if (_status == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress || _status == IDVRRecording.DVRShowingStatus.DVRShowingStatusScheduling) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Whichever image it sets, it re-enables the button, which ends the disabled state set by the
	 * record click.
	 */
	public void setRecButtonStatus(boolean recording) {

		if (recording == true) {
			_chromeView.setRecButtonImageResource(R.drawable.player_btn_record_on);
		} else {
			_chromeView.setRecButtonImageResource(R.drawable.player_btn_record_off);
		}

		_chromeView.enableRecButton();
	}

	/**
	 * Show all controllers components
	 */
	private void appearComponents() {

		// Controllers timer
		if(!_isShowingSliderHorizontalViews) {
			// The timer is not armed while the miniguide is open. setIsVisible cancels it then and
			// re-arms it when the miniguide closes.
			startControlsTimer();
		}

		// Show all components
		Animation aniFade = new AlphaAnimation(0.0f, 1.0f);
		// A 1000 ms fade-in that starts fast and slows down, shared by every bar. The bottom bar
		// and miniguide slider join it only when the bottom bar is enabled, and the slider only
		// for content that supports the miniguide.
		aniFade.setInterpolator(new DecelerateInterpolator());
		aniFade.setDuration(1000);

		_chromeView.topbarStartAnimation(aniFade);
		_chromeView.bitrateBarStartAnimation(aniFade);

		if (_bottomBarVisible) {
			_chromeView.bottombarStartAnimation(aniFade);
			if(isMiniGuideSupportedForShowing()) {
				_chromeView.sliderStartAnimation(aniFade);
			}
		}

		_isShowingComponents = true;
	}

	/**
	 * True unless the showing is a VOD showing or a DVR root, so live guide showings get the
	 * miniguide. A null showing also gives true.
	 */
	private boolean isMiniGuideSupportedForShowing() {
		return !((_showing instanceof VODShowing) || (_showing instanceof IDVRRoot));
	}

	/**
	 * Only a running timer is restarted. A timer cancelled by a drag, a pause or an open overlay
	 * stays cancelled until startControlsTimer is called.
	 */
	private void resetControlsTimer() {
		if (_controlsTimer != null && !_controlsTimer.isCancelled()) {
			_controlsTimer.reset();
			if (LogManager.isDebug()) {
				Log.d(TAG, "resetControlsTimer");
			}
		}
	}

	private void startControlsTimer() {
		if (_controlsTimer != null) {
			_controlsTimer.start(SLEEP_TIMER);
			if (LogManager.isDebug()) {
				Log.d(TAG, "startControlsTimer");
			}
		}
	}

	/**
	 * Arms the EAS timer in the same millisecond scale as SLEEP_TIMER. Callers multiply the event
	 * duration by 1000, so a duration of 30 gives 30000.
	 */
	private void startEasTimer(int duration) {
		if (_timerEAS != null) {
			_timerEAS.start(duration);
			if (LogManager.isDebug()) {
				Log.d(TAG, "startEasTimer");
			}
		}
	}

	private void startTimerMiniGuide() {

		if (_timerFirstTimeMiniguide != null) {
			_timerFirstTimeMiniguide.start(SLEEP_TIMER_MINIGUIDE);
			Log.d(TAG, "start timer miniguide");

		}

	}

	/**
	 * Cancelling a timer that is already cancelled is skipped, so the debug log line shows only
	 * real cancellations.
	 */
	private void cancelControlsTimer() {
		if (_controlsTimer != null) {
			if (!_controlsTimer.isCancelled()) {
				_controlsTimer.cancel();
				if (LogManager.isDebug()) {
					Log.d(TAG, "cancelControlsTimer");
				}
			}
		}
	}

	private void cancelEasTimer() {
		if (_timerEAS != null) {
			if (!_timerEAS.isCancelled()) {
				_timerEAS.cancel();
				if (LogManager.isDebug()) {
					Log.d(TAG, "cancelEasTimer");
				}
			}
		}
	}

	private void cancelTimerMiniGuide() {
		if (_timerFirstTimeMiniguide != null) {

			if (!_timerFirstTimeMiniguide.isCancelled()) {
				_timerFirstTimeMiniguide.cancel();
				Log.d(TAG, "cancel timer miniguide");
			}
		}
	}

	/**
	 * Hide all controllers components
	 */
	private void disappearComponents() {

		// Hide all components
		Animation aniFade = new AlphaAnimation(1.0f, 0.0f);
		// A 900 ms fade-out that speeds up towards the end. Afterwards _isShowingComponents is
		// false, so the next tap on the video brings the chrome back.
		aniFade.setInterpolator(new AccelerateInterpolator());
		aniFade.setDuration(900);

		_chromeView.topbarStartOutAnimation(aniFade);
		_chromeView.bitrateBarStartOutAnimation(aniFade);

		if (_bottomBarVisible) {
			_chromeView.bottombarStartOutAnimation(aniFade);
			_chromeView.sliderStartOutAnimation(aniFade);
		}

		_isShowingComponents = false;
	}

	/**
	 * The episode title, when present, is split from the main title. For example, "News" with
	 * episode "Evening" shows "News : " and "Evening", while a null episode shows "News" and an
	 * empty episode line. The channel number is kept in _currentNumberChannel so the miniguide can
	 * mark the current channel.
	 */
	private void updateDataTopBar() {

		String textEpisodeTitle = _showing.getSortableEpisodeTitle();

		if (null == textEpisodeTitle) {
			_chromeView.setTitle(_showing.getTitle());
			_chromeView.setTitleEpisode("");
		} else {
			_chromeView.setTitle(_showing.getTitle() + " : ");
			_chromeView.setTitleEpisode(textEpisodeTitle);

		}

		IStationBase station;

		station = _showing.getStation();

		if (null != station) {
			Bitmap bitmap = station.getStationLogo();

			if (null != bitmap) {
				_chromeView.setImageChannel(station.getStationLogo());
			}

			_currentNumberChannel = station.getMajorChannelNumber();
			_chromeView.setNumChannel(String.valueOf(_currentNumberChannel));
		}

		resetControlsTimer();

	}

	/**
	 * Tells the miniguide which channel is now playing so it can redraw its rows.
	 */
	private void updateMinibar() {
		_miniGuideAdapter.setNumberCurrentChannel(_currentNumberChannel);
		_miniGuideAdapter.notifyDataSetChanged();

	}

	/**
	 * Clearing the static service makes the next player instance's setShowing fetch a new one.
	 * Writing an empty language ends the language choice made in this session.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		_streamingService = null;
		if(_prefs!=null){
			_prefs.putString(SELECTED_LANGUAGE_INDEX,"");
		}
		_volumeService = null;
		_audioService = null;
		_pcReceiver = null;
		_conflictReceiver = null;
		_dvrUpdateReceiver = null;
		_bookmarkReceiver = null;
		_onNetworkChangeReceiver = null;

	}

	
	/**
	 * Phones stay in sensor landscape. Tablets instead pass the new configuration to the service
	 * and redraw the miniguide. Both reposition the EAS message for the new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");

		if (MoxiDefaults.defaults().isPhone()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			if (null != _streamingService){
				_streamingService.configurationChanged(newConfig);
			}
			_miniGuideAdapter.notifyDataSetChanged();
		}

		_chromeView.updateEASMessagePosition();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The scrubber's maximum is taken from the service's duration, which stays 0 if no service
	 * exists.
	 */
	private void handleStreamStarted() {

		int duration = 0;

		if (null != _streamingService){
			duration = _streamingService.getDuration();
		}

		_chromeView.setProgressMax(duration);

		_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
	}

	/**
	 * Runs on the UI thread. Besides updating the play/pause state, it handles a recording that
	 * played to its end by asking whether to keep or delete it.
	 */
	private void handleStreamStopped() {
		Log.d(TAG, "handleStreamStopped");



		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (_showing instanceof IVODRental) {
					}

					_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PAUSE);

					// Asking question about keep or delete recording
					if ((_currentType == IStreamingService.VideoContentType.RECORDING) && (null != _streamingService) && _streamingService.isAtTheEnd() && !_displayingKeepDeleteMessage) {
						// The flag is never cleared, so the prompt appears at most once for each
						// player instance.
						_displayingKeepDeleteMessage = true;

						MoxiSharedPreferences.OnAlertButtonListener confirmationListener = new MoxiSharedPreferences.OnAlertButtonListener() {
							@Override
							public void onClick(int alertId, int buttonId) {
								// The positive button deletes the current recording through the
								// DVR manager. Any button then closes the player.
								if (buttonId == DialogInterface.BUTTON_POSITIVE) {
									// Deleting recording
									if (_dvr != null) {
										_dvr.deleteRecording(_recording);
									}
								}
								if (null != getActivity()) {
									getActivity().finish();
								}

							}
						};

						MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_player_keep_delete_message", confirmationListener);

					}
				}
			});
		}

	}

	/**
	 * True when x and y differ by less than acc. For example, 1000 and 1400 with acc 500 gives
	 * true, and with acc 400 gives false.
	 */
	private boolean isTimeIntervalEquals(long x, long y, long acc) {
		return (Math.abs(x - y) < acc);
	}

	private boolean isTimeIntervalZero(long x) {
		return (Math.abs(x) == 0);
	}

	/**
	 * Updates the scrubber from a position report. Reports are dropped while a drag or seek is
	 * pending or a tune is loading. Live playback that leaves the current showing's time window
	 * moves on to the showing at the new position, and the bitrate indicator is refreshed on every
	 * accepted report.
	 */
	private void handleStreamPositionUpdated(final long streamPosition, final long streamStart, final long streamEnd) {

		if (!_ignorePositionUpdate && !_disableScrubberUpdate) {
			if (LogManager.isDebug()) {
				Log.d(TAG, "onStreamPositionUpdated");
			}

			if (null != getActivity()) {
				getActivity().runOnUiThread(new Runnable() {

					public void run() {
						// Check if the streaming is at edges of the showing's duration
						if (_live && (_streamingService != null)
								&& ((_showing != null) && (_showing.getEndDate() != null) && (streamPosition > _showing.getEndDate().getTimeInMillis()) ||
								(streamPosition < _showing.getStartDate().getTimeInMillis()))) {
							if (LogManager.isDebug()) {
								Log.d(TAG, String.format("Updating showing triggered by Now vs startDate & endDate. %s > %s < %s", _showing.getStartDate().getTimeInMillis(), streamPosition, _showing.getEndDate().getTimeInMillis()));
							}
							// The service resolves the showing at the new position and _showing
							// follows it. Parental controls and the top bar are then checked for
							// the new showing.
							_streamingService.updateShowing(streamPosition);
							_showing = _streamingService.getCurrentShowing();

							checkParentalControlShowing();

							updateDataTopBar();
						}

						long startInterval = _showing.getStartTimeInterval();
						long endInterval = _showing.getEndTimeInterval();

						// Recording padding widens the window. A start offset of -2 moves the
						// start by -2 * 60 * 1000 = -120000 ms, and a stop offset of 5 moves the
						// end by 300000 ms. Only a negative start offset and a positive stop
						// offset are applied.
						if (!_live && (_showing instanceof DVRRecording)) {
							DVRRecording recording = (DVRRecording) _showing;
							if ((recording.getOptions() != null) && (recording.getOptions().getStartOffset() != null) && (recording.getOptions().getStartOffset().getValue() < 0)) {
								startInterval += recording.getOptions().getStartOffset().getValue() * 60 * 1000;
							}
							if ((recording.getOptions() != null) && (recording.getOptions().getStopOffset() != null) && (recording.getOptions().getStopOffset().getValue() > 0)) {
								endInterval += recording.getOptions().getStopOffset().getValue() * 60 * 1000;
							}
						}
						// VOD positions count from zero, so the window is 0 to the run time times
						// 1000, for example 0 to 5400000 for a run time of 5400.
						if (!_live && (_showing instanceof VODShowing)) {
							VODShowing vodShowing = (VODShowing) _showing;
							startInterval = 0;
							endInterval = vodShowing.getRunTimeInt() * 1000;
						}
						if (LogManager.isDebug()) {
							Log.d(TAG, "Showing->" + _showing.getTitle() + " showingStart=" + startInterval + " (" + TimeExtensions.getTime(startInterval) + ") showingEnd=" + endInterval + " (" + TimeExtensions.getTime(endInterval) + ") streamStart=" + streamStart + " (" + TimeExtensions.getTime(streamStart) + ") streamPosition=" + streamPosition + "(" + TimeExtensions.getTime(streamPosition) + ") streamEnd=" + streamEnd + " (" + TimeExtensions.getTime(streamEnd) + ") _chromeView.getScrubberFillStart()=" + _chromeView.getScrubberFillStart() + " _chromeView.getScrubberPosition()=" + _chromeView.getScrubberPosition());
							Log.d(TAG, "!isTimeIntervalZero(streamStart)=" + !isTimeIntervalZero(streamStart) + " !isTimeIntervalZero(streamEnd)=" + !isTimeIntervalZero(streamEnd) + " !isTimeIntervalZero(showingStart)=" + !isTimeIntervalZero(startInterval) + " !isTimeIntervalZero(showingEnd)=" + !isTimeIntervalZero(endInterval) + " !isTimeIntervalEquals(showingStart, showingEnd, 0)" + !isTimeIntervalEquals(startInterval, endInterval, 0) + " streamPosition >= streamStart ? " + (streamPosition >= streamStart) + " streamPosition <= streamEnd ? " + (streamPosition <= streamEnd) + " streamPosition >= showingStart ? " + (streamPosition >= startInterval) + " streamPosition <= showingEnd ? " + (streamPosition <= endInterval));

						}

						// A VOD stream reports a zero stream start. A position of 60000 within a
						// stream ending at 5400000 updates the bar.
						if ((_showing != null) && (_showing instanceof VODShowing) && (isTimeIntervalZero(streamStart)) && !isTimeIntervalZero(streamEnd) && streamPosition >= streamStart && streamPosition <= streamEnd) {
							_chromeView.setProgressPosition(startInterval, endInterval, streamPosition, streamStart, streamEnd);

						} else if ((_showing != null)
								&& !isTimeIntervalZero(streamStart)
								&& !isTimeIntervalZero(streamEnd)
								&& !isTimeIntervalZero(startInterval)
								&& !isTimeIntervalZero(endInterval)
								&& !isTimeIntervalEquals(startInterval, endInterval, 0)
								&& (streamPosition >= streamStart)
								&& (streamPosition <= streamEnd)
								&& (streamPosition <= endInterval)
								)

						{
							// Other content needs non-zero stream and showing bounds, and a
							// position inside the stream window that does not pass the showing's
							// end. A report outside these leaves the bar where it was.
							_chromeView.setProgressPosition(startInterval, endInterval, streamPosition, streamStart, streamEnd);

						}

						if (null != _streamingService) {
							_chromeView.setBitrateStrength(_streamingService.streamingQuality());
						}

					}
				});

			}

		}

	}

	/**
	 * Applies parental controls to a showing reached by rolling over. It acts only while the
	 * controls are on. A locked showing pauses playback and asks for the PIN; an unlocked showing
	 * on a blocked station stops and closes the player.
	 */
	private void checkParentalControlShowing() {
		if (LogManager.isDebug()) {
			Log.d(TAG, "checkParentalControlShowing");
		}

		ParentalControls.EPCLockType lockType = _showing.getLockType();
		IStationBase station = getUpdatedStation();
		if ((ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON)) {
			if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
				boolean wasPlaying = (_streamingService != null && _streamingService.isPlaying());
				if (wasPlaying) {
					_pausedContentOffset = _streamingService.getCurrentOffset();
					_streamingService.pauseStreamAtOffset(_pausedContentOffset);
					_isPaused = true;

					if (isVODAndNotPreview()) {
						IVODRental vodObject = (IVODRental) _showing;
						VODManager.getInstance().bookmarkVodRental(vodObject, (int) _pausedContentOffset);
					}

				}
				cancelControlsTimer();

				// A wrong PIN stops streaming and closes the player. A correct PIN plays again
				// from the start if the stream had reached its end, otherwise it resumes at the
				// saved pause offset, and then re-arms the controls timer.
				ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
					@Override
					public void onPINEntryResult(boolean pinCorrect) {
						if (!pinCorrect) {
							stopStreaming();
							getActivity().finish();
						} else {
							if (_streamingService.isAtTheEnd()) {
								_streamingService.playAgain();
							} else {

								_streamingService.resumeStreamAtOffset(_pausedContentOffset);
								resetControlsTimer();
							}

							startControlsTimer();
						}
					}
				});
			} else {
				if (station != null && station.isBlocked()) {
					stopStreaming();
					getActivity().finish();
				}
			}
		}

	}

	/**
	 * Swipe-up hand-off. A live showing is sent to the active IMoxi when a watch command can be
	 * sent. If that IMoxi is local and the remote is supported, the remote tab is opened and this
	 * player is stopped and closed.
	 */
	private void handlePlayOnActiveMoxi() {
		IMoxi moxi = Moxi.activeMoxi();
		if (null != moxi) {
			IWatchCommand watchCommand = new WatchCommand(moxi);
			if (watchCommand.canSendWatchPlay()) {

				if (_live) {
					watchCommand.watch(_showing);
				}

				if (moxi.isLocal() && MoxiSharedPreferences.getInstance().getBoolean("mobile_remote_supported", false)) {

					MoxiSharedPreferences.getInstance().putInt("current_remote_tab", RemoteTab.RemoteType.REMOTE.ordinal());
					Intent intent = new Intent(getActivity(), RemoteActivity.class);
					startActivity(intent);

					stopStreaming();
					getActivity().finish();
				}
			} else {
				Log.d(TAG, String.format("Not playing on Moxi, the active Moxi (%s) is not local", moxi.getNickname()));
			}

		}

	}

	/**
	 * Sends the showing (for SHOWING content) or the recording (for anything else) to the picked
	 * IMoxi. It then stops and closes the player, which happens only when the remote preference is
	 * on; that preference defaults to true here.
	 */
	private void watchOnMoxi(IMoxi moxi) {
		boolean canSendWatch = new WatchCommand(moxi).canSendWatchPlay();
		if (moxi.isLocal() || canSendWatch) {

			boolean tabVisible = MoxiSharedPreferences.getInstance().getBoolean("mobile_remote_supported", true);
			if (tabVisible) {
				if (_currentType == IStreamingService.VideoContentType.SHOWING) {
					new WatchCommand(moxi).watch(_showing);
				} else {
					new WatchCommand(moxi).watch(_recording);
				}
				stopStreaming();
				getActivity().finish();
			}
		}

	}

	/**
	 * Stops the stream and reports the watch period. If no error occurred, the service first
	 * receives a "no error" stop status with its DRM type. Non-preview VOD rentals are tracked
	 * from _startTime and _startBookmark to the current offset. Live and recorded content go
	 * through linear tracking as a success, and VOD previews are tracked by neither branch.
	 */
	private void stopStreaming() {
		_streamStopped = true;
		String trackingError  = "";
		Calendar endTime = new GregorianCalendar();
		String drmType = "";
		if (null != _streamingService){
			drmType = _streamingService.getDrmType();
		}
		if (null != _streamingService && !_streamErrorOccur) {
			trackingError = "no error";
			_streamingService.sendStopStreamingWithStatus(trackingError, _streamingService.getDrmType());
		}
		if (null != _streamingService) {
			_streamingService.stopStreaming();
		}

		if ((null != _streamingService) && isVODAndNotPreview()) {
			VODManager.getInstance().trackActivityForRental((IVODAsset) _showing, _startTime, endTime, _startBookmark, _streamingService.getCurrentOffset());
		} else if (_currentType == IStreamingService.VideoContentType.RECORDING || _currentType == IStreamingService.VideoContentType.SHOWING) {
			IStreamingService.LinearDataResponseCode streamingResponseCode = IStreamingService.LinearDataResponseCode.STREAM_SUCCESS;
			HelperLinearData.trackActivityForLinear(_startTime, endTime, _showing.getStation().getTmsidString(), streamingResponseCode, getPlatform(), drmType, getStreamType());
		}

	}

	/**
	 * Resumes only a paused stream, at the service's current offset, and restores the play state
	 * and the controls timer. The tune paths call it before starting a new stream.
	 */
	private void resumeFromPause() {

		if ((_isPaused) && (null != _streamingService)) {
			Log.d(TAG, "resumeFromPause");

			_streamingService.resumeStreamAtOffset(_streamingService.getCurrentOffset());
			_isPaused = false;

			_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
			resetControlsTimer();
		}

	}

	/**
	 * Starts streaming first, then attaches the fragment for status callbacks. It then fills the
	 * debug lists with the events and info the service has gathered so far.
	 */
	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();

		startStreaming();

		if (null != _streamingService)
			_streamingService.attach(this);

		if (null != _debugEventAdapter)
			_debugEventAdapter.addAll(_streamingService.getDebugEvents());

		if (null != _debugInfoAdapter)
			_debugInfoAdapter.addAll(_streamingService.getDebugInfo());

	}

	/**
	 * Every receiver registered here is unregistered in onPause. Audio focus is requested so
	 * onAudioFocusChange can end playback on a permanent loss.
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

		BaseApplication.registerNotificationReceiver(_conflictReceiver, new IntentFilter("dvr_conflict"));
		BaseApplication.registerNotificationReceiver(_bookmarkReceiver, new IntentFilter("vod_bookmark_update"));
		BaseApplication.registerNotificationReceiver(_onNetworkChangeReceiver, _onNetworkChangeReceiver.getFilter());
		BaseApplication.registerNotificationReceiver(_dvrUpdateReceiver, new IntentFilter("dvr_update"));

		BaseApplication.registerNotificationReceiver(_pcReceiver, new IntentFilter("parental_controls_status"));

		if (null != _audioService) {
			_audioService.requestFocus();
		}

		if (null != _volumeService) {
			_volumeService.register();
		}

		// Auto-resume only applies when the chrome has no play/pause button. With a button, the
		// user resumes playback.
		if ((((null != _streamingService) && !_streamingService.isPlaying()) || _isPaused) && null != _chromeView && !_chromeView.hasPlayPauseButton()) {
			Log.i(TAG, "auto-resume stream");
			_streamingService.resumeStreaming();
			_isPaused = false;
			_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
			resetControlsTimer();
		}

	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();

		if (null != _streamingService)
			_streamingService.destroyView();

		cancelControlsTimer();
		cancelEasTimer();

		// Broadcasts player_will_exit once the view is gone. Both the controls timer and the EAS
		// timer are cancelled first, so neither fires against views that no longer exist.
		BaseApplication.sendNotification(new Intent("player_will_exit"));

	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();

		Log.i(TAG, "onPause: isFinishing=" + getActivity().isFinishing());
		// When the activity is only going to the background, the stream is paused and the button
		// shows the paused state. A finishing activity is left to onStop.
		if (!getActivity().isFinishing())
			if ((((null != _streamingService) && _streamingService.isPlaying()) || !_isPaused)) {
				Log.i(TAG, "auto-pause stream");
				_streamingService.pauseStreaming();
				_isPaused = true;
				_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PAUSE);
			}

		if (null != _miniGuideAdapter) {
			_miniGuideAdapter.cancelTimer();
		}

		if (null != _audioService) {
			_audioService.abandonFocus();
		}

		if (null != _volumeService) {
			_volumeService.finalize();
		}

		if (null != _pcReceiver) {
			BaseApplication.unregisterNotificationReceiver(_pcReceiver);
		}

		if (_conflictReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_conflictReceiver);
		}

		if (_dvrUpdateReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_dvrUpdateReceiver);
		}

		if (_bookmarkReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_bookmarkReceiver);
		}
		if (_onNetworkChangeReceiver != null) {
			BaseApplication.unregisterNotificationReceiver(_onNetworkChangeReceiver);
		}

	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();

		// Playback does not continue past onStop. The stream is stopped and tracked here unless
		// that already happened, and the activity is finished below.
		if (!_streamStopped) {
			stopStreaming();
		}

		if (null != _streamingService)
			_streamingService.detach(this);

		// The miniguide load is cancelled only while it is still pending or running.
		if ((_loader != null) && (_loader.getStatus() != AsyncTask.Status.FINISHED)) {
			_loader.cancel(true);
		}

		// The time spent in the player is sent once. Zeroing the start time keeps a second onStop
		// from sending it again.
		if (_activationTime != 0) {
			UsageTracker.getSharedTracker().sendTimingWithCategory("tab", (Calendar.getInstance().getTimeInMillis() - _activationTime), USAGETRACKER_PLAYER_ID, null);
			_activationTime = 0;
		}

		cancelEasTimer();
		if (_timerEAS != null) {
			_timerEAS = null;
		}

		cancelControlsTimer();
		if (_controlsTimer != null) {
			_controlsTimer = null;
		}

		// Cancel the seek handler.
		_seekHandlerThread.setOperationListener(null);
		_seekHandlerThread.quit();

		// A player that is stopped without finishing is closed here. On phones the options overlay
		// is closed first.
		if ((null != getActivity()) && !(getActivity().isFinishing())) {
			if (MoxiDefaults.defaults().isPhone()) {
				PlayerOptionsOverlay.closeOverlay();
			}
			getActivity().finish();
		}

	}

	/**
	 * Runs when a tune is refused with tune.rec. If recordings are in progress, a conflict dialog
	 * is opened for this showing; otherwise an alert is shown and any button closes the player.
	 */
	private void handleStreamConflictOccur() {
		if (_dvr.getInProgressRecordings().size() > 0) {

			Intent intent = OverlayActivity.dialogInstance(getActivity());
			intent.putExtra("conflict_showing_id", _showing.getIdentity());
			startActivity(intent);
		} else {
			MoxiSharedPreferences.OnAlertButtonListener confirmationListener = getListenerForSingleButton();

			MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_player_conflict", confirmationListener);
		}

	}

	/**
	 * Runs when the tuner is taken away (tune.rec.stolen or tune.rem). The alert's only outcome is
	 * closing the player.
	 */
	private void handleTunerStolenConflict() {
		MoxiSharedPreferences.OnAlertButtonListener confirmationListener = new MoxiSharedPreferences.OnAlertButtonListener() {
			@Override
			public void onClick(int alertId, int buttonId) {

				if (null != getActivity()) {
					getActivity().finish();
				}
			}
		};

		MoxiSharedPreferences.displayAlertDiscardingOldOnes("alert_player_tuner_stolen_conflict", confirmationListener);
	}

	public void setReTune(boolean retune) {
		_shouldRetune = retune;
	}

	/**
	 * Both severities raise an alert. A fatal error also reports a stop status mapped by
	 * statusStopStreaming. Other severities only set _streamErrorOccur.
	 */
	public void handleStreamErrorOccur(IStreamingService.EErrorSeverity severity, String errorKey, String... args) {
		boolean stopStreaming = false;

		MoxiSharedPreferences.OnAlertButtonListener onAlertButtonListener;

		switch (severity) {
		case ERROR_SEVERITY_NON_FATAL:
			stopStreaming = true;
			break;
		case ERROR_SEVERITY_FATAL:
			stopStreaming = true;
			_streamingService.sendStopStreamingWithStatus(statusStopStreaming(errorKey), _streamingService.getDrmType());
			break;
		default:
			break;
		}

		_streamErrorOccur = true;

		// No alert is shown while the tune conflict screen is visible. Error keys with more than
		// one button get the retry listener; all others get the close listener.
		if (stopStreaming && !TuneConflictResolutionFragment.isVisible) {

			if (AlertHandler.hasMoreThanOneButton(errorKey)) {
				onAlertButtonListener = getListenerForTwoButton();
			} else {
				onAlertButtonListener = getListenerForSingleButton();
			}


			MoxiSharedPreferences.displayAlertDiscardingOldOnes(errorKey, onAlertButtonListener, args);
		}

	}

	/**
	 * Retry tunes back to the last channel and showing for live content, or restarts the current
	 * content. Any other button hides the spinner and closes the player.
	 */
	private MoxiSharedPreferences.OnAlertButtonListener getListenerForTwoButton() {
		return new MoxiSharedPreferences.OnAlertButtonListener() {
			@Override
			public void onClick(int alertId, int buttonId) {

				try {
					if (buttonId == DialogInterface.BUTTON_POSITIVE) {
						if (LogManager.isDebug()) {
							Log.d(TAG, "handleStreamError onClick tundToChannel _lastMajorChannelNumber=" + _lastMajorChannelNumber + " _lastShowingId=" + _lastShowingId);
						}
						reTuneChannel();
					} else {
						_spinner.setVisibility(View.GONE);
						getActivity().finish();
					}
				} catch (Exception e) {
				}
			}
		};
	}

	private MoxiSharedPreferences.OnAlertButtonListener getListenerForSingleButton() {
		return new MoxiSharedPreferences.OnAlertButtonListener() {
			@Override
			public void onClick(int alertId, int buttonId) {

				try {
					_spinner.setVisibility(View.GONE);
					getActivity().finish();
				} catch (Exception e) {
				}
			}
		};
	}

	/**
	 * Stores the ISO3 code, which the options button reads back as the saved language, and passes
	 * the language to the service.
	 */
	@Override
	public void onLanguageSelected(Language language) {
		if (_prefs != null) {
			_prefs.putString(SELECTED_LANGUAGE_INDEX, language.getIso3Language());
		}
		if (null != _streamingService) {
			_streamingService.setPreferredLanguage(language);
		}

	}

	/**
	 * Stores the index that the options button reads back as savedClosedCaptionIndex, and passes
	 * the caption type to the service on the UI thread.
	 */
	@Override
	public void onCloseCaptionOrSubtitleSelected(final int index, final String type) {
		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					_prefs.putInt(SELECTED_CC_AND_SUBTITLE_INDEX, index);
					if (null != _streamingService) {
						_streamingService.setPreferredClosedCaption(type);
					}
				}
			});
		}
	}

	/**
	 * Refreshes the gear colour for the filters chosen in the overlay and re-arms the controls
	 * timer that the options click cancelled.
	 */
	@Override
	public void onCloseDialog() {
		_chromeView.updateColorOptionGear(isFilterApplied());

		startControlsTimer();
	}

	@Override
	public void loadData(Cursor cursor) {
		// Not Needed

	}

	/**
	 * Partial results replace the rows but are not filtered. Only loadFinalData applies the saved
	 * filters.
	 */
	@Override
	public void loadStepData(final ArrayList<MiniGuideShowing> finalData) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "miniguide partial data");
		}

		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					_miniGuideAdapter.setData(finalData);
					_miniGuideAdapter.setNumberCurrentChannel(_currentNumberChannel);
					_miniGuideAdapter.notifyDataSetChanged();
				}
			});

		}

	}

	@Override
	public void loadFinalData(final ArrayList<MiniGuideShowing> finalData) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "miniguide final data");
		}

		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					_miniGuideAdapter.setData(finalData);
					_miniGuideAdapter.setNumberCurrentChannel(_currentNumberChannel);
					_miniGuideAdapter.notifyDataSetChanged();
					applyFilterMiniGuide();
				}
			});

		}

	}


	/**
	 * Dispatches control events from the service. Start and stop update the play state, position
	 * updates feed the scrubber, errors are routed by key, EAS events go to the EAS handlers, and
	 * pause and resume keep _isPaused in step with the service.
	 */
	@Override
	public void onControlStatus(IStreamingService.EControlStatus controlStatus, Bundle data) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "onControlStatus: " + controlStatus.name());
		}
		switch (controlStatus) {
		case CONTROL_STATUS_STARTED:
			handleStreamStarted();
			_isPaused = false;
			break;

		case CONTROL_STATUS_STOPPED:
			handleStreamStopped();
			_isPaused = false;
			break;

		case STREAM_POSITION_UPDATED:

			final long currentOffset = data.getLong("key_ss_current_position");
			final long startInterval = data.getLong("key_ss_start_position");
			final long endInterval = data.getLong("key_ss_end_position");

			// Position reports are dropped during a pending seek or drag and during an EAS forced
			// tune.
			if (!(_ignorePositionUpdate||_isGoingOnFTCevent)) {
				handleStreamPositionUpdated(currentOffset, startInterval, endInterval);

			}

			break;

		case CONTROL_ERROR:

			IStreamingService.EErrorSeverity severity = (IStreamingService.EErrorSeverity) data.getSerializable("key_ss_error_severity");
			String errorKey = data.getString("key_ss_error_alert_key");
			String errorArg = data.getString("key_ss_error_alert_arg");
			Log.d(TAG, "CONTROL_ERROR severity=" + severity.name() + " errorKey=" + errorKey + " errorArg=" + errorArg);
			// tune.rec opens the recording conflict flow, and tune.rec.stolen or tune.rem the
			// tuner-stolen alert. Any other key is a generic stream error, which gets the alert
			// argument only when one was sent.
			if (errorKey.equalsIgnoreCase("tune.rec")) {
				handleStreamConflictOccur();
			} else if (errorKey.equalsIgnoreCase("tune.rec.stolen") || errorKey.equalsIgnoreCase("tune.rem")) {
				handleTunerStolenConflict();
			} else {
				if (errorArg != null) {
					handleStreamErrorOccur(severity, errorKey, errorArg);
				} else {
					handleStreamErrorOccur(severity, errorKey);
				}
			}
			break;

		case EAS_ALERT_TYPE_MESSAGE:
			streamEASEventStartDidOccur(data);
			break;
		case EAS_ALERT_TYPE_MESSAGE_STOP:
			streamEASEventStopDidOccur(data);
			break;
		case EAS_ALERT_TYPE_FORCED_TUNE:
			streamEASEventStartDidOccur(data);
			break;
		case EAS_ALERT_TYPE_FORCED_TUNE_STOP:
			streamEASEventStopDidOccur(data);
			break;
		// A confirmed pause also ends any loading state, hiding the spinner and the cover.
		case CONTROL_STATUS_PAUSED:
			_isPaused = true;
			operationComplete();
			break;
		case CONTROL_STATUS_RESUMED:
			_isPaused = false;
			break;
			
		default:
			break;

		}

	}

	/**
	 * Maps an alert key to the status text sent with a fatal stop. A key that names an
	 * EStreamingAlerts constant maps to its group; any other key is sent lowercased. For example,
	 * alert_stream_no_signal gives "tuner failure", and an unknown Tune.Failed gives
	 * "tune.failed". Matching uses the exact constant name, so a differently cased key falls
	 * through to the lowercase text.
	 */
	private String statusStopStreaming(String errorKey) {
		String trackingError = errorKey.toLowerCase(Locale.US);

		IStreamingService.EStreamingAlerts alert;
		try
		{
			alert = IStreamingService.EStreamingAlerts.valueOf(errorKey);
		}
		catch (IllegalArgumentException exception)
		{
			return trackingError;
		}

		switch (alert) {
		case alert_stream_recording_deleted:
			trackingError = "content failure";
			break;

		case alert_stream_tuner_stolen:
		case alert_stream_all_streams_used:
			trackingError = "busy";
			break;

		case alert_stream_disabled_for_wwan:
			trackingError = "disabled for wwan";
			break;

		case alert_stream_failure:
		case alert_stream_ms_rebooting:
		case alert_stream_ms_reset:
		case alert_stream_ms_fw_upgrading:
		case alert_stream_ms_connection_failed:
			trackingError = "ms connection";
			break;

		case alert_stream_mg_connection_failed:
		case alert_stream_mg_not_found:
		case alert_stream_content_not_found:
			trackingError = "ms to mg connection";
			break;

		case alert_stream_no_signal:
		case alert_stream_no_channel:
		case alert_stream_unknown_signal_loss:
		case alert_stream_not_subscribed_ppv:
		case alert_stream_not_subscribed:
			trackingError = "tuner failure";
			break;

		case alert_stream_registration_failed_lan:
		case alert_stream_registration_failed_limit_reached:
		case alert_stream_registration_failed_proximity:
			trackingError = "registration";
			break;

		case alert_stream_not_connected:
			trackingError = "not connected";
			break;

		default:
			break;
		}

		return trackingError;
	}

	/**
	 * Buffering with the loading flag set shows the spinner. Buffering without it, and the
	 * streaming state, hide the spinner again.
	 */
	@Override
	public void onStreamingStatus(IStreamingService.EStreamStatus streamStatus, Bundle data) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "onStreamingStatus: " + streamStatus.name());
		}

		switch (streamStatus) {
		case STREAM_STATUS_BUFFERING:
			boolean isShowLoading = data.getBoolean("key_stream_is_loading");
			if(isShowLoading){
				operationInProgress(false, false, false);
			}else{
				operationComplete();
			}
			break;
		case STREAM_STATUS_STREAMING:
			operationComplete();
			break;
		default:
			break;
		}

	}

	@Override
	public void onServiceStatus(IStreamingService.EStreamingServiceStatus streamServiceStatus, Bundle data) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "onServiceStatus: " + streamServiceStatus.name());
		}

		switch (streamServiceStatus) {
		default:
			break;
		}
	}

	/**
	 * Stream info replaces the info list with one line, while events are appended to the event
	 * list. The scroll to the newest event is posted so it runs after the list has taken the new
	 * row.
	 */
	@Override
	public void onDebugEvent(IStreamingService.EStreamingDebugInfoType infoType, String info) {
		final IStreamingService.EStreamingDebugInfoType eventType = infoType;
		final String debugInfo = info;

		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (eventType == IStreamingService.EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
						_debugInfoAdapter.clear();
						_debugInfoAdapter.add(debugInfo);
						_debugInfoAdapter.notifyDataSetChanged();
					} else if (eventType == IStreamingService.EStreamingDebugInfoType.DEBUG_INFO_EVENTS) {
						_debugEventAdapter.add(debugInfo);
						_debugEventAdapter.notifyDataSetChanged();
						_debugEventListView.post(new Runnable() {
							public void run() {
								_debugEventListView.setSelection(_debugEventListView.getCount() - 1);
							}
						});
					}
				}
			});

		}

	}

	/**
	 * Replaces the info list with the whole list. Other info types are ignored here.
	 */
	@Override
	public void onDebugEvent(IStreamingService.EStreamingDebugInfoType infoType, ArrayList<String> list) {
		final IStreamingService.EStreamingDebugInfoType eventType = infoType;
		final ArrayList<String> listDebugInfo = list;

		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (eventType == IStreamingService.EStreamingDebugInfoType.DEBUG_INFO_STREAM) {
						_debugInfoAdapter.clear();
						_debugInfoAdapter.addAll(listDebugInfo);
						_debugInfoAdapter.notifyDataSetChanged();
					}
				}
			});

		}

	}

	/**
	 * Hands the options overlay the same static service, so language and caption choices reach the
	 * stream that is playing.
	 */
	@Override
	public void onPlayerOptionsFragmentAttached(PlayerOptionsOverlay instance) {
		instance.registerStreamingService(_streamingService);
	}

	private void switchDebugView() {
		int visible = _debugContainerView.getVisibility();
		if (visible == View.GONE) {
			_debugContainerView.setVisibility(View.VISIBLE);
		} else {
			_debugContainerView.setVisibility(View.GONE);
		}

	}

	/**
	 * Double taps switch between no zoom and wide zoom. The mode is kept here so it stays the same
	 * across service calls.
	 */
	private void switchPlayerZoom() {
		if (_zoomMode == IStreamingService.ZoomMode.ZOOM_NONE) {
			_zoomMode = IStreamingService.ZoomMode.ZOOM_WIDE;
		} else {
			_zoomMode = IStreamingService.ZoomMode.ZOOM_NONE;
		}
		if (null != _streamingService){
			_streamingService.setZoomMode(_zoomMode);
		}
	}

	/**
	 * Switches to another live showing chosen in the miniguide. The showing must pass
	 * validateShowingStreamability, which alerts and refuses otherwise. A locked showing waits for
	 * the PIN. A blocked station closes the player. An open showing is started at once. showingId
	 * must be numeric, because Integer.valueOf throws on anything else.
	 */
	@Override
	public void tuneToChannel(final int majorChannelNumber, final String showingId) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "tuneToChannel majorChannelNumber=" + majorChannelNumber + " showingId=" + showingId);
		}
		final IShowingBase newShowing = _guideManager.getShowingDetails(Integer.valueOf(showingId));

		if (validateShowingStreamability(newShowing)) {
			_lastMajorChannelNumber = majorChannelNumber;
			_lastShowingId = showingId;
			_currentType = IStreamingService.VideoContentType.SHOWING;
			_live = true;
			_currentNumberChannel = majorChannelNumber;
			final String auxShowingId = showingId;
			final int auxMajorChannelNumber = majorChannelNumber;

			ParentalControls.EPCLockType lockType = newShowing.getLockType();
			IStationBase station = newShowing.getStation();
			station = GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber());
			// For a locked showing, playback is paused, and a VOD rental is bookmarked, before the
			// PIN prompt. The switch happens only inside the callback, with the channel and id
			// captured as finals.
			if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
				final boolean wasPlaying = (_streamingService != null && _streamingService.isPlaying());
				if (wasPlaying) {
					_pausedContentOffset = _streamingService.getCurrentOffset();
					_streamingService.pauseStreamAtOffset(_pausedContentOffset);
					_isPaused = true;

					if (isVODAndNotPreview()) {
						IVODRental vodObject = (IVODRental) _showing;
						VODManager.getInstance().bookmarkVodRental(vodObject, (int) _pausedContentOffset);
					}

				}
				cancelControlsTimer();

				ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
					@Override
					public void onPINEntryResult(boolean pinCorrect) {
						if (pinCorrect) {
							operationInProgress(true, false, true);
							setShowing(newShowing);

							updateDataTopBar();
							updateMinibar();
							updateRecButtonState(_showing);

							String preferredLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", "eng");
							Bundle b = new Bundle();
							b.putString("id_content_type", _currentType.name());
							b.putString("id_stremeable_object", auxShowingId);
							b.putString("id_station_major_channel", String.valueOf(auxMajorChannelNumber));
							b.putString("id_preferred_language", preferredLanguage);

							if (null != _streamingService) {
								// A stream paused for the PIN is resumed with -1 before the new
								// content starts at offset 0.
								if (wasPlaying) {
									_streamingService.resumeStreamAtOffset(-1);
								}
								_streamingService.startStreamingAtOffset(getActivity(), b, 0);
								_isPaused = false;

								startControlsTimer();
							}
						} else {
							// With a wrong PIN the old content keeps playing from where it was
							// paused. _showing is not changed.
							if (null != _streamingService) {
								if (wasPlaying) {
									_streamingService.resumeStreamAtOffset(_streamingService.getCurrentOffset());
								}
								startControlsTimer();
							}
						}
					}
				});
			} else {

				if (station != null && station.isBlocked()) {
					stopStreaming();
					getActivity().finish();
					return;
				} else {
					// Shows the spinner, hides the chrome, zeroes the scrubber and holds off
					// position updates until the new stream reports streaming. setShowing may then
					// swap the service for the new showing.
					operationInProgress(true, false, true);
					setShowing(newShowing);

					updateDataTopBar();
					updateMinibar();
					updateRecButtonState(_showing);
					hideMiniBarTray();

					String preferredLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", "eng");
					Bundle b = new Bundle();
					b.putString("id_content_type", _currentType.name());
					b.putString("id_stremeable_object", showingId);
					b.putString("id_station_major_channel", String.valueOf(majorChannelNumber));
					b.putString("id_preferred_language", preferredLanguage);

					resumeFromPause();

					if (null != _streamingService) {
						_streamingService.startStreamingAtOffset(getActivity(), b, getStreamingOffset());
					}

				}
			}
		}

		// This runs after every path except the blocked-station return, including a failed
		// validation or a PIN prompt still open. So it reflects whichever showing is current at
		// that moment.
		_recording = _dvr.recordingForShowing(_showing);
		configureRecordButton();

		
		if(null != _streamingService  && _streamingService.recordingSupported()){
			_chromeView.showRecControl();
		}
		
		configureScrubberBar();
	}

	/**
	 * The record control follows whether the station is recordable. A showing or station that is
	 * null leaves the control unchanged.
	 */
	protected void updateRecButtonState(IShowingBase currentShowing) {
		if (null != currentShowing) {
			IStationBase station = currentShowing.getStation();
			if (null != station) {
				if (station.isRecordable()) {
					_chromeView.showRecControl();
				} else {
					_chromeView.hideRecControl();
				}
			}
		}
	}

	/**
	 * Live content is tuned again from the saved channel and showing id. Other content restarts
	 * the current showing at offset 0, with no station key in the bundle.
	 */
	public void reTuneChannel() {
		_shouldRetune = false;

		if (_live) {
			tuneToChannel(_lastMajorChannelNumber, _lastShowingId);
		} else {

			if (null != _streamingService) {
				String preferredLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", Language.getDefaultISO3Language());
				Bundle bundle = new Bundle();
				bundle.putString("id_content_type", _currentType.name());
				bundle.putString("id_stremeable_object", _showing.getIdentity());
				bundle.putString("id_preferred_language", preferredLanguage);
				_streamingService.startStreamingAtOffset(getActivity(), bundle, 0);
			}

		}
	}

	private void hideMiniBarTray() {
		_chromeView.closeMiniGuide();
	}

	@Override
	public void onMoxiPicked(IMoxi moxi) {
        watchOnMoxi(moxi);

	}

	@Override
	public void onMoxiPickedOnDevice() {
		// do nothing for tuner
	}

	/**
	 * A completed recording shows as recordable again while watching live, but shows record-on for
	 * playback of the finished recording. An in-progress recording shows record-on, and having no
	 * recording shows record-off. Other statuses leave the button as it is.
	 */
	private void configureRecordButton() {
		if (null != _recording) {
			if (_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
				if (_live) {
					_chromeView.enableRecButton();
					setRecButtonStatus(false);
				} else {
					_chromeView.disableRecButton();
					setRecButtonStatus(true);
				}
			} else if (_recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress) {
				_chromeView.enableRecButton();
				setRecButtonStatus(true);
			}
		} else {
			_chromeView.enableRecButton();
			setRecButtonStatus(false);
		}
	}

	/**
	 * Returns true when the EAS event should be ignored. The checks run from the highest threshold
	 * down, so a priority lands in the first band it reaches. Maximum and high are always shown.
	 * Medium and low are skipped for PPV showings and VOD-tier stations, and anything below low is
	 * skipped.
	 */
	Boolean getPrairoty(int priority) {
		Boolean ignoreEvent = true;

		if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_MAXIMUM_PRIORITY.getPriority()) {
			ignoreEvent = false;
		} else if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_HIGH_PRIORITY.getPriority()) {
			ignoreEvent = false;
		} else if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_MEDIUM_PRIORITY.getPriority()) {
			if(_showing.isPPV() ||
					_showing.getStation().getServiceTier()==IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD){
				ignoreEvent = true;
			}else{
				ignoreEvent = false;
			}

		} else if (priority >= IStreamingService.EEASAlertPriority.EAS_ALERT_LOW_PRIORITY.getPriority()) {
			if(_showing.isPPV() ||
					_showing.getStation().getServiceTier()==IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD){
				ignoreEvent = true;
			}else{
				ignoreEvent = false;
			}
		} else {
			ignoreEvent = true;
		}

		return ignoreEvent;
	}

	/**
	 * A running EAS timer is cancelled and replaced with a new instance, which the caller then
	 * starts with a new duration.
	 */
	private void restartEASTimer() {
		cancelEasTimer();
		_timerEAS = null;
		_timerEAS = new AsyncTimer() {
			@Override
			public void onTimerExpired() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						completeEASTimer();
					}
				});
			}
		};
	}

	/**
	 * Handles the start of a message or forced-tune event. The event type arrives as an
	 * EControlStatus name and is compared as its status number. A repeat of the active event with
	 * a duration re-arms the timer, which extends the alert. Only a higher-priority event replaces
	 * the active one.
	 */
	private void streamEASEventStartDidOccur(Bundle bundle) {
		long duration = bundle.getLong("eas_event_duration");
		int eventID = bundle.getInt("eas_event_id");
		int type = IStreamingService.EControlStatus.valueOf(bundle.getString("eas_alert_type")).getStatus();
		// The event message arrives URI-encoded and is decoded before it is shown.
		String msg = Uri.decode(bundle.getString("eas_event_message"));
		int priority = bundle.getInt("eas_event_priority");
		String channel = String.valueOf(bundle.getInt("eas_event_channel"));
		Boolean ignoreEvent = getPrairoty(priority);

		if (!ignoreEvent) {
			if ((null != _activatedEASevent) && (_activatedEASevent.id == eventID) && (_activatedEASevent.type == type) && duration != 0) {

				if (!_timerEAS.isCancelled()) {
					restartEASTimer();
				}
				startEasTimer(((int) duration * 1000));
			}

			// Example: with an active event of priority 2, a new event of priority 3 replaces it,
			// while another event of priority 2 is ignored. When no event is active, any event
			// that getPrairoty lets through becomes active.
			if (null == _activatedEASevent || _activatedEASevent.priority < priority) {

				if (null == _newEASAlert) {
					_newEASAlert = new EASEvent();
				}

				_newEASAlert.type = type;
				_newEASAlert.id = eventID;
				_newEASAlert.priority = priority;
				_newEASAlert.message = msg;
				_newEASAlert.channel = channel;

				if (duration != 0) {
					_newEASAlert.duration = duration;
				} else {
					_newEASAlert.duration = 0;
				}

				updateEAS();
			}
		}
	}

	/**
	 * A stop with no active event is ignored. Otherwise the timer is cancelled, and the stop type
	 * chooses whether to hide the message or tune back, before the active event is cleared.
	 */
	private void streamEASEventStopDidOccur(Bundle bundle) {
		int type = IStreamingService.EControlStatus.valueOf(bundle.getString("eas_alert_type")).getStatus();

		if (null != _activatedEASevent) {
			cancelEasTimer();

			if (type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE_STOP.getStatus()) {
				stopEASMessage();
			} else if (type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE_STOP.getStatus()) {
				stopEASForceTune();
				_isGoingOnFTCevent = false;
			}

			_activatedEASevent = null;

		}
	}

	/**
	 * Only one forced tune runs at a time. The flag is raised after the stream switch, and it
	 * blocks chrome toggling and position updates until stopEASForceTune clears it.
	 */
	private void startEASForceTune() {
		if (!_isGoingOnFTCevent) {
			changeStreamForEAS();
			_isGoingOnFTCevent = true;
		}

	}

	/**
	 * Saves what was playing, then tunes to the event's channel. The channel string must be
	 * numeric for parseInt. The controls timer is cancelled so the chrome does not react during
	 * the forced tune.
	 */
	private void changeStreamForEAS() {
		_lastChannelBeforeEAS = _showing.getStation().getMajorChannelNumber();
		_lastStationChannelBeforeEAS = _showing.getStation().getStationChannelId();

		if (!_live) {
			_lastIdStreamableObjectIDBeforeEAS = _showing.getIdentity();
		}

		tuneToChannelEAS(false, Integer.parseInt(_activatedEASevent.channel), _showing.getIdentity());
		cancelControlsTimer();
	}

	/**
	 * Starts streaming with the given channel at offset 0. The chrome is hidden and the scrubber
	 * zeroed until the stream reports streaming. A paused stream is resumed first so the new start
	 * is not held.
	 */
	private void tuneToChannelEAS(Boolean returning, int majorChannelNumber, String showingId) {
		operationInProgress(true, true, true);

		if (returning && !_live) {
			updateDataTopBar();
		}

		String preferredLanguage = MoxiSharedPreferences.getInstance().getString("streaming_preferred_language", "eng");
		Bundle b = new Bundle();
		b.putString("id_content_type", _currentType.name());
		b.putString("id_stremeable_object", showingId);
		b.putString("id_station_major_channel", String.valueOf(majorChannelNumber));
		b.putString("id_preferred_language", preferredLanguage);
		resumeFromPause();

		if (null != _streamingService) {

			_streamingService.startStreamingAtOffset(getActivity(), b, 0);
		}
	}

	/**
	 * Returns from a forced tune. Live content resolves the showing now on the saved station,
	 * passing the current time in whole seconds, for example 1700000123456 ms becomes 1700000123.
	 * Recordings are reloaded by the saved identity. Either way the stream is restarted on the
	 * saved channel.
	 */
	private void stopEASForceTune() {
		if (_live) {
			long utcTimestamp = (new Date().getTime() / 1000);
			int now = (int) utcTimestamp;
			setShowing(_guideManager.getCurrentShowingWithChannelId(_lastStationChannelBeforeEAS, now));
		} else {
			_recording = _dvr.recordingForIdentity("" + _lastIdStreamableObjectIDBeforeEAS);
			setShowing(_recording);
		}

		tuneToChannelEAS(false,_lastChannelBeforeEAS, _showing.getIdentity());

		_isGoingOnFTCevent = false;

		cancelEasTimer();

	}

	/**
	 * A running EAS timer is replaced first. Then the message is shown for its duration, for
	 * example 30 becomes 30000.
	 */
	private void startEASMessage() {
		Log.d(TAG, "startEASMessage");
		if (!_timerEAS.isCancelled()) {
			restartEASTimer();
		}

		startEasTimer((int) _activatedEASevent.duration * 1000);
		_chromeView.showEASMessage(_activatedEASevent.message);
	}

	/**
	 * Hides the message. The timer is left running during a forced tune, so its expiry can still
	 * end the forced tune.
	 */
	private void stopEASMessage() {
		Log.d(TAG, "stopEASMessage");
		_chromeView.hideEASMessage();
		if (!_isGoingOnFTCevent) {
			cancelEasTimer();
		}
	}

	/**
	 * Promotes _newEASAlert. An active message is hidden, or an active forced tune is undone,
	 * before the new event starts. A non-zero duration arms the timer that completeEASTimer
	 * answers, while a zero duration leaves the event active until its stop event.
	 */
	private void updateEAS() {
		if (!_timerEAS.isCancelled() && !_isGoingOnFTCevent) {
			restartEASTimer();
		}

		if (null != _newEASAlert) {
			if (null != _activatedEASevent) {
				if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus()) {
					stopEASMessage();
					//view will be revealed below if there is an upcoming event
				} else if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus()) {
					stopEASForceTune();
				}
			}

			_activatedEASevent = _newEASAlert;
			_newEASAlert = null;

			if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus()) {
				startEASMessage();

			} else if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus()) {
				startEASForceTune();
			}

			if (_activatedEASevent.duration != 0) {
				startEasTimer((int) _activatedEASevent.duration * 1000);
			}

		}
	}

	/**
	 * Timer expiry ends the active event the same way a stop event would, choosing by the event's
	 * own type.
	 */
	private void completeEASTimer() {

		if (null != _activatedEASevent) {
			cancelEasTimer();
			if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus()) {
				stopEASMessage();
			} else if (_activatedEASevent.type == IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus()) {
				stopEASForceTune();
			}

			_activatedEASevent = null;

		}
	}

	/**
	 * Receives EAS events by status number and routes them exactly as onControlStatus routes the
	 * matching enum cases.
	 */
	@Override
	public void onEASeventHappened(int alertStatus, Bundle bundle) {

		if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE.getStatus() == alertStatus) {
			streamEASEventStartDidOccur(bundle);
		} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE_STOP.getStatus() == alertStatus) {
			streamEASEventStopDidOccur(bundle);
		} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE.getStatus() == alertStatus) {
			streamEASEventStartDidOccur(bundle);
		} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE_STOP.getStatus() == alertStatus) {
			streamEASEventStopDidOccur(bundle);
		}
	}

	/**
	 * Shows the loading state: spinner, cover and a disabled play/pause button. The first flag
	 * also hides the chrome, and the last flag zeroes the scrubber and holds off position updates.
	 * It does nothing while paused, so a seek on paused content shows no spinner.
	 */
	private void operationInProgress(boolean dontTouch, boolean LayoutShow, boolean stoped) {

		if (!_isPaused) {
			_spinner.setVisibility(View.VISIBLE);
			if (dontTouch) {
				disappearComponents();
			}
	
			_chromeView.disablePausePlay();
			
			_hidePlayerLayout.setVisibility(View.VISIBLE);
			_disableScrubberUpdate = stoped;

			if (_disableScrubberUpdate) {
				_chromeView.setProgressPosition(0, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Ends the loading state started by operationInProgress, re-enables every control and lets
	 * position updates through again.
	 */
	private void operationComplete() {
		_spinner.setVisibility(View.GONE);
		_chromeView.enableAllControls(true);
		_hidePlayerLayout.setVisibility(View.GONE);

		_disableScrubberUpdate = false;
	}

	/**
	 * Reports linear activity from _startTime to now. It reports success when no tracking info is
	 * given or the first value is null, and failure otherwise.
	 */
	public void sendLinearDataToServer(String... trackingInfo) {
	
	IStreamingService.LinearDataResponseCode streamingResponseCode = null;
	String drmType  = "";
	if(null != _streamingService){
		drmType = _streamingService.getDrmType();
	}
		if (trackingInfo == null || trackingInfo.length == 0 || trackingInfo[0] == null) {
			streamingResponseCode = IStreamingService.LinearDataResponseCode.STREAM_SUCCESS;
	
	} else {
			streamingResponseCode = IStreamingService.LinearDataResponseCode.STREAM_FAILURE;
	}
		Calendar endTime = new GregorianCalendar();

		HelperLinearData.trackActivityForLinear(_startTime, endTime, _showing.getStation().getTmsidString(), streamingResponseCode, getPlatform(), drmType, getStreamType());
	}

	/**
	 * The platform name follows the device class reported by MoxiDefaults.
	 */
	private String getPlatform() {
		return MoxiDefaults.defaults().isPhone() ? PLATFORM_ANDROID_PHONE : PLATFORM_ANDROID_TABLET;
	}

	/**
	 * Anything that is not live, including VOD, is reported as a recording stream.
	 */
	private String getStreamType() {
		return _live ? STREAM_TYPE_LIVE : STREAM_TYPE_RECORDING;
	}

	/**
	 * Sets the showing and makes sure the service can play it. If the service for the new showing
	 * uses a different library, the old service is stopped, detached and its view destroyed. Then
	 * the new service builds its view in the same container and attaches. The chrome is
	 * reconfigured only once it exists, which is not the case during onCreate.
	 */
	private void setShowing(IShowingBase showing) {
		_showing = showing;

		if (null != _streamingService) {
			IStreamingService newStreamingService = StreamingServiceManager.getInstance().serviceForShowing(_showing);
			if (newStreamingService.getLibraryType() != _streamingService.getLibraryType()) {

				_streamingService.stopStreaming();
				_streamingService.detach(this);
				_streamingService.destroyView();

				_streamingService = newStreamingService;

				_streamingService.createView(_inflater, _playerView);
				_streamingService.attach(this);
			}

		} else {
			_streamingService = StreamingServiceManager.getInstance().serviceForShowing(_showing);
		}

		if (_chromeView != null) {
			configureBottomControlsView();
		}
	}

	/**
	 * Checks the showing in a fixed order: subscription, entitlement, licence, platform, streaming
	 * service, location, then device entitlement. The first failure shows one alert and returns
	 * false. Every alert except the not-connected one uses the listener that does nothing, so the
	 * current stream keeps playing.
	 */
	public boolean validateShowingStreamability(IShowingBase checkedShowing) {

		
		boolean result = false;

		if ((checkedShowing.isSubscribable()) && !(checkedShowing.isSubscribed())) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);
		} else if (!(checkedShowing.isEntitled())) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
		} else if (!(checkedShowing.isLicensed())) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed", alertCancelListener);
		} else if (!(checkedShowing.isPlatformSupported())) {
			String textPlatform;
			
			if (MoxiDefaults.defaults().isPhone()) {
				 textPlatform = getResources().getString(R.string.android_phone);
			}else{
				 textPlatform = getResources().getString(R.string.android_tablet);
			}
			MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform", alertCancelListener, textPlatform);
		} else if (!(checkedShowing.hasStreamingService())) {
			MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
		} else if (!(checkedShowing.isLocationValid())) {

			if (!Reachability.getInstance().isReachable()) {
				MoxiSharedPreferences.displayAlert("alert_stream_not_connected", alertRetryListener);
			} else {
				// The geo restriction number is used as an index into EStreamableGeoRestrictions.
				// In-home and in-country restrictions get their own alerts, and any other value
				// gets the generic one.
				IStreamable.EStreamableGeoRestrictions stationStreamable = IStreamable.EStreamableGeoRestrictions.values()[checkedShowing.getGeoRestrictions()];

				switch (stationStreamable) {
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

			boolean isEntitlementDeviceNotError = true;

			// Device entitlement is checked only when the streaming service requires it and an
			// account is active. A missing account lets the showing through.
			if (checkedShowing.getStreamingService().isEntitlementRequired()) {
				IMoxiAccount account = MoxiAccount.activeAccount();

				if ((null != account) && !(account.getCurrentStreamingDevice().isEntitled())) {
					MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_cannot_manage_devices", alertCancelListener);
					isEntitlementDeviceNotError = false;
				}

			}

			if (isEntitlementDeviceNotError) {
				result = true;
			}

		}

		return result;
	}

	/**
	 * Dismiss-only listener for the refusal alerts; the player stays on what it was playing.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertCancelListener = new MoxiSharedPreferences.OnAlertButtonListener() {
		@Override
		public void onClick(int alertId, int buttonId) {

		}
	};

	/**
	 * Used for the not-connected alert. The positive button retunes the last channel and showing,
	 * and any other button closes the player.
	 */
	MoxiSharedPreferences.OnAlertButtonListener alertRetryListener = new MoxiSharedPreferences.OnAlertButtonListener() {

		@Override
		public void onClick(int alertId, int buttonId) {
			try {
				if (buttonId == DialogInterface.BUTTON_POSITIVE) {
					reTuneChannel();
				} else {
					_spinner.setVisibility(View.GONE);
					getActivity().finish();
				}
			} catch (Exception e) {

			}
		}
	};

	@Override
	public void onFilter(final ShowingFilter filter) {

	}

	/**
	 * Each flag is flipped only when the overlay's value differs, and all three are saved on every
	 * change. The gear colour and the miniguide filter are then refreshed.
	 */
	@Override
	public void onShowOptionsFilter(FilterOptionsOverlay.ShowOptionsFilter showOptionsFilter) {
		if (showOptionsFilter.get_isHDOnly() != _showOnlyHD) {
			_showOnlyHD = !_showOnlyHD;
			setSavedValueOfFilterMiniguide();
		}

		if (showOptionsFilter.get_isStreamingOnly() != _showOnlyStreaming) {
			_showOnlyStreaming = !_showOnlyStreaming;
			setSavedValueOfFilterMiniguide();
		}

		if (showOptionsFilter.get_isFavoritesOnly() != _showOnlyFavs) {
			_showOnlyFavs = (_showOnlyFavs == true) ? false : true;
			setSavedValueOfFilterMiniguide();
		}

		_chromeView.updateColorOptionGear(isFilterApplied());
		applyFilterMiniGuide();

	}

	private boolean isFilterApplied() {
		return _showOnlyFavs || _showOnlyHD || _showOnlyStreaming;
	}

	/**
	 * Only a permanent loss of audio focus ends playback, giving up focus, stopping the stream and
	 * closing the player. Transient losses and regaining focus are only logged.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			Log.d(TAG, "Audio focus loss (transient)");
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			Log.d(TAG, "Audio focus loss (transient duck)");
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			Log.d(TAG, "Audio focus gain");
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			Log.d(TAG, "Audio focus loss (permanent)");
			if (null != _audioService) {
				_audioService.abandonFocus();
			}
			stopStreaming();
			getActivity().finish();
		}
	}

	/**
	 * Registered in onResume with its own filter. Of the two actions, only on_network_change is
	 * acted on. The player stops and closes when the geo restrictions no longer hold and the
	 * stream is playing.
	 */
	public class OnNetworkChangeReceiver extends BroadcastReceiver {
		public IntentFilter getFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("on_network_change");
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive: " + intent.getAction());
			if (intent.getAction().equals("on_network_change")) {
				Log.d(TAG, "Network Change: Validate geoRestrictions");
				if (null != _streamingService) {
					if (_streamingService.validateGeoRestrictions() == false) {
						Log.d(TAG, "Network Change: geoRestrictions invalid");
						if (_streamingService.isPlaying()) {
							Log.d(TAG, "Network Change: stop streaming");
							stopStreaming();
							getActivity().finish();
						}
					} else {
						Log.d(TAG, "Network Change: geoRestrictions still valid");
					}
				}
			}
		}
	}

	/**
	 * Called with the combined step from the seek thread, which can be off the UI thread. A
	 * positive step seeks forward; a negative one seeks back, clamped at 0, so -15000 from an
	 * offset of 9000 seeks to 0. Zero seeks nothing. View changes are posted to the UI thread, and
	 * position updates resume once a seek is issued.
	 */
	@Override

	public void onSeekChanged(int seek) {
		if (LogManager.isDebug()) {
			Log.d(TAG, "onSeekChanged=" + seek + " elapsedPosition=" + _chromeView.getElapsedTime() + " (" + TimeExtensions.getTime(_chromeView.getElapsedTime()) + ") scrubberPosition=" + _chromeView.getScrubberPosition() + " (" + TimeExtensions.getTime(_chromeView.getScrubberPosition()) + ") thread=" + Thread.currentThread().getId());
		}

		if (null != _streamingService) {
			long position = _streamingService.getCurrentOffset() + seek;
			if (seek > 0) {
				_streamingService.seekToOffset(position);
			} else if (seek < 0) {
				if (position < 0) {
					position = 0;
				}
				_streamingService.seekToOffset(position);
			}

			if (seek != 0) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						operationInProgress(false, false, false);
						_chromeView.setPlayPauseBtState(ChromeView.ButtonPlayPauseStatus.BUTTON_PLAY);
					}
				});
				_ignorePositionUpdate = false;
			}
		}
	}

	/**
	 * Position updates resume when the seek thread stops without issuing a seek.
	 */
	@Override
	public void onSeekStopped() {
		if (LogManager.isDebug()) {
			Log.d(TAG, "onSeekStopped thread=" + Thread.currentThread().getId());
		}
		_ignorePositionUpdate = false;
	}

}
