/*
 * Image view that shows the cached station logo for a station id, and a bundled default image
 * while no logo is cached. setStationId stores the id, registers the view with the shared image
 * cache and binds the current bitmap; imageChanged binds the cached bitmap again when the cache
 * reports a change. Attaching to a window registers the view again and detaching unregisters it,
 * except in the layout editor.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

/**
 * Shows a station logo, or a default logo while none is available.
 */
public class StationImage extends ImageView implements IImageChangeListener
{
    /** The filtering TAG */
    private final static String TAG = StationImage.class.getSimpleName();

    /** The station Id with which to pull the image */
    private String _stationId;

    public StationImage(Context context)
    {
        super(context);
    }

    public StationImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public StationImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public String getImageId()
    {
        // Null until setStationId is called.
        return _stationId;
    }

    public void setStationId(String id)
    {
        _stationId = id;
        ImageCache.getInstance().addListener(this);
        // Binds right away from whatever the cache holds for the new id. A null result shows the
        // default logo until imageChanged brings a bitmap.
        bindLogo(ImageCache.getInstance().getBitmap(_stationId, ImageCache.ImageType.STATION));
    }

    @Override
    public void imageChanged()
    {
        if(LogManager.isDebug())
        	Log.d(TAG, "imageChanged: "+_stationId);

        // The lookup uses the current _stationId, so a view reused for another station shows that
        // station's logo.
        bindLogo(ImageCache.getInstance().getBitmap(_stationId, ImageCache.ImageType.STATION));
    }

    private void bindLogo(Bitmap logo)
    {
        if(logo != null)
        {
            this.setImageBitmap(logo);
        }
        else
        {
            // Resetting to the default also clears a logo left over from a previous station id.
            this.setImageResource(R.drawable.showings_logo_default);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(!isInEditMode())
        {
            ImageCache.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(!isInEditMode())
        {
            // Unregistering on detach means a view removed from the screen no longer receives
            // image change callbacks.
            ImageCache.getInstance().removeListener(this);
        }
    }

    @Override
    public ImageCache.ImageType getImageType()
    {
        return ImageCache.ImageType.STATION;
    }
}
