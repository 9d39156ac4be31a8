/*
 * Base fragment for screens that live inside a BaseActivity: navigation calls are forwarded to the
 * host activity, and most of them cast getActivity() directly, so they need an attached
 * BaseActivity. Each fragment broadcasts ON_CREATE_BROADCAST once it is on screen, either when its
 * enter animation ends or on resume when it has no enter animation. The help, remote and search
 * menu items are shown or hidden from shared preference flags, and the help and remote icons are
 * tinted on every menu preparation.
 */
package com.brivivik.whs.app;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brivivik.whs.R;
import com.brivivik.whs.util.ColorImageHelper;

public class BaseFragment extends Fragment implements IBaseFragment {
	
	/**
	 * Action sent by local broadcast once this fragment has appeared.
	 */
	public static final String ON_CREATE_BROADCAST = "OnCreateBroadcast";
	
	public interface OnFragmentEventListener {
		public void onAddFragment(Fragment fragment);
	    public void onRemoveFragment(boolean animate);
	}

	/**
	 * Stops a second options fragment being stacked. addOptionsFragment sets it, and onResume or
	 * setOptionsDialogDismissed clears it.
	 */
	protected boolean _isShowingOptionsFragment = false;
	
/**
 * An animator is loaded only when a resource ID is given. For an enter animation, the broadcast
 * waits until the animation ends, and the flag is set so onResume does not send a second one.
 */
@Override
public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
	Animator animator = null;
	if (nextAnim != 0) {
	 animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
	 if (enter) {
		 mAnimiationBroadcast = true;
		 animator.addListener(new AnimatorListenerAdapter(){

			@Override
			public void onAnimationEnd(Animator animation) {
				Activity activity = BaseFragment.this.getActivity();
				if (activity != null) { //activity might be null after detach
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ON_CREATE_BROADCAST));
				}
			}
			 
		 });
	 }
	}
    return animator;

}

/**
 * Once set, it stays true for this instance, so onResume broadcasts only for fragments that never
 * ran an enter animation.
 */
private boolean mAnimiationBroadcast = false;

@Override
public void onResume() {
	super.onResume();
	if (!mAnimiationBroadcast){
		LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(new Intent(ON_CREATE_BROADCAST));
	}
	_isShowingOptionsFragment = false;
}

	/**
	 * Despite its name, returns the host's platform FragmentManager.
	 */
	@Override
	public FragmentManager getSupportFragmentManager() {
		return ((BaseActivity) getActivity()).getFragmentManager();
	}

	@Override
	public void popBackStack(boolean animate) {
  	  // The null check lets this run after detach. It then does nothing, where the sibling
  	  // delegates would fail on the cast.
  	  Activity activity = getActivity();
	  if(activity != null) { //activity might be null
    	  ((BaseActivity) activity).popBackStack(animate);
	  }
	}

	@Override
	public void popAllBackStack() {
		((BaseActivity) getActivity()).popAllBackStack();
	}

	@Override
	public Fragment getContentFragment() {
		return ((BaseActivity) getActivity()).getContentFragment();
	}

	@Override
	public void replaceContentFragment(Fragment fragment) {
		((BaseActivity) getActivity()).replaceContentFragment(fragment);
	}
	
	@Override
	public void addContentFragment(Fragment fragment, boolean animate) {
		((BaseActivity) getActivity()).addContentFragment(fragment, animate);
	}
	
	@Override
	public void addContentFragment(Fragment fragment, boolean animate,
			boolean clearAll) {
		((BaseActivity) getActivity()).addContentFragment(fragment, animate, clearAll);
	}
	
	@Override
	public void addContentFragment(Fragment fragment, boolean animate,
			int transit, int transitOut) {
		((BaseActivity) getActivity()).addContentFragment(fragment, animate, transit, transitOut);
	}

	/**
	 * The host's overload takes one more argument, which is passed as null here.
	 */
	@Override
	public void addContentFragment(Fragment fragment, boolean animate,
			boolean clearAll, int transit, int transitOut, int transitIn,
			int transitPop) {
		((BaseActivity) getActivity()).addContentFragment(fragment, animate, clearAll, transit, transitOut, transitIn, transitPop, null);
	}

	@Override
	public Fragment getOverlayFragment() {
		// Returns null when the fragment is detached.
		return getActivity() != null ? ((BaseActivity) getActivity()).getOverlayFragment() : null;
	}

	/**
	 * Convenience form: animated and clearing, pushing with slide-in-right and slide-out-left, and
	 * popping with the reverse pair.
	 */
	public void addOverlayFragment(Fragment fragment, boolean inStackMap) {
		addOverlayFragment(fragment, true, true,
				R.animator.slide_in_right,R.animator.slide_out_left,
				R.animator.slide_in_left, R.animator.slide_out_right, inStackMap);
    }

	@Override
	public void addOverlayFragment(Fragment fragment, boolean animate,
			boolean clearAll, int transit, int transitOut, int transitIn,
			int transitPop, boolean inStackMap) {
		((BaseActivity) getActivity()).addOverlayFragment(fragment, animate, clearAll, transit, transitOut, transitIn, transitPop, inStackMap);
	}

	public void addOptionsFragment(Fragment fragment) {
		// On phones every request is forwarded. On other devices a request is dropped while an
		// options fragment is already showing.
		if( ! _isShowingOptionsFragment || MoxiDefaults.defaults().isPhone() ){
			_isShowingOptionsFragment = true;
	        ((BaseActivity)getActivity()).addOptionsFragment(fragment);
		}
	}

	public void setOptionsDialogDismissed() {
		_isShowingOptionsFragment = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		validationMenuItems(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Help is shown only with a non-empty help URL, and remote needs both the "mp" and "remote"
	 * flags. Search is hidden only when the EPG, DVR and VOD-dev flags are all false.
	 */
	protected void validationMenuItems(Menu menu) {
		MenuItem item;
		if ((item = menu.findItem(R.id.help)) != null) {
			item.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
			updateMenuItemViews(item);
		}
		if ((item = menu.findItem(R.id.remote)) != null) {
			updateMenuItemViews(item);
			boolean isRemoteSupported = MoxiSharedPreferences
					.getInstance()
					.getBoolean(
							"mobile_mp_supported",
							false)
					&& MoxiSharedPreferences
							.getInstance()
							.getBoolean(
									"mobile_remote_supported",
									false);
			item.setVisible(isRemoteSupported);
		}
		if ((item = menu.findItem(R.id.search)) != null) {
			boolean isEpgSupported = MoxiSharedPreferences
					.getInstance()
					.getBoolean(
							"mobile_epg_supported",
							false);
			boolean isDvrSupported = MoxiSharedPreferences
					.getInstance()
					.getBoolean(
							"mobile_dvr_supported",
							false);
			boolean isVodSupported = MoxiSharedPreferences
					.getInstance()
					.getBoolean(
							"mobile_vod_supported_dev",
							false);			
			if((!isEpgSupported) && (!isDvrSupported) && (!isVodSupported)) {
				item.setVisible(false);
				
			}
			else {
				updateMenuItemViews(item);
				item.setVisible(true);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Re-tints every item each time the menu is prepared, not only when it is created.
		int menuItemCount = menu.size();
		for (int menuItemIndex = 0; menuItemIndex < menuItemCount; menuItemIndex++) {
			updateMenuItemViews(menu.getItem(menuItemIndex));
		}
	}

	/**
	 * Only the remote and help icons are tinted, both with the icon_not_selected color.
	 */
	private void updateMenuItemViews(MenuItem item) {
		if (item.getItemId() == R.id.remote
				|| item.getItemId() == R.id.help) {
			ColorImageHelper.colorize(
					item.getIcon(),
					BaseApplication
							.getAppContext()
							.getResources()
							.getColor(
									R.color.icon_not_selected));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.help) {
			// Uses the fragment's view context, so the view must already be created.
			AlertHandler.handleHelp(getView().getContext());
			return true;
		}
		if (item.getItemId() == R.id.search) {
			startActivity(new Intent(getActivity(), SearchActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.remote) {
			startActivity(new Intent(getActivity(), RemoteActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
