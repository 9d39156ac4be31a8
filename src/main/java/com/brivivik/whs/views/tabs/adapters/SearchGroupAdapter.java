/*
 * Backs an expandable search-results list in which each group row is either a single result (a
 * `_total` of 1) or a grouping of several results. Child rows are not read from the group cursor:
 * `getChildrenCursor` records each group's `grouping_id` in `_groupMap` and restarts a loader on
 * the owning fragment, keyed by group position. `notifyDataSetChanged` rebuilds the same map.
 * Group and child rows share one `Showing` instance, which is rebound to the current cursor row
 * before its recording status or parental lock is read. A title or date section indexer is rebuilt
 * whenever the group cursor changes, and taps on station logos open a station overlay or an alert.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.StationOverlay;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;
import com.brivivik.whs.widgets.indexers.DateIndexer;
import com.brivivik.whs.widgets.indexers.NoEmptySectionsIndexer;

import java.util.Calendar;

/**
 * Implements `SectionIndexer` for fast scrolling. Its section data comes from `_indexer`, which
 * `setGroupCursor` replaces.
 */
public class SearchGroupAdapter extends SearchAdapter implements SectionIndexer, View.OnTouchListener,  View.OnClickListener {
    private static final String TAG = com.brivivik.whs.views.tabs.adapters.SearchGroupAdapter.class.getSimpleName();

    /**
     * Starts with a null cursor, so there are no rows until `setGroupCursor` supplies one. The
     * fragment must be able to give a `LoaderManager` and act as its loader callbacks for child
     * rows to load. Sorting starts by title, ascending.
     */
    public SearchGroupAdapter(Context context, Fragment sf) {
        super(null, context);
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _fragment = sf;
        _showing = new Showing();
        _sortByTitle = true;
        _sortAscending = true;
    }

    /**
     * Returns null. Under `CursorTreeAdapter` rules, the group's children stay empty until a
     * cursor is handed in later. Restarting the loader with the group position as its id sends
     * that later result to this group.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        int groupPos = groupCursor.getPosition();

        // Stored under the same position used as the loader id, so the loader callbacks can find
        // which grouping a loader id belongs to.
        String groupId = ColumnHelper.getCursorString(groupCursor, "grouping_id", null);
        _groupMap.put(groupPos, groupId);

        // force retrieval of child cursor here
        try {
            // A fragment that is detached, or that does not implement `LoaderCallbacks` (the cast
            // fails), lands in the catch below. Either way, the group simply gets no children.
            LoaderManager lm = _fragment.getLoaderManager();
            lm.restartLoader(groupPos, null, (LoaderManager.LoaderCallbacks) _fragment);
        } catch (Exception e) {
            // app probably de-referenced the fragment
            Log.w(TAG, "cannot get loader manager, fragment not attached");
        }

        return null;
    }

    /**
     * Gives group rows with a `_total` of 1 their own view type, 1, so they are recycled
     * separately. `newGroupView` builds those rows from the child layout, not the group layout.
     */
    @Override
    public int getGroupType(int groupPosition) {
        int nType;

        Cursor cursor = getGroup(groupPosition);
        long isGrouping = cursor.getLong(cursor.getColumnIndex("_total"));

        // Reads `_total` straight from the group cursor's column index. A row with a total of 1 is
        // a single result rather than a collapsible grouping.
        if (isGrouping == 1) {
            nType = 1;
        } else {
            nType = super.getGroupType(groupPosition);  //return regular row type
        }

        return nType;
    }

    /**
     * Two group view types: the single-result type 1 and the regular type from the superclass.
     */
    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    /**
     * Reads the holder that `newChildView` stored under `R.id.view_holder`. The tags set at the
     * end let click handling tell a single recording (group flag false) from a group, using the
     * row's type and `_id`.
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, final boolean isLastChild) {
        if (LogManager.isDebug()) Log.d(TAG, "bindNewView " + cursor.getPosition());

        SearchAdapter.ChildViewHolder holder = (SearchAdapter.ChildViewHolder) view.getTag(R.id.view_holder);

        String type = ColumnHelper.getCursorString(cursor, "_type", "REC");

        bindImageView(view, cursor, holder._channelImageView, "sc_station_id", "sc_major_channel", type);
        // A child row shows the episode title and falls back to the program title only when
        // `ep_title` is null. Because of that, the separate episode container is hidden.
        bindTextView(view, cursor, holder._titleTextView, "ep_title", "program_title");
        holder._titleTextView.setTextAppearance(context, R.style.ShowingEpisodeText);
        if (holder._episodeTitleContainer != null) {
            holder._episodeTitleContainer.setVisibility(View.GONE);
        }
        bindDateTimeTextView(holder._dateView, holder._timeView, context, cursor, type);
        bindRecordingStatus(holder._capsuleFlagImageView, null, cursor);
        // Must run after `bindRecordingStatus`: it hides the status flag again when the row is
        // locked, and the flag would otherwise stay visible.
        bindParentalControlsStatus(view, holder, cursor, false, type);

        Button deleteButton = (Button) view.findViewById(R.id.deleteButton);
        if (deleteButton != null) deleteButton.setVisibility(View.GONE);

        final String recId = ColumnHelper.getCursorString(cursor, "_id", null);
        view.setTag(R.id.showing_info, new Pair<String, String>(type, recId));
        view.setTag(R.id.showing_is_group, false);
    }

    /**
     * Binds a group row that may be a single result or a grouping. Besides filling text, it sets
     * the background from the expanded state and tags the row as a group only when `_total` is not
     * 1.
     */
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        if (LogManager.isDebug()) Log.d(TAG, "bindGroupView " + cursor.getPosition());

        SearchAdapter.GroupViewHolder holder = (SearchAdapter.GroupViewHolder) view.getTag(R.id.view_holder);

        String type = ColumnHelper.getCursorString(cursor, "_type", "REC");

        bindImageView(view, cursor, holder._channelImageView, "sc_station_id", "sc_major_channel", type);
        bindTextView(view, cursor, holder._titleTextView, "program_title", null);
        bindTextView(view, cursor, holder._episodeTextView, "ep_title", null);
        // On non-phone layouts, the title's weight depends on whether an episode title exists.
        // With an episode, the title takes weight 2 and shares the row with the episode container;
        // without one, it takes weight 5.
        if (holder._episodeTextView != null  && holder._episodeTitleContainer != null) {
            if (holder._episodeTextView.getText().length() > 0) {
                holder._episodeTitleContainer.setVisibility(View.VISIBLE);
                if (!MoxiDefaults.defaults().isPhone()) {
                    holder._titleTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
                }
            } else {
                holder._episodeTitleContainer.setVisibility(View.GONE);
                if (!MoxiDefaults.defaults().isPhone()) {
                    holder._titleTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5));
                }
            }
        }

        // A transparent background overrides the expanded/collapsed look. Otherwise an expanded
        // group uses the child background, so it matches the child rows under it.
        if (_bgTransparent) {
            holder._resultContainer.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(android.R.color.transparent));
        } else if (isExpanded) {
            holder._resultContainer.setBackgroundResource(getChildBackground());
        } else {
            holder._resultContainer.setBackgroundResource(getGroupBackground());
        }

        // A missing `_total` reads as 0, which is neither 1 nor above 1. Such a row is tagged as a
        // group but is not treated as having children.
        long total = ColumnHelper.getCursorInteger(cursor, "_total", 0);
        boolean hasChilds = (total > 1);

        TextView timeView = holder._timeView;
        TextView dateView = holder._dateView;
        bindDateTimeTextView(dateView, timeView, context, cursor, type);
        bindEpisodeCountTextView(view, context, cursor, holder._countTextView);
        bindRecordingStatus(holder._capsuleFlagImageView, null, cursor);
        // Same ordering as in `bindChildView`: the lock check has to follow `bindRecordingStatus`
        // so a locked row's status flag ends up hidden.
        bindParentalControlsStatus(view, holder, cursor, hasChilds, type);

        final Button deleteButton = (Button) view.findViewById(R.id.deleteButton);
        if (deleteButton != null) deleteButton.setVisibility(View.GONE);

        final String groupId = ColumnHelper.getCursorString(cursor, "_id", null);
        view.setTag(R.id.showing_info, new Pair<String, String>(type, groupId));

        // A row with a total of 1 has no children to show. If the list still has it expanded, for
        // example from a recycled position, it is collapsed here.
        if (total == 1) {
            view.setTag(R.id.showing_is_group, false);

            if (isExpanded) {
                _expandableListView.collapseGroup(cursor.getPosition());
            }
        } else {
            view.setTag(R.id.showing_is_group, true);
        }
    }

    //================================================================================
    // Indexing
    //================================================================================
    @Override
    public void setGroupCursor(Cursor cursor) {
        // Rebuilds the section indexer before handing the cursor to the superclass. The old
        // `ArticleIndexer` is first detached from its cursor so it no longer refers to the cursor
        // being replaced.
        if (_articleIndexer != null) {
            _articleIndexer.setCursor(null);
            _articleIndexer = null;
        }

        // `moveToFirst` returning false means the cursor is empty. In that case, and for a null
        // cursor, no new indexer is built.
        if (cursor != null && cursor.moveToFirst()) {
            if (_sortByTitle) {
                _indexer = _articleIndexer = new ArticleIndexer(cursor, cursor.getColumnIndex("program_title"), _sortAscending);
                // Sections come from `program_title` (letters) when sorting by title, or from
                // `sched_start_date` when sorting by date. Either indexer is wrapped in
                // `NoEmptySectionsIndexer`, which is given the same cursor.
                _indexer = new NoEmptySectionsIndexer(_indexer, cursor);
            } else {
                _indexer = new DateIndexer(cursor, cursor.getColumnIndex("sched_start_date"));
                _indexer = new NoEmptySectionsIndexer(_indexer, cursor);
            }
        }

        // Called last, once the indexer for the new cursor is in place.
        super.setGroupCursor(cursor);
    }

    //================================================================================
    // Database binding
    //================================================================================
    private void bindRecordingStatus(ImageView capsuleFlagImageView, ImageView capsuleStatusImageView, Cursor cursor) {
        // Rebinds the shared `Showing` to this row and maps its DVR status to a colorized flag.
        // In-progress, future, forever and complete statuses each get their own drawable and
        // color. Any other status leaves both values unset, so the flag is hidden.
        if (capsuleFlagImageView == null) return;

        IDVRRecording.DVRShowingStatus status;

        _showing.bind(cursor);
        status = _showing.getShowingStatus();

        Drawable stateBkgDrawable = null;
        int stateBkgId = 0;
        // `stateBkgId` keeps the plain color resource for the optional status view, while
        // `stateBkgDrawable` is the flag image tinted with that color.
        switch (status) {
            case DVRShowingStatusInProgress:
                stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording, R.color.recording_flag_recording);
                stateBkgId = R.color.recording_flag_recording;
                break;
            case DVRShowingStatusFuture:
                stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled, R.color.recording_flag_scheduled);
                stateBkgId = R.color.recording_flag_scheduled;
                break;
            case DVRShowStatusForever:
                stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected, R.color.recording_flag_protected);
                stateBkgId = R.color.recording_flag_protected;
                break;
            case DVRShowingStatusComplete:
                stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded, R.color.recording_flag_recorded);
                stateBkgId = R.color.recording_flag_recorded;
                break;
        }

        // The status view receives the color as a background and is hidden when no status matched.
        if (capsuleStatusImageView != null) {
            if (stateBkgId != 0) {
                capsuleStatusImageView.setBackgroundResource(stateBkgId);
                capsuleStatusImageView.setVisibility(View.VISIBLE);
            } else {
                capsuleStatusImageView.setVisibility(View.GONE);
            }
        }

        if (stateBkgDrawable != null) {
            capsuleFlagImageView.setImageDrawable(stateBkgDrawable);
            capsuleFlagImageView.setVisibility(View.VISIBLE);
        } else {
            capsuleFlagImageView.setVisibility(View.GONE);
        }
    }

    /**
     * A `VOD` row shows a fixed image and clears the station tags and click handling that a
     * recycled view may still carry. Other rows become clickable only when the station id column
     * is non-null. `setOnClickListener` also makes the view clickable, so no separate
     * `setClickable(true)` is needed.
     */
    private void bindImageView(View view, Cursor cursor, StationImage stationLogo, String idColumn, String chColumn, String type) {
        if (type.equals("VOD")) {
            stationLogo.setImageResource(R.drawable.tab_vod_off);
            stationLogo.setTag(R.id.station_id, null);
            stationLogo.setTag(R.id.major_channel, null);
            stationLogo.setOnClickListener(null);
            stationLogo.setClickable(false);
        } else {
            String stationId = ColumnHelper.getCursorString(cursor, idColumn, null);
            if (stationId != null) {
                stationLogo.setStationId(stationId);
                String majorChannel = ColumnHelper.getCursorString(cursor, chColumn, null);

                // `onClick` reads these two tags back and parses them as integers.
                stationLogo.setTag(R.id.station_id, stationId);
                stationLogo.setTag(R.id.major_channel, majorChannel);
                stationLogo.setOnClickListener(this);
            } else {
                stationLogo.setTag(R.id.station_id, null);
                stationLogo.setTag(R.id.major_channel, null);
                stationLogo.setOnClickListener(null);
                stationLogo.setClickable(false);
            }
        }
    }

    /**
     * Falls back to `altColumn` only when the first column is null, not when it is an empty
     * string. A null result leaves the field showing no text.
     */
    private void bindTextView(View view, Cursor cursor, TextView field, String column, String altColumn) {
        if (field == null) return;

        String text = ColumnHelper.getCursorString(cursor, column, null);
        if (text == null && altColumn != null) {
            text = ColumnHelper.getCursorString(cursor, altColumn, null);
        }
        field.setText(text);
    }

    private void bindEpisodeCountTextView(View view, Context context, Cursor cursor, TextView field) {
        if (field == null) return;

        // Shows the raw `_total` followed by the episodes string. For example, a total of 4 gives
        // "4 " plus that string.
        String text = ColumnHelper.getCursorString(cursor, "_total", null);
        text = text + " " + context.getString(R.string.search_result_episodes);

        field.setText(text);
    }

    /**
     * For `VOD` rows the date is the asset year (empty if absent) and the time is empty. Other
     * rows format `sched_start_date`, read as 0 milliseconds when missing, into a day-style date
     * and a separate time.
     */
    private void bindDateTimeTextView(TextView dateView, TextView timeView, Context context, Cursor cursor, String type) {
        String date, time = "";

        if (type.equals("VOD")) {
            date = ColumnHelper.getCursorString(cursor, "asset_year", "");
        } else {
            Calendar start = ColumnHelper.getCursorCalendar(cursor, "sched_start_date", 0L);
            date = DateExtensions.formatDate(start, IMoxi.MoxiTimeFormat.MoxiTimeFormatDay);
            time = DateExtensions.formatTime(context, start);
        }
        timeView.setText(time);
        // On non-phone layouts, an italic date view gets a trailing space added to its text.
        if (!MoxiDefaults.defaults().isPhone() && dateView.getTypeface().isItalic()) {
            date = date + " ";
        }
        dateView.setText(date);
    }

    /**
     * Decides the row's parental lock, then shows or hides its parts to match. `VOD` rows get
     * their lock from the program's MPAA rating plus the TV rating through `ParentalControls`.
     * Other rows use the `Showing`'s own lock type.
     */
    private void bindParentalControlsStatus(View v, SearchAdapter.ChildViewHolder viewHolder, final Cursor cursor, boolean hasChilds, String type) {
        ParentalControls.EPCLockType unlockedType = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
        ParentalControls.EPCLockType lockType = unlockedType;

        // Rebound because the shared `Showing` may still hold another row's data.
        _showing.bind(cursor);

        if ("VOD".equals(type)) {
            lockType = ParentalControls.getInstance().getLockTypeBasedOn(_showing.getProgram().getMpaaRating(), _showing.getTvRating());
        } else {
            lockType = _showing.getLockType();
        }

        // The root view is made visible first. After that, only individual parts are hidden for a
        // locked row.
        v.setVisibility(View.VISIBLE);

        // `lockView` keeps a part visible only for `PCLOCK_UNLOCKED`. Any other lock type hides
        // the channel logo, title and time.
        lockView(viewHolder._channelImageView, lockType);
        lockView(viewHolder._titleTextView, lockType);
        lockView(viewHolder._timeContainer, lockType);

        // The status flags are hidden only for `PCLOCK_LOCKED`, and only if they were visible.
        // Flags already hidden by `bindRecordingStatus` stay hidden.
        if (viewHolder._capsuleFlagImageView != null && viewHolder._capsuleFlagImageView.getVisibility() == View.VISIBLE && lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            viewHolder._capsuleFlagImageView.setVisibility(View.GONE);
        }
        if (viewHolder._capsuleStatusImageView != null && viewHolder._capsuleStatusImageView.getVisibility() == View.VISIBLE && lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            viewHolder._capsuleStatusImageView.setVisibility(View.GONE);
        }

        // Only group holders have the episode title and episode count views, so those are locked
        // separately.
        if (viewHolder instanceof SearchAdapter.GroupViewHolder) {
            SearchAdapter.GroupViewHolder groupViewHolder = (SearchAdapter.GroupViewHolder) viewHolder;
            lockView(groupViewHolder._episodeTextView, lockType);
            lockView(groupViewHolder._countTextView, lockType);
        }

        // The lock icon is colorized and shown only when the lock type is exactly `PCLOCK_LOCKED`.
        if (viewHolder._parentalLockImageView != null) {
            ColorImageHelper.colorize(viewHolder._parentalLockImageView.getDrawable(), true);
            viewHolder._parentalLockImageView.setVisibility((lockType != ParentalControls.EPCLockType.PCLOCK_LOCKED) ? View.GONE : View.VISIBLE);
        }
    }

    private void lockView(View view, ParentalControls.EPCLockType lockType) {
        if (view == null) return;

        // Any lock type other than `PCLOCK_UNLOCKED` hides the view.
        view.setVisibility((lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) ? View.VISIBLE : View.GONE);
    }

    //================================================================================
    // View
    //================================================================================
    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // Inflates a child row and caches its subviews in a holder for `bindChildView`. The holder
        // has no episode or count views; `bindParentalControlsStatus` relies on that difference
        // through its `instanceof` check.
        if (LogManager.isDebug()) Log.d(TAG, "newChildView " + cursor.getPosition());

        View v = getChildView(parent);

        SearchAdapter.ChildViewHolder holder = new SearchAdapter.ChildViewHolder();
        holder._dateView = (TextView) v.findViewById(R.id.result_date_tv);
        holder._timeView = (TextView) v.findViewById(R.id.result_time_tv);
        holder._titleTextView = (TextView) v.findViewById(R.id.result_title_tv);
        holder._episodeTitleContainer = (ViewGroup) v.findViewById(R.id.ll_episode_title_container);
        holder._channelImageView = (StationImage) v.findViewById(R.id.result_channel_iv);
        holder._capsuleFlagImageView = (ImageView) v.findViewById(R.id.result_status_iv);
        holder._parentalLockImageView = (ImageView) v.findViewById(R.id.result_lock_iv);
        holder._timeContainer = (View)v.findViewById(R.id.rl_result_time);
        v.setTag(R.id.view_holder, holder);

        // The layout's left padding is set to a fixed 70 pixels, and its top and bottom padding to
        // 0. Only the right padding keeps its layout value.
        ViewGroup rl = (ViewGroup) v.findViewById(R.id.result_layout);

        // manually setting the left padding
        rl.setPadding(70, 0, rl.getPaddingRight(), 0);

        // The background chosen here applies to child rows. `bindChildView` does not change it.
        if (_bgTransparent){
            rl.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(android.R.color.transparent));
        } else {
            rl.setBackgroundResource(getChildBackground());
        }

        // Child rows and single-result group rows get the same touch listener.
        v.setOnTouchListener(this);

        return v;
    }

    /**
     * Picks the layout from `_total`, matching the view types from `getGroupType`. A single result
     * (total 1) uses the child layout and the touch listener; anything else uses the group layout.
     * Both fill the same `GroupViewHolder` fields.
     */
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        if (LogManager.isDebug()) Log.d(TAG, "newGroupView " + cursor.getPosition());

        View v;

        long total = ColumnHelper.getCursorInteger(cursor, "_total", 0);

        SearchAdapter.GroupViewHolder holder = new SearchAdapter.GroupViewHolder();

        if (total == 1) {
            v = getChildView(parent);
            v.setOnTouchListener(this);

            ImageView stationLogo = (ImageView) v.findViewById(R.id.result_channel_iv);
            holder._channelImageView = (StationImage) stationLogo;
        } else {
            v = getGroupView(parent);
            holder._channelImageView = (StationImage) v.findViewById(R.id.result_channel_iv);
        }

        holder._dateView = (TextView) v.findViewById(R.id.result_date_tv);
        holder._timeView = (TextView) v.findViewById(R.id.result_time_tv);
        holder._episodeTitleContainer = (ViewGroup) v.findViewById(R.id.ll_episode_title_container);
        holder._episodeTextView = (TextView) v.findViewById(R.id.result_episode_title_tv);
        holder._titleTextView = (TextView) v.findViewById(R.id.result_title_tv);
        holder._countTextView = (TextView) v.findViewById(R.id.result_count_tv);
        holder._capsuleFlagImageView = (ImageView) v.findViewById(R.id.result_status_iv);
        holder._parentalLockImageView = (ImageView) v.findViewById(R.id.result_lock_iv);
        holder._timeContainer = (View)v.findViewById(R.id.rl_result_time);

        ViewGroup rl = (ViewGroup) v.findViewById(R.id.result_layout);

        if (_bgTransparent){
            rl.setBackgroundColor(BaseApplication.getAppContext().getResources().getColor(android.R.color.transparent));
        } else {
            rl.setBackgroundResource(getGroupBackground());
        }

        rl.setBackgroundResource(getGroupBackground());
        // `bindGroupView` later sets this container's background from the expanded state.
        holder._resultContainer = rl;
        v.setTag(R.id.view_holder, holder);

        return v;
    }

    /**
     * Rebuilds `_groupMap` from every row of the group cursor after the superclass notifies
     * observers, so positions map to the current `grouping_id` values.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        Cursor cursor = getCursor();
        if (cursor != null) {
            // The caller's cursor position is saved and restored after the walk, because the loop
            // moves the shared cursor.
            int initialPos = cursor.getPosition();
            cursor.moveToFirst();
            // An empty cursor is already after its last row once `moveToFirst` returns, so the
            // loop does not run.
            while (!cursor.isAfterLast()) {
                int groupPos = cursor.getPosition();
                String groupId = ColumnHelper.getCursorString(cursor, "grouping_id", null);
                _groupMap.put(groupPos, groupId);

                cursor.moveToNext();
            }
            cursor.moveToPosition(initialPos);
        }
    }

    /**
     * Handles taps on station logos, whose tags come from `bindImageView`. The listener is
     * attached only when a station id exists, so both tags are set when this runs.
     */
    @Override
    public void onClick(View v) {
        // Both tags are stored as strings and parsed here. A null or non-numeric major channel
        // makes `Integer.valueOf` throw.
        int stationId = Integer.valueOf((String) v.getTag(R.id.station_id));
        int majorChannel = Integer.valueOf((String) v.getTag(R.id.major_channel));
        StationOverlay fragment = StationOverlay.newInstance(stationId, majorChannel);

        // If the guide has no details for the station, `stationChannel` is null and the overlay
        // opens. The alert replaces the overlay only for a known, unsubscribed station while the
        // `mobile_filter_unsubscribed` preference is on, which it is by default.
        IStationChannel stationChannel = GuideManager.getInstance().getChannelDetails(stationId, majorChannel);
        if (stationChannel != null && !stationChannel.isSubscribed() && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
            // station is not available without a subscription, show an alert instead of the overlay
            MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
        } else {
            addOverlayFragment(fragment);
        }
    }
}
