package com.brivivik.whs.views.guide.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gets and sets the state of the channel bar container layout by
 * listening to horizontal drags.
 */
public class ChannelBarLayout extends LinearLayout {
	private static final String TAG = ChannelBarLayout.class.getSimpleName();
	
	/**
	 * Different states the channel bar can be in.
	 */
	public enum State {
		/**
		 * Each state maps to a left margin: Expand is 0, SemiCollapse is mMiddleSnapMargin,
		 * FullCollapse is mMaxSnapMargin.
		 */
		Expand,
		SemiCollapse,
		FullCollapse		
	}
	
	/**
	 * Distance a touch must move before it counts as a drag.
	 */
	private int mTouchSlop;
	
	/**
	 * Middle margin when channel bar partially collapsed.
	 */
	private int mMiddleSnapMargin;
	
	/**
	 * Max margin (channel bar fully collapsed).
	 */
	private int mMaxSnapMargin;
	
	/**
	 * Applied during layout scrolling.
	 */
	float mOriginalX;
	float mOriginalY;
	
	/**
	 * Currently dragging? 
	 */
	boolean mIsBeingDragged = false;
	
	/**
	 * Last margin the layout snapped to.
	 */
	private int mLastSnapMargin;

	/**
	 * When false, channel bar layout cannot be dragged.
	 */
	boolean mDragEnabled = true;
	
	/**
	 * Listener for channel bar state change events.
	 * State changes:
	 * - Expanded (fully expanded)
	 * - Semi collapse (partially expanded)
	 * - Full collapse (fully collapsed)
	 *
	 */
    public interface ChannelBarStateChangeListener {
        public void onStateChanged(State state);
        
    }
    
    /**
     * Current state of this layout.
     */
	public State mState = State.FullCollapse;

	/**
	 * Hold registered state listeners.
	 */
	ArrayList<ChannelBarStateChangeListener> stateChangeListeners = new ArrayList<ChannelBarStateChangeListener>();	
	
	/**
	 * The only constructor, used for XML inflation. Margin code throughout casts the layout
	 * params, so the parent must be a RelativeLayout.
	 */
	public ChannelBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ViewConfiguration conf = ViewConfiguration.get(getContext());
		mTouchSlop = conf.getScaledTouchSlop();
		mMiddleSnapMargin = getContext().getResources().getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_partial);
		mMaxSnapMargin = getContext().getResources().getDimensionPixelSize(R.dimen.guide_channel_strip_margin_left_initial);
		// Starts at the fully collapsed margin, matching the initial FullCollapse state.
		mLastSnapMargin = mMaxSnapMargin;
		
	}
	
	/**
	 * Determines if the motion event represents a drag of the
	 * channel bar layout.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (mDragEnabled) {
			final int action = ev.getActionMasked();
	
			
			// already dragging
		    if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
	            return true;	            
	        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
	            mIsBeingDragged = false;	            
	        } else {	            
	            switch (action) {
		            case MotionEvent.ACTION_MOVE:
		                final float y = ev.getY();
		                final float x = ev.getRawX();		                
		                int yDiff = (int) Math.abs(y - mOriginalY);
		                int xDiff = (int) Math.abs(x - mOriginalX);		                
		                // Only a mostly horizontal move past the slop starts a drag. With slop 8,
		                // xDiff 12 and yDiff 5 start a drag; xDiff 12 and yDiff 20 do not.
		                if (xDiff > mTouchSlop && xDiff > yDiff) {
		                    mIsBeingDragged = true;
		                }	                
		                break;
		            case MotionEvent.ACTION_DOWN:
		                // The origin recorded here is shared with onTouchEvent for computing slide
		                // offsets.
		                mOriginalY = ev.getY();
		                mOriginalX = ev.getRawX();
		                break;                
		            case MotionEvent.ACTION_POINTER_UP:                    
		                break;
	            }		
	            
		        return mIsBeingDragged;
	        }
		} // end if enabled
	
		return false;
	}
	
	/**
	 * Drags and snaps the channel bar layout according the motion event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		if (mDragEnabled) {
			
			final int action = ev.getActionMasked();
			
			// A DOWN event touching a screen edge is not consumed. All other events are consumed
			// while dragging is enabled.
			if (action != MotionEvent.ACTION_DOWN || 
					ev.getEdgeFlags() == 0) {
				
				switch (action) {
	            case MotionEvent.ACTION_MOVE:
	                final float x = ev.getRawX();
	                int diff = (int) (x - mOriginalX);	                
	                slideLayout(diff);	                
	                mOriginalX = x;
	                break;	                
	            case MotionEvent.ACTION_UP:
	                // The origin is reset on both UP and CANCEL, and the layout always snaps to a
	                // rest position.
	                mOriginalY = 0f;
	                mOriginalX = 0f;
	                snapLayout();
	                mIsBeingDragged = false;
	                break;                
	            case MotionEvent.ACTION_CANCEL:
	                mOriginalY = 0f;
	                mOriginalX = 0f;
	                snapLayout();
	                mIsBeingDragged = false;
	                break;	    
	            case MotionEvent.ACTION_DOWN:              
	                break;                
	            case MotionEvent.ACTION_POINTER_DOWN:                   
	                break;
	            case MotionEvent.ACTION_POINTER_UP:	                
	                break;
	            default:
	                break;
	        } // end switch
				
				return true;
					
			} // end if
			
		} // end drag enabled	
		
		return false;
	}
	
	/**
	 * Adjusts the left margin of the channel bar layout to the computed offset.
	 * Ensure that max for margin left is not exceeded.
	 *  
	 * @param offsetX
	 */
	private void slideLayout(int offsetX) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();		
		int newMargin = params.leftMargin + offsetX;
		
		// Keeps the margin between mMaxSnapMargin and 0. With max -200, -150 + -80 = -230 clamps
		// to -200, and -150 + 180 = 30 clamps to 0.
		if (newMargin < mMaxSnapMargin) {
			newMargin = mMaxSnapMargin;
		}  
		else if (newMargin > 0) { 
			newMargin = 0;
		}
		
		params.leftMargin = newMargin;
		requestLayout();		
	}
	
	/**
	 * Slides the channel bar to the nearest full or partial position
	 * depending on current left margin.
	 */
	private void snapLayout() {
		
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		final int currentMargin = params.leftMargin;		
		
		// Already at a snap point, so the state is reported without animating.
		if (currentMargin == 0 || currentMargin == mMiddleSnapMargin || currentMargin == mMaxSnapMargin) {
			// snap action not needed
			notifyExpandCollapse(currentMargin);
			
		} else {
			// case: slide channel bar to nearest snap margin.
			List<Integer> snapMargins = Arrays.asList(0, this.mMiddleSnapMargin, this.mMaxSnapMargin);
			// Picks the nearest snap margin. With margins 0, -100 and -200 and a current margin of
			// -130, the distances are 130, 30 and 70, so it picks -100. A tie keeps the earlier
			// entry, nearer 0.
			int snapDistance = Integer.MAX_VALUE;
			int snapMargin = 0;
			
			// find closest snap margin and distance to snap
			for (int margin : snapMargins) {
				int distance = Math.abs(margin - currentMargin);
				if (distance < snapDistance) {
					snapDistance = distance;
					snapMargin = margin;
				}
			} // end loop
			
			final int offset = snapMargin - currentMargin;
			Animation animation = new Animation()	{
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					
					// Reports on every frame, but the state only changes when the margin lands
					// exactly on a snap point. At time 1 the margin equals snapMargin exactly.
					params.leftMargin = currentMargin + (int) (offset * interpolatedTime);
					requestLayout();
					notifyExpandCollapse(params.leftMargin);		
				}				
			};
			
			// The snap animation lasts 300 ms.
			animation.setDuration(300);
			startAnimation(animation);			
			
		} // end if
	}
	
	/**
	 * Notifies and log based on current margin.
	 *  
	 * @param currentMargin
	 */
	private void notifyExpandCollapse(int currentMargin) {
		
		// Margins that are not exactly a snap point are ignored. The expand usage event is checked
		// before notifyStateChanged updates mState, so it fires only when entering Expand.
		if (currentMargin == 0) {				
			if(mState != State.Expand)
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "favorites.channel.list.tray.expand", "favorites.channel", null);
			
			notifyStateChanged(State.Expand);
			mLastSnapMargin = currentMargin;
		} 
		else if (currentMargin == mMaxSnapMargin) {
			notifyStateChanged(State.FullCollapse);
			mLastSnapMargin = currentMargin;
		} 
		else if (currentMargin == mMiddleSnapMargin) {
			
			// This usage event fires only when going from fully collapsed to semi-collapsed, not
			// when coming from expanded.
			if (mLastSnapMargin == mMaxSnapMargin) 
				UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), "favorites.channel.list.tray.expand", "favorites", null);
			
			notifyStateChanged(State.SemiCollapse);
			mLastSnapMargin = currentMargin;
		} 		
	}
	
	/**
	 * Notifies all listeners the state has changed.
	 *  
	 * @param state :
	 * the new state.
	 */
	private void notifyStateChanged(State state) {
		// Listeners hear only real changes. mState is updated before they are called, so getState
		// inside a callback returns the new state.
		if (mState != state) {
			if (LogManager.isDebug()) Log.d(TAG, "State changed: " + state.toString());
			
			mState = state;
			for (ChannelBarStateChangeListener l : stateChangeListeners) {
				l.onStateChanged(mState);
			}			
		}
	}
	
	/**
	 * Gets the current state of the channel bar.
	 *  
	 * @return
	 */
	public State getState() {
		return mState;
	}
	
	/**
	 * Sets the current state of the channel bar.
	 *  
	 * @param state
	 */
	public void setState(State state) {
		// Jumps without animation. It sends no usage event and leaves mLastSnapMargin unchanged.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		
		if (state == State.Expand) {
			params.leftMargin = 0;
		} else if (state == State.SemiCollapse) {
			params.leftMargin = mMiddleSnapMargin;
		} else if (state == State.FullCollapse) {
			params.leftMargin = mMaxSnapMargin;
		}
		
		requestLayout();
		notifyStateChanged(state);
	}
	
	/**
	 * Adds state change listener to this instance.
	 *  
	 * @param l
	 */
	public void addStateChangeListener(ChannelBarStateChangeListener l) {
		// Duplicates are not filtered, so a listener added twice is called twice.
		stateChangeListeners.add(l);
	}
	
	/**
	 * Removes all listeners.
	 * 
	 */
	public void clearListeners() {
		stateChangeListeners.clear();
	}
	
	/**
	 * Drag on or off
	 *  
	 * @param value
	 */
	public void setDragEnabled(boolean value) {
		this.mDragEnabled = value;
	}
	
}
