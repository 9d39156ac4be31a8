/*
 * A toggle button with an options-on or options-off image as its background, chosen by the checked
 * state, that sizes itself from the on-image. Both images are colorized lazily from application
 * resources and cached in static fields, so every instance shares the same two drawables.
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

public class OptionsHeaderToggle extends ToggleButton 
{
    private static Drawable onDrawable;
    private static Drawable offDrawable;

    public OptionsHeaderToggle(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
       }

    public OptionsHeaderToggle(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
    }

    public OptionsHeaderToggle(Context context) 
    {
        super(context);
    }
    
    /**
     * Synchronized on the class, so the first concurrent callers cannot both build the image;
     * later calls reuse the cached one.
     */
    private synchronized static Drawable getOnDrawable() 
    {
        if (onDrawable == null) 
        {
            Resources res = BaseApplication.getAppContext().getResources();
            onDrawable = ColorImageHelper.colorize(res.getDrawable(R.drawable.header_btn_options_on), true);
        }
        return onDrawable;
    }
    /**
     * Built the same way as the on image, from the off resource with false passed to colorize.
     */
    private synchronized static Drawable getOffDrawable() 
    {
        if (offDrawable == null) 
        {
            Resources res = BaseApplication.getAppContext().getResources();
            offDrawable = ColorImageHelper.colorize(res.getDrawable(R.drawable.header_btn_options_off), false);
        }
        return offDrawable;
    }
    
    @Override
    public void setChecked(boolean checked) 
    {
        if (checked) 
        {
            setBackgroundDrawable(getOnDrawable());
        } 
        else 
        {
            setBackgroundDrawable(getOffDrawable());
        }
        super.setChecked(checked);
    }
    
    @SuppressLint({ "NewApi", "NewApi" })
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        
        // The base measurement runs first so that the measured width and height read below are the
        // limits the parent allows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Both sides start from the on-image's minimum height. Example: an image 36 pixels high
        // with a measured size of 80x24 gives 36x24.
        int width = getOnDrawable().getMinimumHeight();
        int height = getOnDrawable().getMinimumHeight();
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
        { 
            // The max-size getters need Jelly Bean or later, so earlier devices are capped only by
            // the measured size.
            if (height > getMaxHeight()) height = getMaxHeight();
            if (width > getMaxWidth()) width = getMaxWidth();
        }
        if(width > getMeasuredWidth())
        {
            width = getMeasuredWidth();
        }
        if(height > getMeasuredHeight())
        {
            height = getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }
    
}
