/*
 * Image button that carries a name, an identity string and one of four button kinds, all read from
 * its layout attributes. The two constructors that take attributes call init, which reads the
 * RemoteButton styleable once and stores the values returned by the three getters; nothing changes
 * them afterwards.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.brivivik.whs.R;

/**
 * 
 * The <code>RemoteButton</code>
 *
 */
public class RemoteButton extends ImageButton
{
    /** Button type */
    public enum RemoteButtonType
    {
        /**
         * Kind used when none of the goto, mws or hold flags is set to true.
         */
        NONE,
        GOTO,
        MWS,
        HOLD
    }
    
    private String _identity;

    private String _buttonName;
    
    private RemoteButtonType _type;
    
    
    /**
     * This constructor reads no attributes, so name, identity and type all stay null.
     */
    public RemoteButton(Context context)
    {
        super(context);
    }
    
    public RemoteButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public RemoteButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * getButtonName
     * @return the button's name
     */
    public String getButtonName()
    {
        return _buttonName;
    }

    /**
     * Get the identity 
     * @return the identity
     */
    public String getIdentity()
    {
        return _identity;
    }

    /**
     * Get the button type
     * @return the button type
     */
    public RemoteButtonType getRemoteButtonType()
    {
        return _type;
    }
    
    /**
     * Initialize the button
     * @param attrs
     */
    private void init(AttributeSet attrs)
    {
        // In the layout editor nothing is read, so the fields stay null there as well.
        if(!isInEditMode())
        {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RemoteButton);
            _identity = typedArray.getString(R.styleable.RemoteButton_identity);
            _buttonName = typedArray.getString(R.styleable.RemoteButton_buttonName);
            // Types
            if(typedArray.getBoolean(R.styleable.RemoteButton_gotobutton, false))
            {
                // The flags are tested in a fixed order, so goto wins over mws and mws over hold;
                // for example, mws and hold both true gives MWS.
                _type = RemoteButtonType.GOTO;
            }
            else if(typedArray.getBoolean(R.styleable.RemoteButton_mwsbutton, false))
            {
                _type = RemoteButtonType.MWS;
            }
            else if(typedArray.getBoolean(R.styleable.RemoteButton_holdbutton, false))
            {
                _type = RemoteButtonType.HOLD;
            }
            else
            {
                _type = RemoteButtonType.NONE;
            }
            // The values have already been copied into fields, so the typed array can be recycled.
            typedArray.recycle();
        }
    }
}
