/*
 * Edits a nickname in a text dialog and reports a change only when the confirmed text differs from
 * a caller-supplied initial value. It does not use the base class's own change handling or saving
 * when the dialog closes. When shown, the edit field gets a gray background, its cursor moves to
 * the end, and the keyboard's Done action runs the same path as the positive button. The initial
 * value survives configuration changes through a custom SavedState. An optional background
 * resource is applied to the row on bind.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.views.utils.settings.HelperMoxiPreferences;

public class NicknamePreference extends EditTextPreference
{
    /**
     * Baseline for change detection, set by setInitialValue and restored from saved state.
     */
    private String _initialValue;
    private int _bgResource = 0;
    
	public NicknamePreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public NicknamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NicknamePreference(Context context) {
		super(context);
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
    	 String newValue = getEditText().getText().toString();
    	 
    	 // Null is treated as empty, so an empty entry with no initial value counts as unchanged.
    	 if (_initialValue == null) {
    		 _initialValue = "";
    	 }
    	 
    	 // Example: initial "abc", entry "abc" gives no call; entry "abcd" calls the listener with
    	 // "abcd", and its return value is ignored.
    	 if (!newValue.contentEquals(_initialValue)) {
    		 if (getOnPreferenceChangeListener() != null) {
    			 getOnPreferenceChangeListener().onPreferenceChange(this, newValue);
	    	 }
    	 }
      }
      
      // Still passed to the base class so it records which button was pressed.
      super.onClick(dialog, which);
    }
    
    /**
     * Passing false also skips the base class's own saving of the text, so storing the value is
     * left to the change listener.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
      // onClick has already reported a changed text, so the base class must not call the change
      // listener again on close.
      super.onDialogClosed(false);
    }
    
	@Override 
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		final EditText textBox = getEditText();
		textBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); //Removes default full screen keyboard
		Drawable dwbg = textBox.getBackground(); 
	    // The field's existing background drawable is tinted light gray through a color filter and
	    // set back.
	    ColorImageHelper.colorizeWithFilter(dwbg, BaseApplication.getAppContext().getResources().getColor(R.color.color_light_gray_3));
	    textBox.setBackgroundDrawable(dwbg);
	    
	    // Posted so it runs after the current message, once the dialog has shown its text, putting
	    // the cursor after the last character.
	    Handler delayedRun = new Handler();
	    delayedRun.post(new Runnable() {
	        
	        public void run() {
	            textBox.setSelection(textBox.getText().length());
	        }
	    });
	    
		textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        
				boolean handled = false;
			                if (actionId == EditorInfo.IME_ACTION_DONE) {
			                	// Same compare-and-notify path as the positive button; the dialog
			                	// is then dismissed by hand, since the IME action does not close
			                	// it.
			                	NicknamePreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
			                	NicknamePreference.this.getDialog().dismiss();
			                    handled = true;
			                }
			                return handled;
			            }
			        });
	}
	
	public void setInitialValue(String value) {
		// new String throws on null, so callers must pass a non-null value; the edit text is
		// filled at the same time.
		_initialValue = new String(value);
		getEditText().setText(value);
	}
	
    public void onRestoreInstanceState(Parcelable state) {
        // Only a state object of exactly this SavedState class is unpacked; anything else goes to
        // the base class unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
     
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        _initialValue = myState._initialValue;
    }
    
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState._initialValue = _initialValue;
        return myState;
    }
    
    public void setBackgoundResourse(int idResource) {
    	_bgResource = idResource;
    }
    
    @Override
	protected void onBindView(View view) {
		super.onBindView(view);
		if(_bgResource != 0) {
			view.setBackgroundResource(_bgResource);
			HelperMoxiPreferences.updateCustomLayoutWithCorrectBrandColor(view);
		}
	}
    
    private static class SavedState extends BaseSavedState {
        
    	/**
    	 * Written after the parent state and read back in the same order by the Parcel
    	 * constructor.
    	 */
    	String _initialValue;
        
        public SavedState(Parcel source) {
        	
            super(source);
            _initialValue = source.readString();
        }

        public SavedState(Parcelable superState) {
        	
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        	
            super.writeToParcel(dest, flags);
            dest.writeString(_initialValue);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }
}
