package com.brivivik.whs.app;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Fragment navigation available from inside a fragment; it is passed on to the hosting
 * activity.
 */
public interface IBaseFragment {
    FragmentManager getSupportFragmentManager();

    void popBackStack(boolean animate);
    void popAllBackStack();

    Fragment getContentFragment();
    void replaceContentFragment(Fragment fragment);
    void addContentFragment(Fragment fragment, boolean animate);
    void addContentFragment(Fragment fragment, boolean animate, boolean clearAll);
    void addContentFragment(Fragment fragment, boolean animate, int transit, int transitOut);
    void addContentFragment(Fragment fragment, boolean animate, boolean clearAll, int transit, int transitOut, int transitIn,
            int transitPop);

    Fragment getOverlayFragment();
    void addOverlayFragment(Fragment fragment, boolean animate, boolean clearAll, int transit, int transitOut, int transitIn,
            int transitPop, boolean inStackMap);
}
