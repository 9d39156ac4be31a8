/*
 * Array adapter that shows each Provider's id in a spinner. The closed view reuses recycled rows
 * through a ViewHolder, while each dropdown row is inflated fresh.
 */
package com.brivivik.whs.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.whs.model.account.Provider;

/**
 * Items are Provider objects added through the ArrayAdapter API; both views render only getId().
 */
public class ProviderSpinnerAdapter extends ArrayAdapter<Provider> 
{
	private LayoutInflater _inflater;
	/***
	 * View holder for the items in the list
	 */
	static class ViewHolderItem
	{
		TextView textViewItem;
	}
	
	public ProviderSpinnerAdapter(Context context) 
	{
		super(context, android.R.layout.simple_spinner_item);
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) 
	{
		// A new dropdown row is inflated on every call; cnvtView is not reused.
		View mySpinner = _inflater.inflate(android.R.layout.simple_spinner_dropdown_item, prnt, false);
		CheckedTextView label = (CheckedTextView) mySpinner.findViewById(android.R.id.text1);
		
		Provider aux = getItem(position);
		
		label.setText(aux.getId());

		return mySpinner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolderItem viewHolder;
		
		//if the view is still being created
	    if (convertView == null) 
	    {
	    	convertView = _inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
	    	
	    	//create the ViewHolderItem and fill in the corresponding fields 
	    	viewHolder = new ViewHolderItem();
	    	
	    	viewHolder.textViewItem = (TextView) convertView.findViewById(android.R.id.text1);
	    	
	        //store tag
	        convertView.setTag(viewHolder);
	    } 
	    else 
	    {
	        //view is already there, get tag
	        viewHolder = (ViewHolderItem) convertView.getTag();
	    }
			
		Provider aux = getItem(position);
		
		viewHolder.textViewItem.setText(aux.getId());
		
		return convertView;
	}
}
