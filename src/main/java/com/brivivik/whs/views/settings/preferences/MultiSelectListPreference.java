/*
 * Replaces a list preference's standard choices with a MultiImageListAdapter. Each tap can toggle
 * the tapped row, writes that row's key and boolean from the adapter into MoxiSharedPreferences,
 * and then notifies a registered listener. The adapter is rebuilt every time the dialog builder is
 * prepared, and default entries are read at that moment. showDialog recolors the title text and
 * divider to the header brand color.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.MultiImageListAdapter;

public class MultiSelectListPreference extends ListPreference {

	private IMultiSelectListPreferenceListener _listener = null;
	private MultiImageListAdapter _listAdapter = null;
	private boolean _showOtherButton = false;
	private boolean _isToggleOnSelect = true;
    /**
     * Initial per-row state handed to the adapter; only takes effect if set before the dialog
     * builder is prepared.
     */
    private boolean[] _defaultChannelTypeEntries;
    /**
     * Self reference so the anonymous click handler can pass this preference to the listener.
     */
    private MultiSelectListPreference _instance = this;
    
	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public void setToggleOnSelect(boolean toggle) {
    	_isToggleOnSelect = toggle;
    }
    
    /**
     * Only enables the extra positive button; its label comes from a fixed string resource.
     */
    public void setOtherButtonText(String otherText) {
    	_showOtherButton = true;
    }

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		Dialog d = getDialog();
		
		//set the title bar of the dialog to match brand color
		int id = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
		TextView tv = (TextView) d.findViewById(id);
		if(tv!=null) {
			tv.setTextColor(d.getContext().getResources().getColor(R.color.header_title_color));
		}
		
		id = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View titleDivider = d.findViewById(id);
		if(titleDivider!=null) {
			titleDivider.setBackgroundColor(d.getContext().getResources().getColor(R.color.header_title_color));
		}
	}
	
    /**
     * Uses the adapter built in onPrepareDialogBuilder, so it must only be called after the dialog
     * has been built.
     */
    public void toggleSelection(int itemClickedPosition) {
		_listAdapter.setSelectedItem(itemClickedPosition);
		_listAdapter.notifyDataSetChanged();
    }
    
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		Drawable[] images = null;
		// A null image array is passed, so the rows are built without images.
		_listAdapter = new MultiImageListAdapter(getContext(), R.layout.list_preference_single_choice_with_image, getEntries(), getEntryValues(), images, _defaultChannelTypeEntries);
		_listAdapter.setItemTextHighlightColor(false);
					
		// Row 0 starts as the checked item of the single-choice list.
		builder.setSingleChoiceItems(_listAdapter, 0, 
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
		            
					// The 'item' argument contains the index position
	                // of the selected item
					if (_isToggleOnSelect) {
						MultiSelectListPreference.this._listAdapter.setSelectedItem(item);
			            MultiSelectListPreference.this._listAdapter.notifyDataSetChanged();
					}
					
					// The pair's first value is used as the preference key and its second as the
					// boolean stored under it.
					Pair<String,Boolean> item_map = MultiSelectListPreference.this._listAdapter.getItemMap(item);
					MoxiSharedPreferences pref = MoxiSharedPreferences.getInstance();
					 
					pref.putBoolean(item_map.first, item_map.second);
					
					if (MultiSelectListPreference.this._listener != null) {
						MultiSelectListPreference.this._listener.onListPreferenceItemClicked(item, item_map.first, item_map.second, MultiSelectListPreference.this._instance);
					}
	            }
		});
		
		// The OK label sits on the negative button, whose empty handler only lets the dialog
		// close.
		builder.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		
		if(_showOtherButton) {
			
			// The handler calls the listener directly, so setSelectListener must be called before
			// this button is used.
			builder.setPositiveButton(R.string.pref_account_button_enableplayback, new DialogInterface.OnClickListener() {
	            
	            public void onClick(DialogInterface dialog, int which) {
	            	_listener.onOtherButtonClicked();
	            }
	        });
		}
	}
	
    public void setDefaultEntries(boolean[] defaultChannelTypeEntries) 
    {
    		_defaultChannelTypeEntries = defaultChannelTypeEntries;
    }
	
	public void setSelectListener(IMultiSelectListPreferenceListener listener) {
		_listener = listener;
	}
    
}
