package com.brivivik.whs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 * Implements list to show the logo for each item with check boxes and also
 * allows to select multiple items
 */
public class MultiImageListAdapter extends ArrayAdapter<CharSequence> {
	private final String TAG = ImageListAdapter.class.getSimpleName();
	CharSequence[] _items;
	protected CharSequence[] _itemValues;
	Drawable[] _itemRecourses;
	boolean[] _selectedItemIndex;
	private boolean _highLightColorEnable = false;

	public MultiImageListAdapter(Context context, int textViewResourceId,
			CharSequence[] items, CharSequence[] itemValues,
			Drawable[] itemImages, boolean[] selectedItemIndex) {
		super(context, textViewResourceId, items);
		this._items = items;
		this._itemValues = itemValues;
		this._itemRecourses = itemImages;

		// A given array is kept, not copied, so toggles show up in the caller's array. Without
		// one, every item starts unselected.
		if (selectedItemIndex != null) {
			this._selectedItemIndex = selectedItemIndex;
		} else {
			this._selectedItemIndex = new boolean[_items.length];
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "position" + position + " selected=" + _selectedItemIndex);
		ItemHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			holder = new ItemHolder();
			convertView = inflater.inflate(
					R.layout.list_preference_single_choice_with_image, parent,
					false);

			holder.logo = (ImageView) convertView
					.findViewById(R.id.tv_rating_logo);

			holder.checkLogo = (ImageView) convertView
					.findViewById(R.id.tv_rating_check);
			holder.text = (CheckedTextView) convertView
					.findViewById(R.id.tv_rating_text);

			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		holder.text.setText(_items[position]);
		holder.text.setClickable(false);

		//change the color of the check icon 
		Drawable aux = holder.checkLogo.getDrawable();
		aux = ColorImageHelper.colorize(aux,
				BaseApplication.getBrandColor());
		holder.checkLogo.setImageDrawable(aux);
		
		// The selection array must be at least as long as the items, or this index throws.
		if (_selectedItemIndex[position]) {
			// With highlighting off the text color is never touched here and stays as the layout
			// sets it.
			if (_highLightColorEnable) {
				holder.text.setTextColor(BaseApplication.getBrandColor());
			}
			holder.checkLogo.setVisibility(View.VISIBLE);
			Log.i(TAG, "visible");
		} else {
			if (_highLightColorEnable) {
				holder.text.setTextColor(BaseApplication.getAppContext()
						.getResources().getColor(R.color.text_enabled));
			}
			holder.checkLogo.setVisibility(View.INVISIBLE);
		}
		if (_itemRecourses != null) {
			holder.logo.setImageDrawable(_itemRecourses[position]);
		}
		return convertView;
	}

	/**
	 * Toggle the selection state of an item
	 * 
	 * @param selectedItem
	 *            position value in the item list
	 */
	public void setSelectedItem(int selectedItem) {
		// This toggles instead of setting, so two calls for the same position restore the original
		// state.
		this._selectedItemIndex[selectedItem] = !this._selectedItemIndex[selectedItem];

	}

	/**
	 * return the item value together with its selection state
	 * 
	 * @param which
	 *            position value in the item list
	 */
	public Pair<String, Boolean> getItemMap(int which) {
		// The values must be Strings; any other CharSequence fails this cast. The Boolean is the
		// selection state at the time of the call.
		Pair<String, Boolean> item = new Pair<String, Boolean>(
				(String) _itemValues[which], _selectedItemIndex[which]);
		return item;
	}

	/**
	 * 
	 * @param isEnable
	 *            true to highlight the text of the items with the brand
	 *            color depending on their selection state
	 */
	public void setItemTextHighlightColor(boolean isEnable) {
		// Only rows bound after this call pick up the new setting.
		this._highLightColorEnable = isEnable;
	}

	/**
	 * Holds the row's views so findViewById runs once per inflated row; it is stored as the view's
	 * tag.
	 */
	class ItemHolder {
		ImageView logo = null;
		CheckedTextView text = null;
		ImageView checkLogo = null;
	}
}
