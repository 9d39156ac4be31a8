/*
 * Shows a VOD app logo taken from the shared ImageCache singleton, and falls back to a default
 * drawable and an optional placeholder label while no bitmap is available. loadWithId stores the
 * id, registers the view as a cache listener and binds whatever the cache returns at once. Later
 * imageChanged callbacks re-read the cache for the same stored id. Attaching to a window registers
 * the listener and detaching removes it, and the view is always measured square.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.ImageCache.ImageType;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class VODAppImage extends ImageView implements IImageChangeListener {

	private static final String TAG = "MyVOD";

	private TextView _placeHolderTv;

	private String _vodAppId;

	public VODAppImage(Context context) {
		super(context);
	}

	public VODAppImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VODAppImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void imageChanged() {
		if (LogManager.isDebug()) { Log.d(TAG, "imageChanged: " + _vodAppId);}
		bindLogo(ImageCache.getInstance().getBitmap(_vodAppId, ImageType.VODAPP));
	}

	public void loadWithId(String vodAppId) {

		_vodAppId = vodAppId;
		ImageCache.getInstance().addListener(this);

		bindLogo(ImageCache.getInstance().getBitmap(_vodAppId, ImageType.VODAPP));
	}

	public void setPlaceholderView(TextView tv) {		
		_placeHolderTv = tv;
	}


	/**
	 * The placeholder is visible exactly when the bitmap is null, so it and the default drawable
	 * appear together, and both give way once the cache delivers a logo.
	 */
	private void bindLogo(Bitmap bitmap) {
		if (_placeHolderTv != null) {
			_placeHolderTv.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);	
		}
		if (bitmap != null){
			setImageBitmap(bitmap);
		}else {
			setImageResource(R.drawable.app_catalog_default_app);

		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// isInEditMode is true in layout preview tools, where the cache is not touched.
		if (!isInEditMode()) {
			ImageCache.getInstance().addListener(this);
		}
	}

	@Override
	 protected void onDetachedFromWindow() {
		 super.onDetachedFromWindow();
			if (!isInEditMode()) {
				ImageCache.getInstance().removeListener(this);
			}	
	 }
	
	@Override 
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) { 
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
            // Height is set to the measured width, e.g. a 120 px wide slot yields a 120 x 120 view
            // whatever the height spec asked for.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth()); 
    } 

	@Override
	public String getImageId() {
		return _vodAppId;
	}

	@Override
	public ImageType getImageType() {
		return ImageType.VODAPP;
	}
}
