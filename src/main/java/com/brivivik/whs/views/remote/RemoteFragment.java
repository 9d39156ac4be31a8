/*
 * Shows one remote-control page whose layout resource is picked by the caller. newInstance stores
 * the layout id in the argument bundle, which the framework keeps when it re-creates the fragment.
 * onCreate reads the id back, and onCreateView inflates it. After inflation, if the host
 * activity's content fragment is a RemoteTab, that tab attaches its click handlers to the new view
 * tree.
 */
package com.brivivik.whs.views.remote;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.views.tabs.RemoteTab;

public class RemoteFragment extends BaseFragment {
    private static final String TAG = RemoteFragment.class.getSimpleName();
    private static final String BUNDLE_KEY_LAYOUT = TAG + "_layoutId";
    private int _layoutResId;

    public static RemoteFragment newInstance(int layoutResId) {
        RemoteFragment frag = new RemoteFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(BUNDLE_KEY_LAYOUT, layoutResId);
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments, _layoutResId keeps its default of 0.
            _layoutResId = arguments.getInt(BUNDLE_KEY_LAYOUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView " + _layoutResId);

        ViewGroup rootView = (ViewGroup) inflater.inflate(_layoutResId, container, false);

        // The host activity must be a BaseActivity, or this cast throws.
        Fragment frag = ((BaseActivity) getActivity()).getContentFragment();
        if (frag != null && frag instanceof RemoteTab) {
            ((RemoteTab) frag).assignClickHandlers(rootView);
        }
        return rootView;
    }
}
