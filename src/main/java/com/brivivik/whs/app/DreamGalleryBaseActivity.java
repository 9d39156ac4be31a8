/*
 * Hosts a single content container and manages its fragments through FragmentManager transactions,
 * offering add, replace, attach, detach, hide and show to fragments and other callers. Each of
 * these content transactions also calls updateActiveTabCategory, which records the guide tab in
 * MoxiSharedPreferences when it is the fragment involved. onCreate must run first: it registers
 * the activity as the app context and sets up the preferences singleton that
 * updateActiveTabCategory writes to. Resources come from a lazily built MoxiResources wrapper,
 * which onCreate relies on when it casts getResources().
 */
package com.brivivik.whs.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.tabs.GuideTab;

public class DreamGalleryBaseActivity extends Activity implements IBaseActivity {

	/**
	 * Every content lookup and transaction targets this one container, so getContentFragment
	 * returns whatever fragment the manager reports for it.
	 */
	private static final int CONTENT_FRAGMENT_ID = R.id.content_fragment;

	/**
	 * Volatile so the double-checked locking in getResources hands other threads a fully built
	 * wrapper.
	 */
	private volatile MoxiResources _moxiResources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set application context to any object having access to IBaseActivity interface
		BaseApplication.setAppContext(this);

		// The cast succeeds only because getResources is overridden below to return MoxiResources;
		// the preferences singleton must exist before any transaction writes the active tab.
		MoxiSharedPreferences.setupInstance( PreferenceManager.getDefaultSharedPreferences(this), (MoxiResources)getResources(), getPackageName(), getPackageManager());
	}

	@Override
	public void popBackStack(boolean immediate) {
	}

	@Override
	public void popAllBackStack() {
	}

	@Override
	public Fragment getContentFragment() {
		return getFragmentManager().findFragmentById(CONTENT_FRAGMENT_ID);
	}

	@Override
	public void replaceContentFragment(Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(CONTENT_FRAGMENT_ID, fragment);

		ft.commit();

		// commit only schedules the transaction, so the tab category is taken from the passed
		// fragment rather than read back from the container.
		updateActiveTabCategory(fragment);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack) {
		addContentFragment(fragment, addToStack, false, 0, 0, 0, 0, null);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, String name) {
		addContentFragment(fragment, addToStack, false, 0, 0, 0, 0, name);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, boolean hidePrev) {
		addContentFragment(fragment, addToStack, hidePrev, 0, 0, 0, 0, null);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, int fadeEnterAnimation, int fadeExitAnimation) {
		addContentFragment(fragment, addToStack, false, fadeEnterAnimation, fadeExitAnimation, 0, 0, null);
	}

	/**
	 * Core overload that the shorter ones call with zero animations, no hiding and no tag; an
	 * animation id of 0 means no animation for that transition, and the name becomes the tag
	 * findFragment searches for.
	 */
	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, boolean hidePrev, int fadeEnterAnimation, int fadeExitAnimation, int popFadeEnterAnimation, int popFadeExitAnimation, String name) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.setCustomAnimations(fadeEnterAnimation, fadeExitAnimation, popFadeEnterAnimation, popFadeExitAnimation);

		// With hidePrev the current content fragment is hidden in the same transaction, so it
		// stays added and keeps its state beneath the new one; otherwise it stays visible
		// underneath.
		if ( hidePrev) {
			Fragment currentFragment = getContentFragment();
			if ( currentFragment != null) {
				ft.hide(currentFragment);
			}
		}
		ft.add(CONTENT_FRAGMENT_ID, fragment, name);

		if (addToStack) {
			// A fragment pushed onto the back stack must implement ITrackableView, because its
			// tracker identity names the back stack entry; any other fragment fails this cast.
			ft.addToBackStack(((ITrackableView) fragment).getTrackerIdentity());
		}
		ft.commit();

		updateActiveTabCategory(fragment);
	}

	@Override
	public Fragment findFragment(String name) {
		return getFragmentManager().findFragmentByTag(name);
	}

	@Override
	public void attachFragment(Fragment fragment) {
		if( fragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.attach(fragment);
			ft.commit();
			updateActiveTabCategory(fragment);
		}
	}

	@Override
	public void detachFragment(Fragment fragment) {
		// Null or already detached fragments are skipped, so no transaction is committed and the
		// stored tab is left alone.
		if( fragment != null && !fragment.isDetached()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.detach(fragment);
			ft.commit();
			updateActiveTabCategory(fragment);
		}
	}

	@Override
	public void hideFragment(Fragment fragment) {
		if( fragment != null && !fragment.isHidden()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(fragment);
			ft.commit();
			updateActiveTabCategory(fragment);
		}
	}

	@Override
	public void showFragment(Fragment fragment) {
		if( fragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.show(fragment);
			ft.commit();
			updateActiveTabCategory(fragment);
		}
	}

	@Override
	public Fragment getOverlayFragment() {
		return null;
	}

	@Override
	public void addOverlayFragment(Fragment fragment, boolean addToStack, boolean hidePrev, int fadeEnterAnimation, int fadeExitAnimation, int popFadeEnterAnimation, int popFadeExitAnimation, boolean removeIfExists) {
	}

	@Override
	public Fragment getOptionsFragment() {
		return null;
	}

	@Override
	public void addOptionsFragment(Fragment fragment) {
	}

	@Override
	public void replaceOptionsFragment(Fragment fragment) {
	}


	/**
	 * Looks only at the fragment's type, not at which operation was applied; for any fragment
	 * other than a GuideTab the stored value is kept.
	 */
	private void updateActiveTabCategory( Fragment contentFragment) {
		String name = null;

		if ( contentFragment instanceof GuideTab )
			name = "guide.tab";

		if ( name != null)
			MoxiSharedPreferences.getInstance().putString("active_tab", name);

	}

	// Lazily wraps the default resources in the app's own MoxiResources instance
	@Override
	public Resources getResources() {
	    // The unlocked check keeps later calls cheap, and the second check under the lock stops
	    // two threads from each building a wrapper.
	    if (_moxiResources == null) {
	        synchronized (this) {
	            if (_moxiResources == null) {
	                Resources superRes = super.getResources();
	                _moxiResources = new MoxiResources(superRes.getAssets(), superRes.getDisplayMetrics(), superRes.getConfiguration(), getPackageName());
	            }
	        }
	    }
	    return _moxiResources;
	}


	/**
	 * Accepts margins in density independent pixels and converts them to pixels.
	 * @param topMarginPixels top margin in density independent pixels
	 * @param bottomMarginPixels bottom margin in density independent pixels
	 */
	protected void setupLayouMargins( LinearLayout mainLayout, int topMarginPixels, int bottomMarginPixels) {
		Resources resources = getResources();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainLayout.getLayoutParams();
        float scale = resources.getDisplayMetrics().density;

        // Converts dp to px and rounds to nearest: 16 dp at density 1.5 gives 16 * 1.5 + 0.5 =
        // 24.5, truncated to 24.
        params.topMargin = (int) (topMarginPixels * scale + 0.5f);
        params.bottomMargin = (int) (bottomMarginPixels * scale + 0.5f);
        mainLayout.setLayoutParams(params);
	}
}
