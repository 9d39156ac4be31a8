/*
 * Shows, in a transparent overlay, an expandable list of one actor's showings queried from both
 * EPG and VOD data by cursor loaders. Loader id -1 fetches the group rows, and each non-negative
 * id fetches the children of the group that the adapter maps to that id. onCreateView wires the
 * adapter to the list and restarts the group loader. onLoadFinished then switches between the
 * progress, list and no-match views by row count. The expanded group and scroll position are
 * written to shared preferences rather than the Bundle. A parental-controls change reloads the
 * groups and can remove all overlays through a main-thread handler.
 */
package com.brivivik.whs.views.overlays;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.NamedFormatter;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.db.query.ActorQuery;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.tabs.adapters.RecordingGroupAdapter;
import com.brivivik.whs.views.utils.IGroupedShowingsLoader;
import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Overlay (with transparent background) listing the showings of an actor.
 */
public class ActorShowingsOverlay extends BaseOverlay
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ITrackableView,
        IGroupedShowingsLoader {

    private static final String TAG = ActorShowingsOverlay.class.getSimpleName();

    private static final String ACTOR_NAME = "actor_name";

    /**
     * These keys index MoxiSharedPreferences, not the saved-instance Bundle, so the stored list
     * state outlives the fragment.
     */
    private static final String BUNDLE_KEY_EXPANDED_GROUP_POSITION = "key_expanded_group_pos";

    private static final String BUNDLE_KEY_LIST_OFFSET = "key_list_offset";

    private static final String BUNDLE_KEY_FIRST_LIST_POSITION = "key_first_list_position";

    private TextView _title;

    private ExpandableListView _searchResults;

    private LinearLayout _progress;

    private TextView _noMatchesText;

    private String _epgActorId;

    private String _vodActorId;

    private String _actorName;

    private RecordingGroupAdapter _groupAdapter;

    /**
     * -1 means there is no group to re-expand. It is set from preferences on restore and consumed
     * by the first group load that finishes.
     */
    private int _previousExpandedListPosition = -1;

    private Handler _handler;
    /**
     * Set only by heedParentalControlsStatus and cleared in onCreateView; while it is true, any
     * loader reset removes all overlays.
     */
    private Boolean parentalCOntrolExpired = false;

    /**
     * Factory method to build the overlay for an actor
     *
     * @param epgActorId - EPG actor id to display
     * @param vodActorId - VOD actor id to display
     * @param actorName - name shown as the title
     * @return the shiny new fragment with its arguments set.
     */
    static public ActorShowingsOverlay newInstance(String epgActorId, String vodActorId, String actorName) {

        ActorShowingsOverlay frag = new ActorShowingsOverlay();
        Bundle arguments = new Bundle();

        // These keys must match the ones read back in onCreate; a null id is stored as null.
        arguments.putString("epg_actor_id", epgActorId);
        arguments.putString("vod_actor_id", vodActorId);
        arguments.putString("actor_name", actorName);
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and handler built below across configuration
        // changes, because a retained fragment does not get onCreate again.
        this.setRetainInstance(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments the ids stay null; a null VOD id is later sent to the queries as
            // -1.
            _epgActorId = arguments.getString("epg_actor_id");
            _vodActorId = arguments.getString("vod_actor_id");
            _actorName = arguments.getString("actor_name");
            Log.d(TAG, "Showings for: " + _actorName);
        }

        // The adapter receives this overlay, which implements IGroupedShowingsLoader and supplies
        // getChildrenQuery.
        _groupAdapter = new RecordingGroupAdapter(getActivity(), this);
        _groupAdapter.setBacgroundTransparent(true);
        // Lets the loader callbacks post overlay removal as a message instead of doing it
        // directly.
        this._handler = new MessageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        _progress = (LinearLayout) view.findViewById(R.id.progress);
        // Only the progress view shows until the group load finishes; the list and the no-match
        // text stay hidden.
        _progress.setVisibility(View.VISIBLE);

        _noMatchesText = (TextView) view.findViewById(R.id.search_no_result);
        _noMatchesText.setVisibility(View.GONE);

        _title = (TextView) view.findViewById(R.id.actor_name);
        _title.setText(getResources().getString(R.string.showing_overlay_member_title, _actorName));

        _searchResults = (ExpandableListView) view.findViewById(R.id.fragment_actor_showings_elv);

        _groupAdapter.setExpandableListView(_searchResults);
        _searchResults.setAdapter(_groupAdapter);
        _searchResults.setFastScrollEnabled(true);
        _searchResults.setScrollingCacheEnabled(true);
        _searchResults.setVisibility(View.GONE);

        // Click handling is delegated to listeners supplied by the adapter.
        _searchResults.setOnChildClickListener(_groupAdapter.getChildClickListener());
        _searchResults.setOnGroupClickListener(_groupAdapter.getGroupClickListener());

        // List state is restored only on recreation, from the values onSaveInstanceState wrote to
        // preferences.
        if (savedInstanceState != null) {
            _previousExpandedListPosition = MoxiSharedPreferences.getInstance().getInt(
                    BUNDLE_KEY_EXPANDED_GROUP_POSITION, -1);
            // Takes the first visible position and its pixel offset from the top; for example, 12
            // and -40 put row 12 at the top, 40 pixels scrolled off.
            _searchResults.setSelectionFromTop(
                    MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_FIRST_LIST_POSITION, 0),
                    MoxiSharedPreferences.getInstance().getInt(BUNDLE_KEY_LIST_OFFSET, 0));
        }
        // Cleared before the group loader (id -1) is restarted, so a reset caused by this fresh
        // load does not remove the overlays.
        parentalCOntrolExpired=false;
        // show the actor programs
        getLoaderManager().restartLoader(-1, null, this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // -1 means no group is expanded; in that case the previously stored position is left as it
        // was.
        int currentPosition = _groupAdapter.getLastExpandedGroupPosition();
        if (currentPosition != -1) {
            MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_EXPANDED_GROUP_POSITION, currentPosition);
        }
        MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_FIRST_LIST_POSITION,
                _searchResults.getFirstVisiblePosition());
        // The top of the first attached child is the partial scroll offset, usually zero or
        // negative; 0 is stored when the list has no children.
        View v = _searchResults.getChildAt(0);
        MoxiSharedPreferences.getInstance().putInt(BUNDLE_KEY_LIST_OFFSET, v == null ? 0 : v.getTop());
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_actor_showings;
    }

    @Override
    public ShowingsQueryInfo getChildrenQuery(String group) {
        String sortOrder = "ASC";
        String query = ActorQuery.buildQuery(false /* not group */);
        Map<String, String> params = new HashMap<String, String>();
        // Current time in whole seconds; for example, 1234567 ms gives 1234.
        params.put("date_now", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("asc_desc", sortOrder);
        // limit_value caps the child query at 500 rows; the group query below uses the same cap.
        params.put("limit_value", "500"); // Default page size
        String newQuery = NamedFormatter.format(query, params);
        // Positional arguments: the EPG actor id, the VOD id (or -1 when null, so the array holds
        // no null), and the group id, which the group query omits.
        String[] args = {_epgActorId,_vodActorId == null ? String.valueOf(-1):_vodActorId, group};
        return new ShowingsQueryInfo(ISQLiteManager.DatabaseSelector.DatabaseAll, newQuery, args);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (LogManager.isDebug()) {
            Log.d(TAG, "onCreateLoader " + id);
        }

        CursorLoader cl;
        final int actId = id;
        // Non-negative ids are child loaders. The captured id is turned into a group id through
        // the adapter.
        if (actId >= 0) {
            cl = new CursorLoader(getActivity()) {

                @Override
                public Cursor loadInBackground() {
                    Cursor cursor = null;
                    try {
                        // This runs on the loader's background thread, so the adapter is read off
                        // the main thread here.
                        String groupId = _groupAdapter.getSearchGroupId(actId);
                        ShowingsQueryInfo sqi = getChildrenQuery(groupId);
                        cursor = SQLiteManagerFactory.getSQLiteManager().query(sqi._dbType, sqi._query, null,
                                sqi._params, null);
                        if (cursor != null) {
                            if (LogManager.isDebug()) {
                                Log.d(TAG, "Child Count " + cursor.getCount());
                            }
                            // attempt to move to first record before return so
                            // it won't blow up in main thread
                            cursor.moveToFirst();
                        }
                    } catch (Exception e) {
                        // Any failure yields a null cursor, and the child branch of onLoadFinished
                        // then catches the resulting NullPointerException.
                        Log.w(TAG, "Exception in loadInBackground.  Probably geting new EPG data");
                        cursor = null;
                    }
                    return cursor;
                }
            };
        } else {
            // Only id -1 resets the visible state to progress; any other negative id still loads
            // groups without that reset.
            if (id == -1) {
                _noMatchesText.setVisibility(View.GONE);
                _searchResults.setVisibility(View.GONE);
                _progress.setVisibility(View.VISIBLE);
            }

            cl = new CursorLoader(getActivity()) {

                @Override
                public Cursor loadInBackground() {
                    Cursor cursor = null;
                    try {
                        String sortOrder = "ASC";
                        String query = ActorQuery.buildQuery(true /* is group */);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("date_now", String.valueOf(System.currentTimeMillis() / 1000));
                        params.put("asc_desc", sortOrder);
                        params.put("limit_value", "500"); // Default page size
                        String newQuery = NamedFormatter.format(query, params);
                        // The same arguments as the child query, without the group id.
                        String[] args = {_epgActorId, _vodActorId == null ? String.valueOf(-1):_vodActorId};
                        cursor = SQLiteManagerFactory.getSQLiteManager().query(
                                ISQLiteManager.DatabaseSelector.DatabaseAll, newQuery, null, args, null);
                        if (cursor != null) {
                            if (LogManager.isDebug()) {
                                Log.d(TAG, "Group Count " + cursor.getCount());
                            }
                            // attempt to move to first record before return so
                            // it won't blow up in main thread
                            cursor.moveToFirst();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Exception in loadInBackground.  Probably loading EPG data.");
                        // A null result counts as zero records in onLoadFinished, which leads to
                        // the no-match text or to overlay removal.
                        cursor = null;
                    }
                    return cursor;
                }

            };
        }

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoadFinished " + (loader != null ? loader.getId() : null));
        }

        int id = loader.getId();
        if (id >= 0) {
            try {
                // Children are only handed to the adapter when the cursor has at least one row; a
                // null cursor throws here and is caught below.
                if ((!data.isClosed()) && data.getCount() > 0) {
                    _groupAdapter.setChildrenCursor(id, data);
                }
            } catch (NullPointerException e) {
                Log.e("TAG", "failed to finish cursor load", e);
            }
        } else {
            // Group results: progress always hides, then the row count decides whether the list or
            // the no-match text shows.
            _progress.setVisibility(View.GONE);

            if (totalRecords(data) > 0) {
                _noMatchesText.setVisibility(View.GONE);
                _searchResults.setVisibility(View.VISIBLE);
            } else {
                // getChildCount counts rows still laid out from the earlier load. If there are
                // none, the empty result is treated as plain no matches.
                if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON && _searchResults.getChildCount() > 0) {
                    // parental controls hid the listed showings, so close the overlay
                    this._handler.sendEmptyMessage(1);
                } else {
                    _noMatchesText.setVisibility(View.VISIBLE);
                    _searchResults.setVisibility(View.GONE);
                }
            }

            // The cursor is handed over even when it is null or empty. This happens before the
            // saved group is re-expanded, which needs the groups in place.
            _groupAdapter.setGroupCursor(data);
            _groupAdapter.notifyDataSetChanged();

            // Re-expands the restored group once, then resets to -1 so later loads leave expansion
            // alone.
            if (_previousExpandedListPosition >= 0) {

                _searchResults.expandGroup(_previousExpandedListPosition);
                _previousExpandedListPosition = -1;
            }
        }
    }

    /**
     * Treats a null cursor as 0 rows, so a failed group load reads as no matches.
     */
    private long totalRecords(Cursor cursor) {
        long totalRecords = 0L;
        if (cursor != null) {
            totalRecords = cursor.getCount();
        }
        return totalRecords;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (LogManager.isDebug()) {
            Log.d(TAG, "onLoaderReset " + (loader != null ? loader.getId() : null));
        }

        int id = loader.getId();
        if (id >= 0) {
            try {
                // Clears that group's children; a NullPointerException from the adapter is only
                // logged, and the next query loads them again.
                _groupAdapter.setChildrenCursor(id, null);
            } catch (NullPointerException e) {
                Log.w("TAG", "Adapter expired, try again on the next query: " + e.getMessage());
            }
        } else {
            _groupAdapter.setGroupCursor(null);
        }

        // Whenever a reset arrives while the flag is set, all overlays are removed, whatever the
        // loader id.
        if(this.parentalCOntrolExpired) {
            removeAllOverlays();
        }
    }


    /**
     * Restart the group loader
     */
    @Override
    public void heedParentalControlsStatus() {
        // Does nothing before onCreate has built the adapter. Otherwise it sets the flag and
        // reloads the groups under the new parental-controls status.
        if (_groupAdapter != null) {
            this.parentalCOntrolExpired=true;
            getLoaderManager().restartLoader(-1, null, ActorShowingsOverlay.this);

        }
    }

    @Override
    public String getTrackerIdentity() {
        return "actor.showings.overlay";
    }

    /**
     * Return the the visible title of the view for use in reporting
     *
     * @return The visible title of the view in question.
     */
    @Override
    public String getTitle() {
        return _actorName;
    }

    /**
     * Static, with a weak reference, so a pending message does not keep a destroyed overlay
     * reachable.
     */
    static class MessageHandler extends Handler {
        WeakReference<ActorShowingsOverlay> mOverlay;

        MessageHandler(ActorShowingsOverlay overlay) {
            // Set this handler to have a weak reference to the parent
            mOverlay = new WeakReference<ActorShowingsOverlay>(overlay);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is acted on; if the overlay has already been collected, the message
            // is dropped.
            if (msg.what == 1) {
                // removeAllOverlays requires that it be called by the main
                // thread, incompatible with the thread this parent tab is
                // running under
                final ActorShowingsOverlay overlay = mOverlay.get();
                if (overlay != null) {
                    overlay.removeAllOverlays();
                }
            }
        }
    }
}
