package com.brivivik.whs.views.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/***
 * Custom view to inflate the marquee text layout and handle it as animation 
 * 
 */
public class MarqueeTextView extends LinearLayout {

	/**
	 * Durations are in milliseconds.
	 */
	private static final String TAG = MarqueeTextView.class.getName();
	private static int DEFAULT_DURATION_ANIMATION = 10000; // Default duration milliseconds
	/**
	 * The duration resource is in seconds and is scaled to milliseconds with this factor.
	 */
	private static int SCALE_SECCOND = 1000;
	private static int DELTA_INCREMENT = 10;

	private TextView mTextView;
	private Animation mAnimation;
	private int mDefaultDuration;
	/**
	 * Cleared by hideMessage(). The repeat listener then stops the loop at the end of the current
	 * pass.
	 */
	private boolean mFlagAnimationStarted = false;
	/**
	 * Set by showMessage() so that the next onMeasure() builds the animation once a width is
	 * known. It is consumed there once.
	 */
	private boolean mFlagFirstTime = false;
	/**
	 * Set by onConfigurationChanged(). onMeasure() consumes it to rebuild the animation for the
	 * new width.
	 */
	private Boolean mFlagOnConfigurationChanged = false;
	private Paint mPaint;

	/**
	 * Only this constructor inflates the layout and runs init(). The methods below rely on
	 * mTextView and mPaint being set here.
	 */
	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.eas_msg_text_layout, this);
		mTextView = (TextView) findViewById(R.id.textViewText);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeTextView(Context context) {
		super(context);
	}

	private void init() {
		Log.d(TAG, "init");
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(1);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// If reading the resource throws, or it holds 0, the 10000 ms default is used. For
		// example, a resource value of 8 gives 8000 ms.
		try {
			mDefaultDuration = BaseApplication.getAppContext().getResources()
					.getInteger(R.integer.eas_message_text_default_duration)
					* SCALE_SECCOND;
		} catch (Exception e) {
			mDefaultDuration = DEFAULT_DURATION_ANIMATION;
		}
		if (mDefaultDuration == 0) {
			mDefaultDuration = DEFAULT_DURATION_ANIMATION;
		}
		Log.d(TAG, "init-->duration:" + mDefaultDuration);
	}

	private TranslateAnimation createAnimation() {
		Log.d(TAG, "createAnimation");
		// The paint copies the text view's size and typeface so that measureText() matches the
		// rendered text width.
		mPaint.setTextSize(mTextView.getTextSize());
		mPaint.setTypeface(mTextView.getTypeface());

		float mTextWidth = mPaint.measureText(mTextView.getText().toString());
		Log.d(TAG, "createAnimation-->Tex tWidth: " + mTextWidth);

		int width;

		// Prefer the measured width, and fall back to the laid-out width when nothing has been
		// measured yet.
		if (getMeasuredWidth() != 0) {
			width = getMeasuredWidth();
		} else {
			width = getWidth();
		}

		Log.d(TAG, "createAnimation-->Screen Width: " + width);

		// The text slides from the right edge until it is fully past the left edge, plus 10 px.
		// With width 1080 and text 600 it runs from 1080 to -610. The duration is fixed, so longer
		// text scrolls faster.
		final TranslateAnimation mMoveTextOut = new TranslateAnimation(width,
				-(mTextWidth + DELTA_INCREMENT), 0, 0);
		mMoveTextOut.setDuration(mDefaultDuration);
		mMoveTextOut.setFillAfter(true);
		mMoveTextOut.setRepeatCount(Animation.INFINITE);

		mMoveTextOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			// After hideMessage() the text finishes its current pass, and then the view is hidden
			// here. A configuration change before that hides it at once.
			@Override
			public void onAnimationRepeat(Animation animation) {

				/* hide text when the hideMessage() was invoked */
				if (!mFlagAnimationStarted) {
					animation.cancel();
					clearAnimationOfTextView();
				}
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});

		return mMoveTextOut;
	}

	/**
	 * The animation is not started here. resetPositionText() calls setLayoutParams(), which
	 * requests a layout, and the following onMeasure() starts the animation.
	 */
	public void showMessage(String msg) {
		Log.d(TAG, "showMessage");
		mFlagFirstTime = true;
		setVisibility(VISIBLE);
		mTextView.setText(msg);
		resetPositionText();
	}

	private void startAnimation() {
		Log.d(TAG, "startAnimation");
		mFlagAnimationStarted = true;
		Log.d(TAG, "startAnimation-->clearAnimation");
		mTextView.clearAnimation(); // clear current animation
		mTextView.startAnimation(mAnimation);
	}

	/**
	 * Nothing is hidden immediately. This takes effect at the next repeat of the animation, or at
	 * the next configuration change if that comes first.
	 */
	public void hideMessage() {
		Log.d(TAG, "hideMessage");
		mFlagAnimationStarted = false;
	}

	/***
	 * Set to view invisible, clear animation and set text in empty when marquee
	 * text animation finished
	 */

	private void clearAnimationOfTextView() {
		// Hides the whole view, not just the text, and empties the text for the next
		// showMessage().
		setVisibility(GONE);
		Log.d(TAG, "clearAnimationOfTextView");
		mTextView.clearAnimation();
		Log.d(TAG, "clearAnimationOfTextView-->clearAnimation");
		mTextView.setText("");
	}

	/**
	 * Ignored unless a message is currently scrolling. Otherwise the new text is measured and
	 * scrolls again from the right edge.
	 */
	public void updateTextMessage(String text) {
		Log.d(TAG, "updateTextMessage");
		if (mFlagAnimationStarted) {
			mTextView.setText(text);
			mAnimation = createAnimation();
			startAnimation();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		// Stops now because the old width no longer applies. onMeasure() rebuilds the animation
		// only if the message is still started; a message already asked to hide is hidden now.
		mTextView.clearAnimation();
		if (!mFlagAnimationStarted && !mFlagFirstTime) {
			clearAnimationOfTextView();
		}
		Log.d(TAG, "onConfigurationChanged-->clearAnimation");
		mFlagOnConfigurationChanged = true;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d(TAG, "onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mFlagFirstTime) {
			mFlagFirstTime = false;
			mAnimation = createAnimation();
			startAnimation();
		}

		if (mFlagAnimationStarted && mFlagOnConfigurationChanged) {
			Log.d(TAG, "onLayout-->Re-animate");
			mFlagOnConfigurationChanged = false;
			mAnimation = createAnimation();
			startAnimation();
		}
	}
	
	public void resetPositionText(){
		Log.d(TAG,"resetPositionText");
		// The layout params must be MarginLayoutParams, or the cast throws. They are changed in
		// place and set back to trigger a relayout.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) getLayoutParams();

		WindowManager wm = (WindowManager) getContext().getSystemService(	Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Example for a 1080x1920 display: width part 756, base margin (1920-756)/2 = 582, top
		// margin 582 + 249 = 831.
		int screenHeight = size.y;
		int videoPlayerWidth = (int) (size.x * 0.7);
		int videoPlayerTopMargin = (screenHeight - videoPlayerWidth) / 2;

		int topMargin = videoPlayerTopMargin	+ (int) (videoPlayerWidth * 0.33);
		mlp.setMargins(0, topMargin, 0, 0);
		Log.d(TAG, "Set Margin Top: " + topMargin);
		setLayoutParams(mlp);
		
	}
}
