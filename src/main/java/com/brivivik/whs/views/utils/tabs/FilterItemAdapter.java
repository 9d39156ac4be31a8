package com.brivivik.whs.views.utils.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.filters.GuideFilter;
import com.brivivik.whs.model.guide.filters.ProgramCategoryFilter;
import com.brivivik.whs.model.guide.filters.ProgramMPAARatingFilter;
import com.brivivik.whs.model.guide.filters.ProgramStarRatingFilter;
import com.brivivik.whs.model.guide.filters.ShowingTVRatingFilter;
import com.brivivik.whs.util.ColorImageHelper;

import java.util.ArrayList;

/**
 * Draws one guide filter option with its icon, a brand-colored check mark and text colored by its
 * relation to the selected position.
 */
public class FilterItemAdapter extends ArrayAdapter<GuideFilter> {
	protected static final String		TAG	= FilterItemAdapter.class.getSimpleName();

	private ArrayList<GuideFilter>		mFilters;
	private boolean						changeColor;						// flag
																			// to
																			// mark
																			// when
																			// need
																			// to
																			// change
																			// the
																			// text
																			// color

	public FilterItemAdapter(Context context, int textViewResourceId, ArrayList<GuideFilter> filters) {
		super(context, textViewResourceId, filters);

		mFilters = filters;
	}

	/**
	 * Matches on display name and returns the first match, or -1 if no entry has that name.
	 */
	public int getPosition(String name) {
		int position = 0;
		for (GuideFilter filter : mFilters) {
			if (filter.getName().equals(name)) {
				return position;
			}

			position++;
		}

		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = (TextView) convertView;
		Context ctx = getContext();

		if (v == null) {
			v = View.inflate(ctx, R.layout.guide_filter_list_item, null);
		}

		CheckedTextView tv = (CheckedTextView) v.findViewById(R.id.filter_item);

		GuideFilter currFilter = mFilters.get(position);
		String filterItemName = currFilter.getName();
		Drawable zipCodeDrawable = null;

		// Row 0 (the "any" entry) never gets an icon.
		if (position > 0) {
			int iconId = currFilter.getIconResourceId();
			if (iconId != 0) {
				zipCodeDrawable = getContext().getResources().getDrawable(iconId);
				if (currFilter instanceof ProgramStarRatingFilter) {
					// Star rating rows show only their icon.
					filterItemName = "";
					int colorId = R.color.text_enabled;
					if (colorId > 0) {
						ColorImageHelper.colorize(zipCodeDrawable, getContext().getResources().getColor(colorId));  
					}
				}
				else if (currFilter instanceof ProgramCategoryFilter) {
					// setCompoundDrawables below draws with the bounds as set. Category icons are
					// therefore sized to a square of the row height, while other types use
					// intrinsic bounds.
					int iconSize = (int) ctx.getResources().getDimensionPixelSize(R.dimen.guide_filter_item_height);
					zipCodeDrawable.setBounds(0, 0, iconSize, iconSize);
				}
			}
		}

		tv.setText(filterItemName);
		
		if (currFilter instanceof ProgramCategoryFilter) {
			tv.setCompoundDrawables(zipCodeDrawable, null, null, null);
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(zipCodeDrawable, null, null, null);
		}

		//Setea brand color on selected items
		int selectedPosition = MoxiSharedPreferences.getInstance().getInt("options_list_selected_pos", 0);
		setBrandingColor(position, tv, zipCodeDrawable, currFilter, selectedPosition);

		//Set branded checkbox item
		Drawable checkmark = ColorImageHelper.colorizeStateDrawable(
				getContext(), R.drawable.player_icon_checkmark_base, BaseApplication.getBrandColor());
		StateListDrawable stateListDrawable = new StateListDrawable();
		// The check mark is drawn only in the checked state.
		stateListDrawable.addState(new int[] {android.R.attr.state_checked}, checkmark);
		tv.setCheckMarkDrawable(stateListDrawable);

		return tv;
	}

	/**
	 * Sets the brandColor on icons and text on the list item.
	 * @param position - the list item position.
	 * @param tv - the list item view.
	 * @param zipCodeDrawable - the item icon.
	 * @param currFilter - the actual filter which the item represent (Program Rating, Genre Filter, etc).
	 * @param selectedPosition - the position of the item that is selected. 
	 */
	private void setBrandingColor(int position, CheckedTextView tv, Drawable zipCodeDrawable, GuideFilter currFilter,
			int selectedPosition) {
		// The flag is reset for every row because the adapter reuses one field for all of them.
		changeColor = false;
		// Check if this is the current selected filter to paint it with brand
		// color
		if(position == selectedPosition) {
			changeColor = true;
			if(currFilter instanceof ProgramStarRatingFilter) {
				int color = currFilter.getColor();
				if (color != 0
						&& zipCodeDrawable != null) {
					ColorImageHelper.colorize(zipCodeDrawable,
							color);
				}
			}
		}
		//Special case to change color to category selected filter
		else if(position == selectedPosition && currFilter instanceof ProgramCategoryFilter) {
			changeColor = true;
		}
		else if (selectedPosition > 0 && position > 0 &&
				position >= selectedPosition && 
				currFilter instanceof ProgramStarRatingFilter ) {
			int color = currFilter.getColor();
			if (color != 0
					&& zipCodeDrawable != null) {
				ColorImageHelper.colorize(
						zipCodeDrawable, color);
			}
		}
		//Change the color of smaller ratings
		else if(position > 0 
				&& position <= selectedPosition
				&& (currFilter instanceof ShowingTVRatingFilter || 
						currFilter instanceof ProgramMPAARatingFilter)) {
			changeColor = true;
		}

		//Change rating color
		if(changeColor) {
			tv.setTextColor(BaseApplication.getBrandColor());
		} else {
			//Change all rating filters to white
			tv.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.white));
		}
	}
}
