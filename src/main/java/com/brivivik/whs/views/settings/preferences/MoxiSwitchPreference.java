/*
 * Extends the platform switch preference with three additions: it recolors the switch thumb,
 * applies an optional row background taken from XML attributes, and relays value changes to its
 * own listener interface. On each bind it first detaches the checked-change listener from a Switch
 * found in the row's view tree. It then lets the base class bind, sets the switch on if the
 * persisted value is true, and installs a change listener that forwards to the registered
 * callback.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorizeBrandColorHelper;

public class MoxiSwitchPreference extends SwitchPreference {

    private OnSwitchPreferenceChangeListener _listener;
    /**
     * Resource id of the row background; 0 means the attribute was absent, and onBindView then
     * leaves the background alone.
     */
    private int _drawableBackground = 0;
    
    public MoxiSwitchPreference(Context context) 
    {
    	super(context);
    }

    public MoxiSwitchPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.MoxiSwitchPreference);
        // getResourceId returns the fallback 0 when the attribute is not set in XML.
        _drawableBackground =
                typedArray.getResourceId(
                        R.styleable.MoxiSwitchPreference_backgroundMoxiSwitchPreference, 0);
        typedArray.recycle();
    }

    public MoxiSwitchPreference(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    

    @Override
    protected void onBindView(View view) {
    	
    	ViewGroup viewGroup = (ViewGroup)view;
    	// Done before super.onBindView, so that setting the checked state during binding cannot
    	// fire a listener still attached from an earlier bind of this view.
    	clearListenerInViewGroup(viewGroup);
        super.onBindView(view);
        
        Switch mySwitch = (Switch)view.findViewById(R.id.toggle_togglebutton);
        if (mySwitch != null) {
        	ColorizeBrandColorHelper.setSwitchThumbDrawable(mySwitch);
        	
		    // Defaults to false when nothing is stored; only a true value touches the switch here,
		    // a false one leaves whatever the base bind set.
		    Boolean initVal = getPersistedBoolean(false);
        	if (initVal) {
        		mySwitch.setChecked(true);
        	} 
        	
        	// Replaced on every bind. It always returns true, so the base class accepts and stores
        	// the new value whatever the callback returns.
        	setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					
					if (_listener != null) {
						_listener.onSwitchPreferenceChange(pref, newValue);
					}
					return true;
				}
        	});
        }
        
        if (_drawableBackground != 0) {
        	view.setBackgroundResource(_drawableBackground);
        }
    }
    
    public void setOnSwitchPreferenceChangeListener(OnSwitchPreferenceChangeListener listener) 
    {
    	_listener = listener;
    }
    
    public interface OnSwitchPreferenceChangeListener {
    	
        boolean onSwitchPreferenceChange(Preference pref, Object newValue);
    }
    
    /**
     * Depth-first search; the return ends only the current group's loop, so an outer call goes on
     * scanning its later children.
     */
    private void clearListenerInViewGroup(ViewGroup viewGroup) {
    	
    	if (viewGroup == null) {
    		return;
    	}
    	
        int count = viewGroup.getChildCount();
        
        for (int n = 0; n < count; n++) {
        	
            View childView  = viewGroup.getChildAt(n);
            
            if (childView instanceof Switch) {
            	((Switch)childView).setOnCheckedChangeListener(null);
            	return;
            } else if (childView instanceof ViewGroup) {
            	ViewGroup childGroup = (ViewGroup)childView;
            	clearListenerInViewGroup(childGroup);
            }
        }
    }
}
