package com.brivivik.whs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A simple subclass of {@link EditText} that notifies a listener when the
 * Back key is released.
 */
public class SearchText extends EditText
{
    /**
     * Notify the listener of a Back key release and short-circuit it.
     * @see android.widget.EditText#onKeyPreIme(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        boolean bPerform = true;
        // Only the release of Back is intercepted. The Back press itself still goes to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            if(_listener != null)
            {
                // The listener's return value is ignored.
                _listener.onKeyPreIme(keyCode, event);
            }
            // For a Back release the superclass handler is skipped. Returning false leaves the
            // event unconsumed, so the input method still receives it.
            bPerform = false;
        }
        if(bPerform)
        {
            return super.onKeyPreIme(keyCode, event);
        }
        else
        {
            return false;
        }
    }
    
    /** listener that receives callback when keyboard key is pressed */
    private OnKeyPreImeListener _listener;
    /**
     * Listen for the Back button
     * @param listener
     */
    public void addOnKeyPreImeListener(OnKeyPreImeListener listener)
    {
        // Only one listener is held. A second call replaces the first, and null removes it.
        _listener = listener;
    }

    /**
     * Key Listener
     *
     */
    public interface OnKeyPreImeListener
    {
        /**
         * Process the pre-key action
         * @param keyCode
         * @param event
         */
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }
    
    /** 
     * @param context the activity context
     * @param attrs  from layout
     */
    public SearchText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /** 
     * @param context the activity context
     * @param attrs  from layout
     * @param defStyle to set style
     */
    public SearchText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /** 
     * @param context the activity context
     */
    public SearchText(Context context)
    {
        super(context);
    }
}
