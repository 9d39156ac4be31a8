/*
 * A ToggleButton whose background switches between an "on" and an "off" drawable as its checked
 * state changes. Both drawables are built lazily from app resources through ColorImageHelper and
 * kept in static fields, so every instance shares the same two Drawable objects after first use.
 * The getters are synchronized, so concurrent first calls build each drawable only once.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

public class VisibleToggle extends ToggleButton {

    /**
     * Null until first requested; the built drawable is returned on every later call.
     */
    private static Drawable onDrawable;
    private static Drawable offDrawable;


    public synchronized static Drawable getOnDrawable() {

        if (onDrawable == null) {

            Resources resources = BaseApplication.getAppContext().getResources();
            Drawable src = resources.getDrawable(R.drawable.grid_btn_visible_on);

            onDrawable = ColorImageHelper.colorize(src, true);
        }

        return onDrawable;
    }


    public synchronized static Drawable getOffDrawable() {

        if (offDrawable == null) {

            Resources resources = BaseApplication.getAppContext().getResources();
            Drawable src = resources.getDrawable(R.drawable.grid_btn_visible_off);

            offDrawable = ColorImageHelper.colorize(src, BaseApplication.getAppContext().getResources().
                                                         getColor(R.color.icon_not_selected));
        }

        return offDrawable;
    }


    public VisibleToggle ( final Context context, final AttributeSet attrs ) {
        // Uses the platform toggle-button style as the default; the one-argument constructor
        // chains here with null attributes.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }


    public VisibleToggle( final Context context ) {
        this(context, null);
    }


    public VisibleToggle(final Context context, final AttributeSet attrs, final int defStyle ) {
        super(context, attrs, defStyle);
    }


    @Override
	public void setChecked ( final boolean checked ) {

        if (checked) {
            // The background is picked from the requested state before the base class records that
            // state.
            setBackgroundDrawable(getOnDrawable());
        }
        else {
            setBackgroundDrawable(getOffDrawable());
        }

        super.setChecked(checked);
    }
}
