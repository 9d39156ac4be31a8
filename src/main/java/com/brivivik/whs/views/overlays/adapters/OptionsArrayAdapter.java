package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.ColorImageHelper;

import java.util.List;

/**
 * Rows of an options sub panel: the option text with a brand-coloured check mark when checked,
 * and brand-coloured text for the row the panel was opened on; the other rows are in the text
 * colour of the light panel.
 */
public class OptionsArrayAdapter extends ArrayAdapter<String> {

	public OptionsArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getOptionView(getContext(), convertView, getItem(position), position);
	}

	/**
	 * Shared with LanguageOptionsArrayAdapter. The selected position is the one BaseOptionsOverlay
	 * stores when it opens the sub panel.
	 */
	static View getOptionView(Context context, View convertView, CharSequence text, int position) {
		CheckedTextView tv = (CheckedTextView) convertView;
		if (tv == null) {
			tv = (CheckedTextView) View.inflate(context, R.layout.guide_filter_list_item, null).findViewById(R.id.filter_item);
		}
		tv.setText(text);

		int selectedPosition = MoxiSharedPreferences.getInstance().getInt("options_list_selected_pos", 0);
		tv.setTextColor(position == selectedPosition ? BaseApplication.getBrandColor()
				: context.getResources().getColor(R.color.text));

		StateListDrawable checkmark = new StateListDrawable();
		checkmark.addState(new int[] {android.R.attr.state_checked}, ColorImageHelper.colorizeStateDrawable(
				context, R.drawable.player_icon_checkmark_base, BaseApplication.getBrandColor()));
		tv.setCheckMarkDrawable(checkmark);
		return tv;
	}
}
