/*
 * Builds a loading spinner from the loading_spinner layout. It shows an optional caption read from
 * the custom text attribute, and an image tinted with the brand color that starts rotating as soon
 * as the view is constructed.
 */
package com.brivivik.whs.views.loadingspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class LoadingSpinner extends RelativeLayout {

    TextView spinnerTxt;
    ImageView spinnerImg;

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super (context, attrs);
        inflate (context, R.layout.loading_spinner, this);

        // Stays null when the attribute is absent, so the caption TextView ends up with no text.
        String spinnerTxtParam = null; // no text for default
        TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.LoadingSpinner,
                        0, 0
        );
        try {
            spinnerTxtParam = a.getString(R.styleable.LoadingSpinner_text);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            a.recycle();
        }

        spinnerTxt = (TextView) findViewById(R.id.spinnerText);
        spinnerTxt.setText(spinnerTxtParam);

        spinnerImg = (ImageView) findViewById(R.id.spinnerImage);
        int color = BaseApplication.getBrandColor();
        Drawable drawable = spinnerImg.getDrawable();
        // MULTIPLY scales each pixel of the image by the brand color, so white areas take on that
        // color.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // The rotation starts in the constructor, so the caller never has to start it.
        spinnerImg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely));
    }
}
