/*
 * Draws the audio language rows of the player's options sub panel, one row per language.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivivik.whs.model.player.Language;

import java.util.List;

/**
 * Options sub panel rows for the player's audio languages, showing each language's display name.
 */
public class LanguageOptionsArrayAdapter extends ArrayAdapter<Language> {

	public LanguageOptionsArrayAdapter(Context context, int textViewResourceId, List<Language> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row drawing is shared with OptionsArrayAdapter, with the language's display name as the
		// row text, so colour and check mark follow the same selected-position rule as every other
		// options row.
		return OptionsArrayAdapter.getOptionView(getContext(), convertView, getItem(position).getDisplayName(), position);
	}
}
