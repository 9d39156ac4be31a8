/*
 * Checkbox preference that recolors its title on every bind and can swap the row background for a
 * drawable given in XML. The title uses the app's brand color when the flag passed to
 * setTitle(title, useBrand) is true, and white otherwise.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class MoxiCheckBoxPreference extends CheckBoxPreference {

    private Boolean _useBrandColorInTitle = false;
    private int _drawableBgFocused = 0;

    public MoxiCheckBoxPreference(Context context) {
        super(context);
    }

    public MoxiCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.MoxiCheckBoxPreference);
        // 0 means the attribute was absent, and onBindView then keeps the default background. Only
        // the XML constructor reads this attribute.
        _drawableBgFocused = typedArray.getResourceId(
                R.styleable.MoxiCheckBoxPreference_backgroundMoxiCheckBoxPreference,
                0);
        typedArray.recycle();
    }

    public MoxiCheckBoxPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if (_useBrandColorInTitle)
            titleView.setTextColor(BaseApplication.getBrandColor());
        else
            titleView.setTextColor(getContext().getResources().getColor(
                    R.color.white));
        if (_drawableBgFocused != 0)
            view.setBackgroundResource(_drawableBgFocused);
    }

    public void setTitle(CharSequence title, Boolean useBrand) {
        // The flag is stored before the title changes, so the next bind already uses the chosen
        // color.
        _useBrandColorInTitle = useBrand;
        super.setTitle(title);
    }
}
