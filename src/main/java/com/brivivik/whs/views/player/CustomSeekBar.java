package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that keeps the thumb drawable it was given, so callers can read the thumb's bounds to
 * place a label over it.
 */
public class CustomSeekBar extends SeekBar {

	// No initializer: SeekBar's constructor already calls setThumb.
	private Drawable _customThumb;

	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		_customThumb = thumb;
	}

	public Drawable getCustomThumb() {
		return _customThumb;
	}
}
