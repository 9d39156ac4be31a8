/*
 * A toggle button whose background switches between favourite-on and favourite-off images as it is
 * checked. Both images are created lazily from application resources and cached in static fields,
 * and the getters are public so other code can reuse the same instances.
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

public class FavoriteToggle extends ToggleButton {

    private static Drawable onDrawable;
    private static Drawable offDrawable;

    /**
     * Synchronized on the class, so the image is built only once even if the first calls come at
     * the same time; later calls return the cached instance.
     */
    public static synchronized Drawable getOnDrawable() {
        if (onDrawable == null) {
            Resources res = BaseApplication.getAppContext().getResources();
            onDrawable = ColorImageHelper.colorize(
                    res.getDrawable(R.drawable.header_btn_fav_on), true);
        }
        return onDrawable;
    }

    /**
     * Unlike the on image, the off image is colorized with the icon_not_selected resource colour
     * rather than a boolean flag.
     */
    public static synchronized Drawable getOffDrawable() {
        if (offDrawable == null) {
            Resources res = BaseApplication.getAppContext().getResources();
            offDrawable = ColorImageHelper.colorize(
                    res.getDrawable(R.drawable.header_btn_fav_off),
                    BaseApplication.getAppContext().getResources()
                            .getColor(R.color.icon_not_selected));
        }
        return offDrawable;
    }

    public FavoriteToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FavoriteToggle(Context context, AttributeSet attrs) {
        // Supplies the platform toggle-button style attribute as the default style.
        this(context, attrs, android.R.attr.buttonStyleToggle);

    }

    public FavoriteToggle(Context context) {
        this(context, null);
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

}
