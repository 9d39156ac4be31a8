package com.brivivik.whs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;

/**
 * Item view with two panes: a progress pane, and a completion pane whose message depends on
 * whether providers loaded. After setState exactly one pane is visible.
 */
public class ProviderFirstView extends LinearLayout
{
    private static final String TAG = ProviderFirstView.class.getSimpleName();
    private ViewGroup _providerProgressLayout;
    private ViewGroup _providerCompleteLayout;
    private TextView _swipeLabel;

    /**
     * Simple constructor to use when creating a view from code.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public ProviderFirstView(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            The default style to apply to this view. If 0, no style will
     *            be applied (beyond what is included in the theme). This may
     *            either be an attribute resource, whose value will be retrieved
     *            from the current theme, or an explicit style resource.
     */
    public ProviderFirstView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * 
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public ProviderFirstView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates with attachToRoot true, so v is this view and both panes are its descendants.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.provider_first_item, this, true);

        // The layout must use LinearLayout for both pane ids, otherwise these casts throw
        // ClassCastException.
        _providerProgressLayout = (LinearLayout) v
                .findViewById(R.id.ll_provider_progress);
        // The progress pane starts hidden. The completion pane keeps the layout's visibility until
        // setState is called.
        _providerProgressLayout.setVisibility(View.GONE);

        _providerCompleteLayout = (LinearLayout) v
                .findViewById(R.id.ll_provider_complete);
        _swipeLabel = (TextView) v.findViewById(R.id.text_swipe);
    }

    // Set state
    public void setState(boolean inProgress, boolean loadSuccess)
    {
        if (inProgress)
        {
            setInProgress();
        } else
        {
            setLoaded(loadSuccess);
        }
    }

    private void setInProgress()
    {
        Log.d(TAG, "setInProgress");
        // These null checks cover ids the inflated layout might lack; a missing view is just
        // skipped.
        if (_providerProgressLayout != null)
            _providerProgressLayout.setVisibility(View.VISIBLE);

        if (_providerCompleteLayout != null)
            _providerCompleteLayout.setVisibility(View.GONE);
    }

    /**
     * Hides progress and shows completion, whether the load succeeded or failed.
     */
    private void setLoaded(boolean isSuccess)
    {
        Log.d(TAG, "setLoaded " + isSuccess);
        if (_providerProgressLayout != null)
            _providerProgressLayout.setVisibility(View.GONE);

        if (_providerCompleteLayout != null)
            _providerCompleteLayout.setVisibility(View.VISIBLE);
        
        //swipe text
        if (_swipeLabel != null)
        {
           // Success prompts the user to pick a provider; failure says none were found.
           if (isSuccess)
            {
                _swipeLabel.setText(R.string.select_provider);
            }
            else
            {
                _swipeLabel.setText(R.string.no_providers);
            }
            
        }
    }
}
