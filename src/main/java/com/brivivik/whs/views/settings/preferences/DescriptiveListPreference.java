/*
 * A ListPreference whose dialog lists entries with images and whose row can show a description for
 * the chosen entry instead of the entry text. init reads the images and the descriptions from XML
 * attributes and pairs each description with its entry. The dialog uses an ImageListAdapter.
 * Tapping an item commits it, if the change listener accepts it, and closes the dialog. While the
 * dialog view exists, a receiver closes the dialog on a parental controls status broadcast.
 * onBindView colors the summary and swaps in the mapped description.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ImageListAdapter;
import com.brivivik.whs.views.utils.settings.HelperMoxiPreferences;

import java.util.HashMap;
import java.util.Map;

public class DescriptiveListPreference extends ListPreference {

    protected Drawable[] _entryImages;
    protected CharSequence[] _entrySummaries;
    /**
     * Maps each entry text to its description. It is filled once in init from the entries present
     * at construction.
     */
    protected Map<CharSequence, CharSequence> _mapEntriesSummary = new HashMap<CharSequence, CharSequence>();
    /**
     * True gives a brand-colored summary that turns white when pressed or selected. False gives
     * plain white.
     */
    protected Boolean _showSummaryBrandColor = true;
    private TextView summaryView;
    /**
     * Exists only between onCreateDialogView, which registers it, and onDialogClosed, which
     * unregisters it.
     */
    protected BroadcastReceiver _receiver;


    public DescriptiveListPreference(Context context) {
        super(context);
    }


    public DescriptiveListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }


    protected void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.DescriptiveListPreference);
        int entryImageRes = ta.getResourceId(R.styleable.DescriptiveListPreference_entryImages, 0);
        if (entryImageRes != 0) {
            TypedArray resourceImages = getContext().getResources().obtainTypedArray(entryImageRes);
            // An empty image array leaves _entryImages null. A non-empty one is copied as
            // drawables by index.
            if (resourceImages.length() > 0) {
                _entryImages = new Drawable[resourceImages.length()];
                for (int i = 0; i < resourceImages.length(); i++) {
                    _entryImages[i] = resourceImages.getDrawable(i);
                }
            }
            resourceImages.recycle();
        }

        _entrySummaries = ta.getTextArray(R.styleable.DescriptiveListPreference_entrySummaries);

        ta.recycle();

        if (_entrySummaries != null) {
            CharSequence[] entries = getEntries();

            // Pairs by index, so there must be at least as many descriptions as entries. With
            // duplicate entry texts, the later description wins.
            for (int i = 0; i < entries.length; i++) {
                _mapEntriesSummary.put(entries[i], _entrySummaries[i]);
            }
        }
    }

    @Override
    protected void showDialog(Bundle state)
    {
        super.showDialog(state);

        // Recolors the title and the divider after super has created the dialog. Both views are
        // looked up through framework ids by name, and either one is skipped when not found.
        Dialog dialog = getDialog();

        // Change font color for title
        int id = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView)dialog.findViewById(id);
        if(tv!=null)
            tv.setTextColor(dialog.getContext().getResources().getColor(R.color.header_title_color));

        int divierId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(divierId);
        if (divider != null) {
            divider.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.header_title_color));
        }

    }

    @Override
    protected void onPrepareDialogBuilder (AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        // Uses the stored value, or "1" if nothing is stored, converted to its index.
        // findIndexOfValue returns -1 when the string matches no value.
        int defItem = findIndexOfValue(this.getSharedPreferences().getString(this.getKey(), "1"));
        // Override adapter to use ImageListAdapter
        final ImageListAdapter listAdapter = new ImageListAdapter(getContext(),
                R.layout.list_preference_single_choice_with_image, getEntries(),
                getEntryValues(), _entryImages, defItem){

            @Override
            public void setSelectedItem(int selectedItem)
            {
                super.setSelectedItem(selectedItem);
                // The value is committed to shared preferences and set only if the change listener
                // accepts it.
                if (DescriptiveListPreference.this.callChangeListener(_itemValues[selectedItem].toString()))
                {
                    // Written to the shared preferences with commit first. setValue then updates
                    // the preference's own value, which it also persists.
                    DescriptiveListPreference.this.getSharedPreferences().edit()
                        .putString(DescriptiveListPreference.this.getKey(), _itemValues[selectedItem].toString()).commit();
                    DescriptiveListPreference.this.setValue(_itemValues[selectedItem].toString());
                }
            }

            @Override
            public void setCheckHigherValues ()
            {
                super.setCheckHigherValues();

                // Turns on the higher-values flag only for the two rating filter titles, compared
                // against localized strings. A null title skips both comparisons.
                if ((DescriptiveListPreference.this.getTitle() !=null) && (DescriptiveListPreference.this.getTitle().equals(getContext().getResources().getString(R.string.filters_tv_ratings_title)) || 
                        DescriptiveListPreference.this.getTitle().equals(getContext().getResources().getString(R.string.filters_movie_ratings_title)))){
                        _checkHigherValues = true;
                }
            }
        };

        // A tap commits through the adapter and closes the dialog at once, so saving does not
        // depend on positiveResult in onDialogClosed.
        builder.setSingleChoiceItems(listAdapter, defItem, new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int which) {
                listAdapter.setSelectedItem(which);
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(ViewGroup parent)
    {
        View view = super.onCreateView(parent);

        // Update the summary with the currently selected value
        // This is a common display mechanic in Android components
        setSummary(getEntry());


        return view;
    }


    @Override
    protected View onCreateDialogView(){
        // Registered each time the dialog view is created. The receiver is released again when the
        // dialog closes.
        registerToPCStatus();
        return super.onCreateDialogView();
    }

    private void registerToPCStatus(){

        IntentFilter filter = new IntentFilter();
        filter.addAction("parental_controls_status");

        _receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Dismissing the dialog leads to onDialogClosed, which unregisters this receiver.
                if (action.equals("parental_controls_status")) {
                    if(getDialog()!=null)
                        getDialog().dismiss();
                }
            }
        };

        BaseApplication.registerNotificationReceiver(_receiver, filter);

    }

    /**
     * Clearing the field makes any repeat call do nothing.
     */
    private void unregisterToPCStatus(){
        if(_receiver!=null){
        BaseApplication.unregisterNotificationReceiver(_receiver);
        _receiver = null;
        }
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        unregisterToPCStatus();
        super.onDialogClosed(positiveResult);
        // Update the summary with the currently selected value
        // This is a common display mechanic in Android components
        setSummary(getEntry());
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);

        HelperMoxiPreferences.updateCustomLayoutWithCorrectBrandColor(view);

        // Kept for onClick, so the row must have been bound before it can be clicked.
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView!=null)
        {
            if(_showSummaryBrandColor)
                summaryView.setTextColor(getTextColorStateList());
            else
                summaryView.setTextColor(BaseApplication.getAppContext().getResources().getColor(R.color.white));

            if (_entrySummaries != null)
            {
                // With descriptions configured, the text shown is the description mapped from the
                // current entry text. It replaces the entry text that setSummary set earlier.
                CharSequence auxSummary = _mapEntriesSummary.get(getEntry());
                summaryView.setText(auxSummary);

            }
        }
    }

    /**
     * The first matching row wins. Pressed or selected gives white, and any other state gives the
     * brand color.
     */
    private ColorStateList getTextColorStateList() {
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{-android.R.attr.state_selected}
                },
                new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        BaseApplication.getBrandColor()
                }
        );

        return colorStateList;
    }

    public void showSummaryInBrandColor(Boolean flag)
    {
       _showSummaryBrandColor = flag;
    }

    @Override
    protected void onClick()
    {
        // Runs the summary view's own click handling before super.onClick opens the dialog.
        summaryView.performClick();
        super.onClick();
    }


}
