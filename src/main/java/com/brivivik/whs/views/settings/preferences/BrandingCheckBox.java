/*
 * A CheckBox that redraws itself on every setChecked call. When checked it shows a checkmark
 * image, tinted in the brand color or in gray. When unchecked it shows a styled box. On phones it
 * also moves to a different left margin. The new drawable and margin are applied before the base
 * class records the checked state.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.ColorImageHelper;

public class BrandingCheckBox extends CheckBox
{

    /**
     * Values passed straight to setMargins as pixels: 35 when checked, 10 when unchecked.
     */
    private final int MARGIN_LEFT_CHECKMARK_CHECKED = 35;
    private final int MARGIN_LEFT_CHECKMARK_UNCHECKED = 10;
    private final String TAG = BrandingCheckBox.class.getSimpleName();

    public BrandingCheckBox(Context context) {
        super(context);

    }

    public BrandingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public BrandingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public void setChecked(boolean checked) {
        Log.d(TAG, "setChecked:" + checked);

        Drawable mDrawable = null;
        mDrawable = getCorrectDrawable(checked);

        // Phones shift the checkbox via its left margin
        if(MoxiDefaults.defaults().isPhone()) {
            updateLayoutParams(checked);
        }

        this.setButtonDrawable(mDrawable);
        super.setChecked(checked);
    }

    /**
     * The enabled state is read when setChecked runs. Changing only the enabled state therefore
     * leaves the tint as it was until the next setChecked call. The unchecked drawable is never
     * tinted.
     */
    private Drawable getCorrectDrawable(Boolean checked) {
        Log.d(TAG, "getCorrectDrawable");
        Drawable aux;
        Drawable mDrawable;
        if (checked) {
            aux = getContext().getResources().getDrawable(R.drawable.ic_checkmark);
            if (this.isEnabled()) {
                mDrawable = ColorImageHelper.colorize(aux, BaseApplication.getBrandColor());
            } else {
                mDrawable = ColorImageHelper.colorize(aux, BaseApplication.getAppContext().getResources().getColor(R.color.gray));
            }
        }
        else 
            mDrawable = getContext().getResources().getDrawable(R.drawable.branding_check_box_style);
        
      return mDrawable;
    }
    
    /**
     * The cast requires the parent to supply margin layout params. Null params, meaning the view
     * is not laid out in a parent yet, skip the update. Only the left margin is set; the top,
     * right and bottom margins are reset to 0. Reassigning the params makes the layout pick up the
     * new margin.
     */
    private void updateLayoutParams(Boolean checked) {
        Log.d(TAG, "updateLayoutParams");
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) BrandingCheckBox.this.getLayoutParams();
        if (layoutParams != null) {
            if (checked) {
                layoutParams.setMargins(MARGIN_LEFT_CHECKMARK_CHECKED, 0, 0, 0);
            } else {
                layoutParams.setMargins(MARGIN_LEFT_CHECKMARK_UNCHECKED, 0, 0, 0);
            }

            Log.d(TAG, "updateLayoutParams-->set params");
            BrandingCheckBox.this.setLayoutParams(layoutParams);
        }
    }
}
