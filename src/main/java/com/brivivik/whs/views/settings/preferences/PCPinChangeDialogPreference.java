/*
 * A parental-control dialog creates or changes the PIN. The positive button's click handler is
 * replaced after the dialog is shown, so the dialog stays open while validation fails and closes
 * only through dismissDialog. The checks run in a fixed order and only the first failing one shows
 * an alert. On success the new PIN is stored in MoxiSharedPreferences, the title is refreshed and
 * parental controls are set to suspended. Titles read "create" when there is no PIN and "change"
 * otherwise.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

public class PCPinChangeDialogPreference extends PCDialogPreference implements View.OnClickListener
{		
	EditText _oldPinEdit;
	EditText _newPinEdit;
	EditText _newPinVerifyEdit;
	
	public PCPinChangeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Not persistent: the PIN is written explicitly in onClick, never by the base class.
		setPersistent(false);
		setDialogLayoutResource(R.layout.pc_pin_change_dialog);
		
		updateDialogTitle();
	}
		
	@Override
	protected void onBindDialogView(View view) {
		
		super.onBindDialogView(view);
		
		_oldPinEdit = (EditText)view.findViewById(R.id.edit_old_pin);
		_newPinEdit = (EditText)view.findViewById(R.id.edit_new_pin);
		_newPinVerifyEdit = (EditText)view.findViewById(R.id.edit_new_pin_verify);

		// With no PIN yet there is nothing to verify, so the old PIN field is hidden.
		if (ParentalControls.getInstance().getPIN() == null) {
			
			_oldPinEdit.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		 super.onPrepareDialogBuilder(builder);
		 // No listener here; showDialog attaches one to the button itself so a click does not
		 // close the dialog automatically.
		 builder.setPositiveButton(R.string.pref_pc_label_save_pin, null);
		 doCustomTextView(builder);
	}
	
	private void doCustomTextView(AlertDialog.Builder builder){
		
		TextView titleView = new TextView(getContext());
		// Same create/change choice as updateDialogTitle, shown as a custom colored title view.
		String editPinTitle = getContext().getString(ParentalControls.getInstance().getPIN() != null
    			 ? R.string.pref_pc_label_change_pin : R.string.pref_pc_label_create_pin);
		titleView.setText(editPinTitle);
		titleView.setTextColor(getContext().getResources().getColor(R.color.header_title_color));
		titleView.setPadding(20, 15, 15, 15);
		titleView.setTextSize(20f);
		builder.setCustomTitle(titleView);
	}
	@Override
	protected void showDialog(Bundle bundle) {
		super.showDialog(bundle);
		
		AlertDialog d = (AlertDialog)getDialog();
		
		// Setting the listener on the button directly bypasses the dialog's automatic dismiss, so
		// an invalid entry keeps the dialog open.
		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
		// Cancel also goes through dismissDialog so ParentalControls is told and the keyboard is
		// hidden.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
    		 
			public void onClick(View v) {
				dismissDialog();
    		 }
    	 });	 
	}
	
	public void onClick(View v) {
		
		String oldPin = _oldPinEdit.getText().toString();
		String newPin = _newPinEdit.getText().toString();
		String newPinVerify = _newPinVerifyEdit.getText().toString();
		String currentPin = ParentalControls.getInstance().getPIN();
		
		// Example: current PIN "1234", old "1234", new and verify "12", minimum 4; the first four
		// checks pass and the length check shows its alert.
		if (isNullOrEmpty(oldPin) && !isNullOrEmpty(currentPin)) {
			
			MoxiSharedPreferences.displayAlert("alert_parental_controls_old_pin_empty", null);
	
		} else if (isNullOrEmpty(newPin) || isNullOrEmpty(newPinVerify)) {
			
			MoxiSharedPreferences.displayAlert("alert_parental_controls_new_pins_empty", null);
	
		} else if (!newPin.contentEquals(newPinVerify)) {
			
			MoxiSharedPreferences.displayAlert("alert_parental_controls_new_pins_not_the_same", null);
	
		} else if (!isNullOrEmpty(currentPin) && !oldPin.contentEquals(currentPin)) {
			
			MoxiSharedPreferences.displayAlert("alert_parental_controls_old_pin_invalid", null);
			
			
		} else if (newPin.length() < MoxiSharedPreferences.getInstance().getInt("parental_controls_min_pin_length", 4)) {

			MoxiSharedPreferences.displayAlert("alert_parental_controls_pin_min_length", null);
		} else {
			
			MoxiSharedPreferences.getInstance().putString("%%prefix:account%%parental_controls_pin", newPin);
			// Called after the new PIN is stored so the title switches from "create" to "change".
			updateDialogTitle();//Update title regardless of OK/CANCEL
			ParentalControls.getInstance().setStatus(ParentalControls.EPCStatus.PCSTATUS_SUSPENDED);			
			dismissDialog();
		}
	}
	
	private void updateDialogTitle() {
    	
    	String editPinTitle = getContext().getString(ParentalControls.getInstance().getPIN() != null
    			 ? R.string.pref_pc_label_change_pin : R.string.pref_pc_label_create_pin);
	    
    	setDialogTitle(editPinTitle);
    	setTitle(editPinTitle);
    }
    
    @Override
	protected void onDialogClosed(boolean positiveResult) {
		
    	super.onDialogClosed(positiveResult);
	}
	
	private static boolean isNullOrEmpty(String str) {
		return str==null || str.length()==0;
	}
	
	private void dismissDialog()
	{
		/**
		 * Signal ParentalControls that about to lose the focus
		 */
		AlertDialog d = (AlertDialog)getDialog();
		// Called before the dialog is dismissed and the keyboard hidden.
		ParentalControls.getInstance().setDialogDismissed();
        
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for each field's window token in turn before dismissing.
        imm.hideSoftInputFromWindow(_oldPinEdit.getWindowToken(), 200);
        imm.hideSoftInputFromWindow(_newPinEdit.getWindowToken(), 200);
        imm.hideSoftInputFromWindow(_newPinVerifyEdit.getWindowToken(), 200);
        
		d.dismiss();
	}
}
