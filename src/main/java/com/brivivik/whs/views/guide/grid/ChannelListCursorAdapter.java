/*
 * Turns each channel row of a cursor into a ShowingList, a horizontal strip whose own adapter
 * shows that channel's showings, taken from a cursor cache held by the grid controller. Each row
 * keeps its channel model object in its tag and is rebound in place. The adapter is also the
 * section indexer for fast scrolling, building a number indexer or an alphabet indexer from the
 * cursor according to the sort order. The start time from the constructor or setStartTime goes to
 * every showings adapter, and a row built under an older start time gets a new showings adapter on
 * its next bind.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.utils.guide.CursorCache;
import com.brivivik.whs.widgets.indexers.NumberIndexer;

import java.util.Calendar;
import java.util.Locale;
import java.util.WeakHashMap;

public class ChannelListCursorAdapter extends CursorAdapter implements SectionIndexer {

	private static final String TAG = ChannelListCursorAdapter.class.getSimpleName();

	private static boolean isDEBUG = false;

	/**
	 * Guide start in milliseconds, 0 when no start time is given; on each bind it is compared with
	 * the row's entry in _rowStartTimes.
	 */
	private Long							_startTimeMs;
	private IStationBase.EStationSort		_sortOrder	= IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER;
	private SectionIndexer					_indexer	= null;
	/**
	 * Inflated once and used only to measure a row's height.
	 */
	private View							_unboundView= null;
	private GridGuideController				_gridController;
	/**
	 * Start time each row's showings adapter was built with; weak keys let rows that are no longer
	 * referenced drop out of the map.
	 */
	private final WeakHashMap<ShowingList, Long>	_rowStartTimes = new WeakHashMap<ShowingList, Long>();

	public ChannelListCursorAdapter(Context context, GridGuideController gridController, Cursor c, int flags, Calendar startTime) {
		super(context, c, flags);

		if(startTime != null)
			_startTimeMs = startTime.getTimeInMillis();
		else
			_startTimeMs = 0L;

		_gridController = gridController;
	}



	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if(isDEBUG && LogManager.isDebug()){
			Log.d(TAG, "newView "+cursor.getPosition());
		}

		ShowingList showingList = new ShowingList(context);
        // The showings adapter starts with no cursor and bind supplies one; the row width below
        // spans 14 days at the controller's pixels per hour.
        showingList.setAdapter(new ShowingListCursorAdapter(context, null, 0, _startTimeMs, _gridController));
        _rowStartTimes.put(showingList, _startTimeMs);
        
        // Set height to guide row height, width of guideview 			
        showingList.setLayoutParams(new ViewGroup.LayoutParams(
        		_gridController.getPixelsPerHour() * 14 *24   /*Whs Total Guide Data Duration */, 
                context.getResources().getDimensionPixelSize(R.dimen.guide_row_height)
                ));
        
		// A fresh channel model is kept in the tag and filled from the cursor on every bind.
		IStationBase stationChannel = new StationChannel();
		showingList.setTag(stationChannel);

        return showingList;
	}

	private void bind(Context context, Cursor chCursor, ShowingList showingList) {

		CursorCache cursorCache = _gridController.getCursorCache();

		// The model in the tag is reused and refilled from the cursor's current row, so the cursor
		// must already be on that row.
		IStationBase stationChannel = (IStationBase)showingList.getTag();
		stationChannel.bind(chCursor);
		int position = chCursor.getPosition();
		showingList.setPosition(position);
		showingList.setTag(stationChannel);

		int channelID = stationChannel.getStationChannelId();
		// Showings come from the cache keyed by channel id. A row missing from the start-time map
		// also gets a new showings adapter, since get returns null and equals(null) is false.
		Cursor showingCursor = cursorCache.getCursor(channelID);

		// A row built before the start time changed gets a showings adapter with the current start
		if(!_startTimeMs.equals(_rowStartTimes.get(showingList))) {
			showingList.setAdapter(new ShowingListCursorAdapter(context, null, 0, _startTimeMs, _gridController));
			_rowStartTimes.put(showingList, _startTimeMs);
		}

		// Hand the cached showings cursor of this channel to the row's adapter
		showingList.getAdapter().swapCursor(showingCursor);

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if(isDEBUG && LogManager.isDebug()){
			Log.d(TAG, "bindView "+cursor.getPosition());
		}

		ShowingList showingList = ((ShowingList)view);
		// Child views are removed and cached before rebinding, so a reused row does not keep the
		// previous channel's showings.
		showingList.removeAndCacheAllViews();
		bind(context, cursor, showingList);
	}

	public void updateCursorMap(Cursor cursor) {
		initIndexer(cursor);
	}


	protected void initIndexer(Cursor cursor){
		if(cursor != null){

			// The two listed sorts index the major channel number; any other sort indexes the
			// channel name using the alphabet from getAlphabet. A null cursor leaves the previous
			// indexer in place.
			if(_sortOrder == IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER || _sortOrder == IStationBase.EStationSort.SORT_STATIONS_LIKE_MOXI){
				int col_StationNumberIndex=cursor.getColumnIndex("sc_major_channel");
				_indexer = new NumberIndexer(cursor, col_StationNumberIndex);
			} else {
				int col_StationNameIndex=cursor.getColumnIndex("sc_channel_name");
				_indexer = new AlphabetIndexer(cursor, col_StationNameIndex, getAlphabet(cursor, cursor.getColumnIndex("sc_channel_name")));
			}
		}
	}

	/**
	 * Only rows bound from now on use the new value; existing rows pick it up on their next bind.
	 */
	public void setStartTime(Calendar firstDateTime) {
		if(firstDateTime != null)
			_startTimeMs = firstDateTime.getTimeInMillis();
		else 
			_startTimeMs = 0L;
	}



	@Override
	public int getPositionForSection(int sectionIndex) {
		// A negative section or no indexer gives position 0, and an exception thrown by the
		// indexer also leaves 0.
		if(sectionIndex < 0 || _indexer == null)
			return 0;
		int position = 0;
		try {
			position = _indexer.getPositionForSection(sectionIndex);
		}catch(Exception ex){

		}
		return position;

	}


	@Override
	public int getSectionForPosition(int position) {

		return _indexer == null ? 0 : _indexer.getSectionForPosition(position);
	}


	@Override
	public Object[] getSections() {
		// The indexer is built here if needed; if building it throws, the cursor is dropped
		// through swapCursor(null) and no sections are returned.
		Cursor cursor = getCursor();
		if(cursor == null ) {
			return new Object[0];
		}

		if(_indexer == null){
			try {
				initIndexer(cursor);
			}catch (Exception ex){
				Log.w(TAG, "Could not getSections. " +ex.getMessage());
				swapCursor(null);
				return new Object[0];
			}
		}



		Object []o = _indexer.getSections();

		return o;
	}

	public IStationBase.EStationSort getSortOrder() {
		return _sortOrder;
	}



	public void setSortOrder(IStationBase.EStationSort sortOrder) {
		_sortOrder = sortOrder;
		if(getCursor() != null) {
			try {
				initIndexer(getCursor());
			}catch (Exception ex){
				Log.w(TAG, "Could not initIndexer. " +ex.getMessage());
				swapCursor(null);
			}
		}
	}

	/**
	 * Collects the uppercased first characters of names from the first row on, stopping at a name
	 * that starts with neither a digit nor one of the listed brackets or space, then appends A to
	 * Z. Names "1 Plus", "(B)", "Cats" give "1(" followed by the letters.
	 */
	private static String getAlphabet(Cursor cursor, int columnIndex ){
	    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    String unwantedCharacters =" (){}[]";
	    StringBuilder newtAlphabet = new StringBuilder();
	    Boolean flagScape = false;
	    
	    if( cursor != null && !cursor.isClosed()){
    	    if(cursor.moveToFirst()){
    	    	do {
					char characterStartCurrent = cursor.getString(columnIndex).toUpperCase(Locale.US).charAt(0);

    	            if ( !isInteger(String.valueOf(characterStartCurrent)) ){
    	              if ( unwantedCharacters.indexOf(characterStartCurrent) < 0 ){ 
    	            	  flagScape = true;  //It is not number neither special character                              
    	              }
    	            }
    	            if(!flagScape){
						newtAlphabet.append(characterStartCurrent);
    	                if(!cursor.moveToNext())
    	                	break;
    	            }           
    	        } while( !flagScape );   
    	    }       
	    }
	    return newtAlphabet.append(alphabet).toString();
	}



	/** Returns true if argument is a number */
	public static boolean isInteger(String s) {
		// Any string that parseInt rejects gives false, including an empty one or one out of int
		// range; a signed value such as "-5" gives true.
		boolean isInt = false;
		try {
			Integer.parseInt(s);
			isInt = true;
		} catch(NumberFormatException er) {
			isInt = false;
		}
		return isInt;
	}

	
	/**
	 * Inflated once and cached; later calls return the same view whatever parent is passed.
	 */
	public View getUnboundView(ViewGroup parent, Context context) {
		if(_unboundView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
		    _unboundView = inflater.inflate(R.layout.guide_program_item, parent, false);
		}
		return _unboundView;
	}

}
