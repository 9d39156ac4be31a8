/*
 * Backs a provider list whose first row is a header sentinel showing load state, followed by the
 * loaded providers and, when there are any, a final "not in list" sentinel. Each row's layout is
 * chosen by the provider id: the two sentinel ids get their own layouts and every other id gets a
 * ProviderView. The load-state setters change only the header's flags and refresh the list.
 */
package com.brivivik.whs.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.Provider;
import com.brivivik.whs.widgets.ProviderFirstView;
import com.brivivik.whs.widgets.ProviderView;

import java.util.ArrayList;
import java.util.List;

public class ProviderListAdapter extends BaseAdapter {

    private static final String TAG = ProviderListAdapter.class.getSimpleName();
    /**
     * Index 0 holds the first-image sentinel added by the constructor, and removeAll keeps it
     * there.
     */
    private List<Provider> _providersArray = new ArrayList<>();
    private boolean _inProgress = false;
    private boolean _loadSuccess = false;

    public ProviderListAdapter(Context context) {
        super();
        _providersArray.add(new Provider(Provider.PROVIDER_FIRST_IMAGE, null, null, null, null, null, null));
    }

    @Override
    public int getCount() {
        return _providersArray.size();
    }

    @Override
    public Object getItem(int position) {
        return _providersArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(_providersArray.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Provider provider = (Provider) getItem(position);
        if (!Provider.PROVIDER_NOT_IN_LIST.equalsIgnoreCase(provider.getId()) && !Provider.PROVIDER_FIRST_IMAGE.equalsIgnoreCase(provider.getId())) {
            // convertView is never reused; each row is inflated fresh, since the three row kinds
            // use different layouts.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.provider_list_item, null);

            ProviderView pv = (ProviderView) convertView.findViewById(R.id.provider_view);
            if (pv != null) {
                pv.setProviderInfo(provider.getMSO(), provider.getId());
            }
        } else if (Provider.PROVIDER_FIRST_IMAGE.equalsIgnoreCase(provider.getId())) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.provider_first, null);
            ProviderFirstView firstView = (ProviderFirstView) convertView.findViewById(R.id.provider_first_view);
            // The header shows the current load flags each time it is drawn, so a refresh after a
            // setter updates it.
            firstView.setState(_inProgress, _loadSuccess);
        } else if (Provider.PROVIDER_NOT_IN_LIST.equalsIgnoreCase(provider.getId())) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.provider_last, null);
        }

        return convertView;
    }

    public void setLoadInProgress() {
        _inProgress = true;
        _loadSuccess = false;
        notifyDataSetChanged();
    }

    public void setLoadComplete(boolean success) {
        _inProgress = false;
        _loadSuccess = success;
        notifyDataSetChanged();
    }

    public void addAll(List<Provider> providers) {
        removeAll();

        for (int i = 0; i < providers.size(); i++) {
            // Providers go in after the header, so provider i lands at index i + 1; for three
            // providers, indexes 1 to 3 are filled and the "not in list" item goes at 4.
            _providersArray.add(i + 1, providers.get(i));
        }

        // An empty result leaves only the header, with no "not in list" row.
        if (providers.size() > 0) {
            _providersArray.add(new Provider(Provider.PROVIDER_NOT_IN_LIST, null, null, null, null, null, null));
        }

        notifyDataSetChanged();
    }

    public void removeAll() {
        // Drops everything but the header without notifying, so the list view refreshes only when
        // addAll calls notifyDataSetChanged.
        Provider first = _providersArray.get(0);
        _providersArray.clear();
        _providersArray.add(first);
    }


}
