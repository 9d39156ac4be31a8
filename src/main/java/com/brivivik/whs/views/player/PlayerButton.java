/*
 * An image button whose icon is tinted white, switches to a highlight color while pressed or
 * long-pressed, and changes again on release or cancel. The highlight is the color given to
 * setOnLongClickColor, or BaseApplication.getBrandColor() when none was set. setImageResource and
 * setEnabled reapply the white tint, while setRECImageResource and setEnableWhitoutBranding leave
 * the image as it is.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

/**
 * Player button for normal use
 * 
 */
public class PlayerButton extends ImageButton {

	private int _onLongClickColor;
	/**
	 * Separate flag because any int, zero included, can be a valid color, so _onLongClickColor
	 * alone cannot mark "unset".
	 */
	private boolean _hasOnLongClickColor = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public PlayerButton(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PlayerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PlayerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Init player
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// All three constructors share this; the white tint covers a drawable already supplied
		// through XML attributes.
		setAdjustViewBounds(true);
		ColorImageHelper.colorize(getDrawable(), Color.WHITE);

		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ImageButton aux = (ImageButton) v;
				if(_hasOnLongClickColor) {
					ColorImageHelper.colorize(aux.getDrawable(), _onLongClickColor);
				} else {
					ColorImageHelper.colorize(aux.getDrawable(), BaseApplication.getBrandColor());
				}
				// Returning true consumes the long press, so no ordinary click fires after it.
				return true;
			}
		});

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageButton aux = (ImageButton) v;
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(_hasOnLongClickColor) {
						ColorImageHelper.colorize(aux.getDrawable(), _onLongClickColor);
					} else {
						ColorImageHelper.colorize(aux.getDrawable(), BaseApplication.getBrandColor());
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					ColorImageHelper.colorize(aux.getDrawable(), false);
				}
				// Returning false passes the event on to ImageButton, so click and long-click
				// detection still run.
				return false;
			}
		});
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		ColorImageHelper.colorize(getDrawable(), Color.WHITE);
	}
	
	/**
	 * Unlike setImageResource, no white tint is applied, so the image keeps its own colors.
	 */
	public void setRECImageResource(int resId) {
		super.setImageResource(resId);
	}

	/**
	 * Set on long click color
	 * 
	 * @param id_color
	 */
	public void setOnLongClickColor(int id_color) {
		_onLongClickColor = id_color;
		_hasOnLongClickColor = true;
	}

	/**
	 * Reset color
	 */
	public void resetColor() {
		ColorImageHelper.colorize(getDrawable(), Color.WHITE);
	}
	
	public void setEnableWhitoutBranding(boolean enabled)
	{
		super.setEnabled(enabled);
	}

	@Override
	public void setEnabled(boolean enabled) 
	{
		// Resets before the state changes, clearing any highlight left from a press.
		resetColor();
		super.setEnabled(enabled);
	}
}
