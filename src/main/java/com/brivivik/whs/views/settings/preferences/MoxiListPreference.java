/*
 * List preference for choosing the account's active media player, with optional per-entry images
 * and summaries read from XML. onCreateView titles the row with the active player's nickname and
 * sets a widget text showing its last sync time. onCreateDialogView rebuilds entries and values
 * from the account's players and stores the active player's index in defaultValue.
 * onPrepareDialogBuilder then shows an image list with that index checked; a pick is written to
 * shared preferences and passed to setValue once the change listener accepts it. onBindView shows
 * the mapped summary for the current entry and styles the widget text.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.ImageListAdapter;
import com.brivivik.whs.util.preferences.MoxiPlayer;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoxiListPreference extends ListPreference {

    /**
     * Set in onCreateView; onCreateDialogView compares identities against it, so the row view must
     * exist before the dialog opens.
     */
    private IMoxi _activeMoxi;
    private Context _context;
    private TextView _widgetButton;
    private String _widgetText;
    private List<IMoxi> _moxiList;
    protected Drawable[] _entryImages;
    protected CharSequence[] _entrySummaries;
    /**
     * Maps each entry label to its summary; init fills it once from the XML arrays.
     */
    protected Map<CharSequence, CharSequence> _mapEntriesSummary = new HashMap<CharSequence, CharSequence>();
    /**
     * Index checked when the dialog opens; it stays 0 until onCreateDialogView finds the active
     * player.
     */
    protected int defaultValue = 0;

    public MoxiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _moxiList = null;
        init(attrs);
    }

    public View onCreateView(ViewGroup parent) {
        _activeMoxi = Moxi.activeMoxi();
        setTitle(_activeMoxi.getNickname());
        // Text given through setWidgetTitle takes precedence; otherwise the last sync time is
        // formatted into the sync summary string.
        if (_widgetText == null) {
            setWidgetTitle(String.format(
                    _context
                            .getString(R.string.pref_sync_summary_media_player),
                    _activeMoxi.getLastSynced()));
        } else {
            setWidgetTitle(_widgetText);
        }
        // get moxis
        _moxiList = MoxiPlayer
                .getMoxisForAccount(MoxiAccount.activeAccount());
        // if only one moxi, disable list preference so not selectable
        if (_moxiList.size() == 1) {
            setSelectable(false);
        }
        setDialogTitle(_context
                .getResources()
                .getString(R.string.pref_account_category_active_media_player));
        return super.onCreateView(parent);
    }

    protected View onCreateDialogView() {
        _moxiList = MoxiPlayer
                .getMoxisForAccount(MoxiAccount.activeAccount());
        if (_moxiList != null) {
            int size = _moxiList.size();
            String[] entries = new String[size];
            String[] entryValues = new String[size];
            int activeMoxiIndex = 0;
            Collator collator = Collator.getInstance();
            // PRIMARY strength ignores case and accent differences, so the identities "abc" and
            // "ABC" count as the same player.
            collator.setStrength(Collator.PRIMARY);
            for (int i = 0; i < _moxiList.size(); i++) {
                entries[i] = _moxiList.get(i).getNickname();
                entryValues[i] = _moxiList.get(i).getIdentity();
                if (collator.compare(_moxiList.get(i).getIdentity(),
                        _activeMoxi.getIdentity()) == 0) {
                    // With no match the first entry stays checked; with several matches the last
                    // one wins.
                    activeMoxiIndex = i;
                }
            }
            setEntries(entries);
            setEntryValues(entryValues);
            // DialogPreference calls onCreateDialogView before onPrepareDialogBuilder, so
            // defaultValue is ready when the list is built.
            setValueIndex(activeMoxiIndex);
            defaultValue = activeMoxiIndex;
        }
        return super.onCreateDialogView();
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        Dialog dialog = getDialog();
        // The title and divider are platform views found by resource name. getIdentifier returns 0
        // when a name is absent, so both lookups are checked for null before recoloring.
        int titleId = dialog.getContext().getResources()
                .getIdentifier("android:id/alertTitle", null, null);
        TextView title = (TextView) dialog.findViewById(titleId);
        if (title != null) {
            title.setTextColor(dialog.getContext().getResources()
                    .getColor(R.color.header_title_color));
        }

        int divierId = dialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(divierId);
        if (divider != null) {
            divider.setBackgroundColor(dialog.getContext().getResources()
                    .getColor(R.color.header_title_color));
        }
    }

    protected void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.MoxiListPreference);
        int entryImageRes = ta.getResourceId(
                R.styleable.MoxiListPreference_entryImagesMoxiListPreference, 0);
        if (entryImageRes != 0) {
            TypedArray resourceImages = getContext().getResources()
                    .obtainTypedArray(entryImageRes);

            // An empty image array leaves _entryImages null.
            if (resourceImages.length() > 0) {
                _entryImages = new Drawable[resourceImages.length()];
                for (int i = 0; i < resourceImages.length(); i++) {
                    _entryImages[i] = resourceImages.getDrawable(i);
                }
            }

            resourceImages.recycle();
        }
        _entrySummaries = ta
                .getTextArray(R.styleable.MoxiListPreference_entrySummariesMoxiListPreference);
        ta.recycle();

        if (_entrySummaries != null) {
            CharSequence[] entries = getEntries();
            // Pairs summaries with entries by index. When summaries are given, entries must also
            // be set in XML, and there must be at least as many summaries as entries.
            for (int i = 0; i < entries.length; i++) {
                _mapEntriesSummary.put(entries[i], _entrySummaries[i]);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        final ImageListAdapter listAdapter = new ImageListAdapter(getContext(),
                R.layout.list_preference_single_choice_with_image, getEntries(),
                getEntryValues(), _entryImages, defaultValue) {
            @Override
            public void setSelectedItem(int selectedItem) {
                super.setSelectedItem(selectedItem);

                // The choice is committed to shared preferences under this key before the change
                // listener is asked; setValue follows only if the listener accepts it.
                getSharedPreferences().edit()
                        .putString(getKey(), _itemValues[selectedItem].toString()).commit();

                if (callChangeListener(_itemValues[selectedItem].toString())) {
                    setValue(_itemValues[selectedItem].toString());
                }
            }

            @Override
            public void setCheckHigherValues() {
                super.setCheckHigherValues();

                if (getTitle() != null) {
                    if (getTitle().equals(
                            getContext()
                                    .getResources()
                                    .getString(
                                            R.string.filters_tv_ratings_title))
                            || getTitle().equals(
                            getContext()
                                    .getResources()
                                    .getString(
                                            R.string.filters_movie_ratings_title))) {
                        // Turns on the adapter's higher-values mode only when the title is the TV
                        // or movie ratings title.
                        _checkHigherValues = true;
                    }
                }
            }
        };

        builder.setSingleChoiceItems(listAdapter, defaultValue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes right after a tap, with no confirm step.
                        listAdapter.setSelectedItem(which);
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        TextView summaryView = (TextView) view
                .findViewById(android.R.id.summary);
        if (summaryView != null && _entrySummaries != null) {
            // Looks up the summary for the selected entry label; when nothing matches, the summary
            // text is set to null.
            CharSequence auxSummary = _mapEntriesSummary.get(getEntry());
            summaryView.setText(auxSummary);
        }

        _widgetButton = (TextView) view.findViewById(R.id.widget_button);
        if (_widgetButton != null) {
            // Single-line medium text that ends in an ellipsis keeps a long sync label on one row.
            _widgetButton.setTextAppearance(_context,
                    android.R.style.TextAppearance_Medium);
            _widgetButton.setEllipsize(TextUtils.TruncateAt.END);
            _widgetButton.setHorizontallyScrolling(false);
            _widgetButton.setSingleLine(true);
            _widgetButton.setTextColor(_context.getResources().getColor(
                    R.color.setting_gry_color_text));
            if (_widgetText != null) {
                _widgetButton.setText(_widgetText);
            }
        }
    }

    public void setWidgetTitle(CharSequence title) {
        // Only stored here; the widget shows it at the next bind.
        _widgetText = title.toString();
    }

    public void setWidgetTitle(int titleId) {
        setWidgetTitle(_context.getResources().getString(titleId));
    }
}
