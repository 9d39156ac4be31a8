/*
 * A toggle button that shows an HD on or off image as its background, depending on its checked
 * state, and sizes itself from the on-image. The images are built lazily from application
 * resources and cached in static fields shared by all instances, so every toggle reuses the same
 * two drawables.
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

public class HDHeaderToggle extends ToggleButton
{

    private static Drawable onDrawable;
    private static Drawable offDrawable;

    public HDHeaderToggle(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public HDHeaderToggle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HDHeaderToggle(Context context)
    {
        super(context);
    }

    /**
     * Synchronized on the class, so concurrent first calls create the image only once; afterwards
     * the cached instance is returned.
     */
    private synchronized static Drawable getOnDrawable()
    {
        if (onDrawable == null)
        {
            Resources res = BaseApplication.getAppContext().getResources();
            onDrawable = ColorImageHelper.colorize(
                    res.getDrawable(R.drawable.header_btn_hd_on), true);
        }
        return onDrawable;
    }

    /**
     * Same lazy, synchronized build as the on image, from the off resource with false passed to
     * colorize.
     */
    private synchronized static Drawable getOffDrawable()
    {
        if (offDrawable == null)
        {
            Resources res = BaseApplication.getAppContext().getResources();
            offDrawable = ColorImageHelper.colorize(
                    res.getDrawable(R.drawable.header_btn_hd_off), false);
        }
        return offDrawable;
    }

    @Override
    public void setChecked(boolean checked)
    {
        if (checked)
        {
            setBackgroundDrawable(getOnDrawable());
        } else
        {
            setBackgroundDrawable(getOffDrawable());
        }
        super.setChecked(checked);
    }
    
    @SuppressLint({ "NewApi", "NewApi" })
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // The base measurement runs first so that getMeasuredWidth and getMeasuredHeight below
        // hold the size the parent allows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

         // Both sides start from the on-image's minimum height. Example: a 40-pixel-high image
         // with a measured size of 100x30 ends as 40x30.
         int width = getOnDrawable().getMinimumHeight();
         int height = getOnDrawable().getMinimumHeight();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            // getMaxHeight and getMaxWidth need API 16 (Jelly Bean), hence the version check;
            // older devices skip this cap.
            if (height > getMaxHeight()) height = getMaxHeight();
            if (width > getMaxWidth()) width = getMaxWidth();
        }
        if (width > getMeasuredWidth()) width = getMeasuredWidth();
        if (height > getMeasuredHeight()) height = getMeasuredHeight();

        setMeasuredDimension(width, height);
    }
}
