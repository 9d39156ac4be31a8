/*
 * Displays the time header of the program guide as a horizontally scrolling strip of half-hour
 * labels, and keeps child views only for the slots inside the visible span. onMeasure sizes the
 * strip to fourteen days at the controller's pixels-per-hour and, once per lifetime, tells the
 * fragment that measuring is done. onLayout and onHorizontalScroll both call updateViews, which
 * recycles off-screen children into a ViewStack and fills gaps with views from TimeBarListAdapter.
 * layoutView places each child by the adapter's pixel mapping. setFragment must be called before
 * the first measure, because pixels per hour are read through it.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivivik.whs.views.guide.viewCache.ViewStack;

public class TimeBarList extends AdapterView<TimeBarListAdapter> {

	protected static final String TAG = TimeBarList.class.getSimpleName();
	private TimeBarListAdapter _adapter;
	private IGridFragmentController _guideTab;
	/**
	 * Reused on every layout pass to receive the visible rectangle, so onLayout allocates nothing.
	 */
	private Rect _onLayoutRect = new Rect();
	/**
	 * Passed to the adapter as the parent; the adapter casts the parent to TimeBarList to reach
	 * the fragment.
	 */
	private TimeBarList _instance = this;
	private boolean _hasMadeFirstMeasure = false;
	/**
	 * Cache of detached children, keyed by _viewType, fed by removeAndCacheViews and drained by
	 * popView.
	 */
	private ViewStack _viewStack = new ViewStack();
	private String _viewType = TimeBarList.class.getName();

	public TimeBarList(Context context) {
		super(context);
	}

	public TimeBarList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeBarList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFragment(IGridFragmentController guideActivity) {
		this._guideTab = guideActivity;
	}

	public IGridFragmentController getFragment() {
		return this._guideTab;
	}

	@Override
	public TimeBarListAdapter getAdapter() {
		return this._adapter;
	}

	@Override
	public void setAdapter(TimeBarListAdapter programSlotAdapter) {
		this._adapter = programSlotAdapter;
		// A new adapter brings a new slot mapping, so the layout pass reruns and onLayout rebuilds
		// the visible children.
		this.requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int i) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// When the bounds change, each child is marked for a fresh measure; otherwise a child
		// could keep a size from the old bounds.
		if (changed) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				getChildAt(i).forceLayout();
			}
		}

		// Only the visible part of the very wide strip matters; its left and right edges bound
		// which slots get views.
		this.getLocalVisibleRect(this._onLayoutRect);

		this.updateViews(_onLayoutRect.left, _onLayoutRect.right);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int height = this.getMeasuredHeight();
		// For example, 200 pixels per hour gives 200 * 14 * 24 = 67200 pixels, which resolveSize
		// then limits by the parent's spec.
		int width = this.getPixelsPerHour() * 14 * 24; // measure 14 days

		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		setMeasuredDimension(width, height);

		// The flag is set when the task is started, so later measures do not start another task.
		if (!_hasMadeFirstMeasure) {
			_hasMadeFirstMeasure = true;
			new AfterFirstMeasureTask().execute(0);
		}
	}

	public int getPixelsPerHour() {
		return this._guideTab.getGridController().getPixelsPerHour();
	}

	/**
	 * Does no background work; onPostExecute runs on the UI thread after the current measure pass,
	 * so afterViewsMeasured runs once sizes are set.
	 */
	private class AfterFirstMeasureTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... arg0) {
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {

			TimeBarList.this._guideTab.afterViewsMeasured();
			TimeBarList.this._hasMadeFirstMeasure = true;
		}
	}

	public void onDestroy() {
		// Clearing the flag lets the next measure start a new AfterFirstMeasureTask and notify the
		// fragment again.
		this._hasMadeFirstMeasure = false;
	}

	/**
	 * Syncs the children with the span from left to right, in order: drop views wholly left of the
	 * span, drop views wholly right of it, extend leftward from the first child, extend rightward
	 * from the last, or fill from scratch if no child is left. Returns false only when there is no
	 * data and nothing was removed; every other path returns true.
	 */
	public  boolean updateViews(int left, int right) {
		int adapterPosition = 0;
		View view = null;

		if (_adapter == null || _adapter.getCount() == 0) {
			if (this.getChildCount() > 0) {
				this.removeAllViewsInLayout();
				return true;
			}
			return false;
		}

		if (this.getChildCount() > 0) {
			int count = 0;
			view = getChildAt(count);

			// Children are in left-to-right order, so the first child whose right edge reaches
			// left ends the run of hidden views.
			while (view.getRight() < left) {
				count++;
				if (count == this.getChildCount()) {
					break;
				}
				view = getChildAt(count);
			}

			if (count > 0) { // Remove hidden views from left side
				removeAndCacheViews(0, count);
			}
		}

		if (this.getChildCount() > 0) {
			int count = this.getChildCount() - 1;
			view = getChildAt(count);
			// Walks back from the last child; count ends at the last child still starting at or
			// before right.
			while (view.getLeft() > right) {
				count--;
				if (count < 0) {
					break;
				}
				view = getChildAt(count);
			}

			if (count < this.getChildCount() - 1) { // Remove hidden views from
													// right side
				removeAndCacheViews(count + 1, this.getChildCount() - count - 1);
			}
		}

		if (this.getChildCount() > 0) { // Add view to the left
			view = getChildAt(0);
			// The first child's left edge is turned back into its slot number, so new slots are
			// counted down from there.
			adapterPosition = _adapter.getPosition(view.getLeft());

			while (view.getLeft() > left) {
				adapterPosition--;
				if (adapterPosition < 0) {
					break;
				}

				view = _adapter.getView(adapterPosition, this.popView(),
						_instance);
				if (view == null) {
					continue;
				}
				try {
					view.measure(MeasureSpec.makeMeasureSpec(this.getWidth(),
							MeasureSpec.UNSPECIFIED), MeasureSpec
							.makeMeasureSpec(this.getHeight(),
									MeasureSpec.UNSPECIFIED));
				} catch (Exception e) {
					Log.e(TAG, "failed to measure view", e);
				}
				LayoutParams p = view.getLayoutParams();
				if (p == null) {
					p = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				// Index 0 keeps the child order the same as the screen order, from left to right.
				this.addViewInLayout(view, 0, p);
				layoutView(view, adapterPosition);
			}
		}

		if (this.getChildCount() > 0) { // Add view to the right
			view = getChildAt(this.getChildCount() - 1);
			adapterPosition = _adapter.getPosition(view.getLeft());

			while (view.getLeft() < right) {
				adapterPosition++;
				if (adapterPosition >= _adapter.getCount()) {
					break;
				}
				view = _adapter.getView(adapterPosition, this.popView(),
						_instance);
				view.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				view.measure(MeasureSpec.makeMeasureSpec(this.getWidth(),
						MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
						this.getHeight(), MeasureSpec.UNSPECIFIED));
				LayoutParams p = view.getLayoutParams();
				if (p == null) {
					p = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				// Appending at the end keeps children sorted from left to right.
				this.addViewInLayout(view, -1, p);
				layoutView(view, adapterPosition);
			}
		} else { // No children yet: fill the visible range from scratch
			if (_adapter.getCount() > 0) {
				int lastAdapterPosition = _adapter.getCount() - 1;
				// Adding half an hour past the last slot's right edge gives a margin before the
				// span is counted as past the data.
				int lastRight = _adapter.getRight(lastAdapterPosition)
						+ this.getPixelsPerHour() / 2;
				if (lastRight > left) {

					Integer firstAdapterPosition = _adapter.getPosition(left);
					for (Integer i = firstAdapterPosition; i < _adapter
							.getCount(); i++) {

						view = _adapter.getView(i, this.popView(), this);

						final int mRight = _adapter.getRight(i);
						final int mLeft = _adapter.getLeft(i);

						// Slots ending at or before left are skipped; the first slot starting at
						// or past right ends the loop.
						if (mRight > left) {
							if (mLeft < right) {

								LayoutParams layoutParams = view
										.getLayoutParams();
								if (layoutParams == null) {
									layoutParams = new LayoutParams(
											LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
								}
								view.setLayoutParams(new LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT));
								view.measure(MeasureSpec.makeMeasureSpec(
										getWidth(), MeasureSpec.UNSPECIFIED),
										MeasureSpec.makeMeasureSpec(
												getHeight(),
												MeasureSpec.UNSPECIFIED));
								// The view's earlier params, or new wrap-content params, go to the
								// parent; the final true stops a layout request during the pass.
								this.addViewInLayout(view, -1, layoutParams,
										true);
								layoutView(view, i);
							} else {
								break;
							}
						}
					}
				}
			}
		}
		return true;
	}

	public void onHorizontalScroll(int left, int right, int oldLeft, boolean isInLayout) {
		try {
			// The view is only redrawn when updateViews reports a change; any error is logged and
			// does not reach the scroll code.
			if (updateViews(left, right)) {
				this.invalidate();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while updating Views", e);
		}
	}

	private void layoutView(View view, int adapterPosition) {
		// Width is exactly one half-hour slot (pixelsPerHour / 2), and height is at most the
		// strip's height.
		view.measure(MeasureSpec.makeMeasureSpec(
				(this.getPixelsPerHour() / 2),
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
				this.getHeight(), MeasureSpec.AT_MOST));

		final int viewHeight = view.getMeasuredHeight();
		final int left = _adapter.getLeft(adapterPosition);
		final int right = _adapter.getRight(adapterPosition);
		// Centers the child vertically; for example, a strip height of 60 and a view height of 20
		// give top 20 and bottom 40.
		final int vertical = (this.getMeasuredHeight() - view
				.getMeasuredHeight()) / 2;
		final int bottom = vertical + viewHeight;
		view.layout(left, vertical, right, bottom);
	}

	/**
	 * Each child is cached before the range is removed, because the indices from getChildAt only
	 * hold while the children are still attached.
	 */
	public void removeAndCacheViews(int start, int count) {
		View view = null;
		for (int i = 0; i < count; i++) {
			view = this.getChildAt(i + start);
			this.pushView(view);
		}
		this.removeViewsInLayout(start, count);
	}

	/**
	 * Rebuilds the same pixel span with new views: clearing the cache first makes popView return
	 * null, so the adapter inflates new items.
	 */
	public void refresh() {
		// set the old positions
		if (this.getChildCount() > 0) {
			View first = this.getChildAt(0);
			View last = this.getChildAt(this.getChildCount() - 1);
			int oldleft = first.getLeft();
			int oldright = last.getRight();

			_viewStack.clear();
			this.removeAllViewsInLayout();
			updateViews(oldleft, oldright);
		}
	}

	protected void pushView(View view) {
		this._viewStack.pushView(this._viewType, view);
	}

	protected View popView() {
		View view = this._viewStack.popView(this._viewType);
		if (view != null) {
			// A recycled view is marked for layout so that the next measure does not reuse its old
			// size.
			view.forceLayout();
		}
		return view;
	}
}
