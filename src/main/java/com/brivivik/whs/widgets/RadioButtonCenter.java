package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton whose button drawable is drawn in the centre of the view instead of at the start,
 * for icon-only toggles; a button with a label has the drawable centred above the label, so the
 * drawable never covers it. The drawable follows the checked and pressed states as usual.
 */
public class RadioButtonCenter extends RadioButton {

	// No initializer: RadioButton's constructor already calls setButtonDrawable.
	private Drawable _buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioButtonCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setButtonDrawable(Drawable drawable) {
		if (_buttonDrawable != null) {
			_buttonDrawable.setCallback(null);
		}
		_buttonDrawable = drawable;
		if (drawable != null) {
			drawable.setCallback(this);
			drawable.setState(getDrawableState());
		}
		// The framework draws no button; onDraw draws this one centred.
		super.setButtonDrawable(null);
		requestLayout();
		invalidate();
	}

	@Override
	public Drawable getButtonDrawable() {
		return _buttonDrawable;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (_buttonDrawable != null) {
			_buttonDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == _buttonDrawable || super.verifyDrawable(who);
	}

	private boolean hasLabel() {
		return _buttonDrawable != null && getText() != null && getText().length() > 0;
	}

	/**
	 * A label starts below the drawable.
	 */
	@Override
	public int getCompoundPaddingTop() {
		int top = super.getCompoundPaddingTop();
		return hasLabel() ? top + _buttonDrawable.getIntrinsicHeight() : top;
	}

	/**
	 * Room for the drawable even without text, since the framework no longer counts it.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		int width = _buttonDrawable != null ? _buttonDrawable.getIntrinsicWidth() : 0;
		return Math.max(super.getSuggestedMinimumWidth(), width);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		int height = _buttonDrawable != null ? _buttonDrawable.getIntrinsicHeight() : 0;
		return Math.max(super.getSuggestedMinimumHeight(), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_buttonDrawable != null) {
			int width = _buttonDrawable.getIntrinsicWidth();
			int height = _buttonDrawable.getIntrinsicHeight();
			int left = (getWidth() - width) / 2;
			int top = hasLabel() ? super.getCompoundPaddingTop() : (getHeight() - height) / 2;
			_buttonDrawable.setBounds(left, top, left + width, top + height);
			_buttonDrawable.draw(canvas);
		}
	}
}
