/*
 * Tints drawables and images with the app's brand color or with a given color. getResourceColor
 * returns the brand color for true and a mask color from resources for false. The colorize
 * overloads find a base layer and put a SRC_ATOP filter on it. For a LayerDrawable that layer is
 * layer 0; for a StateListDrawable it is layer 0 of its current state. colorizeWithFilter filters
 * the whole drawable instead, and colorizeStateDrawable draws a tinted copy into a new bitmap.
 * colorizeFastScrollThumb uses reflection on AbsListView's fast scroller to replace its thumb with
 * a brand-tinted one.
 */
package com.brivivik.whs.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

import java.lang.reflect.Field;

public class ColorImageHelper {

	public static int getResourceColor(boolean value) {
		Resources res = BaseApplication.getAppContext().getResources();
		return value ? BaseApplication.getBrandColor() : res.getColor(R.color.unselected_image_mask_color);
	}

	public static Drawable colorize(Drawable drawable, boolean value) {
		int color = getResourceColor(value);
		return colorize(drawable, color);
	}

	/*
	 * Applies the color as a mask on the base image rather than on the states
	 * of the StateDrawable's children.
	 */
	public static Drawable colorize(Drawable drawable, int color) {
		// Only the base layer is tinted, so the other layers keep their own colors; the caller
		// gets back the outer drawable it passed in, not the layer.
		Drawable aux = getBaseLayer(drawable);
		// mutate gives this drawable its own state, so the filter does not carry over to other
		// drawables loaded from the same resource.
		aux.mutate();
		// SRC_ATOP keeps the layer's alpha and paints the color over its opaque pixels, so
		// transparent areas stay transparent.
		aux.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	public static void colorizeWithFilter(Drawable drawable, boolean value) {
		if (value) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
					ColorImageHelper.getResourceColor(true), PorterDuff.Mode.SRC_ATOP);
			drawable.setColorFilter(colorFilter);
		} else {
			// A null filter removes any earlier tint, which restores the original colors for the
			// unselected case.
			drawable.setColorFilter(null);
		}
	}

	public static void colorizeWithFilter(Drawable drawable, int color) {
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		drawable.setColorFilter(colorFilter);
	}

	public static Drawable colorizeStateDrawable(Context context, int resourceId, int color) {
		Bitmap image =  BitmapFactory.decodeResource(context.getResources(), resourceId);
		// The tinted copy goes into a new ARGB_8888 bitmap of the same size, and the decoded
		// source bitmap is not changed.
		Bitmap resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(resultBitmap);
		Paint paint = new Paint();
		// LightingColorFilter multiplies each channel by 0xFF, which leaves it unchanged, then
		// adds the channel of color and clamps at 0xFF. For example, adding 0x400000 raises red by
		// 0x40, so the image is lightened toward the color rather than replaced by it.
		ColorFilter filter = new LightingColorFilter(0xFFFFFF, color);
		//this is the color to apply on the image
		paint.setColorFilter(filter);
		c.drawBitmap(image, 0, 0, paint);
		return new BitmapDrawable(context.getResources(), resultBitmap);
	}


	/**
	 * Gets the flat colored drawable, if it is a LayerDrawable or a StateListDrawable
	 */
	private static Drawable getBaseLayer(Drawable drawable) {
		Drawable aux;
		// For a state list only the state shown now is used, and it must be a LayerDrawable, or
		// the cast throws ClassCastException.
		if (drawable instanceof StateListDrawable) {
			StateListDrawable temp = (StateListDrawable) drawable;
			LayerDrawable cd = (LayerDrawable) temp.getCurrent();
			aux = cd.getDrawable(0);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable temp = (LayerDrawable) drawable;
			aux = temp.getDrawable(0);
		} else {
			aux = drawable;
		}
		return aux;
	}
	
	/**
	 * Clorizes an image with an specified color
	 * @param dwb id of the drawable to colorize
	 * @param color id of the color 
	 * @return Drawable colorized
	 */
	public static Drawable getColorizedDrawable(int dwb, int color) {
		// Both arguments are resource ids: dwb is loaded as a drawable and color is resolved to a
		// color int before tinting.
		Drawable aux = colorize(BaseApplication.getAppContext().getResources().getDrawable(dwb), BaseApplication.getAppContext().getResources().getColor(color));
		return aux;
	}

	/**
	 * Colorize the scroll fast thumb on listView
	 */
	public static void colorizeFastScrollThumb(ListView listView) {
		// A missing field, a failed cast or a reflection error is caught and printed, and the list
		// keeps its current thumb.
		try {
			String fastScrollerField = "mFastScroller";
			// Android 5.0+
			if (Build.VERSION.SDK_INT >= 21) {
				fastScrollerField = "mFastScroll";
			}
			Field fastScrollerVar = AbsListView.class.getDeclaredField(fastScrollerField);
			fastScrollerVar.setAccessible(true);
			Object mFastScroller = fastScrollerVar.get(listView);
			
			String mThumbDrawableField = "mThumbDrawable";
			// KitKat+
			if (Build.VERSION.SDK_INT >= 19) {
				mThumbDrawableField = "mThumbImage";
			}
			
			// The thumb field is looked up on the declared type of the fast-scroller field; from
			// API 19 it holds an ImageView, and below that a Drawable.
			Field thumbDrawableVar = fastScrollerVar.getType().getDeclaredField(mThumbDrawableField);
			thumbDrawableVar.setAccessible(true);
			
			// KitKat+
			if (Build.VERSION.SDK_INT >= 19) {
				ImageView thumbDrawable = (ImageView) thumbDrawableVar.get(mFastScroller);
				thumbDrawable.setImageDrawable(ColorImageHelper.colorize(listView.getResources().getDrawable(R.drawable.fastscroll_thumb), true));
				// The ImageView is changed in place by setImageDrawable, then written back into
				// the same field.
				thumbDrawableVar.set(mFastScroller, thumbDrawable);
			} else {
				// On older levels the current thumb is read but not used; a newly tinted drawable
				// is written into the field in its place.
				Drawable thumbDrawable = (Drawable) thumbDrawableVar.get(mFastScroller);
				thumbDrawable = ColorImageHelper.colorize(listView.getResources().getDrawable(R.drawable.fastscroll_thumb), true);
				thumbDrawableVar.set(mFastScroller, thumbDrawable);
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
