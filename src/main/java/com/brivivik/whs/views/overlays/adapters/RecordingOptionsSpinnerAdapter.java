/*
 * Spinner adapter for a list of text options that marks the current choice in the drop-down. The
 * caller records the starting option with setInitialSelection and keeps setCurrentSelection up to
 * date. getDropDownView colors the current entry with the brand color and a tinted check mark, and
 * isInitialSelectionSelected reports whether the choice still matches the start. The closed
 * spinner view uses the plain text color.
 */
package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorImageHelper;

public class RecordingOptionsSpinnerAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Both indexes default to 0, so until they are set the first item is drawn checked and the two
     * count as equal.
     */
    private int _initialSelection;
    private int _currentSelection;

    public static RecordingOptionsSpinnerAdapter createFromResource(Context context, int textArrayResId, int textViewResId) {
        // getStringArray yields String values, which fit the CharSequence array the constructor
        // takes.
        CharSequence[] strings = context.getResources().getStringArray(textArrayResId);
        return new RecordingOptionsSpinnerAdapter(context, textViewResId, strings);
    }

    public RecordingOptionsSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        if (view != null) {
            // Casts text1 to CheckedTextView, so the layout given to this adapter must use a
            // CheckedTextView for that id.
            CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
            int textcolor = BaseApplication.getAppContext().getResources().getColor(R.color.overlay_tab_season_text_color);
            Drawable checkbox;

            // Only the row whose position equals _currentSelection gets the brand color and check
            // mark. Other rows get a transparent drawable, which also replaces a check mark left
            // on a recycled row.
            if (_currentSelection == position) {
                textcolor = BaseApplication.getBrandColor();

                Drawable checkMask = getContext().getResources().getDrawable(R.drawable.ic_checkmark);

                checkbox = ColorImageHelper.colorize(checkMask, textcolor);
            } else {
                checkbox = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.transparent_background_preference);
            }

            checkedTextView.setCheckMarkDrawable(checkbox);
            checkedTextView.setTextColor(textcolor);
        }

        return view;
    }

    private class ViewHolder {
        TextView _textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        if (view != null) {
            // The holder is kept under R.id.view_holder rather than the plain tag, and it is
            // created only the first time a view is seen.
            ViewHolder holder = (ViewHolder) view.getTag(R.id.view_holder);
            if (holder == null) {
                holder = new ViewHolder();
                holder._textView = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(R.id.view_holder, holder);
            }

            // Set on every bind, whether the view is new or recycled, so each shown view gets the
            // plain text color.
            int textcolor = BaseApplication.getAppContext().getResources().getColor(R.color.overlay_tab_season_text_color);
            holder._textView.setTextColor(textcolor);
        }

        return view;
    }

    public void setInitialSelection(int selection) {
        _initialSelection = selection;
    }

    public void setCurrentSelection(int selection) {
        _currentSelection = selection;
    }

    /**
     * True when the current index equals the starting one. For example, initial 2 with current 2
     * gives true, and current 0 gives false.
     */
    public boolean isInitialSelectionSelected() {
        return _initialSelection == _currentSelection;
    }

}
