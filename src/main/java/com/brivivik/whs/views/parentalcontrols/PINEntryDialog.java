package com.brivivik.whs.views.parentalcontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

/**
 * Non-cancelable PIN prompt. ParentalControls is told the dialog is gone on a valid PIN, on
 * lockout, on cancel and again on destroy.
 */
public class PINEntryDialog extends DialogFragment
{
	/**
	 * Static, so every instance shares it; the last value set by a constructor or by createDialog
	 * applies to all.
	 */
	private static int	_dialogTextResourceId	= R.string.parental_controls_enter_pin_suspend;

	/**
	 * 
	 * creates a new instance of the PINEntryDialog.
	 * 
	 * @return instance of {@link PINEntryDialog}
	 */
	public static PINEntryDialog newInstance()
	{
		PINEntryDialog dialog = new PINEntryDialog(R.string.parental_controls_enter_pin_suspend);
		return dialog;
	}

	/**
	 * 
	 * creates a new instance of the PINEntryDialog.
	 * 
	 * @param dialogTextResourceId res ID of the string to display in the dialog
	 * @return instance of {@link PINEntryDialog}
	 */
	public static PINEntryDialog newInstance(int dialogTextResourceId)
	{
		PINEntryDialog dialog = new PINEntryDialog(dialogTextResourceId);
		return dialog;
	}

	public PINEntryDialog()
	{
	}

	public PINEntryDialog(int dialogTextResourceId)
	{
		_dialogTextResourceId = dialogTextResourceId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);   
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Back and outside touches do not close the dialog; it closes only through OK, Cancel or a
		// lockout.
		setCancelable(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Just in case, notify ParentalControls we are dead.
		ParentalControls.getInstance().setDialogDismissed();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The dialog comes from createDialog, which also overwrites the shared text id.
		return createDialog(getActivity(), _dialogTextResourceId);
	}

	/**
	 * Method to build an alert dialog for PIN request purposes.
	 * @param act - creator
	 * @param dialogTextResourceId - message to display in the alert dialog.
	 * @return - {@link AlertDialog} instance.
	 */
	public static AlertDialog createDialog(final Activity act, int dialogTextResourceId)
	{
		// If the dialog message changed, update our reference.
		_dialogTextResourceId = dialogTextResourceId;
		
		final LayoutInflater inflater = act.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.pc_pin_entry_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setView(dialogLayout);
		builder.setCancelable(false);
		final AlertDialog dlg = builder.create();

		TextView requestPin = (TextView)dialogLayout.findViewById(R.id.request_pin);
		requestPin.setText(_dialogTextResourceId);
		final EditText pinEdit = (EditText)dialogLayout.findViewById(R.id.edit_pin);
		final ImageButton clearBtn = (ImageButton)dialogLayout.findViewById(R.id.clear_input_btn);
		final Button okBtn = (Button)dialogLayout.findViewById(R.id.btn_ok);

		okBtn.setBackgroundColor(BaseApplication.getBrandColor());
		okBtn.setText(R.string.alert_ok);

		//Toggle the visibility of the clear button, also the enabled state logically, based on whether anything exists in the editable.
		clearBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				pinEdit.setText("");
			}
		});
		pinEdit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Clear is shown only while there is text. OK is enabled only once the length
					// reaches the minimum PIN length preference, default 4, e.g. 3 digits keeps OK
					// disabled.
					clearBtn.setVisibility(0 < s.length() ? View.VISIBLE : View.GONE);
					okBtn.setEnabled(s.length() >= MoxiSharedPreferences.getInstance().getInt("parental_controls_min_pin_length", 4));
				}
			});

		//Enable the completed state of the dialog, same as pressing ok, for ease of UX.
		pinEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{  
	        @Override  
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {  
	            // Enter or the IME Done action submits like OK. Returning false lets the editor's
	            // default handling still run.
	            if ((null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
	            {
	            	okBtn.performClick();
 	            }  
	            
	            return false;  
	        }  
	      });  
		
		//Make editTextFocus and just show the keyboard without needing click for focus.
		pinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
				    // Forced, so the keyboard appears when focus arrives without a touch.
				    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
		
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// PIN entry completed, validate it and dismiss upon success.
				String pin = pinEdit.getText().toString();
				// Empty input shows the incomplete alert and keeps the dialog open.
				if ((null == pin) || (0 == pin.length()))
				{
					// Display an alert
					MoxiSharedPreferences.displayAlert("alert_parental_controls_pin_incomplete", null);
				}
				else if (ParentalControls.getInstance().validatePIN(pin) == false)
				{
					// A wrong PIN keeps the dialog open for another try unless lockout is in
					// effect. In that case the dialog closes and ParentalControls is notified.
					boolean doHideKeyboard = false;
					
					// check for lockout here
					if (ParentalControls.getInstance().entryLockoutInEffect() == true)
					{
						// Display the lockout alert.
						MoxiSharedPreferences.displayAlert("alert_parental_controls_locked_out", null);
						ParentalControls.getInstance().setDialogDismissed();
						doHideKeyboard = true;
					}
					else
					{
						// Normal invalid PIN response
						MoxiSharedPreferences.displayAlert("alert_parental_controls_invalid_pin", null);
					}
		
					if (doHideKeyboard)
					{
						InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 200);
						dlg.dismiss();
					}
				}
				else
				{
					// We have a valid PIN. Inform ParentalControls of this and dismiss this new window.
					ParentalControls.getInstance().setDialogDismissed();
					// Hide the keyboard using the field's window token before the dialog and its
					// window go away.
					InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 200);
					dlg.dismiss();
				}
			}
		});

		Button cancelBtn = (Button)dialogLayout.findViewById(R.id.btn_cancel);
		cancelBtn.setText(R.string.alert_cancel);
		
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Cancel closes the dialog, notifies ParentalControls and hides the keyboard after
				// a 200 ms delay.
				dlg.dismiss();
				ParentalControls.getInstance().setDialogDismissed();
				MoxiSharedPreferences.hideKeyboardWithDelay(act, 200L);
			}
		});
		
		return dlg;
	}
}
