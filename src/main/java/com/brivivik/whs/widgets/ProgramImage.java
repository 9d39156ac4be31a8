package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

/**
 * Image view that shows a program poster from ImageCache. It also toggles an optional name label:
 * hidden while a poster is shown, visible while none is available.
 */
public class ProgramImage extends ImageView implements IImageChangeListener
{

    private final static String TAG = ProgramImage.class.getSimpleName();

    private String _programId;
    private TextView _programName;

    public ProgramImage(Context context)
    {
        super(context);
    }

    public ProgramImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ProgramImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Looks up the poster at once. A null result shows the label until imageChanged finds the
     * bitmap.
     */
    public void setProgramId(String id)
    {
        this._programId = id;

        // Add ourselves as a listener to the image cache so that we can
        // update the ui when our poster becomes available
        ImageCache.getInstance().addListener(this);

        // Update UI
        bindPoster(ImageCache.getInstance().getBitmap(this._programId,
                ImageCache.ImageType.PROGRAM));
    }

    // IImageChangeListener Methods
    @Override
    public void imageChanged()
    {
        // Every cache change re-queries this id. A poster that is still missing leaves the label
        // visible.
        if (LogManager.isDebug()) Log.d(TAG, "imageChanged: " + _programId);
        // Update UI
        this.bindPoster(ImageCache.getInstance().getBitmap(this._programId,
                ImageCache.ImageType.PROGRAM));
    }

    /**
     * A null poster leaves any previous bitmap in place; only the label visibility changes.
     */
    private void bindPoster(Bitmap poster)
    {
        if (poster != null)
        {
            setImageBitmap(poster);
            if (this._programName != null)
            {
                _programName.setVisibility(View.INVISIBLE);
            }
        } else
        {
            if (this._programName != null)
            {
                _programName.setVisibility(View.VISIBLE);
            }
        }
    }

    // Lifecycle
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Add ourselves as a listener to the image cache so that we can
        // refresh our ui when our poster becomes available
        if (!isInEditMode())
        {
            ImageCache.getInstance().addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (!isInEditMode())
        {
            // Remove ourselves from the cache so that nobody calls us
            // when we've been detached
            ImageCache.getInstance().removeListener(this);
        }
    }

    public TextView get_programName()
    {
        return _programName;
    }

    /**
     * The label must be set before a poster is bound, or that bind cannot update its visibility.
     */
    public void setProgramName(TextView _programName)
    {
        this._programName = _programName;
    }

    /**
     * The cache uses the id and the PROGRAM type to match this listener to an image.
     */
    @Override
    public String getImageId()
    {
        return this._programId;
    }

    @Override
    public ImageCache.ImageType getImageType()
    {
        return ImageCache.ImageType.PROGRAM;
    }

}
