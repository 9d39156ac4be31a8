/*
 * Renders each row of a single-choice list with its text, an optional logo and a check icon tinted
 * with the brand color. The selected row is marked, and when _checkHigherValues is set every later
 * row is marked too. Inflated rows are reused through an ItemHolder kept in the view's tag.
 */
package com.brivivik.whs.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 * Implements list to show the logo and lock icon for each item.
 */
public class LockImageListAdapter extends ImageListAdapter {
	public LockImageListAdapter(Context context, int textViewResourceId,
			CharSequence[] items, CharSequence[] itemValues,
			Drawable[] itemImages, int selectedItemIndex) {
		super(context, textViewResourceId, items, itemValues, itemImages,
				selectedItemIndex);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			// The adapter's context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			holder = new ItemHolder();
			convertView = inflater
					.inflate(
							R.layout.list_preference_single_choice_with_lock_icon,
							parent, false);

			holder.logo = (ImageView) convertView
					.findViewById(R.id.tv_rating_logo);

			holder.checkLogo = (ImageView) convertView
					.findViewById(R.id.tv_rating_check);
			holder.text = (CheckedTextView) convertView
					.findViewById(R.id.tv_rating_text);

			// Storing the holder in the tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		holder.text.setText(_items[position]);
		holder.text.setClickable(false);

		// The check icon is re-tinted on every bind, so a brand color change shows on rows already
		// inflated.
		Drawable aux = holder.checkLogo.getDrawable();
		aux = ColorImageHelper.colorize(aux,
				BaseApplication.getBrandColor());
		holder.checkLogo.setImageDrawable(aux);

		// Example: selected index 2 with _checkHigherValues true marks rows 2, 3 and 4. Selected
		// index 0 marks only row 0, because the second branch requires a nonzero selection.
		if (_selectedItemIndex == position) {
			holder.text.setTextColor(BaseApplication.getBrandColor());
			holder.checkLogo.setVisibility(View.VISIBLE);
		} else if (_selectedItemIndex != 0
				&& _selectedItemIndex <= position && _checkHigherValues) {
			// unless the first item (eg: None) is selected, also mark the
			// items with higher values (if required)
			holder.text.setTextColor(BaseApplication.getBrandColor());
			holder.checkLogo.setVisibility(View.VISIBLE);

		} else {
			holder.text.setTextColor(BaseApplication.getAppContext()
					.getResources().getColor(R.color.text_enabled));
			// INVISIBLE rather than GONE keeps the icon's space, so text in checked and unchecked
			// rows stays aligned.
			holder.checkLogo.setVisibility(View.INVISIBLE);
		}

		// Without an image array the logo keeps whatever the inflated layout gives it.
		if (_itemRecourses != null) {
			holder.logo.setImageDrawable(_itemRecourses[position]);
		}

		return convertView;
	}

}
