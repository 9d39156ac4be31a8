/*
 * A toggle button whose background image follows its checked state and whose measured size is the
 * on-image's minimum size, clipped to the view's limits. The on and off images are built lazily
 * from application resources and cached in static fields shared by every instance.
 */
package com.brivivik.whs.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

public class FavoriteHeaderToggle extends ToggleButton {
	
	/**
	 * Static, so one tinted image serves every instance; the synchronized getters build it on
	 * first use.
	 */
	private static Drawable onDrawable;
	private static Drawable offDrawable;
	
	public FavoriteHeaderToggle(Context context) {
		this(context, null);
	}
	
	public FavoriteHeaderToggle(Context context, AttributeSet attrs) {
		// Supplies the platform toggle-button style attribute as the default style.
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}
	
	public FavoriteHeaderToggle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls build the image only once. The
	 * application context is used because the cached image outlives any single view.
	 */
	private synchronized static Drawable getOnDrawable() {
		if (onDrawable == null) {
			Resources res = BaseApplication.getAppContext().getResources();
			onDrawable = ColorImageHelper.colorize(res.getDrawable(R.drawable.header_btn_fav_on), true);
		}
		return onDrawable;
	}
	
	private synchronized static Drawable getOffDrawable() {
		if (offDrawable == null) {
			Resources res = BaseApplication.getAppContext().getResources();
			offDrawable = ColorImageHelper.colorize(res.getDrawable(R.drawable.header_btn_fav_off), false);
		}
		return offDrawable;
	}
	
	@Override
	public void setChecked(boolean checked) {
		if (checked) {
			setBackgroundDrawable(getOnDrawable());
		} else {
			setBackgroundDrawable(getOffDrawable());
		}
		super.setChecked(checked);
	}
	
    @Override
    @SuppressLint("NewApi")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
    	int width = getOnDrawable().getMinimumWidth();
    	int height = getOnDrawable().getMinimumHeight();
    	
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        	if (height > getMaxHeight())
        		height = getMaxHeight();
        	if (width > getMaxWidth())
        		width = getMaxWidth();
        }
        if (width > getMeasuredWidth())
        	width = getMeasuredWidth();
        if (height > getMeasuredHeight())
        	height = getMeasuredHeight();
        setMeasuredDimension(width, height);
    }
}
