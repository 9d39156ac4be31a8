/*
 * Lays out a horizontal strip of time-slot children from a StackedTimeAdapter, keeping only those
 * that overlap a visible pixel range and recycling the rest. Each layout pass and each horizontal
 * scroll calls updateViews, which first rebuilds children whose showings cursor changed and fills
 * gaps between positions. It then trims children outside the range at both ends and extends from
 * the remaining edges, or rebuilds the whole range when none remain. Each child is placed at the
 * adapter's pixel bounds for its position and carries a StackedTimeTagData tag with that position,
 * which the trimming, gap-filling and cursor-swap code read back. Removed children record their
 * list's first visible row with the stacked controller and go into a ViewStack pool that new
 * children are drawn from. setGuideTab must be called before measuring or laying out, because
 * those paths read the pixels-per-hour scale from the controller it supplies.
 */
package com.brivivik.whs.views.guide.stacked;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.views.guide.GuideHorizontalView;
import com.brivivik.whs.views.guide.grid.IGridFragmentController;
import com.brivivik.whs.views.guide.viewCache.ViewStack;

public class StackedTimeAdapterView extends AdapterView<StackedTimeAdapter> {
   private static final String   TAG                       = StackedTimeAdapterView.class.getSimpleName();
   private StackedTimeAdapter    _adapter;
   private IGridFragmentController              _guideTab;
   private GuideHorizontalView          _horizontalScroll     = null;
   /**
    * Same object as this; addLeft and addRight pass it as the parent in their getView calls.
    */
   private StackedTimeAdapterView         _instance              = this;
   private boolean               _hasMadeFirstMeasure  = false;
   /**
    * Pool of detached children, all stored and taken under the single key _viewType.
    */
   private ViewStack             _viewStack            = new ViewStack();
   /**
    * Reused by every onLayout call to receive the visible rectangle without allocating a new one.
    */
   private Rect                  _onLayoutRect         = new Rect();
   private String                _viewType             = StackedTimeAdapterView.class.getName();

   /**
    * Posted after the first measure that finds children, so the controller learns that measured
    * views exist.
    */
   private Runnable              _postMeasureRunnable  = new Runnable()
                                                       {
                                                          @Override
                                                          public void run()
                                                          {
                                                             _guideTab.afterViewsMeasured();
                                                          }
                                                       };

   private Runnable              _requestLayoutRunnable  = new Runnable()
                                                         {
                                                            @Override
                                                            public void run()
                                                            {
                                                               requestLayout();
                                                            }
                                                         };
   public StackedTimeAdapterView(Context context)
   {
      super(context);
   }

   public StackedTimeAdapterView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public StackedTimeAdapterView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public StackedTimeAdapter getAdapter()
   {
      return null;
   }

   @Override
   public View getSelectedView()
   {
      return null;
   }

   @Override
   public void setAdapter(StackedTimeAdapter adapter)
   {
      _adapter = adapter;
   }

   @Override
   public void setSelection(int position)
   {

   }

   public void setGuideTab(IGridFragmentController guideFragment)
   {
      _guideTab = guideFragment;
   }

   public IGridFragmentController getGuideFragment()
   {
      return _guideTab;
   }

   /**
    * Looked up in the fragment's view once a guide tab is set and then cached; returns null before
    * setGuideTab.
    */
   protected GuideHorizontalView getHorizontalScroll()
   {
      if(_horizontalScroll == null && _guideTab != null)
         _horizontalScroll = (GuideHorizontalView) _guideTab.getFragment().getView().findViewById(R.id.StackedGuideHorizontalScroll);

      return _horizontalScroll;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      int height = getMeasuredHeight();

      // Multiplication runs before the division; for example, 200 px per hour gives 200*14*24/2 =
      // 33600 px, which resolveSize then fits to the parent's constraint.
      int width = _guideTab.getStackedController().getPixelsPerHour() * 14 * 24 / 2;

      int parentWidth = this.resolveSize(width, widthMeasureSpec);
      int parentHeight = this.resolveSize(height, heightMeasureSpec);

      this.setMeasuredDimension(parentWidth, parentHeight);

      // The flag stays set until onClose or setHasMadeFirstMeasure clears it, so
      // afterViewsMeasured is posted once per opening; a measure that finds no children leaves the
      // flag clear so a later pass can post it.
      if(!_hasMadeFirstMeasure)
      {
         if(getChildCount() > 0)
         {
            _hasMadeFirstMeasure = true;
            if(getHandler() != null)
               getHandler().post(_postMeasureRunnable);
         }

      }
   }

   protected boolean hasMadeFirstMeasure()
   {
      return _hasMadeFirstMeasure;
   }

   protected void setHasMadeFirstMeasure(boolean hasMadeFirstMeasure)
   {
      _hasMadeFirstMeasure = hasMadeFirstMeasure;
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      super.onLayout(changed, l, t, r, b);

      // The local visible rectangle gives the pixel range now on screen, in this view's
      // coordinates.
      getLocalVisibleRect(_onLayoutRect);

      updateViews(_onLayoutRect.left, _onLayoutRect.right);
   }

   /**
    * Clearing the flag lets the next measure that finds children post afterViewsMeasured again.
    */
   public void onClose()
   {
      _hasMadeFirstMeasure = false;
   }

   public void updateViews(int l, int r)
   {
      // Does nothing until an adapter with items is set and the view has a height, since children
      // are measured against getHeight.
      if(_adapter != null && _adapter.getCount() != 0 && getHeight() != 0)
      {
         updateCursors();

         // w is the slot width; with 200 px per hour, w = 100, so l = 250 and r = 1030 give
         // positions 2 through 10.
         int w = _guideTab.getStackedController().getPixelsPerHour() / 2;

         int leftPosition = l / w;

         int rightPosition = r / w;

         // Trimming runs before adding, so addLeft and addRight extend from children that still
         // overlap the range.
         removeLeft(l);
         removeRight(r);

         addLeft(l);
         addRight(r);

         // This runs when trimming removed every child, for example after a jump far away. It
         // appends leftPosition..rightPosition in ascending order, stopping at the adapter's last
         // position.
         if(getChildCount() == 0 && _adapter.getCount() > 0)
         {
            for(int i = leftPosition; i <= rightPosition && i < _adapter.getCount(); i++)
            {
               createChild(i, -1);
            }
         }
      }
   }

   /**
    * The requestLayout leads to onLayout, which repeats updateViews for the visible rectangle.
    */
   public void onHorizontalScroll(int l, int r, int oldl)
   {
      updateViews(l, r);
      requestLayout();
   }

   /**
    * Walks the children left to right; i advances for each child and for each gap child inserted,
    * so it keeps pointing at the child being checked.
    */
   public void updateCursors()
   {
      View program_view;
      View period_view;

      StackedTimeTagData program_tag = null;
      StackedTimeTagData period_tag;

      ListView period_listView;

      StackedShowingsAdapter adapter;

      int position;
      int i;

      boolean doDump = false;

      for(i = 0; i < getChildCount(); i++)
      {
         program_view = getChildAt(i);
         program_tag = (StackedTimeTagData) program_view.getTag();

         period_listView = StackedTimeAdapter.getListView(program_view);

         adapter = (StackedShowingsAdapter) period_listView.getAdapter();

         position = program_tag.getPosition();

         // Compared by reference: a child is rebuilt only when the controller holds a different
         // Cursor object for its position.
         Cursor cursor = _guideTab.getStackedController().getCursor(position);

         // Rebuild the child when its cursor has been replaced
         if(adapter.getCursor() != cursor)
         {
            // The replacement goes in at index i, so the children stay ordered by position.
            removeAndCacheViews(i, 1);
            createChild(program_tag.getPosition(), i);
         }

         // Fill any gap between this child and the previous one
         if(i > 0)
         {
            period_view = getChildAt(i - 1);
            period_tag = (StackedTimeTagData) period_view.getTag();

            // Example: with the previous child at 3 and this one at 6, positions 4 and 5 are
            // inserted at index i; each insert shifts this child right, i follows it, and the loop
            // stops once the previous child is 5.
            while(program_tag.getPosition() - period_tag.getPosition() > 1)
            {
               createChild(period_tag.getPosition() + 1, i);

               i++;

               period_view = getChildAt(i - 1);
               period_tag = (StackedTimeTagData) period_view.getTag();
            }
         }
      }

      if(doDump)
         dumpViewPositions();
   }

   /**
    * Logs each child index with its tagged position.
    */
   private void dumpViewPositions()
   {
      View program_view;

      StackedTimeTagData program_tag;

      for(int i = 0; i < getChildCount(); i++)
      {
         program_view = getChildAt(i);
         program_tag = (StackedTimeTagData) program_view.getTag();

         Log.d(TAG, "dumpViewPositions " + i + " position=" + program_tag.getPosition());
      }
   }

   /**
    * An index of -1 appends at the end. The child is first measured at this view's full size, then
    * layoutView measures it again at slot width.
    */
   private void createChild(int position, int index)
   {
      View child = _adapter.getView(position, popView(), this);

      ViewGroup.LayoutParams params = child.getLayoutParams();

      if(params == null)
         params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.EXACTLY));

      addViewInLayout(child, index, params);

      layoutView(child, position);
   }

   /**
    * Starts from the last child's tagged position and appends the following positions until a
    * child's right edge reaches rightEdge or the adapter runs out; layoutView has already placed
    * each new child, so its getRight is current for the next test.
    */
   protected void addRight(int rightEdge)
   {
      View child;

      int rightPosition;

      if(getChildCount() > 0)
      {
         child = getChildAt(getChildCount() - 1);
         rightPosition = StackedTimeAdapter.getPosition(child);

         while(child.getRight() < rightEdge)
         {
            rightPosition++;

            if(rightPosition >= _adapter.getCount())
               break;

            child = _adapter.getView(rightPosition, popView(), _instance);

            child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.UNSPECIFIED));

            ViewGroup.LayoutParams params = child.getLayoutParams();
            if(params == null)
               params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            addViewInLayout(child, -1, params);

            layoutView(child, rightPosition);
         }
      }
   }

   /**
    * Unlike addRight, the starting position comes from the adapter's mapping of the first child's
    * left pixel, not from its tag; earlier positions are prepended at index 0 until a child's left
    * edge is at or left of l, or position 0 is in.
    */
   protected void addLeft(int l)
   {
      View firstChild;

      int firstPosition;

      if(getChildCount() > 0)
      {
         firstChild = getChildAt(0);

         firstPosition = _adapter.getPosition(firstChild.getLeft());

         while(firstChild.getLeft() > l)
         {
            firstPosition--;

            if(firstPosition < 0)
               break;

            firstChild = _adapter.getView(firstPosition, popView(), _instance);

            firstChild.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.UNSPECIFIED));

            ViewGroup.LayoutParams layoutParams = firstChild.getLayoutParams();

            if(layoutParams == null)
            {
               layoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            addViewInLayout(firstChild, 0, layoutParams);

            layoutView(firstChild, firstPosition);
         }
      }
   }

   /**
    * Scans leftward from the last child past those whose left edge is beyond r, then drops them in
    * one call. With five children where the last two start beyond r, rightIndex ends at 2 and
    * indices 3 and 4 go; if all start beyond r, rightIndex reaches -1 and every child is removed.
    */
   protected void removeRight(int r)
   {
      View child;

      int rightIndex;

      if(getChildCount() > 0)
      {
         rightIndex = getChildCount() - 1;

         child = getChildAt(rightIndex);

         while(child.getLeft() > r)
         {
            rightIndex--;

            if(rightIndex < 0)
               break;

            child = getChildAt(rightIndex);
         }

         if(rightIndex < getChildCount() - 1)
         {
            removeAndCacheViews(rightIndex + 1, getChildCount() - rightIndex - 1);
         }
      }
   }

   /**
    * Children whose right edge is before l are counted from index 0 and removed together; if every
    * child qualifies, leftIndex equals the child count and all of them go.
    */
   protected void removeLeft(int l)
   {
      View child;

      int leftIndex;

      if(getChildCount() > 0)
      {
         leftIndex = 0;

         child = getChildAt(leftIndex);

         while(child.getRight() < l)
         {
            leftIndex++;

            if(leftIndex == getChildCount())
               break;

            child = getChildAt(leftIndex);
         }

         if(leftIndex > 0)
         {
            removeAndCacheViews(0, leftIndex);
         }
      }
   }

   /**
    * The child is placed at the adapter's pixel bounds for its position, with its measured height
    * from the top. addViewInLayout does not request layout, so a layout of this view, and with it
    * of the horizontal scroll, is requested in a post.
    */
   private void layoutView(View child, int position)
   {
      // The height is fixed to this view's; the measured width is not used for placement, which
      // comes from the adapter's getLeft and getRight.
      child.measure(MeasureSpec.makeMeasureSpec(_guideTab.getStackedController().getPixelsPerHour()/2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.EXACTLY));

      int childHeight = child.getMeasuredHeight();

      // The two adapter values are the left and right x coordinates passed to layout.
      int childWidth = _adapter.getLeft(position);
      int childWidth2 = _adapter.getRight(position);
      int childTop = 0;
      int childBottom = childTop + childHeight;

      child.layout(childWidth, childTop, childWidth2, childBottom);
      child.invalidate();

      invalidate(child);
      invalidate();

      if(getHandler() != null)
         getHandler().post(_requestLayoutRunnable);
   }

   /**
    * Invalidates the child and then, recursively and depth first, every descendant.
    */
   private void invalidate(View child)
   {
      child.invalidate();

      if(child instanceof ViewGroup)
      {
         ViewGroup viewgroup = (ViewGroup) child;
         for(int i = 0; i < viewgroup.getChildCount(); i++)
         {
            invalidate(viewgroup.getChildAt(i));
         }
      }
   }

   /**
    * Detached children enter the pool here, and popView hands one back for getView to reuse.
    */
   protected void pushView(View convertView)
   {
      _viewStack.pushView(_viewType, convertView);
   }

   protected View popView()
   {
      View ret = _viewStack.popView(_viewType);

      return ret;
   }

   /**
    * position is a child index, not an adapter position. Each child in the range records its list
    * state and enters the pool before the whole range is detached in one removeViewsInLayout call,
    * which requests no layout.
    */
   protected void removeAndCacheViews(int position, int count)
   {
      int viewIndex = 0;
      View child;
      for(int i = 0; i < count; i++)
      {
         viewIndex = i + position;
         child = getChildAt(viewIndex);

         saveState(child);
         pushView(child);
      }

      removeViewsInLayout(position, count);
   }

   /**
    * Stores the showings list's first visible row under the child's adapter position; children
    * with an empty list are skipped, so they do not overwrite a stored value.
    */
   private void saveState(View programView)
   {
      int firstVisiblePosition = StackedTimeAdapter.getFirstPosition(programView);
      int position = StackedTimeAdapter.getPosition(programView);

      ListView periodList = StackedTimeAdapter.getListView(programView);

      if(periodList.getAdapter().getCount() > 0)
         _guideTab.getStackedController().putFirstVisiblePositon(position, firstVisiblePosition);
   }

   /**
    * Records list state for every current child without removing any.
    */
   public void saveState()
   {
      View view;
      for(int i = 0; i < getChildCount(); i++)
      {
         view = getChildAt(i);
         saveState(view);
      }
   }

   /**
    * Without a handler, which means the view is not attached, nothing happens. Otherwise the child
    * is dropped at once, and the search runs again on a later message-loop turn, which also
    * catches a child for this position that a layout has recreated in between; failures there are
    * logged, not thrown.
    */
   public void swapCursor(final int position, Cursor cursor)
   {
      if(getHandler() != null)
      {
         handleSwapCursor(position);

         getHandler().post(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  handleSwapCursor(position);
               }
               catch(Exception ex)
               {
                  Log.w(TAG, "failed to swap cursor " + position, ex);
               }
            }
         });
      }

   }

   /**
    * Only the first child tagged with position is handled. Its list adapter is read before the
    * child is removed, then drops its cursor and notifies; the requestLayout at the end lets the
    * next updateViews refill the slot.
    */
   private void handleSwapCursor(int position)
   {
      View child;
      int childPosition;

      int ii = 0;

      boolean foundit = false;

      while(ii < getChildCount() && !foundit)
      {
         child = getChildAt(ii);

         childPosition = StackedTimeAdapter.getPosition(child);

         if(childPosition == position)
         {
            foundit = true;

            if(LogManager.isDebug())
               Log.d(TAG, "handleSwapCursor " + ii + " position=" + position);

            ListView showingsList = StackedTimeAdapter.getListView(getChildAt(ii));

            StackedShowingsAdapter showingsAdapter = (StackedShowingsAdapter) showingsList.getAdapter();

            removeAndCacheViews(ii, 1);

            showingsAdapter.swapCursor(null);

            showingsAdapter.notifyDataSetChanged();
         }
         else
         {
            ii++;
         }
      }

      invalidate();
      requestLayout();
   }

   public void onReload()
   {
      // Pixels per hour come from the grid controller here, while the start time comes from the
      // stacked controller.
      _adapter.onReload(_guideTab.getGridController().getPixelsPerHour(), _guideTab.getStackedController().getStartTime());
   }
}
