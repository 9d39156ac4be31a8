/*
 * Shows an image for a given id and ImageType from the ImageCache singleton, and refreshes it when
 * the cache reports a change. The one-argument setImageId fixes the type to VOD and relies on
 * window attachment for listener registration, while the two-argument form registers the listener
 * itself. Both bind the cached bitmap right away, and imageChanged repeats the lookup with the
 * stored id and type. The listener is added on attach and removed on detach.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.ImageCache.ImageType;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

public class VODImage extends ImageView implements IImageChangeListener {

    private final static String TAG = VODImage.class.getSimpleName();


    private String _imageId;
    /**
     * Stays null until a setImageId call, so a change callback before then looks up with a null
     * type.
     */
    private ImageType imageType;
    public VODImage(Context context) {
        super(context);
    }

    public VODImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VODImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getImageId() {
        return _imageId;
    }
    
    public void setImageId(String imageId) {
		this._imageId = imageId;
        imageType = ImageType.VOD;
		bindLogo(ImageCache.getInstance().getBitmap(_imageId, imageType));
    }
    
	public void setImageId(String imageId, ImageType type) {
		this._imageId = imageId;

    	ImageCache.getInstance().addListener(this);
        imageType = type;
		bindLogo(ImageCache.getInstance().getBitmap(_imageId, imageType));

	}
	
	@Override
	public void imageChanged() {
		if (LogManager.isDebug()) { Log.d(TAG, "imageChanged: " + _imageId);}
		bindLogo(ImageCache.getInstance().getBitmap(_imageId, imageType));
	}
	
	/**
	 * A null bitmap leaves the current image and background as they are; a loaded bitmap replaces
	 * the image and clears the background to transparent (color 0).
	 */
	private void bindLogo(Bitmap bitmap) {

		if (bitmap != null){
			setImageBitmap(bitmap);
            setBackgroundColor(0);
        }
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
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
    public ImageType getImageType() {
        return imageType;
    }
}
