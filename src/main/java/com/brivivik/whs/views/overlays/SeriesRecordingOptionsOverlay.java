/*
 * Reuses the recorded-TV options overlay for series recordings: it hides the streaming-only and
 * show filter controls, hides the options and close menu items, and when its view is destroyed
 * hands the chosen sort settings to a registered listener.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.R;

public class SeriesRecordingOptionsOverlay extends RecordedTVOptionsOverlay {

    private FilterOptionsOverlay.SortOptionsListener _sortListenner = null;

    /**
     * Create the overlay
     */
    public static SeriesRecordingOptionsOverlay newInstance(boolean sortByTitle, boolean sortAsc) {
        SeriesRecordingOptionsOverlay frag = new SeriesRecordingOptionsOverlay();
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_SORT_BY_TITLE, sortByTitle);
        bundle.putBoolean(BUNDLE_KEY_SORT_ASC, sortAsc);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View aux = super.onCreateView(inflater, container, savedInstanceState);
        aux.findViewById(R.id.streaming_only).setVisibility(View.GONE);
        aux.findViewById(R.id.show_filter).setVisibility(View.GONE);
        // Required for onCreateOptionsMenu to be called, so the menu items can be hidden.
        setHasOptionsMenu(true);
        return aux;
    }

    /*
    * SortListener so that later we can pass the sort option selected to who ever is handling it
    * */
    public void setSortListener(FilterOptionsOverlay.SortOptionsListener listener) {
        this._sortListenner = listener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem optionGear = menu.findItem(R.id.options);
        if (optionGear != null)
            optionGear.setVisible(false);
        MenuItem close = menu.findItem(R.id.close);
        if (close != null)
            close.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        if (_sortListenner != null) {
            // Sort settings are reported once, as the view is torn down, using the superclass's
            // _sortByTitle and _sortAsc values; nothing is sent if no listener was set.
            _sortListenner.onSort(_sortByTitle, _sortAsc);
        }
        super.onDestroyView();
    }
}
