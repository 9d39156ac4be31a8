package com.brivivik.whs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.util.IImageChangeListener;
import com.brivivik.whs.util.logging.LogManager;

/**
 * Shows a provider icon, or the provider name while no icon is available.
 */
public class ProviderView extends LinearLayout implements IImageChangeListener
{
    /** The filtering TAG */
    private final static String TAG = ProviderView.class.getSimpleName();

    /** The provider Id with which to pull the image */
    private String _providerId;

    /** The provider name */
    private String _providerName;

    /** The provider icon image view */
    private ImageView _providerImage;

    /** The provider name text view */
    private TextView _providerText;


    public ProviderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public ProviderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ProviderView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * The layout is inflated with attachToRoot true, so its views become children of this view and
     * the lookups below search them.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.provider_item, this, true);

        _providerImage = (ImageView) v.findViewById(R.id.ProviderImage);
        _providerText = (TextView) v.findViewById(R.id.ProviderName);
    }

    /**
     * Set the provider ID and provider name.
     * @param id the provider ID used to look up the icon
     * @param name the provider name shown while no icon is available
     */
    public void setProviderInfo(String id, String name)
    {
        _providerId = id;
        _providerName = name;

        if(LogManager.isDebug())
        {
            Log.d(TAG, "setProviderId: " + _providerId);
        }

        // In this mode the bundled logo is decoded from resources on every call, and the provider
        // name is hidden.
        if(BaseApplication.isMobileCustom())
        {
            _providerImage.setImageBitmap(BitmapFactory.decodeResource(BaseApplication.getAppContext().getResources(), R.drawable.splash_main_logo));
            _providerImage.setVisibility(VISIBLE);
            _providerText.setVisibility(INVISIBLE);
        }
        else
        {
            // Registering before the cache lookup means a change that lands after the lookup is
            // still delivered through imageChanged.
            addListener();

            // A null bitmap means no icon is cached for this id yet, so bindProvider shows the
            // name instead.
            bindProvider(ImageCache.getInstance().getBitmap(_providerId, ImageCache.ImageType.PROVIDER_ICON));

            // The name is set even when an icon is shown, so it is ready if a later lookup returns
            // null.
            _providerText.setText(name);
        }
    }
    
    /**
     * Image change callback
     * @see com.brivivik.whs.util.IImageChangeListener#imageChanged()
     */
    @Override
    public void imageChanged()
    {
        if(LogManager.isDebug())
            Log.d(TAG, "imageChanged: "+_providerId);

        // The icon is looked up again using the current _providerId, so a view that was given a
        // new id binds the icon for that id.
        bindProvider(ImageCache.getInstance().getBitmap(_providerId, ImageCache.ImageType.PROVIDER_ICON));
    }
    
    /**
     * Show the provider icon, or the name if there is no icon
     * @param provider the provider icon, may be null
     */
    private void bindProvider(Bitmap provider)
    {
    	if(LogManager.isDebug())
            Log.d(TAG, "bindProvider: " + _providerId);
    	
        // INVISIBLE rather than GONE keeps the space of both children, so switching between icon
        // and name does not resize the view.
        if(provider != null)
        {
            _providerText.setVisibility(INVISIBLE);
            _providerImage.setVisibility(VISIBLE);
            _providerImage.setImageBitmap(provider);
        }
        else
        {
            _providerText.setVisibility(VISIBLE);
            _providerImage.setVisibility(INVISIBLE);
        }
    }

    /**
     * When attached to window, register for image changes
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // In edit mode (the layout editor), the view does not register with ImageCache.
        if(!isInEditMode())
        {
            addListener();
        }
    }
    
    /**
     * Register with the image cache for image changes
     */
    private synchronized void addListener()
    {
        ImageCache.getInstance().addListener(this);
    }

    /**
     * Remove listener
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(!isInEditMode())
        {
        	// Unregistering on detach stops the cache from calling back into a view that is off
        	// screen.
        	ImageCache.getInstance().removeListener(this);
        }
    }

    /**
     * @see com.brivivik.whs.util.IImageChangeListener#getImageId()
     */
    @Override
    public String getImageId()
    {
        // This is null until setProviderInfo is called.
        return _providerId;
    }

    /**
     * @see com.brivivik.whs.util.IImageChangeListener#getImageType()
     */
    @Override
    public ImageCache.ImageType getImageType()
    {
        return ImageCache.ImageType.PROVIDER_ICON;
    }
}
