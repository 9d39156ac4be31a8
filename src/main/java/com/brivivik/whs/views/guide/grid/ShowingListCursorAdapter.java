/*
 * Binds each guide showing row from a cursor to a ShowingView and computes where each row sits
 * horizontally. newView builds one reusable Showing per view and wires its click and touch
 * handlers; bindView rebinds that Showing from the cursor and pushes title, lock, recording, time
 * span and enabled state into the view. swapCursor moves a DataSetObserver from the old cursor to
 * the new one and clears the per-position pixel caches that calculateProgramLeft and
 * calculateProgramRight fill. When the cursor is invalidated, the adapter swaps in a null cursor.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.IStationBase.EFilterTypes;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCLockType;
import com.brivivik.whs.util.parentalcontrols.ParentalControls.EPCStatus;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.jsinterface.GuideEventDelegateFactory;
import com.brivivik.whs.views.utils.FragmentHelper;

import java.util.List;

public class ShowingListCursorAdapter extends CursorAdapter 
{
	private GridGuideController _gridController;
	private GuideVerticalScrollView _verticalScrollView;
	private LayoutInflater _inflater;
    private SparseIntArray _programLeft = new SparseIntArray();
    private SparseIntArray _programRight = new SparseIntArray();
    private long _startTimeMs;
	private DataSetObserver _observer;

    public ShowingListCursorAdapter(Context context, Cursor c, int flags, Long startTimeMs, GridGuideController controller) {
        super(context, c, flags);
        _inflater = LayoutInflater.from(context);
        _startTimeMs = startTimeMs;
        _gridController = controller;
        // Invalidation detaches the adapter from the cursor via swapCursor(null), which also
        // unregisters this observer and empties the caches.
        _observer = new DataSetObserver() {
            @Override
            public void onInvalidated() {
            	if(LogManager.isDebug()) Log.d(TAG, "data invalidated");
            	dataSetInvalidated();
            }
        };
    }

    private void dataSetInvalidated() {
        swapCursor(null);
	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isDEBUG) {
			if(LogManager.isDebug()) Log.d(TAG, "newView "+cursor.getPosition());
		}
		// The scroll view is looked up once, from the first parent seen, and reused by every click
		// handler.
		if (_verticalScrollView == null)
			_verticalScrollView = (GuideVerticalScrollView)parent.getRootView().findViewById(R.id.GuideVerticalScroll);
		ShowingView showingView = (ShowingView) _inflater.inflate(R.layout.guide_program_item, parent, false);
		// Each view owns one Showing as its tag; bindView reloads it from the cursor, so rows
		// never allocate a model per bind.
		IShowing showing = new Showing(); 
		showingView.setTag(showing);
		showingView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				_verticalScrollView.resetDragState();
				IShowing showing = (IShowing) v.getTag();
				EPCLockType lockType = showing.getLockType();
				// A locked showing is reported as a locked press only while parental controls are
				// on; a locked showing with controls off raises no event at all.
				if (lockType == EPCLockType.PCLOCK_LOCKED && ParentalControls.getInstance().getStatus() == EPCStatus.PCSTATUS_ON) {
					GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(showing.getIdentity()), true);
				} else if (lockType != EPCLockType.PCLOCK_LOCKED) {
					GuideEventDelegateFactory.getGuideEventDelegate().showingPressed(v, Integer.valueOf(showing.getIdentity()), false);
				}
				
			}
			
		});
		
		showingView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The release point is stored for a later animation; returning false lets the
				// click listener still fire.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					FragmentHelper._animationStartPositionX = event.getRawX();
					FragmentHelper._animationStartPositionY = event.getRawY();
				}
				return false;
			}
		});
        return showingView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	if (isDEBUG) {
        	if(LogManager.isDebug()) Log.d(TAG, "bindView "+cursor.getPosition());
    	}

        ShowingView showingView = (ShowingView) view;
        Showing showing = (Showing)showingView.getTag();
        // The tag must be the Showing created in newView, since the cast and bind depend on it.
        showing.bind(cursor);
        EPCLockType lockType = showing.getLockType();
        // Titles are written only for unlocked showings, so for any other lock type the view keeps
        // the texts from its previous row.
        if (lockType == EPCLockType.PCLOCK_UNLOCKED) {
	        String title = showing.getTitle();
	        
	        showingView.setProgramTitle(title);
	        
	    	String episodeTitle = showing.getSortableEpisodeTitle();
	        // The episode line is cleared when it equals the title, e.g. title "News" with episode
	        // "News" shows a single line.
	        if(episodeTitle != null && !episodeTitle.equals(title)){
	        	showingView.setEpisodeTitle(episodeTitle);
	        }
	        else{
	        	showingView.setEpisodeTitle("");
	        }
        }
        showingView.setLockStatus(lockType == EPCLockType.PCLOCK_LOCKED);
        showingView.setRecordingStatus(showing.getShowingStatus(), lockType == EPCLockType.PCLOCK_UNLOCKED);
        
        // Start and end are milliseconds relative to the grid's start time, the same origin the
        // pixel calculations use.
        long start = showing.getStartTimeInterval() - _startTimeMs;
        long end = showing.getEndTimeInterval() - _startTimeMs;
        showingView.setStart(start);
        showingView.setEnd(end);
		IStationBase stationChannel = showing.getStation();
		List<EFilterTypes> filters = _gridController.getFilterTypes();
		// A row is disabled when its station is hidden, or when the HD filter is active and the
		// showing is not HD.
		boolean disable = (stationChannel != null && stationChannel.isHidden())
					 || (filters.contains(EFilterTypes.FILTER_HIGH_DEFINITION) 
						 && !showing.isHD());
        showingView.setEnabled(!disable);
    }

	@Override
	public Cursor swapCursor(Cursor newCursor) {
        // Cached pixel positions are indexed by cursor position, so they are dropped before a
        // different cursor takes over.
        _programRight.clear();
        _programLeft.clear();
		registerObserver(getCursor(), newCursor);
		return super.swapCursor(newCursor);
	}
	
	private void registerObserver(final Cursor oldCursor, final Cursor newCursor) {
		// Identity comparison keeps a swap to the same cursor from unregistering and
		// re-registering the observer.
		if (oldCursor != newCursor) {
			if (oldCursor != null) {
				oldCursor.unregisterDataSetObserver(_observer);
			}
			if (newCursor != null) {
				newCursor.registerDataSetObserver(_observer);
			}
		}
	}

	/**
	 * Results are cached per position with -1 as the miss marker, so any negative result is
	 * recomputed on each call. The cursor is moved and then restored so a bind in progress keeps
	 * its row. Example: start 1.5 hours after grid start is 5400 s; at 300 pixels per hour that
	 * gives 5400*300/3600 = 450.
	 */
	public int calculateProgramLeft(int position, int pixelsPerHour) {
    	int left = _programLeft.get(position, -1);
    	if (left < 0) {
	    	Cursor cursor = getCursor();
	    	int oldPosition = cursor.getPosition();
	    	cursor.moveToPosition(position);
			long start = Showing.getStartTimeInterval(cursor) - _startTimeMs;
	    	left = (int)(start/1000)*pixelsPerHour/3600;
	    	cursor.moveToPosition(oldPosition);
	    	_programLeft.put(position, left);
    	}
    	return left;
	}

	/**
	 * Same caching and cursor restore as calculateProgramLeft, using the end time; e.g. an end 2
	 * hours after grid start at 300 pixels per hour gives 600.
	 */
	public int calculateProgramRight(int position, int pixelsPerHour) {
    	int right = _programRight.get(position, -1);
    	if (right < 0) {
	    	Cursor cursor = getCursor();
	    	int oldPosition = cursor.getPosition();
	    	cursor.moveToPosition(position);
			long end = Showing.getEndTimeInterval(cursor) - _startTimeMs; 
	    	right = (int)(end/1000)*pixelsPerHour/3600;
	    	cursor.moveToPosition(oldPosition);
	    	_programRight.put(position, right);
    	}
    	return right;
	}
	
	private static final String TAG = ShowingListCursorAdapter.class.getSimpleName();
	private static boolean isDEBUG = false;

}
