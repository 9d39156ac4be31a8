/*
 * Shows playback progress as a scrubbable bar: an inflated layout holds a seek bar for the thumb
 * and two progress bars behind it, all on a fixed 0..MAX scale. Callers work in their own long
 * units. setMax gives the full length, setFillStart and setBufferEnd give the playable window, and
 * setProgress gives the position. Each value is mapped to the bar scale as MAX * value / max, so
 * setMax must come first: nothing is drawn while the max is 0. Thumb moves are held between the
 * fill start and the buffer end, and are reported to a listener in the caller's units.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.TimeExtensions;

public class ScrubberBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = "ScrubberBar";
    /**
     * The bars all use this scale. A real value v maps to MAX * v / realMax, so with realMax
     * 3600000, a v of 900000 gives 250.
     */
    public static final int MAX = 1000;

    private CustomSeekBar _seekBar;
    private ProgressBar _progressBar;
    private ProgressBar _emptyProgressBar;
    private TextView _progressInitialBar;
    private Drawable _thumb;

    /**
     * A no-op listener is used in place of null, so the callbacks below need no null checks, and
     * setScrubberBarListener(null) puts it back.
     */
    private IScrubberBarListener _dummyListener = new IScrubberBarListener() {

        @Override
        public void onThumbPositionChanged(CustomSeekBar seekbar, long position, boolean updatedbyUser) {
        }

        @Override
        public void onStartThumbMove() {
        }

        @Override
        public void onStopThumbMove(long position) {
        }

    };

    private IScrubberBarListener _scrubberBarListener = _dummyListener;

    private long _realProgress = 0;
    private long _realMax = 0;
    private long _realFillStart = 0;
    private long _realBufferEnd = 0;
    /**
     * This is false while hideThumb's placeholder is installed, so showThumb restores the real
     * thumb only once.
     */
    private boolean _hasCorrectThumb = true;

    public interface IScrubberBarListener {
        void onThumbPositionChanged (CustomSeekBar sb, long progress, boolean updateByUser);
        void onStartThumbMove ();
        void onStopThumbMove (long progress);
    }

    public ScrubberBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrubberBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrubberBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init (Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View curView = inflater.inflate(R.layout.scrubberbar, this, true);

        _progressBar = (ProgressBar) curView.findViewById(R.id.progressBar);
        _emptyProgressBar = (ProgressBar) curView.findViewById(R.id.emptyProgressBar);
        _seekBar = (CustomSeekBar)curView.findViewById(R.id.seekBar);

        // This view takes the seek bar's callbacks, which is how thumb moves reach the clamping
        // logic below.
        _seekBar.setOnSeekBarChangeListener(this);

        _thumb = getResources().getDrawable(R.drawable.player_volumehead);

        _seekBar.setMax(MAX);
        _progressBar.setMax(MAX);
        _emptyProgressBar.setMax(MAX);
        _seekBar.setThumb(_thumb);
        setProgressDrawable();
    }

    /**
     * Builds the progressBar's look in code as three stacked layers. Each layer is a flat rounded
     * rectangle, since both gradient colors are the same, wrapped in a horizontal ClipDrawable
     * that reveals it from the start edge.
     */
    private void setProgressDrawable(){



        GradientDrawable.Orientation scrubberDrawableOrientation = GradientDrawable.Orientation.BOTTOM_TOP;

        int scrubberDrawableShape = GradientDrawable.RECTANGLE;
        int scrubberDrawableCornerRadius = 10;
        int clipDrawableGravity = Gravity.START;
        int clipDrawableOrientation = ClipDrawable.HORIZONTAL;

        //// BACKGROUND
        int backgroundproviderColor = BaseApplication.getAppContext().getResources().getColor(R.color.player_seekbar_volume_background_start_color);
        GradientDrawable backgroundGradientDrawable = new GradientDrawable(scrubberDrawableOrientation,new int[] {backgroundproviderColor,backgroundproviderColor} );
        backgroundGradientDrawable.setShape(scrubberDrawableShape);
        backgroundGradientDrawable.setCornerRadius(scrubberDrawableCornerRadius);
        ClipDrawable backgroundClipDrawable = new ClipDrawable(backgroundGradientDrawable, clipDrawableGravity, clipDrawableOrientation);
        // ClipDrawable levels run from 0 to 10000, so the full level shows the background at full
        // width. The other two layers get their levels from the bar's progress values.
        backgroundClipDrawable.setLevel(10000);




        //// SECONDARY
        int backgroundProviderSecondaryColor = BaseApplication.getBrandDarkerColor();
        GradientDrawable scrubberSecondaryGradientDrawable = new GradientDrawable(scrubberDrawableOrientation,new int[] {backgroundProviderSecondaryColor,backgroundProviderSecondaryColor} );
        scrubberSecondaryGradientDrawable.setShape(scrubberDrawableShape);
        scrubberSecondaryGradientDrawable.setCornerRadius(scrubberDrawableCornerRadius);
        ClipDrawable secondaryClipDrawable = new ClipDrawable(scrubberSecondaryGradientDrawable, clipDrawableGravity, clipDrawableOrientation);



        //// PRIMARY
        int backgroundproviderPrimaryColor = BaseApplication.getBrandColor();

        GradientDrawable primaryGradientDrawable = new GradientDrawable(scrubberDrawableOrientation,new int[] {backgroundproviderPrimaryColor,backgroundproviderPrimaryColor} );
        primaryGradientDrawable.setShape(scrubberDrawableShape);
        primaryGradientDrawable.setCornerRadius(scrubberDrawableCornerRadius);
        ClipDrawable primaryClipDrawable = new ClipDrawable(primaryGradientDrawable, clipDrawableGravity, clipDrawableOrientation);



        Drawable[] progressDrawables = new Drawable[]{backgroundClipDrawable,secondaryClipDrawable, primaryClipDrawable };
        LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);
        // The ids tell ProgressBar which layer is the background, which follows secondary progress
        // (the buffer end), and which follows primary progress (the position).
        progressLayerDrawable.setId(0, android.R.id.background);
        progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
        progressLayerDrawable.setId(2, android.R.id.progress);


        _progressBar.setProgressDrawable(progressLayerDrawable);
        _progressBar.invalidate();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the seek bar's 0..MAX value back to the caller's units, with the product done in
        // long. With _realMax 3600000, a value of 250 gives 900000.
        long realProgress = ((seekBar.getProgress() * _realMax) / ScrubberBar.MAX);

        Log.i(TAG,  "Progress=" + seekBar.getProgress() + " Real Progress=" + realProgress + " (" + TimeExtensions.getTime(realProgress) + ") (" + TimeExtensions.getTime(_realFillStart + realProgress) + ") " + "Max=" + _realMax + " fromUser=" + fromUser);

        // keep the thumb between the fill start and the buffer end
        if(seekBar.getProgress() >= _emptyProgressBar.getProgress() &&
                seekBar.getProgress() <= _progressBar.getSecondaryProgress()){
            _scrubberBarListener.onThumbPositionChanged((CustomSeekBar)seekBar, realProgress, fromUser);

        } else if(seekBar.getProgress() < _emptyProgressBar.getProgress()){
            // Snaps the thumb up to the fill start. The seek bar reports this change back through
            // onProgressChanged, where the value now passes the range check.
            seekBar.setProgress(_emptyProgressBar.getProgress());

        } else if(seekBar.getProgress() > _progressBar.getSecondaryProgress()){
            // Pulls the thumb back to the buffer end, so it never passes the buffered part: with
            // secondary progress 500, a drag to 620 returns to 500.
            seekBar.setProgress(_progressBar.getSecondaryProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A touch that starts outside the window sends no start event, so the listener can see a
        // stop without a start.
        if(seekBar.getProgress() >= _emptyProgressBar.getProgress() &&
                seekBar.getProgress() <= _progressBar.getSecondaryProgress()){
            _scrubberBarListener.onStartThumbMove();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar.getProgress() >= _emptyProgressBar.getProgress() &&
                seekBar.getProgress() <= _progressBar.getSecondaryProgress()){
            long realProgress = ((seekBar.getProgress() * _realMax) / ScrubberBar.MAX);
            _scrubberBarListener.onStopThumbMove(realProgress);
        }
    }

    public void hideProgressBeforeStartTime (boolean hasMovedOnce) {
        if (!hasMovedOnce && _progressInitialBar != null) {
            _progressInitialBar.setVisibility(INVISIBLE);
        }
    }

    /**
     * This moves only the thumb, on the 0..MAX scale. It still goes through onProgressChanged, so
     * the range clamp applies.
     */
    public void setThumbProgress(int progress) {
        _seekBar.setProgress(progress);
    }

    public void setProgress(long progress) {
        // Skipped until setMax stores a nonzero max, which avoids dividing by zero; the stored
        // progress is also left unchanged.
        if (_realMax != 0) {
                _realProgress = progress;
                setThumbProgress((int)((MAX * progress) / _realMax));
                updateProgressBar();
        }


        Log.d(TAG, " progress=>" + progress + " _sb.progress=" + _seekBar.getProgress() + " _pb.progresS=" + _progressBar.getProgress());
    }

    private void updateProgressBar() { // updates progressBar graphics

        if (_realMax != 0) { //  protect division by 0; _realMax may not have been set yet
            // Fill start and position are truncated while the buffer end is rounded. With _realMax
            // 3600 and a buffer end of 1799, 1000 * 1799 / 3600 is 499.72, which becomes 500
            // rather than 499.
            int fillStartPercent = (int)((MAX * _realFillStart) / _realMax);
            int bufferEndPercent = Math.round(MAX * (float) _realBufferEnd / _realMax);
            int realProgressPercent = (int)((MAX * _realProgress) / _realMax);

            Log.d(TAG, "updateProgressBar() fs%=" + fillStartPercent + " rp%=" + realProgressPercent + " be%=" + bufferEndPercent);

            // Negative results are skipped, and the bar keeps its previous value.
            if (fillStartPercent >= 0) {
                // The empty bar's progress is the fill start, which onProgressChanged reads back
                // as the lower thumb limit.
                _emptyProgressBar.setProgress(fillStartPercent);
            }

            if (realProgressPercent >= 0) {
                _progressBar.setProgress(realProgressPercent);
            }

            if (bufferEndPercent >= 0) {
                // The secondary progress is the upper thumb limit in the seek bar callbacks.
                _progressBar.setSecondaryProgress(bufferEndPercent);
            }
        }
    }

    public void setMax(long max) {
        _realMax = max;
    }

    public void setScrubberBarListener (IScrubberBarListener scrubberBarListener)
    {
        _scrubberBarListener = scrubberBarListener != null ? scrubberBarListener : _dummyListener;
    }

    /**
     * Swaps in a plain black rectangle as the thumb and disables the seek bar, so touches no
     * longer move it.
     */
    public void hideThumb () {
        ShapeDrawable thumb =
                new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(Color.rgb(0, 0, 0));
        thumb.setIntrinsicHeight(-80);
        thumb.setIntrinsicWidth(30);

        _seekBar.setThumb(thumb);
        _seekBar.setFocusable(false);
        _seekBar.setEnabled(false);
        _hasCorrectThumb = false;
    }

    public void showThumb () {
        if (!_hasCorrectThumb) {
            _seekBar.setThumb(_thumb);
            _seekBar.setFocusable(true);
            _seekBar.setEnabled(true);
            _hasCorrectThumb = true;
        }
    }

    public long getProgress () {
        return _realProgress;
    }

    /**
     * Only stores the value. The bar follows at the next setProgress or setBufferEnd, which call
     * updateProgressBar; setMax likewise redraws nothing.
     */
    public void setFillStart (long scrubberFillStart) {
        _realFillStart = scrubberFillStart;
    }

    public void setBufferEnd (long scrubberBufferEnd) {
        _realBufferEnd = scrubberBufferEnd;
        updateProgressBar();
    }

    public long getMax () {
        return _realMax;
    }

    public long getFillStart () {
        return _realFillStart;
    }

    public long getBufferEnd() {
        return _realBufferEnd;
    }
}
