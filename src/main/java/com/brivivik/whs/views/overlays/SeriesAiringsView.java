/*
 * Lists showings related to one program: either every episode of its series or the other airings
 * of the program, loaded off the UI thread from the guide into a cursor-backed list. Both public
 * constructors resolve the program, one from a guide id and one from a DVR recording. Each
 * delegates to a private constructor that reads the list mode and exclusion preferences and builds
 * the child views. fetchData picks a query from the mode and the ids it has and starts a
 * LoadShowingsAsync, whose result toggles between the list, a progress bar and a no-matches text.
 * Row taps open a details overlay, asking for a PIN when the item is locked, and logo taps open a
 * station overlay, each handed to the listener. The owner calls destroyView to stop the task and
 * release the cursor.
 */
package com.brivivik.whs.views.overlays;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.IMoxiSharedPreferences;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.adapters.SearchChildCursorAdapter;
import com.brivivik.whs.views.tabs.adapters.ParentalControlCursorWrapper;
import com.brivivik.whs.views.utils.ListViewRefresher;

public class SeriesAiringsView extends FrameLayout {
	/**
	 * The "airings_mode" preference stores the ordinal, so reordering these constants changes what
	 * saved values mean.
	 */
	private enum EListMode {
		ListModeSeries, ListModeAirings, ListModeSplit
	}

	/**
	 * Sent when exclusion is off; it is parsed to the integer -1 before it reaches the guide
	 * query.
	 */
	private final static String INVALID = "-1";

	private Context _context;
	private IDVRManager _dvr;
	private IGuideManager _guide;
	private SearchChildCursorAdapter _showingsListAdapter;
	private ListViewRefresher _listViewRefresher;
	private ListView _showingsList;
	private LinearLayout _loadingProgressBar;
	private TextView _noMatchesTextView;

	/**
	 * When true, the program and showing the overlay was opened from are passed as exclusions;
	 * when false, INVALID is passed instead.
	 */
	private boolean _excludeInput;
	private Cursor _showings;
	private LoadShowingsAsync _loadShowingsTask;
	private IMoxiSharedPreferences _prefs;
    private BaseFragment.OnFragmentEventListener _listener;
	private EListMode _listMode;
	private IProgramBase _program;
	
	private String _programId;
	private String _showingId;
	private String _seriesRecordingId;

	public SeriesAiringsView(Context context, String programId, String showingId, BaseFragment.OnFragmentEventListener listener) {
		this(context, listener);

		this._programId = programId;
		this._program = _guide.programWithID(_programId);
		this._showingId = showingId;
	}
	
	public SeriesAiringsView(Context context, String recordingId, BaseFragment.OnFragmentEventListener listener) {
		this(context, listener);
		
		this._seriesRecordingId = recordingId;
		IDVRRecording recording = _dvr.recordingForIdentity(_seriesRecordingId);
    	this._program = recording.getProgram();
		
    	if (_program.getSeriesID() == null) {
			IProgramBase program = _guide.programWithExternalID(_program.getIdentity());
			if (program != null) {
				_programId = program.getIdentity();
			}		
		}
	}

	private SeriesAiringsView(Context context, BaseFragment.OnFragmentEventListener listener) {
		super(context);

		this._context = context;
        this._listener = listener;
		
        this._showings = null;
		this._dvr = DVRManager.getInstance();
		this._guide = GuideManager.getInstance();
		this._prefs = MoxiSharedPreferences.getInstance();

		_listMode = EListMode.values()[_prefs.getInt("airings_mode",
				EListMode.ListModeSplit.ordinal())];
		_excludeInput = _prefs.getBoolean("exclude", false);

		initView();
	}

	private void initView() {
		
		LayoutInflater inflater = LayoutInflater.from(_context);
		View view = inflater.inflate(R.layout.series_airings_view, this, true);

		// ---- set loading progress bar ----
		_loadingProgressBar = (LinearLayout) view.findViewById(R.id.progress);
		_loadingProgressBar.setVisibility(View.VISIBLE);

		// ---- set no matches text view ----
		_noMatchesTextView = (TextView) view
				.findViewById(R.id.series_overview_no_result);
		_noMatchesTextView.setVisibility(View.GONE);

		
		// ---- set showings list ----
		_showingsList = (ListView) view.findViewById(R.id.fragment_series_showings_lv);
		// The adapter starts with a null cursor, and setShowings swaps in each query result.
		_showingsListAdapter = new SearchChildCursorAdapter(_context, _showings);

		_showingsList.setAdapter(_showingsListAdapter);
		_showingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (_listener != null) {
                    // Each row's tag holds a (type, id) pair: "REC" marks a DVR recording
                    // identity, and any other type a numeric guide showing id.
                    Pair<String, String> typeIdPair = (Pair) view.getTag(R.id.showing_info);
                    final String type = typeIdPair.first;
                    final String showId = typeIdPair.second;
                    ParentalControls.EPCLockType lockType = "REC".equals(type)
                            ? DVRManager.getInstance().recordingForIdentity(showId).getLockType()
                            : _guide.getShowingDetails(Integer.valueOf(showId)).getLockType();

                    // Check if this needs to be locked
                    if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                        // Ask for PIN
                        ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                            @Override
                            public void onPINEntryResult(boolean success) {
                                // Details open only after a successful PIN entry; a failed entry
                                // does nothing.
                                if (success){
                                    // Open the details of the selected item
                                    Fragment fragment;
                                    if ("REC".equals(type)) {
                                        fragment = ShowingDetailsOverlay.newRecordingInstance(showId);
                                    } else {
                                        fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showId));
                                    }
                                    _listener.onAddFragment(fragment);
                                }
                            }
                        });
                    } else {
                        Fragment fragment;
                        if ("REC".equals(type)) {
                            fragment = ShowingDetailsOverlay.newRecordingInstance(showId);
                        } else {
                            fragment = ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(showId));
                        }
                        _listener.onAddFragment(fragment);
                    }
                }
			}
		});

		_showingsListAdapter.setOnStationLogoClickedRunnable(new Runnable() {
			public void run() {
                IStationBase station = _showingsListAdapter.getClickedStation();
                IStationChannel channel =
                        GuideManager.getInstance().getChannelDetails(station.getTmsid(),
                                station.getMajorChannelNumber());
                // The alert replaces the station overlay only for a known unsubscribed channel
                // while "mobile_filter_unsubscribed" is on, which defaults to true; a null channel
                // falls through to opening the overlay.
                if (channel != null && !channel.isSubscribed()
                        && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
                    MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
                }
                else if (_listener != null) {
                    StationOverlay fragment = StationOverlay.newInstance(station.getTmsid(),
                            station.getMajorChannelNumber());
                    _listener.onAddFragment(fragment);
                }
			}
		});
		
		_listViewRefresher = new ListViewRefresher(_showingsList);
		// Reload requests from the refresher rerun the query with the ids this view holds, not
		// those last passed to fetchData.
		_listViewRefresher.setReloadDataRunnable(new Runnable() {
			@Override
			public void run() {
				fetchData(_programId, _showingId, _program.getSeriesID());				
			}
		});
		
		_noMatchesTextView.setVisibility(View.GONE);
	}
	
	public void destroyView() {
		if (_loadShowingsTask != null) {
			// Cancelling routes any cursor the query already produced to onCancelled, which closes
			// it; changeCursor(null) then closes the adapter's current cursor.
			_loadShowingsTask.cancel(true);
			_loadShowingsTask = null;
		}
		_showingsListAdapter.changeCursor(null);
	}
		
	public void fetchData(String programId, String showingId, String seriesId){
		
		// Stays 0 when there is no showing id; otherwise it is the showing's start converted from
		// milliseconds to seconds, for example 90000 ms gives 90.
		int showingStartDate = 0;

		if (showingId != null) {
			IShowing showing = _guide.getShowingDetails(Integer.parseInt(showingId));
			showingStartDate = (int) (showing.getStartTimeInterval() / 1000);
		}

		// Example in split mode: with seriesId "S1" the episodes are loaded; with seriesId null
		// and programId "P1" the airings are loaded; with both null, the no-matches text is shown.
		switch (_listMode) {
			case ListModeAirings:
				if (programId != null) {
					// Airings mode ignores the series id; with exclusion on, only the current
					// showing is left out.
					loadAirings(programId, (!_excludeInput ? INVALID : showingId), showingStartDate);
				} else {
					showNoMatches();
				}
				break;
			case ListModeSeries:
				// Series mode runs the episodes query whatever seriesId holds, excluding both the
				// program and the showing when exclusion is on.
				loadEpisodes(seriesId, (!_excludeInput ? INVALID : programId), (!_excludeInput ? INVALID : showingId), showingStartDate);
				break;
			case ListModeSplit:
			default:
				if (seriesId != null) {
					loadEpisodes(seriesId, (!_excludeInput ? INVALID : programId), (!_excludeInput ? INVALID : showingId), showingStartDate);
				} else if (programId != null) {
					loadAirings(programId, (!_excludeInput ? INVALID : showingId), showingStartDate);
				} else {
					showNoMatches();
				}
				break;
		}
	}

	public String getTitle(){
		String title = null;
		// Returns null when no program was resolved; series_label is a format string taking the
		// title, while single programs get the title plus the airings label.
		if (_program != null) {
			if (_program.getSeriesID() != null) {
                title = String.format(getResources().getString(R.string.series_label), _program.getTitle());
			} else {
				title = _program.getTitle() + " " + getResources().getString(R.string.short_airings_label);
			}
		}
		
		return title;
	}
	
	/**
	 * Positional parameters: [0] is the Boolean isSeries, [1] the series or program id, [2] the
	 * start date in seconds, then the excluded ids as Integers (program and showing for a series,
	 * the showing alone for airings).
	 */
	private class LoadShowingsAsync extends AsyncTask<Object, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Object... params) {
			Cursor cursor;

			boolean isSeries = (Boolean) params[0];

			if (isSeries) {
				cursor = _guide.getShowingsWithSeriesId((String) params[1],
						(Integer) params[2],
						(Integer) params[3],
						(Integer) params[4],
						false);
			} else {
				cursor = _guide.getShowingsWithProgramId((String) params[1],
						(Integer) params[2],
						(Integer) params[3],
						false);
			}

			// Run the query on the background thread
			if (cursor != null) {
				// getCount forces the query to run here on the background thread, so onPostExecute
				// on the UI thread does not pay for it.
				cursor.getCount();
			}

			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			if (result != null) {
				if (result.getCount() > 0) {
					hideNoMatches();
				} else {
					showNoMatches();
				}

				setShowings(result);
			} else {
				showNoMatches();
			}

			// Clearing the field lets the next fetchData start a new load.
			_loadShowingsTask = null;
		}

		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}
	}

	private void loadAirings(String programId, String excludingShowingId,
			int startDate) {
		// Only one load runs at a time; a request during a running load just hides the progress
		// bar and keeps the pending result.
		if (_loadShowingsTask == null) {
			_showingsList.setVisibility(View.GONE);
			_loadingProgressBar.setVisibility(View.VISIBLE);

			_loadShowingsTask = new LoadShowingsAsync();
			_loadShowingsTask.execute(false, programId, startDate,
					Integer.parseInt(excludingShowingId));
		} else {
			_loadingProgressBar.setVisibility(View.GONE);
		}
	}

	private void loadEpisodes(String seriesId, String excludingProgramId,
			String excludingShowingId, int startDate) {
		if (_loadShowingsTask == null) {
			_showingsList.setVisibility(View.GONE);
			_loadingProgressBar.setVisibility(View.VISIBLE);

			_loadShowingsTask = new LoadShowingsAsync();
			_loadShowingsTask.execute(true, seriesId, startDate,
					Integer.parseInt(excludingProgramId),
					Integer.parseInt(excludingShowingId));
		} else {
			_loadingProgressBar.setVisibility(View.GONE);
		}
	}

	private void setShowings(Cursor showings) {
		_showings = showings;
		// changeCursor closes the previous cursor, so _showings is the only cursor this view keeps
		// open.
		_showingsListAdapter.changeCursor(_showings);
	}

	private void hideNoMatches() {
		_loadingProgressBar.setVisibility(View.GONE);
		_noMatchesTextView.setVisibility(View.GONE);
		_showingsList.setVisibility(View.VISIBLE);
	}

	private void showNoMatches() {
		_loadingProgressBar.setVisibility(View.GONE);
		_noMatchesTextView.setVisibility(View.VISIBLE);
		_showingsList.setVisibility(View.GONE);
	}

	public void heedDVRUpdate() {
		// DVR and logo changes go to the refresher, and no new query is run.
		_listViewRefresher.refreshCells(false);
	}

	public void heedLogosUpdate(String station) {
		_listViewRefresher.refreshCells(false);
	}
	
	public void heedParentalControlsStatus(boolean isVisible) {
		if(_showings != null && !_showings.isClosed()) {
			// Counts the rows through ParentalControlCursorWrapper: if any remain the cells are
			// refreshed, and if none remain the overlay asks to be removed, but only while
			// visible.
			final Cursor auxShowings = new ParentalControlCursorWrapper(_showings);
			if(auxShowings.getCount() > 0) {
                _listViewRefresher.refreshCells(true);
            } else {
            	if(isVisible && _listener != null) {
                    _listener.onRemoveFragment(true);
                }
			}
			auxShowings.close();
		}
	}
}
