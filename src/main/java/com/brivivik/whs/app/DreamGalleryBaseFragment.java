/*
 * Lets fragments use the host activity's navigation by casting getActivity() to
 * DreamGalleryBaseActivity and delegating to it, so these fragments work only inside that
 * activity. Only popBackStack and getOverlayFragment check for a missing activity; the other
 * delegating methods require the fragment to be attached.
 */
package com.brivivik.whs.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class DreamGalleryBaseFragment extends Fragment implements IBaseFragment {

	@Override
	public FragmentManager getSupportFragmentManager() {
		// Returns the activity's platform fragment manager; no support-library manager is
		// involved.
		return ((DreamGalleryBaseActivity) getActivity()).getFragmentManager();
	}

	@Override
	public void popBackStack(boolean immediate) {
		// The pop is skipped when the fragment has no activity.
		Activity activity = this.getActivity();
		if (activity != null)
			((DreamGalleryBaseActivity) activity).popBackStack(immediate);
	}

	@Override
	public void popAllBackStack() {
		((DreamGalleryBaseActivity) getActivity()).popAllBackStack();
	}

	@Override
	public Fragment getContentFragment() {
		return ((DreamGalleryBaseActivity) getActivity()).getContentFragment();
	}

	@Override
	public void replaceContentFragment(Fragment fragment) {
		((DreamGalleryBaseActivity) getActivity()).replaceContentFragment(fragment);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack) {
		((DreamGalleryBaseActivity) getActivity()).addContentFragment(fragment, addToStack);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, boolean hidePrev) {
		((DreamGalleryBaseActivity) getActivity()).addContentFragment(fragment, addToStack, hidePrev);
	}

	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, int fadeEnterAnimation, int fadeExitAnimation) {
		((DreamGalleryBaseActivity) getActivity()).addContentFragment(fragment, addToStack, fadeEnterAnimation, fadeExitAnimation);
	}

	/**
	 * Passes a null name, so fragments added through this overload carry no tag and cannot be
	 * found by findFragment.
	 */
	@Override
	public void addContentFragment(Fragment fragment, boolean addToStack, boolean hidePrev, int fadeEnterAnimation, int fadeExitAnimation, int popFadeEnterAnimation, int popFadeExitAnimation) {
		((DreamGalleryBaseActivity) getActivity()).addContentFragment(fragment, addToStack, hidePrev, fadeEnterAnimation, fadeExitAnimation, popFadeEnterAnimation, popFadeExitAnimation, null);
	}

	@Override
	public Fragment getOverlayFragment() {
		// Returns null instead of delegating when the fragment is not attached.
		if ( getActivity() != null)
			return ((DreamGalleryBaseActivity) getActivity()).getOverlayFragment();
		return null;
	}

	@Override
	public void addOverlayFragment(Fragment fragment, boolean addToStack, boolean hidePrev, int fadeEnterAnimation, int fadeExitAnimation, int popFadeEnterAnimation, int popFadeExitAnimation, boolean removeIfExists) {
		((DreamGalleryBaseActivity) getActivity()).addOverlayFragment(fragment, addToStack, hidePrev, fadeEnterAnimation, fadeExitAnimation, popFadeEnterAnimation, popFadeExitAnimation, removeIfExists);
	}

	public void addOptionsFragment( Fragment fragment) {}

	public void setOptionsDialogDismissed(){}

}
