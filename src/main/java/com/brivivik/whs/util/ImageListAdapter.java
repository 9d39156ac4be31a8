/*
 * Adapter for a single-choice list preference with an image on each row. getView inflates a row or
 * reuses one through the ItemHolder stored as its tag. It tints the check icon with the brand
 * color, and it marks the selected row with brand-colored text and a visible check. The
 * constructor calls setCheckHigherValues, a hook a subclass can override to set
 * _checkHigherValues, so that rows at or after a non-zero selection are marked as well.
 */
package com.brivivik.whs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 * Generic list adapter for list image list preferences.
 *
 */
public class ImageListAdapter extends ArrayAdapter<CharSequence>{

	private final String TAG = ImageListAdapter.class.getSimpleName();

	/**
	 * A position in items; 0 also counts as the default value for the higher-values rule.
	 */
	int _selectedItemIndex = 0;
	CharSequence[] _items;
	/** When set, items at or after a non-default selected index are also shown as checked. */
	protected boolean _checkHigherValues = false;

	protected CharSequence[] _itemValues;

	/**
	 * Optional; when not null it needs a drawable for every position shown.
	 */
	Drawable[] _itemRecourses;

	public ImageListAdapter(Context context, int textViewResourceId,
			CharSequence[] items, CharSequence[] itemValues, Drawable[] itemImages, int selectedItemIndex) {
		super(context, textViewResourceId, items);
		_items = items;
		_itemValues = itemValues;
		_itemRecourses = itemImages;
		_selectedItemIndex = selectedItemIndex;

		setCheckHigherValues();
	}

	/**
	 * Empty here; the constructor calls it after all fields are set.
	 */
	public void setCheckHigherValues() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "position" + position + " selected=" + _selectedItemIndex);
		ItemHolder holder;

		if(convertView == null){
			// getContext must be an Activity, or the cast throws ClassCastException.
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			holder = new ItemHolder();
			convertView = inflater.inflate(R.layout.list_preference_single_choice_with_image, parent, false);
			holder.logo = (ImageView) convertView.findViewById(R.id.tv_rating_logo);
			holder.checkLogo = (ImageView) convertView.findViewById(R.id.tv_rating_check);
			holder.text = (CheckedTextView) convertView.findViewById(R.id.tv_rating_text);
			convertView.setTag(holder);
		}else{
			// A reused row already has the holder that was stored in its tag when it was inflated.
			holder = (ItemHolder) convertView.getTag();
		}
		holder.text.setText(_items[position]);
		holder.text.setClickable(false);

		//Colorize checkLogo
		Drawable aux = ColorImageHelper.colorize(holder.checkLogo.getDrawable(), BaseApplication.getBrandColor());
		// The tint is applied on each bind, so a row inflated fresh also gets the brand-colored
		// check.
		holder.checkLogo.setImageDrawable(aux);

		//If selected item, set color
		if(_selectedItemIndex == position) {
			holder.text.setTextColor(BaseApplication.getBrandColor());
			holder.checkLogo.setVisibility(View.VISIBLE);
			Log.i(TAG, "visible");

		} else if (_selectedItemIndex != 0 && _selectedItemIndex <= position && _checkHigherValues) {
			//if selected is not the default value and the current item is higher than the selected
			//Set brand color and show checklogo
			holder.text.setTextColor(BaseApplication.getBrandColor());
			// With a selected index of 2 and the flag set, rows 2, 3 and 4 all show as checked;
			// with a selected index of 0, only row 0 does.
			holder.checkLogo.setVisibility(View.VISIBLE);
			Log.i(TAG, "visible");
		} else { //Hide check logo
			// Every other row is reset explicitly, because a reused row may still show the look of
			// a selected one.
			holder.text.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.text_enabled));
			// INVISIBLE keeps the icon's space, so the row's layout does not shift between states.
			holder.checkLogo.setVisibility(View.INVISIBLE);
		}

		if(_itemRecourses != null){
			holder.logo.setImageDrawable(_itemRecourses[position]);
		}
		return convertView;
	}

	/**
	 * Sets selected item index
	 */
	public void setSelectedItem(int selectedItem){
		// Only the index is stored; rows already on screen change on their next getView.
		this._selectedItemIndex = selectedItem;
	}

	/**
	 * Keeps the three view lookups for each row so that reused rows skip findViewById.
	 */
	class ItemHolder {
		ImageView logo = null;
		CheckedTextView text = null;
		ImageView checkLogo = null;
	}
}
