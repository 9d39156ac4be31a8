/*
 * Preference category header whose title is drawn in the brand color on a transparent background.
 * The row padding comes from four XML margin attributes, and the top padding is halved when the
 * category has no title.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class MoxiPreferenceCategory extends PreferenceCategory {

    private final int TOP_MARGING = 45;
    private final int BOTTOM_MARGING = 0;
    private final int LEFT_MARGING = 20;
    private final int RIGHT_MARGING = 0;
    private int mTopMarging;
    private int mBottomMarging;
    private int mLeftMarging;
    private int mRightMarging;

    /**
     * Only the attribute constructor reads the margins; this constructor and the three-argument
     * one leave all four at 0.
     */
    public MoxiPreferenceCategory(Context context) {
        super(context);
    }

    public MoxiPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MoxiPreferenceCategory);
        // Each margin falls back to its constant when the attribute is absent and is then raised
        // to at least 1 pixel, so the bottom and right defaults of 0 become 1. The constants act
        // as raw pixels: the top defaults to 45 px.
        mTopMarging = Math.max(1, typedArray.getDimensionPixelSize(R.styleable.MoxiPreferenceCategory_topMarging, TOP_MARGING));
        mBottomMarging = Math.max(1, typedArray.getDimensionPixelSize(R.styleable.MoxiPreferenceCategory_bottomMarging, BOTTOM_MARGING));
        mLeftMarging = Math.max(1, typedArray.getDimensionPixelSize(R.styleable.MoxiPreferenceCategory_leftMarging, LEFT_MARGING));
        mRightMarging = Math.max(1, typedArray.getDimensionPixelSize(R.styleable.MoxiPreferenceCategory_rightMarging, RIGHT_MARGING));
        typedArray.recycle();
    }

    public MoxiPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setTextColor(BaseApplication.getBrandColor());
        titleView.setBackgroundResource(R.drawable.transparent_background_preference);
        // Integer division halves the top margin, so a top of 45 gives 22 when there is no title.
        if (getTitle() != null)
            view.setPadding(mLeftMarging, mTopMarging, mRightMarging, mBottomMarging);
        else
            view.setPadding(mLeftMarging, mTopMarging / 2, mRightMarging, mBottomMarging);
    }
}
