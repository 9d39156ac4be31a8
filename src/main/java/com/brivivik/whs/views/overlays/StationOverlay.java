/*
 * Shows one TV station's schedule of showings in an overlay and offers ways to watch what is
 * airing now, either in the local player or on a headed device on the account. newInstance puts
 * the station id and major channel into the arguments. onCreate resolves the station through the
 * guide manager, onCreateView binds the views, and onActivityCreated starts LoadShowingsAsync. Its
 * onPostExecute hands the cursor to setStationShowings, which finds the current showing, scrolls
 * to it and runs configureButtons. Watch actions pass a parental PIN check, then station and
 * network checks that may raise alerts, and end in PlayerActivity or a device watch command;
 * onDestroy cancels the load, unregisters the receiver and closes the cursor.
 */
package com.brivivik.whs.views.overlays;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.PlayerActivity;
import com.brivivik.whs.app.SettingsActivity;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.commands.IWatchCommand;
import com.brivivik.whs.model.account.commands.WatchCommand;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStreamable;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.network.UpnpDiscoveryManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.StationCursorAdapter;
import com.brivivik.whs.views.utils.MoxiPickerDialog;
import com.brivivik.whs.views.utils.OnMoxiSetListener;
import com.brivivik.whs.widgets.DropDownButton;
import com.brivivik.whs.widgets.FavoriteToggle;
import com.brivivik.whs.widgets.ShowingsListView;
import com.brivivik.whs.widgets.VisibleToggle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StationOverlay extends BaseOverlay implements ITrackableView,
		AdapterView.OnItemClickListener, View.OnClickListener, OnMoxiSetListener {

	/**
	 * Bundle keys used only between newInstance and onCreate to carry the station identity.
	 */
	private static final String STATION_ID = "station_id";
	private static final String MAJOR_CHANNEL = "major_channel";

	/**
	 * Together with _majorChannel this pair identifies the station; it is looked up again in
	 * heedParentalControlsStatus to get a fresh block state.
	 */
	private int _stationId;
	private int _majorChannel;
	private TextView _title;
	private TextView _stationTitle;
	private ImageView _stationLogo;
	private FavoriteToggle _favoriteButton;
	private VisibleToggle _visibleButton;
	private ShowingsListView _showingsList;
	private StationCursorAdapter _adapter;
	private IGuideManager _guide;
	/**
	 * Null when the guide has no details for the id pair; that case drives the "station removed"
	 * UI and stops reloadData from loading showings.
	 */
	private IStationChannel _station;
	/**
	 * Set by getFirstShowingIndex; every watch path reads its lock type and identity, so buttons
	 * are only enabled once it holds an identity.
	 */
	private IShowing _currentShowing;
	/**
	 * Owned by this fragment: the previous cursor is closed when a new one is swapped in, and the
	 * last one is closed in onDestroy.
	 */
	private Cursor _showings;
	private BroadcastReceiver _receiver;
	/**
	 * Set by closeOverlay when removal is requested while not resumed; onResume performs the
	 * removal and clears it.
	 */
	private Boolean _shouldRemove = false;
	/**
	 * reloadData starts a load only while this is null; onDestroy and heedParentalControlsStatus
	 * cancel it and reset it to null.
	 */
	private LoadShowingsAsync _loadShowingsTask;
	private LinearLayout _loadingProgressBar;
	private View _actionButtonsParentView;
	private Button _watchButton;
	/**
	 * Run by onClick for the plain watch button when it is non-null.
	 */
	private Runnable _watchButtonRunnable;
	private View _noSignalParentView;
	private View _offNetParentView;
	private DropDownButton _watchDropDownButton;
	/**
	 * Filled by showDeviceSelection with the devices offered in the picker dialog.
	 */
	private List<IMoxi> _moxis;

	public static StationOverlay newInstance(int stationId, int majorChannel) {
		// Create a new fragment instance
		StationOverlay frag = new StationOverlay();
		// Create a bundle that will be given to the fragment
		Bundle arguments = new Bundle();
		// Values go into the arguments bundle, not fields, so the framework can rebuild the
		// fragment with them.
		arguments.putInt(STATION_ID, stationId);
		arguments.putInt(MAJOR_CHANNEL, majorChannel);
		frag.setArguments(arguments);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_showings = null;
		_guide = GuideManager.getInstance();

		Bundle arguments = getArguments();
		// Without arguments both ids stay 0 and _station stays null, so the overlay shows the
		// removed-station state.
		if (arguments != null) {
			_stationId = arguments.getInt(STATION_ID);
			_majorChannel = arguments.getInt(MAJOR_CHANNEL);
			_station = _guide.getChannelDetails(_stationId, _majorChannel);
		}
		// The adapter starts with a null cursor; the real cursor arrives through swapCursor in
		// setStationShowings.
		_adapter = new StationCursorAdapter(getActivity(), _showings);
		registerReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Retaining the instance keeps the cursor, load task and receiver fields alive across
		// activity re-creation instead of rebuilding them.
		setRetainInstance(true);

		_title = (TextView) view.findViewById(R.id.fragment_title_tv);

        // On phones the action bar gets a custom view with a back label that pops the back stack
        // and the overlay title from getTitle.
        if (MoxiDefaults.defaults().isPhone()){
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);
            TextView mBackTextView = (TextView)mCustomView.findViewById(R.id.overlay_back);
            mBackTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStack(true);
                }
            });
            TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.overlay_title);
            mTitleTextView.setText(getTitle());
            getActivity().getActionBar().setCustomView(mCustomView);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        }

		_stationTitle = (TextView) view
				.findViewById(R.id.fragment_station_showings_station_tv);
		_stationLogo = (ImageView) view
				.findViewById(R.id.fragment_station_showings_logo_iv);
		_favoriteButton = (FavoriteToggle) view
				.findViewById(R.id.fragment_station_showings_favourite_ib);
		_visibleButton = (VisibleToggle) view
				.findViewById(R.id.fragment_station_showings_visible_ib);
		_showingsList = (ShowingsListView) view
				.findViewById(R.id.fragment_station_showings_lv);
		_loadingProgressBar = (LinearLayout) view.findViewById(R.id.progress);

		_actionButtonsParentView = view.findViewById(R.id.showing_actions);
		_noSignalParentView = view.findViewById(R.id.layout_stream_no_signal);
		_offNetParentView = view.findViewById(R.id.layout_stream_off_net);
		_watchButton = (Button) view.findViewById(R.id.btn_showing_watch);
        _watchButton.setTextColor(BaseApplication.getBrandColor());
		// The plain watch button is always hidden here and again in configureButtons; watching
		// goes through the drop-down button.
		if (_watchButton != null) {
			_watchButton.setOnClickListener(this);
			_watchButton.setVisibility(View.GONE);
		}

		_watchDropDownButton = (DropDownButton) view
				.findViewById(R.id.btn_showing_media_player);
		if (_watchDropDownButton != null) {
			_watchDropDownButton.setVisibility(View.GONE);
			// With media players not expected the drop-down arrow starts hidden, though
			// configureButtons may show it later.
			boolean MPsExpected = MoxiSharedPreferences.getInstance()
					.getBoolean("mobile_mp_supported", false);
			if (!MPsExpected) {
				_watchDropDownButton.setDropDownHidden(true);
			}
		}

		// A missing station never gets the adapter or click listener, so the list stays empty and
		// the toggles are hidden.
		if (_station == null) {
			_title.setText(R.string.overlay_station_removed);
			_stationTitle.setText(String.valueOf(_majorChannel));
			_favoriteButton.setVisibility(View.GONE);
			_visibleButton.setVisibility(View.GONE);
		} else {
			_favoriteButton.setOnClickListener(this);
			_visibleButton.setOnClickListener(this);

			_showingsList.setAdapter(_adapter);
			_showingsList.setOnItemClickListener(this);
			// The list calls this runnable when it asks for its data to be reloaded.
			_showingsList.setReloadDataRunnable(new Runnable() {
				@Override
				public void run() {
					reloadData(); // Just reload the data
				}
			});

			updateWithStation(_station);

		}

		// Registers again only when no receiver is held, so a second one is not added.
		if (_receiver == null) {
			registerReceiver();
		}

		return view;
	}

    /**
     * In both WWAN alerts the negative button is the one that proceeds: this first one leads to
     * the confirmation alert.
     */
    MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingEnable = new MoxiSharedPreferences.OnAlertButtonListener(){
        @Override
        public void onClick(int alertId, int buttonId) {
            if (buttonId == DialogInterface.BUTTON_NEGATIVE){
                MoxiSharedPreferences.displayAlert("alert_wwan_streaming_confirmation", alertListenerWwanStreamingConfirmation);
            }
        }
    };

    MoxiSharedPreferences.OnAlertButtonListener alertListenerWwanStreamingConfirmation = new MoxiSharedPreferences.OnAlertButtonListener(){
        @Override
        public void onClick(int alertId, int buttonId) {
            // Confirming stores the opt-in, so later watches on cellular skip both alerts, then
            // starts playback.
            if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                //Store user choice
                MoxiSharedPreferences.getInstance().putBoolean("player_watch_over_wwan", true);
                watchOnPlayer();
            }
        }
    };

    MoxiSharedPreferences.OnAlertButtonListener alertListenerMobileDeviceNotEntitled = new MoxiSharedPreferences.OnAlertButtonListener(){
        @Override
        public void onClick(int alertId, int buttonId) {
            // Only the positive button acts, opening the settings screen; the negative button just
            // closes the alert.
            if (buttonId == DialogInterface.BUTTON_NEGATIVE){
                //Don't do anything
            } else if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                //Navigate to the settings
                startActivity(new Intent(BaseApplication.getAppContext(), SettingsActivity.class));
            }
        }
    };

    /**
     * No-op listener for alerts that only inform the user.
     */
    MoxiSharedPreferences.OnAlertButtonListener alertCancelListener = new MoxiSharedPreferences.OnAlertButtonListener(){
        @Override
        public void onClick(int alertId, int buttonId) {
        }
    };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here, after onCreateView has bound the list and progress views that
		// reloadData touches.
		reloadData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling lets the task's onCancelled close any cursor it already produced.
		if (_loadShowingsTask != null) {
			_loadShowingsTask.cancel(true);
			_loadShowingsTask = null;
		}

		if (_receiver != null) {
			BaseApplication.unregisterNotificationReceiver(_receiver);
			_receiver = null;
		}

		// Closes the cursor the adapter may still reference, since the fragment is going away.
		if (_showings != null) {
			_showings.close();
			_showings = null;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.fragment_station_showings;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Each row's tag under showing_info holds a type and an id; type "REC" marks a DVR
		// recording with a string identity, any other type a guide showing whose id is parsed as
		// an integer.
		Pair<String, String> typeIdPair = (Pair<String, String>) view
				.getTag(R.id.showing_info);
		final String type = typeIdPair.first;
		final String showId = typeIdPair.second;

		ParentalControls.EPCLockType lockType = "REC".equals(type)
				? DVRManager.getInstance().recordingForIdentity(showId).getLockType()
				: _guide.getShowingDetails(Integer.valueOf(showId)).getLockType();
		// A locked item needs a correct PIN before its details overlay opens; a failed entry does
		// nothing.
		if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			ParentalControls.getInstance().suspend(
					new ParentalControls.PINEntryListener() {
						@Override
						public void onPINEntryResult(boolean success) {
							if (success) {
								Fragment fragment;
								if ("REC".equals(type)) {
									fragment = ShowingDetailsOverlay
											.newRecordingInstance(showId);
								} else {
									fragment = ShowingDetailsOverlay
											.newShowingInstance(Integer
													.valueOf(showId));
								}
								addOverlayFragment(fragment, true);
							}
						}
					});
		} else {
			Fragment fragment;
			if ("REC".equals(type)) {
				fragment = ShowingDetailsOverlay.newRecordingInstance(showId);
			} else {
				fragment = ShowingDetailsOverlay.newShowingInstance(Integer
						.valueOf(showId));
			}
			addOverlayFragment(fragment, true);
		}
	}

	@Override
	public void onClick(View v) {
		// Toggles only call the guide; their checked state is set from the station in
		// updateWithStation.
		if (v.getId() == R.id.fragment_station_showings_favourite_ib) {
			_guide.toggleFavoriteStation(_station);
		} else if (v.getId() == R.id.fragment_station_showings_visible_ib) {
			_guide.toggleStationVisibility(_station);
		} else if (v.getId() == R.id.btn_showing_watch) {
			if (_watchButtonRunnable != null) {
				_watchButtonRunnable.run();
			}
		} else if (v.getId() == R.id.btn_showing_media_player) {
			// The media player button opens the device picker, behind the PIN check.
			handleDeviceSelection();
		}
	}

	/**
	 * The order matters: _showings must hold the new cursor before getFirstShowingIndex scans it,
	 * the old cursor is closed only after the adapter has switched, and it is not closed when the
	 * same cursor is passed again. configureButtons runs last because it needs the _currentShowing
	 * found by the scan.
	 */
	private void setStationShowings(Cursor showings) {
		Cursor oldShowings = _showings;
		_showings = showings;
		int index = getFirstShowingIndex(new Date());

		_adapter.swapCursor(_showings);
		if (oldShowings != null && oldShowings != showings) {
			oldShowings.close();
		}
		_showingsList.setSelection(index);
		configureButtons();
	}

	/**
	 * Asks the guide for the showing airing now on this channel, then walks the cursor comparing
	 * each row's sched_id with its identity. If the current showing is the third row, i goes 0, 1
	 * and the loop stops at 2, returning 2. With no cursor, no current showing or no match the
	 * result is 0.
	 */
	private int getFirstShowingIndex(Date current) {
		int scrollIndex = 0;
		int i = 0;
		if (_showings != null) {
			// The guide takes the time in whole seconds, so milliseconds are divided by 1000.
			int time = (int) (current.getTime() / 1000);
			_currentShowing = _guide.getCurrentShowingWithChannelId(
					_station.getStationChannelId(), time);

			if (_currentShowing != null) {
				while (_showings.moveToNext()) {
					String showingId = ColumnHelper.getCursorString(_showings,
							"sched_id", null);
					if (showingId.compareTo(_currentShowing.getIdentity()) == 0) {
						scrollIndex = i;
						break;
					}
					i++;
				}
			}
		}
		return scrollIndex;
	}

	/**
	 * Fills the header from a station, or clears it and hides the toggles when given null.
	 */
	private void updateWithStation(final IStationChannel station) {
		if (station != null) {
			setTitle(station.getName()); // Set the new overlay title

			Bitmap logo = station.getStationLogo();
			if (logo != null) {
				BitmapDrawable logoDrawable = new BitmapDrawable(getResources(),
						logo);
				// The logo goes into the ImageView when the layout has one, otherwise it is drawn
				// above the channel number as a compound drawable.
				if (_stationLogo != null) {
					_stationLogo.setImageDrawable(logoDrawable);
				} else {
					_stationTitle.setCompoundDrawablesWithIntrinsicBounds(null,
							logoDrawable, null, null);
				}
			}

			_stationTitle
					.setText(String.valueOf(station.getMajorChannelNumber()));
			_favoriteButton.setVisibility(View.VISIBLE);
			_favoriteButton.setChecked(_station.isFavorite());
			_visibleButton.setVisibility(View.VISIBLE);
			// The visibility toggle is checked when the user has not hidden the station.
			_visibleButton.setChecked(!_station.isUserHidden());
		} else {
			setTitle(null);
			_stationTitle.setText(null);
			if (_stationLogo != null) {
				_stationLogo.setImageDrawable(null);
			} else {
				_stationTitle.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
			}
			_favoriteButton.setVisibility(View.GONE);
			_visibleButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void heedDVRUpdate() {
		// DVR changes only refresh the cells, passing false where the parental-control and
		// time-format paths pass true.
		_showingsList.refreshCells(false);
	}

	@Override
	public void heedLogosUpdate(String station) {
		// Any logo update re-applies the whole station header, whichever station's logo changed.
		updateWithStation(_station);
	}

	@Override
	public void heedParentalControlsStatus() {
		// Fetches the station fresh rather than using _station, so a newly applied block is seen.
		IStationChannel station = GuideManager.getInstance()
				.getChannelDetails(_stationId, _majorChannel);
		boolean isStationBlocked = station != null && station.isBlocked();

		if (isStationBlocked) {
			closeOverlay();
		} else {
			// Cancels a pending load before refreshing the cells with the new parental-control
			// state.
			if (_loadShowingsTask != null) {
				_loadShowingsTask.cancel(true);
				_loadShowingsTask = null;
			}
			_showingsList.refreshCells(true);
		}
	}

	private void closeOverlay() {
		// Removal waits for onResume when the fragment is not resumed.
		if (isResumed()) {
			removeAllOverlays();
		} else {
			_shouldRemove = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_shouldRemove) {
			removeAllOverlays();
			_shouldRemove = false;
		}
	}

	private void reloadData() {
		// At most one load runs at a time, and nothing is loaded without a station.
		if (_loadShowingsTask == null && _station != null) {
			_showingsList.setVisibility(View.GONE);
			_loadingProgressBar.setVisibility(View.VISIBLE);
			_loadShowingsTask = new LoadShowingsAsync();
			_loadShowingsTask
					.execute(_station.getStationChannelId());
		} else {
			// Otherwise only the spinner is hidden and the buttons are set from the data already
			// held.
			_loadingProgressBar.setVisibility(View.GONE); // Just making sure
			// the progress bar is not
			// showing
			configureButtons();
		}
	}

	@Override
	public String getTrackerIdentity() {
		return "channel.overlay";
	}

	/**
	 * A "time_format_changed" broadcast refreshes the cells so their times redraw in the new
	 * format.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("time_format_changed");

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("time_format_changed")) {
					_showingsList.refreshCells(true);
				}
			}
		};

		BaseApplication.registerNotificationReceiver(_receiver, filter);
	}

	@Override
	public String getTitle() {
		// With no station the title is the removed-station text instead of a name.
		if (_station == null) {
			return getString(R.string.overlay_station_removed);
		}
		return _station.getName();
	}

	/**
	 * Runs the showings query off the UI thread for the channel id passed to execute.
	 */
	private class LoadShowingsAsync extends AsyncTask<Integer, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Integer... params) {
			Cursor cursor = _guide.getShowingsWithChannelID(params[0]);
			if (cursor != null) {
				// Calling getCount here makes the cursor run its query in the background rather
				// than on first access from the UI thread.
				cursor.getCount();
			}
			return cursor;
		}

		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			_loadingProgressBar.setVisibility(View.GONE);
			_showingsList.setVisibility(View.VISIBLE);
			setStationShowings(result);
		}
	}

	/**
	 * Picks the drop-down button's mode. Watching here needs an entitled station, the
	 * mobile_stream_live setting and a current showing; watching on a device needs a tunable
	 * station, at least one headed device that can take a watch command, and a current showing.
	 * With no station both flags start true. Example: entitled station, streaming on, current
	 * showing known and two able devices gives "watch" with the arrow shown; streaming off with
	 * one device gives "watch on device" with the arrow hidden.
	 */
	private void configureButtons() {
		boolean isTunable;
		if (_station != null) {
			isTunable = _station.isTunable();
		} else {
			isTunable = true;
		}

		List<IMoxi> watchableMPs = new ArrayList<IMoxi>();

		IMoxiAccount account = MoxiAccount.activeAccount();
		if (account != null) {
			for (IMoxi moxi : account.getHeadedMoxis()) {
				IWatchCommand watchCommand = new WatchCommand(moxi);
				if (watchCommand.canSendWatchPlay()) {
					watchableMPs.add(moxi);
				}
			}
		}

		boolean streamLiveEnabled = MoxiSharedPreferences.getInstance()
				.getBoolean("mobile_stream_live",
						false);

		boolean watchEnabled;
		if (_station != null) {
			watchEnabled = _station.isEntitled() && streamLiveEnabled;
		} else {
			watchEnabled = true;
		}

		boolean watchOnMpEnabled = isTunable && watchableMPs.size() > 0;

		boolean isCurrentShowingAvailable = (_currentShowing != null && _currentShowing
				.getIdentity() != null);
		watchEnabled = (watchEnabled && isCurrentShowingAvailable);
		watchOnMpEnabled = (watchOnMpEnabled && isCurrentShowingAvailable);

		// The plain watch button stays hidden; only the drop-down button is shown.
		_watchButton.setVisibility(View.GONE);

		if (watchEnabled) {
			_watchDropDownButton.setButtonText(getResources().getString(
					R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override
				public void run() {
					handleWatchOnDeviceButton();
				}
			});
		} else if (watchOnMpEnabled) {
			_watchDropDownButton.setButtonText(getResources().getString(
					R.string.watch_on_device_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override
				public void run() {
					handleWatchOnMPButton();
				}
			});
		} else {
			_watchDropDownButton.setButtonText(getResources().getString(
					R.string.watch_button_text));
			_watchDropDownButton.setButtonClickRunnable(new Runnable() {
				@Override
				public void run() {
					handleWatchOnDeviceButton();
				}
			});
		}

		// The arrow always opens the device picker, whichever mode the main button has.
		_watchDropDownButton.setDropDownButtonRunnable(new Runnable() {
			@Override
			public void run() {
				handleWatchOptionButton();
			}
		});

		_watchDropDownButton
				.setVisibility((watchEnabled || watchOnMpEnabled) ? View.VISIBLE
						: View.GONE);
		if (watchEnabled) {
			// In local-watch mode the arrow is shown only when at least one device can take the
			// watch.
			if (watchableMPs.size() < 1) {
				_watchDropDownButton.setDropDownHidden(true);
			} else {
				_watchDropDownButton.setDropDownHidden(false);
			}
		} else if (watchOnMpEnabled) {
			// In device mode the main button already goes to the default device, so the arrow is
			// shown only when there are two or more to choose from.
			if (watchableMPs.size() < 2) {
				_watchDropDownButton.setDropDownHidden(true);
			} else {
				_watchDropDownButton.setDropDownHidden(false);
			}
		}
	}

    /**
     * Runs the stream checks in order and stops at the first that fails, showing its alert:
     * subscription, licence, platform, streaming service, then location. After those come device
     * entitlement and the cellular opt-in before the player starts. With a null station every
     * station check is skipped and only the cellular check remains.
     */
    private void watchOnPlayerWithChecks(){
        if (_station != null && _station.isSubscribable() && !_station.isSubscribed()){
            MoxiSharedPreferences.displayAlert("alert_not_streamable_not_subscribed", alertCancelListener);
        } else if (_station != null && !_station.isLicensed()){
            MoxiSharedPreferences.displayAlert("alert_not_streamable_not_licensed", alertCancelListener);
        } else if (_station != null && !_station.isPlatformSupported()){
            // The platform name put into the alert is the phone or tablet string, chosen by device
            // type.
            String platform = getResources().getString(R.string.android_tablet);
            if (MoxiDefaults.defaults().isPhone()){
                platform = getResources().getString(R.string.android_phone);
            }
            MoxiSharedPreferences.displayAlert("alert_not_streamable_unsupported_platform", alertCancelListener, platform);
        } else if (_station != null && !_station.hasStreamingService()){
            MoxiSharedPreferences.displayAlert("alert_not_streamable", alertCancelListener);
        } else if (_station != null && !_station.isLocationValid()){
            // An invalid location with no connection gets the not-connected alert rather than a
            // region alert.
            if (!Reachability.getInstance().isReachable()) {
                MoxiSharedPreferences.displayAlert("alert_not_streamable_not_connected", alertCancelListener);
            } else {
                // The station's geo restriction number is used as an index into the enum values to
                // choose the out-of-home, out-of-country or generic alert.
                IStreamable.EStreamableGeoRestrictions stationStreamable = IStreamable.EStreamableGeoRestrictions.values()[_station.getGeoRestrictions().intValue()];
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
            boolean isDeviceEntitled = true;
            // Only when the station's streaming service requires entitlement and this device is
            // not entitled; the alert offering settings is shown only when the user may manage
            // devices.
            if (_station != null && _station.getStreamingService().isEntitlementRequired() && !MoxiAccount.activeAccount().getCurrentStreamingDevice().isEntitled()){
                isDeviceEntitled = false;
                if (MoxiSharedPreferences.getInstance().getBoolean("mobile_setting_managedevices", false)){
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_can_manage_devices", alertListenerMobileDeviceNotEntitled);
                } else{
                    MoxiSharedPreferences.displayAlert("alert_settings_mobiledevice_device_not_entitled_user_cannot_manage_devices", alertCancelListener);
                }
            }
            if (isDeviceEntitled){
                boolean onWWAN = UpnpDiscoveryManager.getSharedSingleton().getReachability().isReachableViaWWAN();
                boolean cellularStreamingEnabled = MoxiSharedPreferences.getInstance().getBoolean("player_watch_over_wwan", false);

                // On cellular without the stored opt-in the user is asked first, through the alert
                // chain above.
                if (onWWAN && !cellularStreamingEnabled){
                    MoxiSharedPreferences.displayAlert("alert_wwan_streaming_enable", alertListenerWwanStreamingEnable);
                } else {
                    watchOnPlayer();
                }
            }
        }
    }

	/**
	 * Local watch action of the drop-down button; a locked current showing needs the PIN before
	 * the stream checks run.
	 */
	private void handleWatchOnDeviceButton() {

		ParentalControls.EPCLockType lockType = _currentShowing.getLockType();
		if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			ParentalControls.getInstance().suspend(
					new ParentalControls.PINEntryListener() {
						@Override
						public void onPINEntryResult(boolean success) {
							if (success) {
                                watchOnPlayerWithChecks();
							}
						}
					});
		} else {
            watchOnPlayerWithChecks();
		}
	}

	/**
	 * Device watch action; after any PIN entry it goes to the remembered default device.
	 */
	private void handleWatchOnMPButton() {
		ParentalControls.EPCLockType lockType = _currentShowing.getLockType();
		if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			ParentalControls.getInstance().suspend(
					new ParentalControls.PINEntryListener() {
						@Override
						public void onPINEntryResult(boolean success) {
							if (success) {
								watchOnDefaultMoxi();
							}
						}
					});
		} else {
			watchOnDefaultMoxi();
		}
	}

	private void handleWatchOptionButton() {
		showDeviceSelection();
	}

	/**
	 * Activates the chosen device if needed, then sends the watch command through Moxi.activeMoxi.
	 * A local device skips the capability check. On success its name is stored as the default
	 * device and a usage event is sent.
	 */
	private void watchOnMoxi(IMoxi moxi) {
		if (!moxi.isActive()) {
			moxi.activate();
		}

		if (moxi.isLocal()
				|| new WatchCommand(Moxi.activeMoxi()).canSendWatchPlay()) {
			IShowingBase showing = _currentShowing;
			if (showing != null && Moxi.activeMoxi() != null) {
				new WatchCommand(Moxi.activeMoxi()).watch(showing);
			}
			MoxiSharedPreferences.getInstance().putString(
					"setting_watch_default_device", moxi.getName());

			UsageTracker.getSharedTracker().sendEventWithCategory(
					MoxiSharedPreferences.getInstance().getString(
							"active_tab", null),
					"showing.overlay.watch", null, null);
		}
	}

	/**
	 * Looks up the device whose name was last stored as the default; when moxiWithName returns
	 * null the picker lets the user choose instead.
	 */
	private void watchOnDefaultMoxi() {
		String defaultDeviceName = MoxiSharedPreferences.getInstance()
				.getString("setting_watch_default_device", null);
		IMoxi lastWatchedMoxi = MoxiAccount.activeAccount().moxiWithName(
				defaultDeviceName);
		if (lastWatchedMoxi != null) {
			watchOnMoxi(lastWatchedMoxi);
		} else {
			showDeviceSelection();
		}
	}

	/**
	 * Starts PlayerActivity with a recording or showing action, chosen by the current showing's
	 * type. The identity is parsed as an integer for the player. This device's UUID is then stored
	 * as the default watch device.
	 */
	private void watchOnPlayer(){
        Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
        Bundle arg = new Bundle();
        if (_currentShowing instanceof DVRShowRecording){
            playerIntent.setAction("action_view_recording");
        } else {
            playerIntent.setAction("action_view_showing");
        }
        arg.putInt("id_stremeable_object", Integer.valueOf(_currentShowing.getIdentity()));

        // Passes the stored bottom-bar preference, which defaults to visible, on to the player.
        boolean bottomBarVisible = MoxiSharedPreferences.getInstance().getBoolean("player_bottom_bar_visible", true);
        arg.putBoolean("show_player_bottom_bar", bottomBarVisible);

        playerIntent.putExtras(arg);
        getActivity().startActivity(playerIntent);
        MoxiSharedPreferences.getInstance().putString("setting_watch_default_device", MoxiDefaults.defaults().UUID());

        UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance()
                .getString("active_tab", null),
                "showing.overlay.watch", null, null);
    }

	/**
	 * Opens the picker, behind a PIN prompt when the current showing is locked.
	 */
	private void handleDeviceSelection() {

		ParentalControls.EPCLockType lockType = _currentShowing.getLockType();
		if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
			ParentalControls.getInstance().suspend(
					new ParentalControls.PINEntryListener() {
						@Override
						public void onPINEntryResult(boolean success) {
							if (success) {
								showDeviceSelection();
							}
						}
					});
		} else {
			showDeviceSelection();
		}
	}

	/**
	 * Does nothing when no device list is available; an exception from showing the dialog is
	 * ignored, so the picker just does not appear.
	 */
	private void showDeviceSelection() {
		_moxis = Moxi.getMoxis();
		if (_moxis != null) {
			MoxiPickerDialog dialog = MoxiPickerDialog.newInstance(_moxis, this,
					false);
			try {
				dialog.show(getFragmentManager(), "pickMoxiDialog");
			} catch (Exception e) {
				// Ignore exceptions raised while showing the picker dialog
			}
		}
	}

	@Override
	public void onMoxiPicked(IMoxi moxi) {
		watchOnMoxi(moxi);
		boolean MPsExpected = MoxiSharedPreferences.getInstance().getBoolean(
				"mobile_mp_supported", false);
		if (!MPsExpected) {
			_watchDropDownButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMoxiPickedOnDevice() {
	}
}
