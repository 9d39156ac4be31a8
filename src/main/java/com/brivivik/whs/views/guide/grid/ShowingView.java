/*
 * Draws one programme cell in the guide grid: title, episode line, lock icon, recording flag and a
 * disabled overlay, all located once after inflation. The adapter sets its text, state and
 * relative start and end times on each bind. While the row scrolls sideways, keepContentOnScreen
 * shifts the inner content so it stays visible, and resetContentPosition undoes that shift.
 */
package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.util.ColorImageHelper;

public class ShowingView extends FrameLayout {
	
	private TextView _programTitleTv;
	private TextView _episodeTv;
	private View _containerLayout;
	private ImageView _dvrStateImg;
	private ImageView _lockImg;
	private int _position;
	private long _start;
	private long _end;
	private boolean _contentScrolled;

	private View _disabledView;

	public ShowingView(Context context) {
		super(context);
	}

	public ShowingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The child views and the colorized lock icon are found once here; every setter below assumes
	 * this has run.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		_programTitleTv = (TextView)findViewById(R.id.ProgramTitleText);
		_episodeTv = (TextView)findViewById(R.id.EpisodeTitleText);
		_containerLayout = findViewById(R.id.ProgramContentLayout);
		_dvrStateImg = (ImageView) findViewById(R.id.ProgramDVRStateImage);
		_disabledView = findViewById(R.id.ProgramDisabledOverlay);
		_lockImg = (ImageView) findViewById(R.id.ProgramLock);
		ColorImageHelper.colorize(_lockImg.getDrawable(), true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The overlay is toggled only when the enabled state actually changes.
		if (enabled != isEnabled()) {
			super.setEnabled(enabled);
			_disabledView.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
	}
	
	public int getPosition() {
		return _position;
	}

	public void setPosition(int position) {
		_position = position;
	}
	
	public void setProgramTitle(String title){
		_programTitleTv.setText(title);
	}
	
	public void setEpisodeTitle(String episode){
		if (episode == null) {
			_episodeTv.setText("");
		} else {
			_episodeTv.setText(episode);
		}
		// An empty episode line is removed from layout rather than left as a blank gap.
		if (_episodeTv.getText().length() == 0) {
			_episodeTv.setVisibility(View.GONE);
		} else {
			_episodeTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the visible edge lies right of the cell's left, the content is scrolled to a negative
	 * offset, pushing it right to that edge. Example: getLeft() 100, left 250 gives offset -150;
	 * subtracting the current scroll makes the final scrollX exactly -150 whatever it was before.
	 */
	public void keepContentOnScreen(int left){
		if(left > getLeft()){
			int offset = getLeft() - left;
			int currentScrollX = _containerLayout.getScrollX();
			_containerLayout.scrollBy(offset-currentScrollX, 0);
			_contentScrolled = true;
		}
	}
	
	public void resetContentPosition() {
		// The flag avoids a scrollTo on cells that were never shifted.
		if(_contentScrolled){
			_containerLayout.scrollTo(0,0);
			_contentScrolled = false;
		}
	}
	
	/**
	 * Uses the relative start and end set by the adapter, so it is in milliseconds.
	 */
	public long getDuration(){
		return _end - _start ;
	}

	public long getStart() {
		return _start;
	}

	public void setStart(long start) {
		this._start = start;
	}

	public long getEnd() {
		return _end;
	}

	public void setEnd(long end) {
		this._end = end;
	}
	
	public void setRecordingStatus(IDVRRecording.DVRShowingStatus status, boolean showDVRStateFlag){
				
		Drawable stateBkgDrawable = null;
		
		// With the flag off, or a status not listed below, no drawable is chosen and the flag
		// image is hidden.
		if(showDVRStateFlag){
			switch (status) {
				case DVRShowingStatusComplete:
					stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded, R.color.recording_flag_recorded);
					break;
				case DVRShowingStatusInProgress:
					stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording, R.color.recording_flag_recording);
					break;
				case DVRShowingStatusFuture:
					stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled, R.color.recording_flag_scheduled);
					break;
				case DVRShowStatusForever:
					stateBkgDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected, R.color.recording_flag_protected);
					break;
				default:
					break;
			}
		}
		
		if(stateBkgDrawable != null && showDVRStateFlag){
			_dvrStateImg.setImageDrawable(stateBkgDrawable);
			_dvrStateImg.setVisibility(VISIBLE);
		}
		else{
			_dvrStateImg.setVisibility(GONE);
		}
	}
	
	
	public void setLockStatus(boolean locked) {
		if (locked) {
			_lockImg.setVisibility(VISIBLE);
			_programTitleTv.setVisibility(GONE);
			_episodeTv.setVisibility(GONE);
		} else {
			_lockImg.setVisibility(GONE);
			_programTitleTv.setVisibility(VISIBLE);
			// The episode line comes back only if it has text, matching the rule in
			// setEpisodeTitle.
			if (_episodeTv.getText().length() > 0) {
				_episodeTv.setVisibility(VISIBLE);
			}
		}
	}
}
