package com.brivivik.whs.app;

import android.app.Fragment;

/**
 * Fragment navigation offered by the app's activities: a content area, an overlay area and an
 * options dialog. Animation ids of 0 mean no animation.
 */
public interface IBaseActivity {
    void popBackStack(boolean immediate);
    void popAllBackStack();

    Fragment getContentFragment();
    void replaceContentFragment(Fragment fragment);
    void addContentFragment(Fragment fragment, boolean addToStack);
    void addContentFragment(Fragment fragment, boolean addToStack, String fragmentTag);
    void addContentFragment(Fragment fragment, boolean addToStack, boolean hide);
    void addContentFragment(Fragment fragment, boolean addToStack, int enter, int exit);
    void addContentFragment(Fragment fragment, boolean addToStack, boolean hide, int enter, int exit, int popEnter,
            int popExit, String fragmentTag);

    Fragment findFragment(String fragmentTag);
    void attachFragment(Fragment fragment);
    void detachFragment(Fragment fragment);
    void hideFragment(Fragment fragment);
    void showFragment(Fragment fragment);

    Fragment getOverlayFragment();
    /**
     * @param checkCreation true to go through the fragment creation throttle
     */
    void addOverlayFragment(Fragment fragment, boolean addToStack, boolean hide, int enter, int exit, int popEnter, int popExit,
            boolean checkCreation);

    Fragment getOptionsFragment();
    void addOptionsFragment(Fragment fragment);
    void replaceOptionsFragment(Fragment fragment);
}
