/*
 * Builds one category row: a header with the category name that reports clicks to the menu
 * listener, a horizontal list of the category's assets in a leaf-mode adapter, and a label shown
 * when the filtered list is empty. Callers add getView() to their own layout and call setFilter()
 * to refilter. The list is refreshed by setting the adapter on it again.
 */
package com.brivivik.whs.views.vod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODCategory;
import com.brivivik.whs.views.utils.HorizontalListView;

public class VODLeafView {

    private IVODCategory _category;
    private TextView _noAssetsLabel;
    private HorizontalListView _assetsList;
    private IVODMenuListener _menuListener;
    private IVODFilter _filter;
    private VODAssetListAdapter _adapter;
    private View _leafItemView;

    public VODLeafView(Context context, ViewGroup root, IVODCategory category,
            IVODMenuListener menuListener, IVODFilter filter) {

        _category = category;
        _menuListener = menuListener;

        // Passing true selects leaf mode, so the adapter gives each row the fixed image height.
        _adapter = new VODAssetListAdapter(
                context, category.getAssets(), filter, true);

        // inflate subtree
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // root supplies layout params only. The view is not attached, so the caller must add
        // getView() itself.
        _leafItemView = (ViewGroup) inflater.inflate(
                R.layout.vod_leaf_item,
                root,
                false);

        TextView headerTitle = (TextView) _leafItemView.findViewById(R.id.asset_header);
        headerTitle.setTextColor(BaseApplication.getBrandColor());

        _noAssetsLabel = (TextView) _leafItemView.findViewById(R.id.no_assets_label);
        // Visibility is decided here from the count at construction, and re-checked in
        // setFilter() after each filter change.
        if(_adapter != null && _adapter.getCount() > 0) {
        	_noAssetsLabel.setVisibility(View.GONE);
        } else {
        	_noAssetsLabel.setVisibility(View.VISIBLE);
        }

        headerTitle.setText(_category.getName());

        headerTitle.setClickable(true);
        headerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, header clicks do nothing.
                if(_menuListener != null)
                    _menuListener.onVODCategoryClicked(_category);
            }
        });

        _assetsList = (HorizontalListView) _leafItemView.findViewById(R.id.assets);
        if (_adapter != null) {
            _assetsList.setAdapter(_adapter);
        }
    }

    public void notifyDataSetChanged() {
        // Refreshes by setting the same adapter again rather than notifying it, because the
        // adapter's setFilter() sends no change notification.
        if(_assetsList != null) {
            _assetsList.setAdapter(_adapter);
        }
    }

    public View getView() {
        return _leafItemView;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if(_assetsList != null) {
            _assetsList.setOnItemClickListener(listener);
        }
    }

    public void setFilter(IVODFilter vodFilter) {
        _filter = vodFilter;
        _adapter.setFilter(_filter);
        // The count comes from the newly filtered list, so the label reflects the new filter.
        _noAssetsLabel.setVisibility(_adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        notifyDataSetChanged();
    }
}
