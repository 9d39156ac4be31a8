package com.brivivik.whs.views;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.brivivik.whs.app.BaseFragment;

public class LoginBaseFragment extends BaseFragment {

    /**
     * Durations in milliseconds.
     */
    public static final int ANIM_FADE_TIMER = 1000;
    public static final int ANIM_MOVE_TIMER = 1000;
    protected String _env = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Null and empty text both give GONE, so the view takes no layout space.
     */
    protected void hideViewIfEmpty(View view, CharSequence string) {
        if ((string != null) && string.length() != 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The view always starts fully transparent and fades to the given alpha. Clearing the listener
     * drops any listener left on the view's animator.
     */
    protected void animateView(View curView, float alpha) {
        if (curView != null) {
            curView.setAlpha(0);
            curView.setVisibility(View.VISIBLE);
            curView.animate()
                    .setDuration(ANIM_FADE_TIMER)
                    .alpha(alpha)
                    .setListener(null);
        }
    }

    protected void invalidVersion() {
        replaceContentFragment(new InvalidVersionFragment());
    }

    /**
     * Slides the centered view onto the destination's screen position, then hides the centered
     * view and shows the destination.
     */
    public class MoveFromCenterAnimator implements Animation.AnimationListener {
        private View centeredView;
        private View destinationView;

        public MoveFromCenterAnimator(View centeredView, View destinationView) {
            this.centeredView = centeredView;
            this.destinationView = destinationView;
        }

        public void animate() {
            // If either view is null, nothing runs and both visibilities stay as they are.
            if (centeredView != null && destinationView != null) {
                //Find the coordinates of the centered view and the destination view
                int[] from = new int[2];
                centeredView.getLocationOnScreen(from);
                int[] to = new int[2];
                destinationView.getLocationOnScreen(to);
                // Create the animation for the view
                TranslateAnimation translate = new TranslateAnimation(0, to[0] - from[0], 0, to[1] - from[1]);
                translate.setDuration(ANIM_MOVE_TIMER);
                translate.setFillAfter(false); // Don't fill so that we pick up the new location properly
                // Set the listener.. once done it hides this view and shows the destination view
                translate.setAnimationListener(this);
                // Run the animation
                centeredView.startAnimation(translate);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clear the initial animated view and set the destination view visible.
            centeredView.setVisibility(View.GONE);
            destinationView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }


}
