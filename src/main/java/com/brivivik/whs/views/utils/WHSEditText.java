/*
 * An EditText whose background gets a light gray color filter while it has focus and goes back to
 * the background it had at construction when focus leaves. The view always registers itself as its
 * own focus listener. Any listener set from outside is stored and called after the background has
 * been swapped. init runs from every constructor, so the original background is captured before
 * any focus change can tint it.
 */
package com.brivivik.whs.views.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

public class WHSEditText extends EditText implements View.OnFocusChangeListener {

    /**
     * Background captured once in init; it is restored when focus is lost and after every
     * setEnabled call.
     */
    private Drawable _oldBg;
    private OnFocusChangeListener _externalListener;

    public WHSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WHSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Puts the original background back on every enable or disable, even while focused, so any
        // focus tint is dropped here.
        if (_oldBg != null)
            setBackgroundDrawable(_oldBg);
    }

    public WHSEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        _oldBg = getBackground();
        setOnFocusChangeListener(this);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        // Always keeps this view as the real listener so onFocusChange runs first. Passing any
        // WHSEditText, including this one from init, leaves the stored external listener
        // unchanged.
        super.setOnFocusChangeListener(this);
        if (!(l instanceof WHSEditText))
            _externalListener = l;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Drawable newBg = v.getBackground();
        if (hasFocus) {
            // Copies the drawable from its constant state and mutates it, so the color filter does
            // not reach other drawables sharing that state, such as the saved original background.
            if (newBg != null && newBg.getConstantState() != null)
                newBg = newBg.getConstantState().newDrawable(getResources()).mutate();
            int additionalHighlightColor = BaseApplication.getAppContext().getResources().getColor(R.color.color_light_gray_3);
            ColorImageHelper.colorizeWithFilter(newBg, additionalHighlightColor);
            setBackgroundDrawable(newBg);
        } else {
            setBackgroundDrawable(_oldBg);
        }

        // The outside listener is told only after the background has been changed.
        if (null != _externalListener) {
            _externalListener.onFocusChange(v, hasFocus);
        }
    }
}
