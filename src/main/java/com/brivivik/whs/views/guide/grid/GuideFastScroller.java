package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * Fast scroll thumb of the grid guide's channel list. The thumb is drawn on the narrow overlay
 * strip (GuideFastScroll), follows the list's scroll position and can be dragged there to jump
 * through the channels by the adapter's sections. While dragging, the current section (a channel
 * number range or a letter) is drawn in a box over the channel list. The thumb hides after the
 * list has been idle for a moment.
 */
public class GuideFastScroller {
	private static final String TAG = GuideFastScroller.class.getSimpleName();

	private static final int HIDE_DELAY_MS = 1500;

	private ChannelList _list;
	private View _overlay;
	private Drawable _thumb;
	private int _thumbWidth;
	private int _thumbHeight;
	private int _thumbY;
	private boolean _visible;
	private boolean _dragging;
	private Object[] _sections;
	private String _sectionText;
	private Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint _boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF _box = new RectF();
	private Handler _handler = new Handler();
	private Runnable _hideRunnable = new Runnable() {
		@Override
		public void run() {
			_visible = false;
			invalidate();
		}
	};

	public GuideFastScroller(Context context, ChannelList list, View overlay) {
		_list = list;
		_overlay = overlay;
		float density = context.getResources().getDisplayMetrics().density;
		_thumb = ColorImageHelper.colorize(context.getResources().getDrawable(R.drawable.fastscroll_thumb), true);
		_thumbWidth = _thumb.getIntrinsicWidth() > 0 ? _thumb.getIntrinsicWidth() : (int) (24 * density);
		_thumbHeight = _thumb.getIntrinsicHeight() > 0 ? _thumb.getIntrinsicHeight() : (int) (48 * density);
		_textPaint.setColor(Color.WHITE);
		_textPaint.setTextAlign(Paint.Align.CENTER);
		_textPaint.setTextSize(40 * density);
		_boxPaint.setColor(BaseApplication.getBrandColor());
		onSectionsChanged();
	}

	/**
	 * Re-reads the sections after the list's cursor or sort order changed.
	 */
	public void onSectionsChanged() {
		ChannelListCursorAdapter adapter = _list.getAdapter();
		_sections = adapter != null ? adapter.getSections() : null;
	}

	/**
	 * Moves the thumb to match the rows on screen and shows it; the list must have more rows
	 * than fit on screen.
	 */
	public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (_dragging || _overlay == null) {
			return;
		}
		int range = totalItemCount - visibleItemCount;
		if (range <= 0) {
			_visible = false;
		} else {
			_thumbY = Math.max(0, (_overlay.getHeight() - _thumbHeight) * Math.min(firstVisibleItem, range) / range);
			_visible = true;
			scheduleHide();
		}
		invalidate();
	}

	/**
	 * Draws the thumb at the right edge of the overlay strip.
	 */
	public void draw(Canvas canvas) {
		if (!_visible || _overlay == null) {
			return;
		}
		int left = _overlay.getWidth() - _thumbWidth;
		_thumb.setBounds(left, _thumbY, left + _thumbWidth, _thumbY + _thumbHeight);
		_thumb.draw(canvas);
	}

	/**
	 * Draws the section box while dragging, centred in the part of the list left of the overlay.
	 * scrollX and scrollY are the list's scroll offsets, overlayLeft the overlay's left edge.
	 */
	public void drawToChannelList(Canvas canvas, int scrollX, int scrollY, int overlayLeft) {
		if (!_dragging || _sectionText == null || _overlay == null) {
			return;
		}
		float size = _textPaint.getTextSize() * 2;
		float left = scrollX + (overlayLeft - size) / 2;
		float top = scrollY + (_overlay.getHeight() - size) / 2;
		_box.set(left, top, left + size, top + size);
		canvas.drawRoundRect(_box, size / 8, size / 8, _boxPaint);
		canvas.drawText(_sectionText, _box.centerX(), _box.centerY() - (_textPaint.descent() + _textPaint.ascent()) / 2, _textPaint);
	}

	/**
	 * The overlay takes the touch when it starts on the thumb.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(ev.getY());
	}

	public boolean onTouchEventFromScrollOverlay(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!isOnThumb(ev.getY())) {
					return false;
				}
				_dragging = true;
				_handler.removeCallbacks(_hideRunnable);
				moveThumbTo(ev.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!_dragging) {
					return false;
				}
				moveThumbTo(ev.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!_dragging) {
					return false;
				}
				_dragging = false;
				_sectionText = null;
				_list.reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				scheduleHide();
				invalidate();
				return true;
		}
		return false;
	}

	public void stop() {
		_handler.removeCallbacks(_hideRunnable);
		_dragging = false;
		_visible = false;
		_sectionText = null;
	}

	/**
	 * Drops the list and overlay; the scroller then draws and handles nothing.
	 */
	public void detach() {
		stop();
		_list = null;
		_overlay = null;
	}

	private boolean isOnThumb(float y) {
		return _visible && _overlay != null && y >= _thumbY && y <= _thumbY + _thumbHeight;
	}

	/**
	 * Centres the thumb on y and scrolls the list to the matching section, or row when the
	 * adapter has no sections.
	 */
	private void moveThumbTo(float y) {
		int track = _overlay.getHeight() - _thumbHeight;
		ChannelListCursorAdapter adapter = _list.getAdapter();
		int total = adapter == null ? 0 : _list.getVisibleCount();
		if (track <= 0 || total == 0) {
			return;
		}
		_thumbY = Math.max(0, Math.min(track, (int) y - _thumbHeight / 2));
		float fraction = (float) _thumbY / track;
		int position;
		if (_sections != null && _sections.length > 0) {
			int section = Math.min((int) (fraction * _sections.length), _sections.length - 1);
			_sectionText = String.valueOf(_sections[section]);
			position = _list.getPositionInView(adapter.getPositionForSection(section));
		} else {
			position = (int) (fraction * (total - 1));
		}
		_list.setSelection(position);
		invalidate();
	}

	private void scheduleHide() {
		_handler.removeCallbacks(_hideRunnable);
		_handler.postDelayed(_hideRunnable, HIDE_DELAY_MS);
	}

	private void invalidate() {
		if (_overlay != null) {
			_overlay.invalidate();
		}
		if (_list != null) {
			_list.invalidate();
		}
	}
}
