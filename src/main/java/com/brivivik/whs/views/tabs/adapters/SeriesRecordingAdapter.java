/*
 * Shows series recordings as the groups of an expandable list and opens overlays from them.
 * setGroupCursor picks a section indexer for fast scrolling, either by title or by start date, and
 * the SectionIndexer methods hand off to it. newGroupView inflates each row and tags it with a
 * reusable Showing. bindGroupView fills the row from the cursor, works out its parental lock, and
 * stores the recording id and lock on the row as tags. The group click listener and onClick read
 * those tags to open a series or station overlay, asking for a PIN first when the item is locked.
 * onTouch records where each touch ends so the overlay can animate from that spot.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.SeriesRecordingOverlay;
import com.brivivik.whs.views.overlays.StationOverlay;
import com.brivivik.whs.views.utils.FragmentHelper;
import com.brivivik.whs.views.utils.showings.ShowingContent;
import com.brivivik.whs.widgets.StationImage;
import com.brivivik.whs.widgets.indexers.ArticleIndexer;
import com.brivivik.whs.widgets.indexers.DateIndexer;
import com.brivivik.whs.widgets.indexers.NoEmptySectionsIndexer;

public class SeriesRecordingAdapter extends CursorTreeAdapter implements SectionIndexer,
		View.OnClickListener, View.OnTouchListener {
	private static final String TAG = SeriesRecordingAdapter.class.getSimpleName();

	/**
	 * The indexer that the SectionIndexer methods hand off to. It is rebuilt on each non-null
	 * setGroupCursor, wrapped in NoEmptySectionsIndexer.
	 */
	private SectionIndexer _indexer;
	/**
	 * Holds the raw title indexer so the next setGroupCursor can detach it from its old cursor. It
	 * is null when sorting by date.
	 */
	private ArticleIndexer _articleIndexer;
	private ResultGroupClickListener _resultGroupClickListener = new ResultGroupClickListener();
	private ResultChildClickListener _resultChildClickListener = new ResultChildClickListener();
	/**
	 * Must be a BaseFragment, because addOverlayFragment casts it to one.
	 */
	private Fragment _fragment;  
	private boolean _sortByTitle; 
	private boolean _sortAscending;

	public SeriesRecordingAdapter(Context aContext,Fragment aFragment) 
	{
		// There is no group cursor until setGroupCursor is called.
		super(null, aContext);
	    _fragment = aFragment;
	    _sortByTitle = true;
	    _sortAscending = true;
	}
	
	@Override
	public void setGroupCursor(Cursor g) {
		
		// Detaches the previous title indexer from the cursor that is being replaced.
		if(_articleIndexer != null)
		{
			_articleIndexer.setCursor(null);
			_articleIndexer = null;
		}
		
		// The sort flags are read only here, so setSortByTitle and setSortOrder take effect on the
		// next call to this method.
		if (g != null)
		{
			if (_sortByTitle)
			{
				_indexer = _articleIndexer = new ArticleIndexer(g, g.getColumnIndex("program_title"),_sortAscending);
				_indexer = new NoEmptySectionsIndexer(_indexer, g);	
			}
			else
			{
				_indexer = new DateIndexer(g, g.getColumnIndex("sched_start_date"));
				_indexer = new NoEmptySectionsIndexer(_indexer, g);	
			}
		}
		super.setGroupCursor(g);
	}
	
	/**
	 * Has no effect on the current list until setGroupCursor runs again.
	 */
	public void setSortByTitle(boolean sortByTitle)
	{
		_sortByTitle = sortByTitle;
	}
	
	public void setSortOrder(boolean ascending)
	{
		_sortAscending = ascending;
	}
	
	@Override
	protected void bindChildView(View v, Context ctx, Cursor c, boolean isLastChild) 
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "bindChildView " + c.getPosition());
		}

		// Child rows never show a delete button.
		Button deleteButton = (Button)v.findViewById(R.id.deleteButton);
		if (deleteButton != null)
		{
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void bindGroupView(View v, Context ctx, Cursor cursor, boolean isExpanded) 
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "bindGroupView " + cursor.getPosition());
		}

		// The Showing placed in the tag by newGroupView is reused and bound to the current cursor
		// row.
		IShowing show = (IShowing)v.getTag();
		show.bind(cursor);
		ParentalControls.EPCLockType isLocked = show.getLockType();
		
		// A series recording's own lock type replaces the showing's lock type whenever "_id"
		// resolves to a DVRSeriesRecording.
		String seriesRecordingId = ColumnHelper.getCursorString(cursor, "_id", null);
        if ((seriesRecordingId != null) && (!seriesRecordingId.isEmpty()))
        {
			IDVRRecording r = DVRManager.getInstance().recordingForIdentity(seriesRecordingId);
			if (r instanceof DVRSeriesRecording )
			{
				DVRSeriesRecording seriesRecording = (DVRSeriesRecording)r;
				isLocked = seriesRecording.getLockType();
			}
		}

		ShowingContent.ShowingItemWrapper wrapper = ShowingContent.populateShowing(ctx, v, show);
		
		// populate the overlay airings UI
		TextView overlairings_episodescount = (TextView) v.findViewById(R.id.overlay_airings_count_tv);
		ViewGroup ll_count_tv_container = (ViewGroup) v.findViewById(R.id.ll_count_tv_container);
		Button deleteButton = (Button)v.findViewById(R.id.deleteButton);
		View viewLayout = null;
		if (deleteButton != null)
		{
			deleteButton.setVisibility(View.GONE);
		}

		String stationdId = String.valueOf(show.getStation().getTmsid());
		StationImage stationImage = (StationImage) v.findViewById(R.id.overlay_airings_station_logo_iv);
		stationImage.setStationId(stationdId);
		// ResultGroupClickListener reads these two tags back when the row is clicked.
		v.setTag(R.id.series_recording_id, seriesRecordingId);
		v.setTag(R.id.series_recording_locked, isLocked);

		stationImage.setOnClickListener(this);
		// onClick reads the station back from this tag.
		stationImage.setTag(R.id.station_id, show.getStation());

		// The episode count and date area appear only for unlocked rows. A locked row hides its
		// station logo as well.
		if (isLocked == ParentalControls.EPCLockType.PCLOCK_UNLOCKED)
		{
			// A missing start date, or one at time zero, hides the count and date area.
			if (show.getStartDate()!=null && show.getStartDate().getTimeInMillis()!=0)
			{
	
				overlairings_episodescount.setVisibility(View.VISIBLE);
				ll_count_tv_container.setVisibility(View.VISIBLE);

				// Phones and other devices use different date containers, so the matching one is
				// shown.
				if (MoxiDefaults.defaults().isPhone())
				{
					viewLayout = v.findViewById(R.id.overlay_airings_date_rl);
					viewLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					viewLayout = v.findViewById(R.id.overlay_airings_date_count_ll);
					viewLayout.setVisibility(View.VISIBLE);
		
				}
				// The "_total" column supplies the count. For example, a value of "5" displays as
				// "5 " followed by the episodes string.
				String totalCursor = ColumnHelper.getCursorString(cursor, "_total", null);

				overlairings_episodescount.setText(totalCursor + " " + ctx.getString(R.string.search_result_episodes));
			}
			else
			{
				overlairings_episodescount.setVisibility(View.INVISIBLE);
				ll_count_tv_container.setVisibility(View.GONE);
				if (MoxiDefaults.defaults().isPhone())
				{
					viewLayout = v.findViewById(R.id.overlay_airings_date_rl);
					viewLayout.setVisibility(View.GONE);
				}
				else
				{
					viewLayout = v.findViewById(R.id.overlay_airings_date_count_ll);
					viewLayout.setVisibility(View.INVISIBLE);
		
				}
			}

			ImageView overlay_airings_status_iv = (ImageView) v.findViewById(R.id.overlay_airings_status_iv);
			overlay_airings_status_iv.setVisibility(View.GONE);

			stationImage.setVisibility(View.VISIBLE);
		}
		else
		{
			overlairings_episodescount.setVisibility(View.INVISIBLE);
			if (MoxiDefaults.defaults().isPhone())
			{
				viewLayout = v.findViewById(R.id.overlay_airings_date_rl);
				viewLayout.setVisibility(View.GONE);
			}
			else
			{
				viewLayout = v.findViewById(R.id.overlay_airings_date_count_ll);
				viewLayout.setVisibility(View.INVISIBLE);

			}
			ImageView overlay_airings_status_iv = (ImageView) v.findViewById(R.id.overlay_airings_status_iv);
			overlay_airings_status_iv.setVisibility(View.GONE);

			stationImage.setVisibility(View.INVISIBLE);
		}
		
		ShowingContent.setParentalLockStatus(v, wrapper, isLocked);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) 
	{
		return null;
	}

	@Override
	protected View newChildView(Context ctx, Cursor c, boolean isLastChild,
			ViewGroup parent) 
	{
		if (LogManager.isDebug())
		{
			Log.d(TAG, "newChildView " + c.getPosition());
		}

		View v = null;
		return v;
	}

	@Override
	protected View newGroupView(Context ctx, Cursor c, boolean isExpanded,
			ViewGroup parent) {
		if (LogManager.isDebug())
		{
			Log.d(TAG, "newGroupView " + c.getPosition());
		}

		// Each group row inflates series_recording_list_item without attaching it to the parent.
		// The list attaches it.
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View v = inflater.inflate(R.layout.series_recording_list_item, parent, false);

		ImageView stationImage = (ImageView) v.findViewById(R.id.overlay_airings_station_logo_iv);

		// Setup a touch listener so that we can get launch animation
		// taking us to the right spot.
		v.setOnTouchListener(this);
		// The row and its station logo both report touches, so either one can set the animation
		// start point.
		stationImage.setOnTouchListener(this);
		// A fresh Showing is stored per row view, and bindGroupView rebinds it for each cursor row
		// that reuses the view.
		IShowing show = new Showing();
		v.setTag(show);
		return v;
	}

	@Override
	public int getPositionForSection(int section) 
	{
		return _indexer.getPositionForSection(section);
	}

	/**
	 * Clamps positions past the last group before asking the indexer. For example, with 10 groups
	 * a position of 12 is looked up as 9.
	 */
	@Override
	public int getSectionForPosition(int position) 
	{
		int group = getGroupCount();
		
		if (position >= group)
		{
			position = group - 1;
		}
		
		return _indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() 
	{
		return _indexer.getSections();
	}

	/**
	 * Only taps on the station logo do anything. That logo is the only view this adapter registers
	 * as a click listener.
	 */
	@Override
	public void onClick(View v) 
	{
		ParentalControls.EPCLockType isLocked = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
		int viewId = v.getId();
		if (viewId == R.id.overlay_airings_station_logo_iv)
		{
			final IStationBase station = (IStationBase)v.getTag(R.id.station_id);
			IStationChannel stationChannel = GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber());
			// Unsubscribed channels are blocked with an alert while the
			// "mobile_filter_unsubscribed" preference is on, and it is on by default. If there are
			// no channel details, stationChannel is null, and the code goes on to the lock check
			// with that null.
			if (stationChannel != null && !stationChannel.isSubscribed()&& MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true) )
			{
				// if unsubscribed
				MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
			}
			else
			{
				isLocked = ParentalControls.getInstance().lockTypeForStation(stationChannel);
				if (isLocked == ParentalControls.EPCLockType.PCLOCK_LOCKED)
				{
					// Shows a PIN prompt. The overlay opens only when the PIN entry succeeds.
					ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener()
					{
						@Override
						public void onPINEntryResult(boolean success)
						{
							if (success == true)
							{
								openStationRecordingOverlay(station);
							}
						}
					});
				}
				else
				{
					openStationRecordingOverlay(station);
				}
			}
		}
	}

	// Initializes and starts a series recording overlay
	private void openSeriesRecordingOverlay(String seriesRecordingId)
	{
		SeriesRecordingOverlay seriesRecording = SeriesRecordingOverlay.newInstance(seriesRecordingId);
		addOverlayFragment(seriesRecording);
	}

	// Initializes and starts a station recording overlay
	private  void openStationRecordingOverlay(IStationBase station)
	{
		StationOverlay ov = StationOverlay.newInstance(station.getTmsid(), station.getMajorChannelNumber());
		addOverlayFragment(ov);
	}

	/**
	 * Hands the overlay to the host fragment, with the flag set to true.
	 */
	private void addOverlayFragment(Fragment overlayFragment)
	{
		BaseFragment fragment = (BaseFragment) _fragment;
		fragment.addOverlayFragment(overlayFragment, true);
	}

	/**
	 * An ACTION_UP is delivered before the click it ends, so the coordinates are stored before
	 * onClick or onGroupClick opens an overlay.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Remember where the touch ended so overlays can animate from there.
			FragmentHelper._animationStartPositionX = event.getRawX();
			FragmentHelper._animationStartPositionY = event.getRawY();
		}
		// Don't consume this event
		return false;
	}

	public ResultGroupClickListener getGroupClickListener() 
	{
		return _resultGroupClickListener;
	}

	public ResultChildClickListener getChildClickListener() 
	{
		return _resultChildClickListener;
	}

	private void onListItemClicked(View v) 
	{
	}

	/**
	 * Opens the series overlay for the tapped group, using the id and lock that bindGroupView
	 * stored on the row.
	 */
	private class ResultGroupClickListener implements ExpandableListView.OnGroupClickListener 
	{
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) 
		{
			ParentalControls.EPCLockType isLocked = ParentalControls.EPCLockType.PCLOCK_UNLOCKED;
			boolean consumeEvent = false;
			isLocked = (ParentalControls.EPCLockType)v.getTag(R.id.series_recording_locked);
			
			final String seriesRecordingId = (String)v.getTag(R.id.series_recording_id);
			
			// Locked groups wait for a PIN and return true, which stops the list's own group
			// handling. Unlocked groups open the overlay at once and return false.
			if (isLocked == ParentalControls.EPCLockType.PCLOCK_LOCKED)
			{
				ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener()
				{
					@Override
					public void onPINEntryResult(boolean success)
					{
						if (success == true)
						{
							openSeriesRecordingOverlay(seriesRecordingId);
						}
					}
				});
				consumeEvent = true;
			}
			else
			{
				openSeriesRecordingOverlay(seriesRecordingId);
			}

			return consumeEvent;
		}
	}

	/**
	 * Child clicks always count as handled, so the list does no further processing for them.
	 */
	private class ResultChildClickListener implements ExpandableListView.OnChildClickListener 
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) 
		{
			onListItemClicked(v);
			return true;
		}
	}
}
