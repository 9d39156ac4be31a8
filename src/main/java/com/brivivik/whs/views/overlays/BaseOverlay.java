/*
 * Base for overlay fragments that stack on the back stack inside a shared container view. Between
 * onCreate and onDestroy each overlay holds a notification receiver for five broadcast actions;
 * the heed methods are empty defaults for subclasses to fill in. Creating the view shows the
 * container and consumes touches, and destroying the view of the last overlay hides the container
 * again. The action bar menu is replaced with a close item that pops every overlay and closes the
 * search activity.
 */
package com.brivivik.whs.views.overlays;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.SearchActivity;
import com.brivivik.whs.views.utils.FragmentHelper;

abstract public class BaseOverlay extends BaseFragment implements IBaseOverlay {

    private static final String TAG = BaseOverlay.class.getSimpleName();
    /**
     * Exists from onCreate until onDestroy, which destroys, unregisters and clears it.
     */
    private OverlayReceiver _receiver;
    private View _overlayParentView;
    private ViewGroup _overlayRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate:" + getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        registerReceiver();
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("message_add");
        filter.addAction("message_remove");
        filter.addAction("dvr_update");
        filter.addAction("image_loaded");
        filter.addAction("parental_controls_status");
        // The receiver is built with this fragment and registered with the application for the
        // five actions above.
        _receiver = new OverlayReceiver(this);
        BaseApplication.registerNotificationReceiver(_receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Kept so the shared container can be shown here and hidden again in onDestroyView.
        _overlayRootView = container;
        // Note: we inflate the view but do not attach it as a part of the hierarchy.
        _overlayParentView = inflater.inflate(getLayout(), container, false);

        // Prevent touch events from being passed down stack.
        _overlayParentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so views under the overlay never get one.
                return true;
            }
        });

        // Make the root container visible.
        if (null != _overlayRootView) {
            _overlayRootView.setVisibility(View.VISIBLE);
        }

        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);


        return _overlayParentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the overlay's menu, without items added earlier.
        menu.clear();
        inflater.inflate(R.menu.actions_overlay, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledEvent = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.close: {
                handledEvent = true;

                // Pops all overlays before closing the search activity.
                popAllBackStack();
                SearchActivity.closeActivity();
                break;
            }
            default:
                handledEvent = super.onOptionsItemSelected(item);
                break;
        }

        return handledEvent;
    }

    @Override
    public void onDestroyView() {
        // The container is hidden only when the back stack is already empty and a container was
        // given.
        Log.i(TAG, "onDestroyView");

        // if we are the last overlay on the backstack, hide the root container
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && (null != _overlayRootView)) {

            // invisible rather than gone
            _overlayRootView.setVisibility(View.INVISIBLE);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        super.onDestroy();

        // The null check and the reset to null make a second call do nothing.
        if (_receiver != null) {
            _receiver.destroy();
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
    }

    @Override
    public View getOverlayLayout() {
        return _overlayParentView;
    }

    @Override
    public void removeAllOverlays() {

        // Does nothing while the fragment is not visible.
        if (isVisible()) {
            popAllBackStack();
        }
    }

    @Override
    public void removeOverlay(boolean immediate) {
        popBackStack(immediate);
    }

    @Override
    public void addOverlayFragment(Fragment fragment, boolean checkForCreation) {

        // Passes the same slide-in-right, slide-out-left, slide-in-left, slide-out-right animators
        // and two true flags for every overlay added.
        addOverlayFragment(
                fragment,
                true, true,
                R.animator.slide_in_right,
                R.animator.slide_out_left,
                R.animator.slide_in_left,
                R.animator.slide_out_right,
                checkForCreation);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim = null;
        // With animations turned off by the shared flag, the view is hidden at once and null is
        // returned, so no animation plays.
        if (FragmentHelper._disableFragmentAnimations) {
            _overlayParentView.setVisibility(View.GONE); // hide the top fragment now.

        } else {
            // if the client did not set the animations, use our internal here
            if (nextAnim == 0) {
                // A request without animations falls back to sliding in from the left on enter and
                // out to the right on exit.
                anim = enter ? AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_in_left)
                        : AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_out_right);
            } else {
                anim = super.onCreateAnimator(transit, enter, nextAnim);
            }
        }

        return anim;
    }

    @Override
    public void heedMessageAdd() {

    }

    @Override
    public void heedMessageRemove() {

    }

    @Override
    public void heedDVRUpdate() {

    }

    @Override
    public void heedLogosUpdate(String station) {
        // default implementation is empty - overriding is up to the client.
    }

    @Override
    public void heedParentalControlsStatus() {

    }

    /**
     * Off phones the given text is ignored and the action bar shows a fixed string resource. On
     * phones a custom header shows the text, and its back text removes this overlay at once.
     */
    public void setTitle(String titleText) {
        if (!MoxiDefaults.defaults().isPhone()) {
            (getActivity()).getActionBar().setTitle(getResources().getString(R.string.showing_overlay_back_button));

        } else {
            // Setup the Phone action bar.
            (getActivity()).getActionBar().setDisplayShowHomeEnabled(false);
            (getActivity()).getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.options_overlay_header_color)));

            LayoutInflater mInflater = LayoutInflater.from(getActivity());

            View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);

            TextView mBackTextView = (TextView) mCustomView.findViewById(R.id.overlay_back);
            mBackTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeOverlay(true);
                }
            });


            TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.overlay_title);
            mTitleTextView.setText(titleText);

            getActivity().getActionBar().setCustomView(mCustomView);
            getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        }

    }

    /**
     * Removes only while attached, and logs any exception from the removal instead of throwing it.
     */
    public void safeRemoveOverlay(boolean immediate) {
        try {
            if (isAdded()) {
                removeOverlay(immediate);
            }
        } catch (Exception e) {
            Log.w(TAG, "could not remove overlay", e);
        }
    }

    @Override
    abstract public int getLayout();

    @Override
    abstract public String getTitle();
}
