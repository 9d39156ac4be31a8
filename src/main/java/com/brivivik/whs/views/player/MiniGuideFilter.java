package com.brivivik.whs.views.player;

import android.widget.Filter;

import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;

/**
 * Guide filter
 * 
 */
public class MiniGuideFilter extends Filter {

	/**
	 * publishResults replaces this list with the published results, so each later filtering pass
	 * runs over the last published list.
	 */
	private ArrayList<MiniGuideShowing> _data;
	private MiniGuideAdapter _adapter;
	private boolean _showOnlyFavs;
	private boolean _showOnlyHD;
	private boolean _showOnlyStreaming;

	/**
	 * Constructor
	 * 
	 * @param data
	 * @param adapter
	 */
	public MiniGuideFilter(ArrayList<MiniGuideShowing> data, MiniGuideAdapter adapter) {
		_data = data;
		_adapter = adapter;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {

		// Android runs performFiltering on a worker thread and publishResults on the UI thread, so
		// the adapter is only touched in publishResults.
		final ArrayList<MiniGuideShowing> filteredResults = getFilteredResults(constraint);

		FilterResults results = new FilterResults();
		results.values = filteredResults;
		results.count = filteredResults.size();

		return results;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
	 */
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {

		_data = (ArrayList<MiniGuideShowing>) results.values;

		_adapter.setFilteredData(_data);

		_adapter.notifyDataSetChanged();
	}

	/**
	 * Enabled flags combine with AND; with all flags false every non-null showing is kept. Null
	 * entries are always dropped.
	 */
	protected ArrayList<MiniGuideShowing> getFilteredResults(CharSequence constraint) {

		ArrayList<MiniGuideShowing> filterData = new ArrayList<MiniGuideShowing>();

		for (int i = 0; i < _data.size(); i++) {
			boolean dataOk = true;
			MiniGuideShowing showing = _data.get(i);

			if(showing != null) {
				// if needed the filter the favs
				if(_showOnlyFavs) {
					if(!showing.isFavorite()) {
						dataOk = false;
					}
				}

				// if needed the filter only HD channels is enables
				if(_showOnlyHD) {
					if(!showing.isHD()) {
						dataOk = false;
					}
				}

				// if needed the filter only Streaming channels is enables
				if(_showOnlyStreaming) {
					if(!showing.isStreamable()) {
						dataOk = false;
					}
				}

				// addition of an element in the collection if it has past all the filters
				if(dataOk) {
					filterData.add(showing);
				}
			}
			
		}

		return filterData;
	}

	/**
	 * Set filter params
	 * 
	 * @param showOnlyHD
	 * @param showOnlyFavs
	 * @param showOnlyStreaming
	 */
	public void setFilterParams(boolean showOnlyHD, boolean showOnlyFavs, boolean showOnlyStreaming) {
		// New values only take effect on the next filter() call.
		_showOnlyHD = showOnlyHD;
		_showOnlyFavs = showOnlyFavs;
		_showOnlyStreaming = showOnlyStreaming;
	}
}
