/*
 * Shows a web tab icon taken from ImageCache by URL and redraws when the cache reports that the
 * image changed. The view registers as a cache listener on attach and whenever a URL is set, and
 * unregisters on detach; attach and detach skip this in the layout editor.
 */
package com.brivivik.whs.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class BottomBarIconImageView extends ImageView implements IImageChangeListener {
	private static final String TAG = BottomBarIconImageView.class.getSimpleName();

	private String _imageUrl;

	public BottomBarIconImageView(Context context) {
		super(context);
	}

	public BottomBarIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomBarIconImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getImageUrl() {
		return _imageUrl;
	}

	/**
	 * Registers right away, even before attach, and shows whatever bitmap the cache returns now.
	 */
	public void setImageUrl(String imageUrl) {
		this._imageUrl = imageUrl;

		ImageCache.getInstance().addListener(this);

		Bitmap bmp = ImageCache.getInstance().getBitmap(_imageUrl, ImageCache.ImageType.WEB_TAB_ICON);
		setImageBitmap(bmp);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!this.isInEditMode())
			ImageCache.getInstance().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(!this.isInEditMode())
			ImageCache.getInstance().removeListener(this);
	}

	@Override
	public String getImageId() {
		return _imageUrl;
	}

	@Override
	public ImageCache.ImageType getImageType() {
		return ImageCache.ImageType.WEB_TAB_ICON;
	}

	@Override
	public void imageChanged() {
		if(LogManager.isDebug()) {
			Log.d(TAG, "imageChanged: " + _imageUrl);
		}

		Bitmap bmp = ImageCache.getInstance().getBitmap(_imageUrl, ImageCache.ImageType.WEB_TAB_ICON);
		setImageBitmap(bmp);
	}
}
