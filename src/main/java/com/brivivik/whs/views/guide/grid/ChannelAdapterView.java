/*
 * Keeps a vertical list of channel rows from a CursorAdapter, holding as children only the rows
 * that fall inside a pixel band. Rows that leave the band go to a view pool keyed by view type and
 * are reused when new rows are bound. onVerticalScroll calls updateViews, which trims children
 * outside the band, then either extends the remaining run above and below or builds it from
 * scratch, and finally hands the horizontal scroll window to ShowingList rows. Placement assumes
 * rows of equal height, so a row's top is its view position times that height, and subclasses can
 * remap cursor rows to view positions through getPositionInView.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.epg.model.ICursorData;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.GuideVerticalScrollView;
import com.brivivik.whs.views.guide.viewCache.ViewStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so it can post itself to the view's handler; run repeats the post-measure
 * scroll and re-enables child updates.
 */
public abstract class ChannelAdapterView< T extends CursorAdapter>  extends AdapterView< T > implements Runnable
{
	private static final String TAG = ChannelAdapterView.class.getSimpleName();
	
	/**
	 * Pool of detached row views under _viewType; removeAndCacheViews fills it and popView hands
	 * views back to the adapter for rebinding.
	 */
	private ViewStack _viewStack;
	protected GuideVerticalScrollView _verticalScroll;
	private GuideHorizontalView _horizontalScroll;
	
	/**
	 * Set by onPostMeasure on platforms older than JELLY_BEAN and cleared by run; while it is
	 * true, onVerticalScroll leaves the children untouched.
	 */
	private boolean _isPaintDisabled = false;

	// returns true while painting is disabled
	public boolean isPaintDisabled()
	{
		return _isPaintDisabled;
	}

	/**
	 * Parent width spec stored through setWidthMeasureSpec; measureChild derives every row's width
	 * spec from it, and it starts as 0.
	 */
	private int _widthMeasureSpec = 0;
	/**
	 * While true, isHidden reports no row as hidden; the base setShowHiddenChannels never changes
	 * it.
	 */
	private boolean _isShowHiddenChannels = true;

	// channel view height, affected by font size
	int _childHeight = 0;
	/**
	 * Pending scroll target in pixels, with -1 meaning none; onPostMeasure consumes it once the
	 * measured height exceeds it.
	 */
	protected int _scrollYAfterMeasure = -1;
	/**
	 * Height seen by the previous onPostMeasure call; a pending scroll is applied only when the
	 * height has changed.
	 */
	private int _oldHeight = -1;

	// For onCreate, the data source hasn't been populated yet.. but we want
	// the added view to be as large as if it was filled
	private int _unfilteredRowCount = 0;

	/**
	 * Key under which this view's rows are pushed to and popped from the shared view stack.
	 */
	private String _viewType = null;	
	
	public ChannelAdapterView(Context context, AttributeSet attrs, int defStyle, String viewType)
	{
		super(context, attrs, defStyle);
		_viewStack = new ViewStack();
		_viewType = viewType;
	}
	
	public ChannelAdapterView(Context context, AttributeSet attrs, String viewType)
	{
		super(context, attrs);
		_viewStack = new ViewStack();
		_viewType = viewType;
	}
	
	public ChannelAdapterView(Context context, String viewType)
	{
		super(context);
		_viewStack = new ViewStack();
		_viewType = viewType;
	}
	
	// return true if a view was scrolled/changed.
	public boolean updateViews(int top, int bottom)
	{
		boolean doLayout = false;
		
		// Children are kept only while the adapter has rows and its cursor is open; otherwise
		// every child is dropped in the branch below.
		if(getAdapter() != null && !getAdapter().isEmpty() && !((CursorAdapter)getAdapter()).getCursor().isClosed())
		{
			doLayout = true;
	
			int adapterCount = ((CursorAdapter)getAdapter()).getCount();
					
			int childHeight = getChildHeight();
			// Maps the pixel band to row indexes, e.g. height 99, top 250 and bottom 700 give rows
			// 2 to 7; with 5 adapter rows the bottom is then clamped to 4.
			final int topChildPosition = top / childHeight;
			int bottomChildPosition = bottom / childHeight;
		
			// adjust bottom to only include last non-blank view
			if(bottomChildPosition >= adapterCount)
				bottomChildPosition = adapterCount - 1;

			// push unused views to cache
			removeAbove(topChildPosition);
			// Trimming comes first so that addAbove and addBelow extend from the first and last
			// rows still inside the band.
			removeBelow(bottomChildPosition);

			// No children left means the band moved past every existing row, so the run is rebuilt
			// from topChildPosition instead.
			if(getChildCount() > 0)
			{
				handleHidden();
				addAbove(topChildPosition);
				addBelow(bottomChildPosition);
				horizontalScrollExisting();
			}
			else {
				createChannels(topChildPosition, bottomChildPosition);
			}
		}
		else if (getChildCount() > 0){
			this.removeAllViewsInLayout();
			doLayout = true;
		}
		
		return doLayout;
	}

	public void onVerticalScroll( int top, int bottom) {
		// When isPaintDisabled is true, it means a view change will happen below
		if(!isPaintDisabled())
		{
			// Layout is requested only when updateViews reports that children changed.
			if(updateViews(top, bottom))
				requestLayout();
		}
	}
	

	/**
	 * Reapplies visibility from the current hidden setting to every existing child and re-lays it
	 * at its row top, keeping its left, right and measured height; hidden rows become GONE but
	 * keep their slot.
	 */
	private void handleHidden() {
		for(int i = 0; i < this.getChildCount(); i++) {
			View current = this.getChildAt(i);
			int height = getChildHeight();
			int myHeight = current.getMeasuredHeight();
			if(isHidden(current)) {
				current.setVisibility(View.GONE);
			} else {
				current.setVisibility(View.VISIBLE);
			}
			int positionInView = getPositionInView(current);
			// Top is the row height times the view position, e.g. position 3 at 99 px gives 297.
			current.layout(current.getLeft(), height * positionInView, current.getRight(), (height * positionInView +  myHeight)); 
		}
	}

	// add new views if the bottom childView position hasn't met the bottomChildPosition
	private void addBelow(int bottomChildPosition) {
		// Starts from the last child; when it already holds the adapter's final row, there is
		// nothing to add.
		View lastExisting = this.getChildAt(this.getChildCount() - 1);
		int lastCursorPosition = getPosition(lastExisting);
		if(lastCursorPosition != (((CursorAdapter)getAdapter()).getCount() - 1)) {
			int cursorPosition = lastCursorPosition + 1;
			int currentViewPosition = getPositionInView(lastExisting);
			boolean isHidden = isHidden(lastExisting);
			
			// Runs while the last row lies above the band bottom; a hidden last row forces at
			// least one more pass so a visible row follows it.
			while(currentViewPosition < bottomChildPosition || isHidden) {
				isHidden=false;
				
				if(cursorPosition >= (((CursorAdapter)getAdapter()).getCount()))
					 break;
				View current = null;
				// Keeps binding while each new row is hidden, so hidden rows do not count toward
				// filling the band; the count check stops it at the cursor end.
				do {
					// popView may return a pooled view or null; with null, CursorAdapter creates a
					// fresh view.
					current = ((CursorAdapter)getAdapter()).getView(cursorPosition, popView(), this);
					ViewGroup.LayoutParams params = current.getLayoutParams();
					if (params == null) {
					        params = new ViewGroup.LayoutParams(
					                ViewGroup.LayoutParams.WRAP_CONTENT,
					                ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					
					measureChild(current, params);
					
					// todo: -1 should be the position if add above is correct? 
					addViewInLayout(current, -1, params);

					// Top is the view position times this row's own measured height, which relies
					// on all rows being equally tall.
					int ltop = getPositionInView(current) *  current.getMeasuredHeight();
					int height = current.getMeasuredHeight();

					if(this.isHidden(current)) {
						current.setVisibility(View.GONE);
					} else {
						current.setVisibility(View.VISIBLE);
					}

					current.layout(0, ltop, current.getMeasuredWidth(), ltop + height);
					
					// todo: should shrink the height so show time scroller don't over write the channel
					currentViewPosition = getPositionInView(current);
					cursorPosition++;
					current.invalidate();
					current.forceLayout();
					
					if(cursorPosition >= (((CursorAdapter)getAdapter()).getCount()))
						 break;
				} while(this.isHidden(current));
			}
		}
	}

	// add new views if the top childView position hasn't met the topChildPosition
	private void addAbove(int topChildPosition) {
		// Binds rows before the first child and inserts each at index 0, so children stay ordered
		// top to bottom.
		View firstExisting = this.getChildAt(0);
		int firstExistingCursorPosition = getPosition(firstExisting);
		int currentViewPosition = getPositionInView(firstExisting);
		int cursorPosition = firstExistingCursorPosition - 1;

		// Relies on view positions falling as cursor positions fall; with the default identity
		// mapping, each pass lowers currentViewPosition by one until it reaches topChildPosition.
		while(currentViewPosition > topChildPosition) {
			View current = ((CursorAdapter)getAdapter()).getView(cursorPosition, popView(), this);
			ViewGroup.LayoutParams params = current.getLayoutParams();
			if (params == null) {
			        params = new ViewGroup.LayoutParams(
			                ViewGroup.LayoutParams.WRAP_CONTENT,
			                ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			measureChild(current, params);

			int height = current.getMeasuredHeight();
			if(this.isHidden(current)) {
				current.setVisibility(View.GONE);
			} else {
				current.setVisibility(View.VISIBLE);
			}

			addViewInLayout(current, 0, params);				
			int ltop = getPositionInView(current) *  current.getMeasuredHeight();
			current.layout(0, ltop, current.getMeasuredWidth(), (getPositionInView(current) *  current.getMeasuredHeight()) + height);

			// todo: should shrink the height so show time scroller don't over write the channel
			currentViewPosition = getPositionInView(current);
			cursorPosition--;
		}
	}

	// updateViews calls addAbove, addBelow. So put this after..
	private void horizontalScrollExisting() {
		// The first child's type decides for every child; when it is a ShowingList, every child is
		// cast to ShowingList.
		View firstExisting = this.getChildAt(0);
		if(firstExisting instanceof ShowingList) {
			_horizontalScroll = getHorizontalScrollView();
			// Window is the scroll offset plus the scroller width, e.g. scrollX 600 and width 400
			// give 600 to 1000.
			int scrollLeft = _horizontalScroll.getScrollX();
			int scrollRight = scrollLeft + _horizontalScroll.getWidth();
			for(int i = 0; i < this.getChildCount(); i++) {
				ShowingList current = (ShowingList)this.getChildAt(i);
				current.updateViews(scrollLeft, scrollRight);
			}
		}	
	}

	private void removeBelow(int bottomChildPosition) {
        if(this.getChildCount() > 0) {
            View lastChild = this.getChildAt(this.getChildCount() - 1);
            // First drops trailing children whose cursor row is at or past the adapter count, as
            // can happen after a smaller cursor is swapped in.
            while(this.getPosition(lastChild) >= ((CursorAdapter)this.getAdapter()).getCount()) {
            	this.removeAndCacheViews(this.getChildCount() - 1, 1);
            	if(this.getChildCount() == 0)
            		return;
            	lastChild = this.getChildAt(this.getChildCount() - 1);
            }
            
            // Starting estimate assumes contiguous rows; the loop below grows it while the child
            // at count minus removeCount is still past bottomChildPosition, never beyond the child
            // count.
            int removeCount = getPositionInView(lastChild) - bottomChildPosition - 1;
            if(removeCount > 0) {
            	// handle removing more than exist
            	if(removeCount > this.getChildCount()) {
            		removeCount = this.getChildCount();
            	} else {
            		// test if still after bottomChildPosition
	            	View current = this.getChildAt(this.getChildCount() - removeCount);
	            	while(getPositionInView(current) > bottomChildPosition && removeCount < this.getChildCount()) {
	            		removeCount++;
	            		if(removeCount < this.getChildCount())
	            			current = this.getChildAt(this.getChildCount() - removeCount);
	            	} 
            	}

            	this.removeAndCacheViews(this.getChildCount() - removeCount, removeCount);
            }
        }
	}
	

	private void removeAbove(int topChildPosition) {
		if(this.getChildCount() > 0) {
			View firstChild = this.getChildAt(0);		
	
			// Starting estimate is how many rows the first child sits above the band, e.g.
			// children at rows 0 to 5 with top 2 give 2.
			int removeCount = topChildPosition - getPositionInView(firstChild);
			if(removeCount > 0) {
				// goal is to determine how many to remove at this moment
				while (removeCount <= this.getChildCount() && (removeCount >= this.getChildCount() || getPositionInView(this.getChildAt(removeCount)) < topChildPosition)) {
					removeCount++;
				}

				if(removeCount > 0) {
					// make sure we don't remove more than exist
		            if(removeCount > this.getChildCount()) {
		            	removeCount = this.getChildCount();
		            } 
					
					this.removeAndCacheViews(0, removeCount);
				}
			}
		}
	}
	
	/**
	 * Non-positive y maps to row 0; otherwise it is whole rows, e.g. y 250 at 99 px gives 2.
	 */
	public int pixelsToPosition(int y) {
		int position = 0;
		if(y > 0) {
			int channelIndent = getChildHeight();
			if(channelIndent > 0)
				position = y / channelIndent;
			
		}
		return position;
	}	

	/**
	 * Caches the first child's laid-out height once it is nonzero; until then returns 99 without
	 * caching, so later calls retry with a real child.
	 */
	protected int getChildHeight() {
		if(_childHeight != 0)
			return _childHeight;
		if(getChildCount() > 0) {
			_childHeight = getChildAt(0).getHeight();
		}
		
		// fall back to a default height until a measured child is available
		return _childHeight == 0 ? 99 : _childHeight;
	}
	
	// get the cursor position data associated with this view
	protected int getPosition(View view) {
		// Every child's tag is cast to ICursorData, so each bound row must carry one.
		ICursorData data = (ICursorData)view.getTag();
		return data.getCursorPosition();
	}
	
	protected int getPositionInView(View child) {
		ICursorData data = (ICursorData)child.getTag();
		return getPositionInView(data.getCursorPosition()); 
	}

	// by default the view position is the cursor position
	public int getPositionInView(int cursorPosition) {
		// Subclasses override this to remap cursor rows to display rows; all trimming, adding,
		// layout and scroll math goes through it.
		return cursorPosition;
	}
	

	// find an existing view based on channel id
	public View findViewWithChannelID(int channelID) {
		// Linear scan returning the first child whose tag carries the id; view is reset on each
		// miss, so no match returns null.
		View view = null;
		for(int i = 0; i < this.getChildCount(); i++) {
			view = this.getChildAt(i);
			IStationBase data = (IStationBase)view.getTag();
			if(data.getStationChannelId() == channelID)
				break;
			view = null;
		}
		return view;
	}
	
	protected boolean isHidden(View child) {
		// Reads the tag's user-hidden flag only when hidden channels are not being shown.
		boolean isHidden = _isShowHiddenChannels ? false : ((ICursorData)child.getTag()).isUserHidden();
		return isHidden;
	}
	
	protected int getSumHidden(View child) {
		return 0;
	}
	
	public void removeAndCacheViews(int start, int numViews){
		// Pools the views before detaching them, reading by absolute index, so start and numViews
		// must lie within the children; removeViewsInLayout leaves the layout request to callers.
		for(int i = 0; i < numViews; i++) {
			View view = this.getChildAt(i + start);
			pushView(view);
		}

		removeViewsInLayout(start, numViews);
	}
	
	public void clearViews(){
		// Unlike clearAndCacheViews, the removed rows are not pooled.
		removeViewsInLayout(0, this.getChildCount()); // remove all children
	}

	public void clearAndCacheViews() {
		removeAndCacheViews(0, this.getChildCount());
	}

	protected void pushView(View view) {
		_viewStack.pushView(_viewType, view);
	}
	
	protected View popView() {
		View view = _viewStack.popView(_viewType);
		if(view != null) {
			// Pooled views are flagged for a fresh layout because the adapter rebinds them with
			// different content.
			view.forceLayout();
		}
		
		return view;
	}
	
	/**
	 * Measure a child view to determine the space it needs.
	 */
	protected void measureChild(View child, ViewGroup.LayoutParams p) {
		// Width follows the stored parent spec with no padding; a positive layout height is used
		// exactly, otherwise the row measures freely, because WRAP_CONTENT and MATCH_PARENT are
		// negative.
		final int childWidthSpec = getChildMeasureSpec(_widthMeasureSpec,
				0, p.width);
		
		final int lpHeight = p.height;
		final int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}
		else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Builds children from an empty state one offset at a time, stopping once a row is past the
	 * band bottom, the view is null, or the adapter's last row is bound.
	 */
	protected void createChannels(int topChildPosition, int bottomChildPosition) {
		int childViewPosition = 0;
		View currentView = createChannel(topChildPosition, childViewPosition);
		while (getPositionInView(currentView) <= bottomChildPosition && currentView != null && getPosition(currentView) < (((CursorAdapter)getAdapter()).getCount() - 1)) {
			childViewPosition++;
			currentView = createChannel(topChildPosition, childViewPosition);
		}
	}

	// Set child position to -1 if greater than number of visible children. 
	protected View createChannel(int topChildPosition, int childViewPosition){
		View currentView = null;
		if(((CursorAdapter)getAdapter()).getCount() > 0) {
			// Target row is band top plus offset, clamped to the last row, e.g. top 3, offset 2
			// and 4 rows give row 3.
			int childCursorPosition = topChildPosition + childViewPosition;
			if(childCursorPosition >= ((CursorAdapter)getAdapter()).getCount()) {
				childCursorPosition =((CursorAdapter)getAdapter()).getCount() - 1;
			}
			
			currentView = ((CursorAdapter)getAdapter()).getView(childCursorPosition, popView(), this);
			
			// Steps back while the bound row maps past the target view position, which matters
			// only for subclasses whose mapping is not the identity.
			while(getPositionInView(currentView) > topChildPosition + childViewPosition) {
				childCursorPosition--;
				currentView = ((CursorAdapter)getAdapter()).getView(childCursorPosition, popView(), this);
			}

			ViewGroup.LayoutParams params = currentView.getLayoutParams();
			if (params == null) {
			        params = new ViewGroup.LayoutParams(
			                ViewGroup.LayoutParams.WRAP_CONTENT,
			                ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			
			measureChild(currentView, params);
			
			// if Childview position < count(), add it where we think it should go instead of as the last item
			int childPosition = -1;
			if(this.getChildCount() > 0)
				childPosition = childViewPosition;
			

			int height = currentView.getMeasuredHeight();

			if(this.isHidden(currentView)) {
				currentView.setVisibility(View.GONE);
			} else {
				currentView.setVisibility(View.VISIBLE);
			}
			
			// An index past the current children falls back to appending at the end.
			if (childPosition >= getChildCount())
				childPosition = -1;
			
			addViewInLayout(currentView, childPosition, params);				
			int processedPosition = getPositionInView(currentView);
			
			// layout at the position the view thinks it should be..
			int viewTop = processedPosition * currentView.getMeasuredHeight();
			
			currentView.layout(0, viewTop, currentView.getMeasuredWidth(), viewTop + height);

			currentView.invalidate();
		}
		return currentView;
	}

	protected View replaceChannel(int topChildPosition, View view) {
		// Rebinds the child holding the same cursor row as view: the old child is pooled, and a
		// new view is bound, inserted at the same index, measured and laid out using the passed
		// view's measured height.
		int thisCursorPosition = this.getPosition(view); 
		
		for(int i = 0; i < this.getChildCount(); i++) {
			View oldView = this.getChildAt(i);
			View newView = null;
			// replace the child at the same cursor position with a freshly bound view
			if(this.getPosition(oldView) == thisCursorPosition) {
				
				this.removeAndCacheViews(i, 1);
				newView = ((CursorAdapter)this.getAdapter()).getView(thisCursorPosition, popView(), this);
				ViewGroup.LayoutParams params = newView.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(
					                ViewGroup.LayoutParams.WRAP_CONTENT,
					                 ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				if(this.isHidden(newView)) {
					newView.setVisibility(View.GONE);
				} else {
					newView.setVisibility(View.VISIBLE);
				}
				
				this.addViewInLayout(newView, i, params);

				measureChild(newView, params);

				int ltop = getPositionInView(newView) * view.getMeasuredHeight();
				int lbottom = getPositionInView(newView) * view.getMeasuredHeight() + view.getMeasuredHeight();
				newView.layout(0, ltop, newView.getMeasuredWidth(), lbottom);

				// Needed because addViewInLayout does not request a layout itself.
				this.requestLayout();
				return newView;
			}
		}
		return null;
	}
	
	protected void setWidthMeasureSpec(int widthMeasureSpec) 
	{
		_widthMeasureSpec = widthMeasureSpec;
	}

	public boolean isShowHiddenChannels() {
		return _isShowHiddenChannels;
	}

	// no-op in the base class
	public void setShowHiddenChannels(boolean isShowHiddenChannels) {
	}

	
	// view position of the first child
	public int calcFirstViewPosition() {
		// When the adapter has rows, this assumes at least one child exists.
		return ((CursorAdapter)this.getAdapter()).getCount() == 0 ? 0 : getPositionInView(this.getChildAt(0));
	}

	// api to setCursor for the guide
	// Swap into a new Cursor, returning the previous Cursor.
	public Cursor swapCursor(Cursor cursor, ArrayList<Integer> movingOutIDs) {
		// The base class ignores movingOutIDs and only swaps the adapter's cursor, leaving the
		// children as they are.
		Cursor oldCursor = ((CursorAdapter) this.getAdapter()).swapCursor(cursor);
		return oldCursor;
	}
	
	
	// find the child view with the given station channel id
	public View findView(int stationChannelID) {
		View view = null;
		for(int i = 0; i < this.getChildCount(); i++) {
			view = getChildAt(i);
			IStationBase iScData = (IStationBase)view.getTag();
			if(iScData.getStationChannelId() == stationChannelID) {
				break;
			}
			view = null;
		}	
		return view;
	}

	public void setHidden(int stationChannelID, boolean isHide) {
		View view = findView(stationChannelID);
		
		if(view != null) {
			// Only the tag object changes; the child's visibility is not updated here.
			StationChannel scData = (StationChannel)view.getTag();
			scData.setHidden(isHide);
		}
	}

	public void setFavorite(int stationChannelID, boolean isFav) {
		View view = findView(stationChannelID);
		
		if(view != null) {
			IStationBase scData = (IStationBase)view.getTag();
			scData.setFavorite(isFav);
		}
	}

	
	protected int calcMeasuredHeight(int widthMeasureSpec,
							int heightMeasureSpec,
							int measuredHeight)
	{
		// Get a quick handle on the view's scroller
		
		_verticalScroll = getVerticalScrollView();
		
		// Height is rows times row height but never less than the vertical scroller, e.g. 20 rows
		// at 99 px give 1980, while 3 rows in a 600 px scroller give 600.
		int rowCount = 0;
		if(getAdapter() != null)
			rowCount = ((CursorAdapter)getAdapter()).getCount();
		
		// On JELLY_BEAN and later, the unfiltered count acts as a floor so the view is as tall as
		// the full list before data arrives.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (rowCount < _unfilteredRowCount))
		{
			rowCount = _unfilteredRowCount;
		}
		
		// the height is at least the height of the vertical scroller
		if(rowCount > 0)
		{	
			int adapterH = rowCount * getChildHeight();
			
			if(adapterH < _verticalScroll.getHeight())
			{
				adapterH = _verticalScroll.getHeight(); 
			}

			measuredHeight = adapterH;
		}
		else
		{
			measuredHeight = _verticalScroll.getHeight();
		}
		
		return measuredHeight;
	}

	public int getMaxScroll()
	{
		// Unlike calcMeasuredHeight, uses only the adapter count, with no scroller floor and no
		// unfiltered count.
		int rowCount = ((CursorAdapter)getAdapter()).getCount();
		int adapterH = rowCount * getChildHeight();
		return adapterH; 
	}
	

	public void setUnfilteredRowCount(int unfilteredRowCount) {
		Log.d(TAG, "setUnfilteredRowCount " + unfilteredRowCount);
		_unfilteredRowCount = unfilteredRowCount;
	}

	// gets the current count
	public int getVisibleCount() {
		return ((CursorAdapter)this.getAdapter()).getCount();		
	}
	
	// get's and caches the vertical Scroll view
	public GuideVerticalScrollView getVerticalScrollView() {
		if(_verticalScroll == null) {
			_verticalScroll = (GuideVerticalScrollView)this.getRootView().findViewById(R.id.GuideVerticalScroll);
		}
		return _verticalScroll;
	}

	public GuideHorizontalView getHorizontalScrollView() {
		if(_horizontalScroll == null) {
			_horizontalScroll = (GuideHorizontalView)this.getRootView().findViewById(R.id.GuideHorizontalScroll);
		}
		return _horizontalScroll;
	}

	// debug logging of the current children
	public void dumpChildren()
	{
		if(LogManager.isDebug())
		{
			for(int i = 0; i < getChildCount(); i++)
			{
				// Each child's tag must be a StationChannel for this cast.
				StationChannel scData = (StationChannel)getChildAt(i).getTag();
				Log.d(TAG, "dumpChildren viewIndex=" + i + " cursorPosition=" + scData.getCursorPosition() + " viewPosition=" + getPositionInView(scData.getCursorPosition()) +
						" majorChannel=" + scData.getMajorChannelNumber());
			}
		}
	}
	
	public String getViewType()
	{
		return _viewType;
	}
	
	public List<Integer> getVisibleIDs()
	{
		// Ids follow child order, top to bottom, and include rows set to GONE; the list is empty
		// when there are no children.
		ArrayList<Integer> visibleIDs = new ArrayList<Integer>();
		
		if(getChildCount() > 0)
		{
			for(int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				StationChannel scData = (StationChannel)child.getTag();
				visibleIDs.add(scData.getStationChannelId());
			}
		}
		
		return visibleIDs;
	}
	
	public int calcScrollY(List<Integer> idList)
	{
		// Returns the top pixel of the first cursor row whose sc_id is in idList, or 0 when none
		// matches, e.g. a match at row 4 with 99 px rows gives 396.
		int scrollY = 0;
		Cursor cursor = ((CursorAdapter)this.getAdapter()).getCursor();

		if (cursor == null || cursor.getCount() == 0)
		{
			return scrollY;
		}

		int cursorID;
		int viewPosition;
		int childHeight = getChildHeight();
		int vscID = cursor.getColumnIndex("sc_id");
		for (int i = 0; i < cursor.getCount(); i++)
		{
			// Leaves the cursor at the matching row, or at the last row when nothing matches.
			cursor.moveToPosition(i);
			cursorID = cursor.getInt(vscID);
			if (idList.contains(cursorID))
			{
				viewPosition = getPositionInView(i);
				scrollY = viewPosition * childHeight;
				break;
			}
		}

		return scrollY;
	}
	
	public void scrollAfterMeasure(int scrollY)
	{
		// Kept until onPostMeasure sees a new height that is large enough to scroll to it.
		_scrollYAfterMeasure = scrollY;
	}
	
	private int _postMeasureScrollTo = 0;
	
	protected void onPostMeasure(int w, int h)
	{
		// Applies at most once per request: a target must be pending, the new height must exceed
		// it and must differ from the last call, and the target is cleared right away.
		if(_scrollYAfterMeasure != -1 && h > _scrollYAfterMeasure && _oldHeight != h)
		{
			_postMeasureScrollTo = _scrollYAfterMeasure;
			_scrollYAfterMeasure = -1;
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// Before JELLY_BEAN, child updates from vertical scrolling are paused until the
				// posted run repeats the scroll after this pass.
				_isPaintDisabled = true;
			}
			
			getVerticalScrollView().scrollTo(0, _postMeasureScrollTo);
			
			// older platforms repeat the scroll once the layout pass is done
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && getHandler() != null)
				getHandler().post(this);
		}
		
		// Recorded on every call, including calls that apply no scroll.
		_oldHeight = h;
	}
	
	@Override
	public void run() 
	{
		// Clears the pause before scrolling again, so the resulting vertical scroll updates the
		// children.
		_isPaintDisabled = false;
		getVerticalScrollView().scrollTo(0, _postMeasureScrollTo);
	}
	
	
}
