/*
 * Image view that reads an optional colorizeColor attribute from XML. When the color is non-zero,
 * it tints the base layer of its image once at construction through ColorImageHelper.colorize.
 */
package com.brivivik.whs.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivivik.whs.R;

public class ColorizedImageView extends ImageView {
	
	private int mColorizaColor;

	public ColorizedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ColorizedImageView,0, 0);
			try {	
				// The default 0 means no tint. A color whose int value is 0 also reads as 0, so it
				// is skipped as well.
				mColorizaColor = a.getColor(
					R.styleable.ColorizedImageView_colorizeColor, 0);
				colorizeImage();
			} finally {
				// Recycling in finally hands back the TypedArray even if colorizing throws.
				a.recycle();
			}	
		}
	}
	
	private void colorizeImage() {
		if (mColorizaColor != 0) {
			Drawable aux = ColorImageHelper.colorize(this.getDrawable(), mColorizaColor);
			this.setImageDrawable(aux);
		}
	}
}
