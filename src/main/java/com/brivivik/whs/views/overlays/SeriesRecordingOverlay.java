/*
 * Shows one DVR series recording as an overlay: a header capsule, a list of its episodes that can
 * be filtered and sorted, and buttons to edit the series options, delete it or cancel it. onCreate
 * resolves the series by id and starts LoadEpisodesAsync, whose result reaches setupRecording,
 * which builds a RecordingArrayAdapter; updateAdapter (radio buttons) and
 * updateAdapterForSettingPhone (phone options menu) then sort it with one of two cached
 * comparators and apply a recorded, scheduled or all filter. Filter and sort choices live in the
 * radio groups plus _sortAsc and _sortByTitle, are saved to shared preferences in onPause and
 * restored in onResume. The DVR callbacks reload the episodes, rebind to a replacement series, or
 * remove the overlay when the series is gone.
 */
package com.brivivik.whs.views.overlays;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRRoot;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.util.usage.UsageTracker;
import com.brivivik.whs.views.overlays.adapters.RecordingArrayAdapter;
import com.brivivik.whs.views.utils.RecordingOptionsParcel;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.RadioButtonCenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The overlay is its own click listener for every button, and the phone sort dialog reports back
 * through onSort.
 */
public class SeriesRecordingOverlay extends DetailsOverlay implements View.OnClickListener, ITrackableView, FilterOptionsOverlay.SortOptionsListener {
	private static final String BUNDLE_KEY_SERIES_RECORDING_ID = "series_recording_id";
	private static final String TAG = SeriesRecordingOverlay.class.getSimpleName();

	private Button _deleteButton;
	private Button _cancelButton;
	private Button _optionsButton;

	private ListView _episodesList;
	private TextView _episodesListEmptyTextView;

	private RadioGroup _searchTypeRadioGroup;

	private Button _searchFilterRecordedButton;
	private Button _searchFilterScheduledButton;
	private Button _searchFilterAllButton;

	private RadioGroup _searchSortTypeRadioGroup;

	private RadioButtonCenter _searchFilterSortTimeButton;
	private RadioButtonCenter _searchFilterSortAlphaButton;
	/**
	 * The direction applies to whichever sort type is active; it starts ascending.
	 */
	private boolean _sortAsc = true;
	/**
	 * Mirrors the sort radio group: true means sort by title. setCurrentSortType keeps the two in
	 * step, and on phones onSort and the preferences set it directly.
	 */
	private boolean _sortByTitle;

	private RecordingArrayAdapter _adapter;

	private IMoxiSharedPreferences _prefs;

	/**
	 * True while a load is in flight, so the empty list shows a loading message instead of a
	 * no-episodes message.
	 */
	private boolean _loadingEpisodes;
	/**
	 * The last loaded episode list, or null before the first load finishes; heedMessageRemove
	 * redisplays it.
	 */
	private List<IDVRShowRecording> _episodes;

	/**
	 * The loader in flight, or null; it is cancelled before a new one starts and in onDestroy.
	 */
	private LoadEpisodesAsync _episodesTask;
	/**
	 * Set when the overlay must close while not resumed; onResume performs the removal and resets
	 * it.
	 */
	private Boolean _shouldRemove = false;
	private String _seriesRecordingId;
	private IDVRSeriesRecording _seriesRecording;
	private IShowingBase _showing;

	private IDVRManager _dvr;
	private Comparator<IDVRRecording> _sortTimeComparator;
	private Comparator<IDVRRecording> _sortAlphaComparator;

	/**
	 * The id goes into the fragment arguments so that it is still available when the system
	 * recreates the fragment.
	 */
	public static SeriesRecordingOverlay newInstance(String seriesRecordingId) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_SERIES_RECORDING_ID, seriesRecordingId);
		SeriesRecordingOverlay fragment = new SeriesRecordingOverlay();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		_dvr = DVRManager.getInstance();
		this._prefs = MoxiSharedPreferences.getInstance();

		// Load saved state, or if not defined, use the value from the launch
		// arguments.
		_seriesRecordingId = "";
		Bundle startingArguments = getArguments();

		// Saved state takes priority over the launch arguments, so a recreated fragment reloads
		// the id it saved and not the one it was launched with.
		if (savedInstanceState != null) {
			_seriesRecordingId = savedInstanceState.getString(BUNDLE_KEY_SERIES_RECORDING_ID);
		} else if (startingArguments != null) {
			_seriesRecordingId = startingArguments.getString(BUNDLE_KEY_SERIES_RECORDING_ID);
		}

		// An empty or missing id leaves _seriesRecording and _showing null, and no load starts.
		if ((_seriesRecordingId != null) && (_seriesRecordingId.length() > 0)) {
			IDVRRecording recording = _dvr.recordingForIdentity(_seriesRecordingId);

			// Only a DVRSeriesRecording starts loading; any other kind of recording leaves the
			// overlay with no series.
			if (recording instanceof DVRSeriesRecording) {
				_seriesRecording = (IDVRSeriesRecording) recording;
				_showing = _seriesRecording.getShowing();

				// The load starts before the view exists; onPostExecute checks isAdded before it
				// touches any views.
				_loadingEpisodes = true;
				_episodesTask = new LoadEpisodesAsync();
				_episodesTask.execute(_seriesRecording);
			}
		}

		Log.d(TAG, "Series:" + _seriesRecordingId);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the show identifier to reload later.
		outState.putString(BUNDLE_KEY_SERIES_RECORDING_ID, _seriesRecordingId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View curView = super.onCreateView(inflater, container, savedInstanceState);

		_activityView = curView.findViewById(R.id.showing_activity_layout);
		_activityLabel = (TextView) _activityView.findViewById(R.id.showing_activity_label_tv);

		_capsuleFlagImageView = (ImageView) curView.findViewById(R.id.iv_showing_flag);
		_capsuleStatusImageView = (ImageView) curView.findViewById(R.id.iv_showing_status);

		_capsuleStationLogo = (ImageView) curView.findViewById(R.id.iv_showing_channel);
		_capsuleStationNumber = (TextView) curView.findViewById(R.id.tv_showing_ch_major);
		_capsuleStationLayout = (LinearLayout) curView.findViewById(R.id.showing_ch_info);
		_capsuleTitle = (TextView) curView.findViewById(R.id.showing_title);

		_searchTypeRadioGroup = (RadioGroup) curView.findViewById(R.id.series_rec_type_rg);

		_searchFilterRecordedButton = (Button) curView.findViewById(R.id.series_rec_filter_recorded_rb);
		if (_searchFilterRecordedButton != null) {
			_searchFilterRecordedButton.setOnClickListener(this);
		}

		_searchFilterScheduledButton = (Button) curView.findViewById(R.id.series_rec_filter_scheduled_rb);
		if (_searchFilterScheduledButton != null) {
			_searchFilterScheduledButton.setOnClickListener(this);
		}

		_searchFilterAllButton = (Button) curView.findViewById(R.id.series_rec_filter_all_rb);
		if (_searchFilterAllButton != null) {
			_searchFilterAllButton.setOnClickListener(this);
		}

		_searchSortTypeRadioGroup = (RadioGroup) curView.findViewById(R.id.series_rec_sort_rg);

		_searchFilterSortTimeButton = (RadioButtonCenter) curView.findViewById(R.id.series_rec_sort_time_rb);
		if (_searchFilterSortTimeButton != null) {
			_searchFilterSortTimeButton.setOnClickListener(this);
		}

		_searchFilterSortAlphaButton = (RadioButtonCenter) curView.findViewById(R.id.series_rec_sort_alpha_rb);
		if (_searchFilterSortAlphaButton != null) {
			_searchFilterSortAlphaButton.setOnClickListener(this);
		}

		_optionsButton = (Button) curView.findViewById(R.id.btn_series_options);
		_optionsButton.setOnClickListener(this);

		_deleteButton = (Button) curView.findViewById(R.id.btn_showing_delete);
		_deleteButton.setOnClickListener(this);

		_cancelButton = (Button) curView.findViewById(R.id.btn_showing_cancel);
		_cancelButton.setOnClickListener(this);

		// Get the list view and apply the showing adapter.
		_episodesList = (ListView) curView.findViewById(R.id.series_rec_showings_lv);
		// No adapter until the episodes arrive, so the empty view shows the loading text set in
		// setupRecording.
		_episodesList.setAdapter(null);

		_episodesListEmptyTextView = (TextView) curView.findViewById(R.id.series_rec_showings_empty);
		// The list shows this text view whenever the adapter is missing or, after filtering,
		// empty.
		_episodesList.setEmptyView(_episodesListEmptyTextView);

		// Handle item clicks
		_episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Locked episodes open only after a correct PIN; unlocked and other lock states
				// open the recording details straight away.
				final IDVRRecording recording = (IDVRRecording) parent.getItemAtPosition(position);

				ParentalControls.EPCLockType lockType = recording.getLockType();
				if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
					ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
						@Override
						public void onPINEntryResult(boolean success) {
							if (success) {
								// Only when enters the PIN correct, navigates to next screen.
								Fragment newFragment = ShowingDetailsOverlay.newRecordingInstance(recording.getIdentity());
								addOverlayFragment(newFragment, true);
							}
						}
					});
				} else {
					Fragment newFragment = ShowingDetailsOverlay.newRecordingInstance(recording.getIdentity());
					addOverlayFragment(newFragment, true);
				}
			}
		});

		_programImage = (ProgramImage) curView.findViewById(R.id.ProgramImage);
		_recordingStatus = (RelativeLayout) curView.findViewById(R.id.recording_status);

		// The program image is keyed on the program's Tmsid, so _showing must already be set by
		// onCreate when the view is built.
		if (_programImage != null) {
			_programImage.setProgramId(_showing.getProgram().getTmsid());
		}

		if (_recordingStatus != null) {
			_recordingStatus.setVisibility(View.VISIBLE);
		}

		// Display the showing data.
		setupRecording(null);

		// Skipped on phones; on other devices it recolors the filter button background to the
		// brand color.
		updateRadioButtonDrawable();

		return curView;
	}

	/**
	 * Tablet filter buttons use a StateListDrawable whose first two children must be
	 * GradientDrawables, otherwise the casts below throw. Both children receive the same brand
	 * color.
	 */
	private void updateRadioButtonDrawable() {
		if (!MoxiDefaults.defaults().isPhone()) {
			StateListDrawable sld = (StateListDrawable) _searchFilterRecordedButton.getBackground();
			DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) sld.getConstantState();
			Drawable[] children = drawableContainerState.getChildren();
			
			// Index 0 and index 1 are the two states being tinted; their order follows the
			// selector in the drawable resource.
			GradientDrawable selBkg = (GradientDrawable) children[0];
			GradientDrawable pressBkg = (GradientDrawable) children[1];

			selBkg.setColor(BaseApplication.getBrandColor());
			pressBkg.setColor(BaseApplication.getBrandColor());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A removal deferred by closeOverlay runs here, and the rest of the restore is skipped
		// because the overlay is leaving.
		if (_shouldRemove) {
			this.removeOverlay(true);
			_shouldRemove = false;
		} else {
			// The stored ordinal indexes SearchType.values(); the current radio selection is the
			// default when nothing is saved. Reordering the enum constants changes what saved
			// values mean.
			SearchType type = SearchType.values()[_prefs.getInt("key_series_rec_overlay_last_search_type", getCurrentSearchType().ordinal())];
			setCurrentSearchType(type);

			SortType sortType = SortType.values()[_prefs.getInt("key_series_rec_overlay_last_sort_type", getCurrentSortType().ordinal())];
			setCurrentSortType(sortType);

			// Restored after the radio groups so that updateSortFilterButtons draws the saved
			// arrow direction.
			_sortAsc = _prefs.getBoolean("key_series_rec_overlay_last_sort_asc", _sortAsc);

			updateSortFilterButtons();
			updateAdapter(getCurrentSearchType(), getCurrentSortType());

			// Phones keep their own pair of keys, written by onPause, and re-sort the list from
			// them, so these values override the ones applied just above.
			if (MoxiDefaults.defaults().isPhone()) {
				_sortByTitle = _prefs.getBoolean("key_series_rec_overlay_is_filtered_by_title", _sortByTitle);
				_sortAsc = _prefs.getBoolean("key_series_rec_overlay_sort_asc", _sortAsc);
				updateAdapterForSettingPhone(getCurrentSearchType());
			}
			setTitle(_seriesRecording.getTitle());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Ordinals are saved to match the SearchType.values() lookup in onResume.
		_prefs.putInt("key_series_rec_overlay_last_search_type", getCurrentSearchType().ordinal());
		_prefs.putInt("key_series_rec_overlay_last_sort_type", getCurrentSortType().ordinal());

		_prefs.putBoolean("key_series_rec_overlay_last_sort_asc", _sortAsc);

		if (MoxiDefaults.defaults().isPhone()) {
			_prefs.putBoolean("key_series_rec_overlay_is_filtered_by_title", _sortByTitle);
			_prefs.putBoolean("key_series_rec_overlay_sort_asc", _sortAsc);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling stops the loader from delivering results to a destroyed fragment.
		if (_episodesTask != null) {
			_episodesTask.cancel(true);
			_episodesTask = null;
		}
	}

    @Override
    public int getLayout() {
        return R.layout.fragment_series_recording;
    }
    
    @Override
    public IShowingBase getShowing() {
	return _showing;
    }
    @Override
    public IDVRRecording getRecording() {
	return _seriesRecording;
    }
    @Override
	public void setRecording(final IDVRRecording series) {
	// A null series empties the adapter but keeps the current series fields.
	if (series != null) {
		if (_capsuleTitle != null && series.getProgram() != null) {
			_capsuleTitle.setText(series.getProgram().getTitle());
		}
		_seriesRecordingId = series.getIdentity();
		// Callers must pass an IDVRSeriesRecording; any other recording fails at this cast. The
		// reload runs before _showing changes, and its result arrives later through onPostExecute.
		_seriesRecording = (IDVRSeriesRecording)series;
		reloadListData();
		_showing = series;
		this.configureStation();
		setTitle(this.getTitle());
	} else if (_adapter != null) {
		_adapter.clear();
	}

	if (_adapter != null) {
		_adapter.notifyDataSetChanged();
	}
    }
    @Override
	protected boolean configureActivity() {
	// Both feature flags default to false, so delete and cancel stay hidden unless the preferences
	// enable them.
	boolean result = super.configureActivity();
	boolean supportsDeleteSeries = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_delete_series_supported", false);
	boolean canCancelActiveSeries = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_cancel_series_supported", false);
		// When the parent handled nothing, the buttons follow the series: cancel shows only when
		// cancelling is supported and the series is not complete; delete shows only when deleting
		// is supported; options always shows.
		if (!result) {
		boolean completeRecording = _seriesRecording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
		_cancelButton.setVisibility(completeRecording ? View.GONE : View.VISIBLE);
		_deleteButton.setVisibility(supportsDeleteSeries ? View.VISIBLE : View.GONE);
		_cancelButton.setVisibility((canCancelActiveSeries && !completeRecording) ? View.VISIBLE : View.GONE);
		_optionsButton.setVisibility(View.VISIBLE);
	} else {
		// Result is true here, so the buttons turn invisible, or gone if their feature flag is
		// off.
		this.showHideButtons(!result);
	}

	return result;
    }
    @Override
    public String activityTextForRecording(IDVRRecording recording) {
	// The argument is not used; the action comes from the series when there is one, otherwise from
	// the showing, otherwise no action.
	IDVRAction.EDVRAction action = IDVRAction.EDVRAction.DVR_ACTION_NONE;

	if (_seriesRecording != null) {
		action = _dvr.actionForShowing(_seriesRecording);
	} else if (_showing != null) {
		action = _dvr.actionForShowing(_showing);
	}

	return super.activityTextForAction(action);
    }
	private void showHideButtons(boolean show) {
	// INVISIBLE keeps the layout space; an unsupported feature uses GONE, which removes it.
	int visibility = show ? View.VISIBLE : View.INVISIBLE;
	int deleteVisibility = visibility;
	int cancelVisibility = visibility;
	boolean supportsDeleteSeries = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_delete_series_supported", false);
	boolean canCancelActiveSeries = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_cancel_series_supported", false);
		if (!supportsDeleteSeries) {
		deleteVisibility = View.GONE;
	}
		if (!canCancelActiveSeries) {
		cancelVisibility = View.GONE;
	}
		_deleteButton.setVisibility(deleteVisibility);
		_cancelButton.setVisibility(cancelVisibility);
	_optionsButton.setVisibility(visibility);
    }
	/**
	 * Displays the relevant data for a series recording.
	 * 
	 * @param seriesEpisodes
	 *            The episodes of the series to display.
	 */
	private void setupRecording(List<IDVRShowRecording> seriesEpisodes) {
		// _showing is reset to the series first, so the header always describes the series and not
		// a single episode.
		_showing = _seriesRecording;

		if (_seriesRecording != null) {
			// If every loaded episode has a lock type other than PCLOCK_UNLOCKED, the overlay
			// closes. For example, three locked episodes close it, while one unlocked among them
			// keeps it open. An empty or null list never closes it.
			if (seriesEpisodes != null && seriesEpisodes.size() > 0) {
				boolean removeOverlay = true;
				for (int i = 0; i < seriesEpisodes.size(); i++) {
					ParentalControls.EPCLockType lockType = seriesEpisodes.get(i).getLockType();
					if (lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
						removeOverlay = false;
						break;
					}
				}

				if (removeOverlay) {
					this.closeOverlay();
					return;
				}
			}

			// With a null list this is the loading message set when the view is first built; after
			// a load it becomes the no-episodes message.
			if (_loadingEpisodes) {
				_episodesListEmptyTextView.setText(R.string.series_recording_label_loading_episodes);
			} else {
				_episodesListEmptyTextView.setText(R.string.series_recording_label_no_episodes);
			}

			// A null list (the initial call) keeps the current adapter and only refreshes the
			// header.
			_episodes = seriesEpisodes;

			if (_episodes != null) {
				// Create the adapter.
				_adapter = new RecordingArrayAdapter(getActivity(), _episodes);

				if (MoxiDefaults.defaults().isPhone()) {
					updateAdapterForSettingPhone(getCurrentSearchType());
				} else {
					updateAdapter(getCurrentSearchType(), getCurrentSortType());
				}

				// Set the adapter for the list.
				_episodesList.setAdapter(_adapter);
			}

			this.configureStation();
			this.configureProgramTitle();
			this.configureCapsuleStatus();
			this.configureActivity();
		}
	}

	/**
	 * removeOverlay runs only while resumed; otherwise the removal waits for onResume through
	 * _shouldRemove.
	 */
	private void closeOverlay() {
		if (this.isResumed()) {
			this.removeOverlay(true);
		} else {
			_shouldRemove = true;
		}
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View view) {
		int buttonClickedId = view.getId();
		

		if (buttonClickedId == _optionsButton.getId()) {
		    editSeriesOptions();
		} else if (buttonClickedId == _deleteButton.getId()) {
			// Confirmation is on unless the preference is turned off; the dialog's negative button
			// is the one that deletes.
			boolean confirm = _prefs.getBoolean("recording_ask_delete", true);
			
			if (confirm) {
				MoxiSharedPreferences.displayAlert("alert_series_delete_message", 
							new MoxiSharedPreferences.OnAlertButtonListener() {
								@Override
								public void onClick(int alertId, int buttonPressed) {
								    // Only the negative button triggers the action; any other
								    // button dismisses the dialog without doing anything.
								    if (buttonPressed == AlertDialog.BUTTON_NEGATIVE) {
									UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "series.recording.overlay.delete", null, null);
									_dvr.deleteRecording(_seriesRecording);
								    }
								}
							});
			} else {
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "series.recording.overlay.delete", null, null);
				_dvr.deleteRecording(_seriesRecording);
			}
		}  else if (buttonClickedId == _cancelButton.getId()) {
			boolean confirm = _prefs.getBoolean("recording_ask_delete", true);

			if (confirm) {
				MoxiSharedPreferences.displayAlert("alert_series_cancel_message", 
							new MoxiSharedPreferences.OnAlertButtonListener() {
								@Override
								public void onClick(int alertId, int buttonPressed) {
								    if (buttonPressed == AlertDialog.BUTTON_NEGATIVE) {
									UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "series.recording.overlay.cancel", null, null);
									_dvr.cancelRecording(_seriesRecording);
								    }
								}
							});
			} else {
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "series.recording.overlay.cancel", null, null);
				_dvr.cancelRecording(_seriesRecording);
			}
		} else if (buttonClickedId == _searchFilterRecordedButton.getId()) {
			updateAdapter(SearchType.SEARCH_TYPE_EPISODES_RECORDED, getCurrentSortType());
		} else if (buttonClickedId == _searchFilterScheduledButton.getId()) {
			updateAdapter(SearchType.SEARCH_TYPE_EPISODES_SCHEDULED, getCurrentSortType());
		} else if (buttonClickedId == _searchFilterAllButton.getId()) {
			updateAdapter(SearchType.SEARCH_TYPE_EPISODES_ALL, getCurrentSortType());
		} else if (buttonClickedId == _searchFilterSortTimeButton.getId()) {
			// Tapping the sort that is already active flips its direction; switching to the other
			// sort keeps the direction. For example, time ascending tapped becomes time
			// descending, and tapping alpha then gives alpha descending.
			if (!_sortByTitle) {
				_sortAsc = !_sortAsc;
			}
			setCurrentSortType(SortType.SORT_TYPE_TIME);

			updateSortFilterButtons();
			updateAdapter(getCurrentSearchType(), SortType.SORT_TYPE_TIME);
		} else if (buttonClickedId == _searchFilterSortAlphaButton.getId()) {
			if (_sortByTitle) {
				_sortAsc = !_sortAsc;
			}
			setCurrentSortType(SortType.SORT_TYPE_ALPHA);

			updateSortFilterButtons();
			updateAdapter(getCurrentSearchType(), SortType.SORT_TYPE_ALPHA);
		}
	}

	private SearchType getCurrentSearchType() {
		SearchType type;

		// Layouts without the filter group always show all episodes.
		if (_searchTypeRadioGroup == null) {
			type = SearchType.SEARCH_TYPE_EPISODES_ALL;
		} else {
			int checkedId = _searchTypeRadioGroup.getCheckedRadioButtonId();

			if (checkedId == _searchFilterAllButton.getId()) {
				type = SearchType.SEARCH_TYPE_EPISODES_ALL;
			} else if (checkedId == _searchFilterRecordedButton.getId()) {
				type = SearchType.SEARCH_TYPE_EPISODES_RECORDED;
			} else {
				// Any other id, including -1 when no button is checked, counts as scheduled.
				type = SearchType.SEARCH_TYPE_EPISODES_SCHEDULED;
			}
		}

		return type;
	}

	private void setCurrentSearchType(SearchType type) {
		if (_searchTypeRadioGroup != null) {
			// Only the radio group is updated here; the caller must run updateAdapter for the list
			// to change.
			int checkedId = 0;

			switch (type) {
			case SEARCH_TYPE_EPISODES_ALL:
				checkedId = _searchFilterAllButton.getId();
				break;

			case SEARCH_TYPE_EPISODES_RECORDED:
				checkedId = _searchFilterRecordedButton.getId();
				break;

			default:
				checkedId = _searchFilterScheduledButton.getId();
				break;
			}

			_searchTypeRadioGroup.check(checkedId);
		}
	}

	private SortType getCurrentSortType() {
		SortType type;

		if (_searchSortTypeRadioGroup == null) {
			type = SortType.SORT_TYPE_TIME;
		} else {
			int checkedId = _searchSortTypeRadioGroup.getCheckedRadioButtonId();

			if (checkedId == _searchFilterSortAlphaButton.getId()) {
				type = SortType.SORT_TYPE_ALPHA;
			} else {
				type = SortType.SORT_TYPE_TIME;
			}
		}

		return type;
	}

	private void setCurrentSortType(SortType type) {
		if (_searchSortTypeRadioGroup != null) {
			int checkedId = 0;

			switch (type) {
			case SORT_TYPE_ALPHA:
				checkedId = _searchFilterSortAlphaButton.getId();
				// The title flag is set here so that it matches the radio group; with no sort
				// group, _sortByTitle keeps its value.
				_sortByTitle = true;
				break;

			default:
				checkedId = _searchFilterSortTimeButton.getId();
				_sortByTitle = false;
				break;
			}

			_searchSortTypeRadioGroup.check(checkedId);
		}
	}

	private void updateSortFilterButtons() {
		if (_searchSortTypeRadioGroup != null) {
			// The active sort button shows an up or down arrow for _sortAsc, and the inactive one
			// shows its plain icon.
			if (getCurrentSortType() == SortType.SORT_TYPE_ALPHA) {
				_searchFilterSortTimeButton.setButtonDrawable(R.drawable.sort_btn_time);
				_searchFilterSortAlphaButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_a_up : R.drawable.sort_btn_a_down);
			} else {
				_searchFilterSortAlphaButton.setButtonDrawable(R.drawable.sort_btn_a);
				_searchFilterSortTimeButton.setButtonDrawable(_sortAsc ? R.drawable.sort_btn_time_up : R.drawable.sort_btn_time_down);
			}
		}
	}

	/**
	 * Sorting happens first and filtering second, on the adapter's own list; a null adapter
	 * (before the first load) makes this a no-op.
	 */
	private void updateAdapter(SearchType searchType, SortType sortType) {
		if (_adapter != null) {
			// Comparators are created on first use and reused afterwards; a descending order uses
			// the adapter's sortReversed with the same comparator.
			switch (sortType) {
			case SORT_TYPE_ALPHA:
				if (_sortAlphaComparator == null) {
					_sortAlphaComparator = new AlphaRecordingComparator();
				}
				if (_sortAsc) {
					_adapter.sort(_sortAlphaComparator);
				} else {
					_adapter.sortReversed(_sortAlphaComparator);
				}
				break;

			default:
				if (_sortTimeComparator == null) {
					_sortTimeComparator = new TimeRecordingComparator();
				}
				if (_sortAsc) {
					_adapter.sort(_sortTimeComparator);
				} else {
					_adapter.sortReversed(_sortTimeComparator);
				}
				break;
			}

			// The constraint string goes to the adapter's filter: null for all, "recorded", or
			// "scheduled".
			switch (searchType) {
			case SEARCH_TYPE_EPISODES_ALL:
				_adapter.getFilter().filter(null);
				break;

			case SEARCH_TYPE_EPISODES_RECORDED:
				_adapter.getFilter().filter("recorded");
				break;

			default:
				_adapter.getFilter().filter("scheduled");
				break;
			}
		}
	}

	public void saveOption(IDVRRecordingOptions opts, IDVRRecordingOptions orig) {
		// Options unchanged from the originals send nothing; otherwise the series is updated with
		// the DVR's current make-room setting.
		if (!opts.isEqualToOptions(orig)) {
			_dvr.update(this.getRecording(), opts, _dvr.getMakeRoom(), null);
		}
	}

	private void editSeriesOptions() {
		IDVRSeriesRecording series = _seriesRecording;
		IDVRSeriesOptions seriesOptions = series.getSeriesOptions();
		String title = _seriesRecording.getTitle();
		// Bit flags of the options shown in the options overlay.
		int backButtons = 4;
		// A series that is not yet complete gains extra option bits on top of the base value; a
		// complete series keeps only the base value.
		if (series.getShowingStatus() != IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete) {
			backButtons |= 0x1b;
		}
		
		
		// The ordinal of the display status is passed, or 0 when there is no recording.
		int dvrStatus = getRecording() != null ? getRecording().getDisplayStatus().ordinal() : 0;
		RecordingOptionsParcel rop = new RecordingOptionsParcel(_showing.getProgram().getTmsid(),
				dvrStatus,
				title,
				getString(R.string.dvr_series_update_label),
				backButtons,
				true,
				seriesOptions,
				_seriesRecording);
		Fragment newFragment = RecordingOptionsOverlay.newInstance(rop);
		addOverlayFragment(newFragment, true);
	}

	@Override
	public void heedMessageRemove() {
		// Tracks whether the overlay was removed, so the list is not redrawn for a series that is
		// gone.
		Boolean orphaned = false;
		if (_showing != null) {
			this.configureActivity();
			if (_seriesRecording != null) {
				// A lookup that finds nothing means the series was removed from the DVR.
				Boolean deleted = _dvr.recordingForIdentity(_seriesRecording.getIdentity()) == null;
				
				if (_seriesRecording.isInvalid() || deleted) {
					orphaned = true;
					this.safeRemoveOverlay(true);
				} else {
					// The series is fetched again by identity so the episodes reload from its
					// current state; meanwhile the older list is redrawn below.
					IDVRRecording recording = _dvr.recordingForIdentity(_seriesRecordingId);
					if (recording instanceof DVRSeriesRecording) {
						_seriesRecording = (IDVRSeriesRecording)recording;
						_loadingEpisodes = true;
						_episodesTask = new LoadEpisodesAsync();
						_episodesTask.execute(_seriesRecording);
					}
				}
			}
			// Redrawing with the existing list keeps the screen filled until the new load replaces
			// it.
			if (!orphaned) {
				this.setupRecording(_episodes);
			}
			
		}
	}
	

	@Override
	public void heedMessageAdd() {
		if (_showing != null) {
			this.configureActivity();
		}
	}

	@Override
	public void heedDVRUpdate() {
		if (LogManager.isDebug()) Log.d(TAG, "heedDVRUpdate");
		// If the series still exists it is rebound and reloaded; if not, an active series for the
		// same program and station takes its place, and when there is none the overlay closes.
		IDVRRecording dvrUpdatedRecording = getRecording();
		if (dvrUpdatedRecording != null) {
			// The lookup decides whether the stored object is still known to the DVR manager.
			if (DVRManager.getInstance().recordingForIdentity(dvrUpdatedRecording.getIdentity()) != null) {
				setRecording(dvrUpdatedRecording);
			} else {
				IDVRSeriesRecording newSeries = null;
				if (dvrUpdatedRecording instanceof DVRSeriesRecording) {
					// Look for an active series replacing the one that is gone.
					IDVRSeriesRecording seriesRecording = (IDVRSeriesRecording) getRecording();
					// The DVR is refreshed before the replacement lookup so that the search covers
					// the latest recordings.
					_dvr.refresh();
					
					IStationBase station = seriesRecording.getStation();
					newSeries = _dvr.activeSeriesForProgramID(seriesRecording.getProgram(), station);

					if (newSeries != null) {
						Log.d(TAG, "New Series found:" + newSeries.getIdentity());
					}
				}
				if (newSeries != null) {
					setRecording(newSeries);
				} else {
					safeRemoveOverlay(true);
				}
			}
		}

		// configureActivity touches views, so it runs only while the fragment is attached.
		if (isAdded()) {
			this.configureActivity();
		}
	}

	@Override
	public void heedParentalControlsStatus() {
		this.reloadListData();
	}

	private void reloadListData() {
		// The previous load is cancelled so that its result never replaces a newer one.
		if (_episodesTask != null)
			_episodesTask.cancel(true);

		_episodesTask = new LoadEpisodesAsync();
		_episodesTask.execute(_seriesRecording);
	}

	
	@Override
	public String getTrackerIdentity() {
		return "series.recording.overlay";
	}

	
	/**
	 * AsyncTask class for loading the series episodes from DVR into the UI
	 */
	private class LoadEpisodesAsync extends AsyncTask<IDVRSeriesRecording, Void, List<IDVRShowRecording>> {
		@Override
		protected List<IDVRShowRecording> doInBackground(IDVRSeriesRecording... params) {
			// Exactly one series is expected; it is passed by every execute call in this class.
			IDVRSeriesRecording series = params[0];

			// The episodes map values are copied into a new list that the adapter can sort and
			// filter.
			List<IDVRShowRecording> episodes = new ArrayList<IDVRShowRecording>(series.getAllEpisodes().values());

			return episodes;
		}

		@Override
		protected void onPostExecute(List<IDVRShowRecording> episodes) {
			// The flag and task are cleared before the attach check, so a later setupRecording
			// shows the no-episodes text.
			_loadingEpisodes = false;
			_episodesTask = null;

			// A detached or cancelled fragment discards the result.
			if (SeriesRecordingOverlay.this.isAdded() && !isCancelled()) {
				setupRecording(episodes);
			}
		}
	}

	@Override
	protected void configureCapsuleStatus(IDVRRecording.DVRShowingStatus recordingStatus) {
		int bkgId = 0;
		Drawable flagDrawable = null;

		// Each known status selects a background color and a flag colored with the neutral color.
		switch (recordingStatus) {
		case DVRShowingStatusInProgress:
			bkgId = R.color.recording_flag_recording;
			flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording, R.color.recording_flag_neutral);
			break;

		case DVRShowingStatusFuture:
			bkgId = R.color.recording_flag_scheduled;
			flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled, R.color.recording_flag_neutral);
			break;

		case DVRShowingStatusComplete:
			bkgId = R.color.recording_flag_recorded;
			flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded, R.color.recording_flag_neutral);
			break;

		case DVRShowStatusForever:
			bkgId = R.color.recording_flag_protected;
			flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected, R.color.recording_flag_neutral);
			break;

		// Any other status leaves both empty, which hides the images below.
		default:
			break;
		}

		// A missing status sets the image INVISIBLE, keeping its space, while a missing flag sets
		// its image GONE.
		if (_capsuleStatusImageView != null) {
			if (bkgId != 0) {
				_capsuleStatusImageView.setBackgroundResource(bkgId);
				_capsuleStatusImageView.setVisibility(View.VISIBLE);
			} else {
				_capsuleStatusImageView.setVisibility(View.INVISIBLE);
			}
		}

		if (_capsuleFlagImageView != null) {
			if (flagDrawable != null) {
				_capsuleFlagImageView.setImageDrawable(flagDrawable);
				_capsuleFlagImageView.setVisibility(View.VISIBLE);
			} else {
				_capsuleFlagImageView.setVisibility(View.GONE);
			}
		}
	}
    
	@Override
	public String getTitle() {
		// The breadcrumb format is filled with the showing's title; with no showing the title is
		// null.
		String title = null;
		
		if (_showing != null) {
			String baseTitleFormat = getResources().getString(R.string.series_recording_breadcrumb_base);
			title = String.format(baseTitleFormat, _showing.getTitle());
		}
		return title;
   	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only phones get the series menu; it replaces any items already in the menu.
		if (MoxiDefaults.defaults().isPhone()) {
			menu.clear();
			inflater.inflate(R.menu.actions_series_recordings, menu);
			validationMenuItems(menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Each refresh, help, search or options icon is recolored every time the menu is prepared.
		for (int i = 0; i < menu.size(); ++i) {
			updateMenuItemViews(menu.getItem(i));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The options item opens the phone sort dialog with the current settings; its result comes
		// back through onSort.
		if (item.getItemId() == R.id.options) {
			SeriesRecordingOptionsOverlay fragment = SeriesRecordingOptionsOverlay.newInstance(_sortByTitle, _sortAsc);
			fragment.setSortListener(this);

			fragment.setTargetFragment(this, 0);
			addOptionsFragment(fragment);

			updateMenuItemViews(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void updateMenuItemViews(MenuItem item) {
		if ((item.getItemId() == R.id.refresh) 
			|| (item.getItemId() == R.id.help) 
			|| (item.getItemId() == R.id.search)
			|| (item.getItemId() == R.id.options)) {
			ColorImageHelper.colorize(item.getIcon(), false);
		}
	}

	@Override
	public void onSort(boolean sortByTitle, boolean sortAsc) {
		// The dialog's choice goes straight into the fields; unlike the radio path, the sort radio
		// group is not touched.
		_sortByTitle = sortByTitle;
		_sortAsc = sortAsc;
		updateAdapterForSettingPhone(getCurrentSearchType());
	}

	private void updateAdapterForSettingPhone(SearchType searchType) {
		if (_adapter != null) {
			// The comparator is picked from _sortByTitle rather than from SortType, because phones
			// set the sort through the dialog. The filter step matches updateAdapter.
			if (_sortByTitle) {
				if (_sortAlphaComparator == null) {
					_sortAlphaComparator = new AlphaRecordingComparator();
				}
				if (_sortAsc) {
					_adapter.sort(_sortAlphaComparator);
				} else {
					_adapter.sortReversed(_sortAlphaComparator);
				}
			} else {
				if (_sortTimeComparator == null) {
					_sortTimeComparator = new TimeRecordingComparator();
				}
				if (_sortAsc) {
					_adapter.sort(_sortTimeComparator);
				} else {
					_adapter.sortReversed(_sortTimeComparator);
				}
			}

			switch (searchType) {
			case SEARCH_TYPE_EPISODES_ALL:
				_adapter.getFilter().filter(null);
				break;

			case SEARCH_TYPE_EPISODES_RECORDED:
				_adapter.getFilter().filter("recorded");
				break;

			default:
				_adapter.getFilter().filter("scheduled");
				break;
			}
		}
	}
	
	/**
	 * Comparator by Time. if same time, compare Station, episode. Lastly by identity
	 * 
	 */
	public class TimeRecordingComparator implements Comparator<IDVRRecording> {
		@Override
		public int compare(IDVRRecording mine, IDVRRecording other) {
			// Both recordings must have a showing with a program and a station, since every
			// tie-break reads them.
			IShowingBase mineShowing = mine.getShowing();
			IShowingBase otherShowing = other.getShowing();
			IProgramBase mineProgram = mineShowing.getProgram();
			IProgramBase otherProgram = otherShowing.getProgram();

			// Ties on time fall back to station, then episode title, then identity, so two
			// different recordings compare equal only when the identity comparison returns 0.
			int result = mineShowing.compareTime(otherShowing);
			if (result == 0) {
				result = mineShowing.getStation().compareWithSetting(otherShowing.getStation());
			}

			if (result == 0) {
				result = mineProgram.compareEpisodeTitle(otherProgram);
			}

			if (result == 0) {
				// The other recording must be a DVRRoot for this cast to succeed.
				result = mine.compareIdentity((DVRRoot) other);
			}

			return result;
		}
	}
	
	/**
	 * Comparator by title. if same title, compare Station, air date. Lastly by identity. 	 
	 *
	 */
	public class AlphaRecordingComparator implements Comparator<IDVRRecording> {
		@Override
		public int compare(IDVRRecording mine, IDVRRecording other) {
			IShowingBase mineShowing = mine.getShowing();
			IShowingBase otherShowing = other.getShowing();
			IProgramBase mineProgram = mineShowing.getProgram();
			IProgramBase otherProgram = otherShowing.getProgram();

			// Same tie-break chain as the time comparator, but the episode title comes first and
			// the time third.
			int result = mineProgram.compareEpisodeTitle(otherProgram);
			if (result == 0) {
				result = mineShowing.getStation().compareWithSetting(otherShowing.getStation());
			}

			if (result == 0) {
				result = mineShowing.compareTime(otherShowing);
			}

			if (result == 0) {
				result = mine.compareIdentity((DVRRoot) other);
			}

			return result;
		}
	}

	/**
	 * Ordinals are stored in preferences and read back with values(), so the constant order must
	 * stay fixed.
	 */
	private enum SearchType {
		SEARCH_TYPE_EPISODES_SCHEDULED,
		SEARCH_TYPE_EPISODES_RECORDED,
		SEARCH_TYPE_EPISODES_ALL
	}

	/**
	 * Ordinals are stored in preferences as well; the time sort, first in this list, is the
	 * fallback when no alpha button is checked.
	 */
	private enum SortType {
		SORT_TYPE_TIME,
		SORT_TYPE_ALPHA
	}

}
