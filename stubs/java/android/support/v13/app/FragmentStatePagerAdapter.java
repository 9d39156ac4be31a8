// Stand-in for FragmentStatePagerAdapter of the Android support library v13, handing on to android.app.FragmentManager.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are framework fragments. A page leaving the pager is removed and its state
 * kept, and the fragment made again for that position starts from the kept state.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager _fragmentManager;
    private final ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
    /**
     * These states are kept only in memory; the stub does not override saveState and restoreState,
     * which the support library uses to carry them across a saved instance.
     */
    private final ArrayList<Fragment.SavedState> _savedStates = new ArrayList<Fragment.SavedState>();
    private FragmentTransaction _transaction;
    private Fragment _primaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    /**
     * The fragment shown at the given position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < _fragments.size() && _fragments.get(position) != null) {
            return _fragments.get(position);
        }
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        if (position < _savedStates.size() && _savedStates.get(position) != null) {
            fragment.setInitialSavedState(_savedStates.get(position));
        }
        while (_fragments.size() <= position) {
            _fragments.add(null);
        }
        // Only menu visibility is turned off here; the support library's adapter also sets the
        // user-visible hint, and setPrimaryItem here never touches it either.
        fragment.setMenuVisibility(false);
        _fragments.set(position, fragment);
        _transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }
        while (_savedStates.size() <= position) {
            _savedStates.add(null);
        }
        _savedStates.set(position, fragment.isAdded() ? _fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < _fragments.size()) {
            _fragments.set(position, null);
        }
        _transaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != _primaryItem) {
            if (_primaryItem != null) {
                _primaryItem.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            _primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_transaction != null) {
            _transaction.commitAllowingStateLoss();
            _transaction = null;
            _fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
