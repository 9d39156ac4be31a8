/*
 * A video player's control overlay: it shows program timing, transport buttons, volume, the
 * bitrate indicator, emergency alert text and an optional mini guide, and it passes user actions
 * to listeners set by its owner. After the layout is inflated, initElements must run before any
 * other method, because it looks up every child view; setTuneablePlayer must come before it for
 * the mini guide to get the player. setProgressPosition turns epoch-millisecond stream times into
 * offsets from the program start and caches them. Skip and replay move those cached values
 * locally, then notify the owner; scrubber drags are reported as offsets from the cached position.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.model.DVRRoot;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.TimeExtensions;
import com.brivivik.whs.util.logging.LogManager;

/**
 * Layout-backed overlay whose view fields stay null until initElements finds them in the inflated
 * children; the long fields hold program-relative milliseconds shared by the progress, skip,
 * replay and scrub logic.
 */
public class ChromeView extends RelativeLayout {

    //region Properties
    public static final String TAG = ChromeView.class.getSimpleName();

    // player top componentes
    private LinearLayout _playerTopbarLayout;
    private TextView _titleChannel;
    private TextView _titleEpisode;
    private ImageView _imgChannel;
    private TextView _numChannel;
    private ImageButton _btnBackButton;
    private PlayerButton _btnOptions;
    /**
     * Handed to the mini guide only inside initElements, so a player set after that call never
     * reaches the mini guide.
     */
    protected ITuneablePlayer _tuneablePlayer;

    //Bitrate indicator
    private RelativeLayout _playerBitrateBarLayout;
    private TextView _bitrateStrenght;
    private ImageView _bitrateIcon;

    // player bottom componentes
    private LinearLayout _playerButtonbarLayout;
    private ScrubberBar _scrubberBar;
    private PlayerButton _btnReplay;
    private PlayerButton _btnPause_Play;
    private PlayerButton _btnSkip;
    private PlayerButton _btnRecord;
    private TextView _txtProgressTime;
    private TextView _txtRemainingTime;

    //player volume Componentes
    private LinearLayout _containerVolumeControl;
    private ImageButton _btnVolumeControl;
    private SeekBar _volumeSeekbar = null;
    /**
     * Used by the EAS show, update, hide and position methods; it is looked up at the very end of
     * initElements.
     */
    private MarqueeTextView _txtEASMessage;
    private IShowingBase _showing;
    /**
     * The five supported flags change nothing on screen by themselves; configureBottomControlsView
     * reads them and sets button and scrubber visibility.
     */
    private boolean _recordingSupported = false;
    private boolean _replaySupported = false;
    private boolean _playPauseSupported = false;
    private boolean _skipSupported = false;
    private boolean _scrubbingSupported = false;
    /**
     * Set by setRecordingComplete; when true, configureBottomControlsView keeps the record button
     * hidden.
     */
    private boolean _recordingComplete;

    /**
     * Milliseconds from the program start to the shown position; set by setProgressPosition, then
     * moved by skip and replay.
     */
    private long _elapsedTime;
    /**
     * Clamped scrubber offset from the last setProgressPosition; skip and replay leave it alone,
     * so drag increments are measured from this last reported value.
     */
    private long _scrubberPosition;
    /**
     * End of the playable buffer as an offset from the program start, capped at the program
     * length; skip never moves past it.
     */
    private long _scrubberBufferEnd;
    /**
     * Start of the playable buffer as an offset from the program start, never below zero; replay
     * never moves before it.
     */
    private long _scrubberFillStart;
    private long _remainingTime;
    /**
     * Program length in milliseconds; skip does nothing while it is zero or negative.
     */
    private long _duration;
    /**
     * Raw epoch value kept only for getStreamStart.
     */
    private long _streamStart;


    private MiniGuideBar _miniGuideBar;

    private Context _context;

    /**
     * Skip clicks are ignored while the buffer end is less than 10,000 ms ahead of the elapsed
     * position.
     */
    private static final int BUFFER_TO_ENABLE_SKIP_BEHAVIOUR_WHEN_LIVE_STREAMING = 10000;
    /**
     * Replay clicks are ignored unless the elapsed position is more than 5,000 ms past the buffer
     * start.
     */
    private static final int BUFFER_TO_ENABLE_REPLAY_BEHAVIOUR = 5000;
    //endregion

    //region Enums
    public enum ButtonPlayPauseStatus {
        /**
         * setPlayPauseBtState handles only BUTTON_PLAY and BUTTON_PAUSE; any other value leaves
         * the button image as it is.
         */
        NONE, BUTTON_PLAY, BUTTON_PAUSE, BUTTON_PLAY_DISABLE, BUTTON_PAUSE_DISABLE
    }
    //endregion

    //region Consructors
    public ChromeView(Context context) {
        super(context);
        init(context);
    }

    public ChromeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChromeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Only the context is stored here; view lookups wait until initElements.
        _context = context;
    }
    //endregion

    //region Instance Methods
    public void initElements(MiniGuideAdapterWithRefreshTwo miniGuideAdapter) {
        // Top bar elements
        _playerTopbarLayout = (LinearLayout) findViewById(R.id.player_topbar);
        // The titles, logo and channel number are filled later through setTitle, setTitleEpisode,
        // setImageChannel and setNumChannel.
        _titleChannel = (TextView) findViewById(R.id.titleChannel);
        _titleEpisode = (TextView) findViewById(R.id.titleEpisode);

        _imgChannel = (ImageView) findViewById(R.id.imageChannel);
        _numChannel = (TextView) findViewById(R.id.numberChannel);
        // The channel number uses the app brand color, while the back, volume and options icons
        // are tinted white.
        _numChannel.setTextColor(BaseApplication.getBrandColor());
        _btnBackButton = (ImageButton) findViewById(R.id.backButton);
        ColorImageHelper.colorize(_btnBackButton.getDrawable(), Color.WHITE);
        _btnVolumeControl = (ImageButton) findViewById(R.id.btnVolumeControl);
        ColorImageHelper.colorize(_btnVolumeControl.getDrawable(), Color.WHITE);

        _btnOptions = (PlayerButton) findViewById(R.id.btnPlayerOptions);
        ColorImageHelper.colorize(_btnOptions.getDrawable(), Color.WHITE);
        _containerVolumeControl = (LinearLayout) findViewById(R.id.containerVolumeControl);
        // Hidden at first; initVolumeBar later sets it to GONE after adding the seek bar.
        _containerVolumeControl.setVisibility(View.INVISIBLE);

        //Bitrate indicator
        _playerBitrateBarLayout = (RelativeLayout) findViewById(R.id.bitrate_indicator_bar);
        _bitrateStrenght = (TextView) findViewById(R.id.bitrate_strength);
        _bitrateIcon     = (ImageView) findViewById(R.id.bitrate_strength_icon);

        // Bottom bar elements
        _playerButtonbarLayout = (LinearLayout) findViewById(R.id.player_buttonbar);
        _btnReplay = (PlayerButton) findViewById(R.id.btnReplay);
        _btnPause_Play = (PlayerButton) findViewById(R.id.btnPausePlay);
        _btnSkip = (PlayerButton) findViewById(R.id.btnSkip);
        _btnRecord = (PlayerButton) findViewById(R.id.btnRecord);
        _txtProgressTime = (TextView) findViewById(R.id.textViewProgress);
        // Both time labels start at the zero-duration string until the first progress update.
        _txtProgressTime.setText(_context.getString(R.string.player_zero_duration));
        _txtRemainingTime = (TextView) findViewById(R.id.textViewRemaining);
        _txtRemainingTime.setText(_context.getString(R.string.player_zero_duration));
        _scrubberBar = (ScrubberBar) findViewById(R.id.scrubberBar);

        // The replay, play/pause and skip buttons start hidden and disabled, and record starts
        // hidden; showControls or configureBottomControlsView reveals them later.
        _btnReplay.setVisibility(View.GONE);
        _btnReplay.setEnabled(false);
        _btnPause_Play.setVisibility(View.GONE);
        _btnPause_Play.setEnabled(false);
        _btnSkip.setVisibility(View.GONE);
        _btnSkip.setEnabled(false);
        _btnRecord.setVisibility(View.GONE);

        // Must run after _containerVolumeControl is found, since the seek bar is added to it;
        // addChromeListeners comes next because its click handler reads _volumeSeekbar.
        initVolumeBar();
        addChromeListeners();

        _miniGuideBar = (MiniGuideBar) findViewById(R.id.miniguide_view);

        // The mini guide is set up only when the mobile_epg_supported preference is true;
        // otherwise it is hidden and the other mini-guide calls check the same flag.
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.initElements(miniGuideAdapter);
            // Passes whatever setTuneablePlayer stored before this call, which is null if it was
            // never called.
            _miniGuideBar.setTuneablePlayer(_tuneablePlayer);
        } else {
            _miniGuideBar.setVisibility(View.GONE);
        }

        // The EAS methods below use this view, so they depend on initElements having finished.
        _txtEASMessage = (MarqueeTextView) findViewById(R.id.textViewEASMessage);
    }

    void showEASMessage(String message) {
        _txtEASMessage.showMessage(message);
    }

    void updateEASMessage(String message) {
        _txtEASMessage.updateTextMessage(message);
    }

    public void hideEASMessage() {
        _txtEASMessage.hideMessage();
    }

    public void updateEASMessagePosition() {
        _txtEASMessage.resetPositionText();
    }

    private void addChromeListeners() {
        _btnVolumeControl.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // isShown is true only while the seek bar and all of its ancestors are visible, so
                // a hidden container takes the else branch and fades in.
                if (_volumeSeekbar.isShown()) {
                    // Closing hides the container at once, with no animation.
                    _containerVolumeControl.setVisibility(View.GONE);
                } else {

                    // Opening fades the container from alpha 0 to 1 over 1,000 ms with
                    // deceleration, then makes it visible.
                    AlphaAnimation aa = new AlphaAnimation(0, 1);
                    aa.setInterpolator(new DecelerateInterpolator());
                    aa.setDuration(1000);

                    _containerVolumeControl.startAnimation(aa);
                    _containerVolumeControl.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    public void showControls() {
        // Makes the three transport buttons visible without enabling them; hideControls hides only
        // the scrubber thumb and leaves the buttons as they are.
        _btnReplay.setVisibility(View.VISIBLE);
        _btnPause_Play.setVisibility(View.VISIBLE);
        _btnSkip.setVisibility(View.VISIBLE);
        _scrubberBar.showThumb();
    }

    public void hideControls() {
        _scrubberBar.hideThumb();
    }

    /**
     * showRecControl and hideRecControl change visibility only; clickability is handled by
     * enableRecButton and disableRecButton.
     */
    public void showRecControl() {
        _btnRecord.setVisibility(View.VISIBLE);
    }

    public void hideRecControl() {
        _btnRecord.setVisibility(View.GONE);
    }


    public boolean hasPlayPauseButton() {
        // False before initElements and whenever the button is GONE or INVISIBLE.
        return _btnPause_Play != null && _btnPause_Play.getVisibility() == View.VISIBLE;
    }

    public void setBitrateStrength(IStreamingService.EStreamQuality streamQuality) {

        // Starts from the unknown label and base icon, which stay in place for any quality the
        // switch below does not match.
        String strenghtLabel = getResources().getString(R.string.player_bitrate_unknown);
        Drawable strengthIcon = getResources().getDrawable(R.drawable.stream_strength_base);

        switch(streamQuality) {

            case STREAM_QUALITY_POOR:
                strengthIcon = getResources().getDrawable(R.drawable.stream_strength_one);
                strenghtLabel = getResources().getString(R.string.player_bitrate_poor);
                break;
            case STREAM_QUALITY_FAIR:
                strengthIcon = getResources().getDrawable(R.drawable.stream_strength_two);
                strenghtLabel = getResources().getString(R.string.player_bitrate_fair);
                break;
            case STREAM_QUALITY_GOOD:
                strengthIcon = getResources().getDrawable(R.drawable.stream_strength_three);
                strenghtLabel = getResources().getString(R.string.player_bitrate_good);
                break;
            case STREAM_QUALITY_EXCELLENT:
                strengthIcon = getResources().getDrawable(R.drawable.stream_strength_four);
                strenghtLabel = getResources().getString(R.string.player_bitrate_exellent);
                break;
        }
        _bitrateStrenght.setText(strenghtLabel);
        _bitrateIcon.setImageDrawable(strengthIcon);
        // The icon is tinted with the brand color after it is set, so the tint applies to the
        // drawable the view now holds.
        ColorImageHelper.colorize(_bitrateIcon.getDrawable(), BaseApplication.getBrandColor());
    }

    public void setProgressMax(long msec) {
        // The int cast keeps only the low 32 bits, so values above Integer.MAX_VALUE ms (about
        // 24.8 days) wrap. The remaining label here has no leading minus sign, unlike the one
        // updateUi writes.
        int _total = (int) msec;

        _scrubberBar.setMax(_total);
        _txtRemainingTime.setText(TimeExtensions.getTime(msec));
    }

    public void setPlayPauseBtState(ButtonPlayPauseStatus buttonStatus) {
        // BUTTON_PAUSE puts up the play image and BUTTON_PLAY the pause image.
        switch (buttonStatus) {
            case BUTTON_PAUSE:
                _btnPause_Play.setImageResource(R.drawable.player_btn_play);
                break;

            case BUTTON_PLAY:
                _btnPause_Play.setImageResource(R.drawable.player_btn_pause);
                break;
        }
    }

    /**
     *
     * @param programStart msecs from epoch at the start of the program
     * @param programEnd msecs from epoch at the end of the program
     * @param streamPosition msecs from epoch at the current position of the stream
     * @param streamStart msecs from epoch at the start of the stream
     * @param streamEnd msecs from epoch at the end of the stream
     *
     * Stream start, position and end are given in msecs from epoch but all is relative to what happens in the program
     */
    public void setProgressPosition(long programStart, long programEnd, long streamPosition, long streamStart, long streamEnd) {
        long programLength     = programEnd - programStart;
        // Wall-clock time is used only when the stream position is before the program start.
        long current = System.currentTimeMillis();

        // stream start
        long scrubberFillStart;

        // Stored raw in epoch ms, unlike every other cached value, which is program-relative.
        _streamStart = streamStart;

        // Buffer start is clamped at zero: with programStart 1,000,000, streamStart 400,000 gives
        // 0, while streamStart 1,600,000 gives 600,000.
        if(streamStart < programStart) {
            scrubberFillStart = 0;
        } else {
            scrubberFillStart = streamStart - programStart;
        }
        // stream position
        long scrubberPosition = streamPosition < programStart ? current - programStart : streamPosition > programEnd ? programEnd - programStart : streamPosition - programStart;

        // stream end
        long scrubberBufferEnd;

        // Buffer end is capped at the program length but not clamped below, so a stream ending
        // before the program starts gives a negative offset.
        if(streamEnd > programEnd) {
            scrubberBufferEnd = programEnd - programStart;
        } else {
            scrubberBufferEnd = streamEnd - programStart;
        }

        long scrubberEnd     = programEnd - programStart;

        // Maps the stream onto a scrubber that spans the program. Example: programStart 1,000,000,
        // programEnd 4,600,000, streamStart 900,000, position 2,800,000, streamEnd 5,000,000 give
        // max 3,600,000, fill start 0, buffer end 3,600,000 and position 1,800,000. The position
        // computed above uses now minus the program start when the stream is before the program,
        // and the program length when it is past the end.
        _scrubberBar.setMax(scrubberEnd);
		_scrubberBar.setFillStart(scrubberFillStart);
		_scrubberBar.setBufferEnd(scrubberBufferEnd);

        long positionFromStart   = streamPosition - programStart;
        long positionToEnd       = programEnd - streamPosition;

        long elapsedTime, remainingTime;

        // The labels are not clamped at the end: a position 60,000 ms past programEnd gives
        // elapsed length+60,000 and remaining -60,000, while the scrubber stays at the program
        // length.
        if(streamPosition < programStart) {
            elapsedTime     = current - programStart;
            remainingTime   = programEnd-current;
        } else {
            elapsedTime     = streamPosition - programStart; // position from start ( aligns with current position bar)
            remainingTime   = programEnd - streamPosition;
        }

        // These cached values feed skip, replay, isLiveStreaming, the drag increment in
        // onStopThumbMove and the getters.
        _elapsedTime = elapsedTime;
        _remainingTime = remainingTime;
        _duration = scrubberEnd;
        _scrubberPosition = scrubberPosition;
        _scrubberFillStart = scrubberFillStart;
        _scrubberBufferEnd = scrubberBufferEnd;


        if(LogManager.isDebug()){Log.d(TAG, "setProgressPosition elapsed=" + elapsedTime + "( " + TimeExtensions.getTime(elapsedTime) + ") " +
                                "remaining=" + remainingTime + "( " + TimeExtensions.getTime(remainingTime) + ")" +
                                " programStart=" + programStart + " programEnd=" + programEnd + " streamStart=" + streamStart +
                                " streamPosition=" + streamPosition + " streamEnd=" + streamEnd + " scrubberPosition=" + scrubberPosition + " (" +
                                TimeExtensions.getTime(scrubberPosition) + ") " +
                                "_scrubberFillStart=" + streamPosition + " (" + TimeExtensions.getTime(_scrubberFillStart) + " _scrubberBufferEnd=" + _scrubberBufferEnd + " (" + TimeExtensions.getTime(_scrubberBufferEnd) + ")");}

        // The scrubber gets the clamped position while the labels get the unclamped elapsed and
        // remaining times.
        updateUi(elapsedTime, scrubberPosition, remainingTime);
    }

    public void setOnProgressUserChangeListener(final OnProgressUserChangeListener onProgressUserChangeListener) {
        _scrubberBar.setScrubberBarListener(new ScrubberBar.IScrubberBarListener() {
            @Override
            public void onThumbPositionChanged(CustomSeekBar seekBar, long progress, boolean fromUser) {
                // Move and start events are forwarded unchanged; only the stop event is converted
                // to a relative increment.
                onProgressUserChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartThumbMove() {
                onProgressUserChangeListener.onStartProgressUpdate();
            }

            @Override
            public void onStopThumbMove(long progress) {

                // Measured from the last setProgressPosition value, not from any skip or replay
                // since then. Example: _scrubberPosition 1,800,000 and a drop at 1,200,000 give
                // -600,000.
                long progressIncrement = progress - _scrubberPosition;

                if(LogManager.isDebug()){Log.d(TAG, "onStopThumbMove  progress=" + progress + " (" + TimeExtensions.getTime(progress) + ") " +
                                                    "elapsedTime=" + _elapsedTime + " (" + TimeExtensions.getTime(_elapsedTime) + ") " +
                                                    "_scrubberPosition=" + _scrubberPosition + " " +
                                                    "_scrubberPosition - progress=" + (_scrubberPosition - progress) + " " +
                                                    "_scrubberFillStart=" + _scrubberFillStart + " progressIncrement=" + progressIncrement);}
                onProgressUserChangeListener.onStopProgressUpdate(progressIncrement);
            }
        });
    }

    // region Rec functions
    public void setOnRecButtonClickListener(final OnClickListener onRecButtonClickListener) {
        // The caller's listener is wrapped instead of set directly, so later calls replace it.
        _btnRecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecButtonClickListener.onClick(v);
            }
        });

        // Clears touch and long-click handlers, so the record button reacts only to plain clicks.
        _btnRecord.setOnTouchListener(null);
        _btnRecord.setOnLongClickListener(null);
    }

    public void setRecButtonImageResource(int imageResourceID) {
        _btnRecord.setRECImageResource(imageResourceID);
    }

    public void disableRecButton(){
        // Besides the branded enable state, clickability is switched so clicks stop while the
        // button is disabled.
        _btnRecord.setEnableWhitoutBranding(false);
        _btnRecord.setClickable(false);
    }

    public void enableRecButton(){
        _btnRecord.setEnableWhitoutBranding(true);
        _btnRecord.setClickable(true);
    }

    // endregion

    // region Replay functions
    public void setOnReplayButtonClickListener(final OnClickListener onReplayButtonClickListener) {
        // Local replay runs before the owner's listener, so the displayed position has already
        // moved when the listener is called.
        _btnReplay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // replay only when more than 5 seconds past the start of the buffer
                if(_elapsedTime - _scrubberFillStart > BUFFER_TO_ENABLE_REPLAY_BEHAVIOUR) {
                    replay();
                    onReplayButtonClickListener.onClick(v);
                }
            }
        });
    }

    private void skip() {
        // Skips nothing until setProgressPosition has set a positive program length.
        if(_duration>0) {
            // The step size comes from the player_skip_interval preference, defaulting to 30,000
            // ms.
            int increment = MoxiSharedPreferences.getInstance().getInt("player_skip_interval", 30 * 1000);

            // Check if we are going to go over the max
            if (_elapsedTime + increment <= _scrubberBufferEnd) {
                // update state
                _elapsedTime += increment;
                // Elapsed and remaining move by the same amount, so their sum still equals the
                // program length.
                _remainingTime -= increment;
            } else {
                // Clamps at the buffer end. Example: elapsed 100,000, buffer end 120,000 and
                // increment 30,000 give elapsed 120,000 and remaining duration minus 120,000.
                _elapsedTime = _scrubberBufferEnd;
                _remainingTime = _duration - _scrubberBufferEnd;
            }

            // update UI
            updateUi(_elapsedTime, _elapsedTime, _remainingTime);

            if (LogManager.isDebug()) {
                Log.d(TAG, "skip() sb.max=" + _scrubberBar.getMax() + " increment=" + increment + " duration=" + _duration +
                        " elapsedTime=" + _elapsedTime + " " + TimeExtensions.getTime(_elapsedTime) + " remainingTime=" + _remainingTime + " " + TimeExtensions.getTime(_remainingTime) +
                        " scrubberBufferEnd=" + _scrubberBufferEnd + TimeExtensions.getTime(_scrubberBufferEnd));
            }
        }
    }

    private void replay()
    {
        // Step from the player_replay_interval preference, defaulting to 15,000 ms; unlike skip,
        // there is no program-length guard.
        int increment = MoxiSharedPreferences.getInstance().getInt("player_replay_interval", 15 * 1000);

        // Clamps at the buffer start. Example: elapsed 20,000, fill start 10,000 and increment
        // 15,000 give elapsed 10,000 and remaining duration minus 10,000.
        if(_elapsedTime - increment >= _scrubberFillStart) {
            // update state
            _elapsedTime -= increment;
            _remainingTime += increment;
        } else {
            _elapsedTime = _scrubberFillStart;
            _remainingTime = _duration - _scrubberFillStart;
        }

        // update UI
        updateUi(_elapsedTime, _elapsedTime, _remainingTime);

        if(LogManager.isDebug()) {
            Log.d(TAG, "replay() increment=" + increment + " elapsedTime=" + _elapsedTime + " " +
                            TimeExtensions.getTime(_elapsedTime) + " remainingTime=" + _remainingTime + " " +
                            TimeExtensions.getTime(_remainingTime) + " _scrubberFillStart=" + _scrubberFillStart + TimeExtensions.getTime(_scrubberFillStart));
        }
    }

    private void updateUi(long elapsed, long current, long remaining) {
        // skip and replay pass the elapsed time as both the scrubber value and the label value;
        // setProgressPosition passes the clamped scrubber position separately.
        _scrubberBar.setProgress(current);
        _txtProgressTime.setText(TimeExtensions.getTime(elapsed));
        // The remaining label always gets a leading minus sign, even when the value is already
        // negative.
        _txtRemainingTime.setText("-" + TimeExtensions.getTime(remaining));
    }

    public void setOnPlayPauseButtonClickListener(final OnClickListener onPlayPauseButtonClickListener) {
        _btnPause_Play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play/pause has no local state change; only the owner's listener runs.
                onPlayPauseButtonClickListener.onClick(v);
            }
        });
    }

    public void setOnSkipButtonClickListener(final OnClickListener onSkipButtonClickListener) {
        _btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip is dropped near the live edge; otherwise the local skip runs first and the
                // owner is notified afterwards.
                if(!isLiveStreaming()) {
                    skip();
                    onSkipButtonClickListener.onClick(v);
                }
            }
        });
    }

    private boolean isLiveStreaming() {
        // Example: buffer end 3,600,000 and elapsed 3,595,000 give 5,000, which is under 10,000,
        // so it counts as live; negative distances count as live too.
        long distance2LiveStreaming = _scrubberBufferEnd - _elapsedTime;
        return distance2LiveStreaming < BUFFER_TO_ENABLE_SKIP_BEHAVIOUR_WHEN_LIVE_STREAMING;
    }

    private void initVolumeBar()
    {
        try {
            // The volume seek bar is built in code instead of the layout, with a width of 500
            // pixels on phones and 300 otherwise.
            _volumeSeekbar = new SeekBar(_context);

            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(MoxiDefaults.defaults().isPhone() ? 500 : 300, ViewGroup.LayoutParams.MATCH_PARENT);
            _volumeSeekbar.setLayoutParams(llparams);

            GradientDrawable.Orientation gdo = GradientDrawable.Orientation.LEFT_RIGHT;

            // GradientDrawable.RECTANGLE
            int shapeType = 0;

            // Corner radius is in pixels; orientation 1 is ClipDrawable.HORIZONTAL, and START
            // gravity makes each layer fill from the left.
            int cornerRadius = 10;
            int clipGravity = Gravity.START;
            int clipOrientation = 1;

            // Setup the 1st layer, background of the track bar, the track unplayed portion of the bar
            int backgroundStartColor = BaseApplication.getAppContext().getResources().getColor(R.color.player_seekbar_volume_background_start_color);
            int backgroundEndColor = backgroundStartColor;
            GradientDrawable gradientDrawableBackground = new GradientDrawable(gdo, new int[] {backgroundStartColor, backgroundEndColor});
            gradientDrawableBackground.setShape(shapeType);
            gradientDrawableBackground.setCornerRadius(cornerRadius);
            ClipDrawable clipDrawableBackground = new ClipDrawable(gradientDrawableBackground, clipGravity, clipOrientation);
            // 10000 is the ClipDrawable maximum level, so the background is always shown in full;
            // the SeekBar sets the levels of the progress layers from its progress.
            clipDrawableBackground.setLevel(10000);

            // Setup the 2nd layer, the secondaryProgress
            // Secondary progressColor is not yet used in this seekbar
            int secondaryProgressStartColor = BaseApplication.getBrandDarkerColor();
            int secondaryProgressEndColor = secondaryProgressStartColor;
            GradientDrawable gradientDrawableSecondaryProgress = new GradientDrawable(gdo, new int[] {secondaryProgressStartColor,secondaryProgressEndColor});
            gradientDrawableSecondaryProgress.setShape(shapeType);
            gradientDrawableSecondaryProgress.setCornerRadius(cornerRadius);
            ClipDrawable clipDrawableSecondaryProgress = new ClipDrawable(gradientDrawableSecondaryProgress, clipGravity, clipOrientation);

            // setup the gradient for the 3rd layer, the progress line itself that moves from left to right
            int primaryProgressStartColor = BaseApplication.getBrandColor();
            int primaryProgressEndColor = primaryProgressStartColor;
            GradientDrawable gradientDrawablePrimaryProgress = new GradientDrawable(gdo, new int[] {primaryProgressStartColor, primaryProgressEndColor});
            gradientDrawablePrimaryProgress.setShape(shapeType);
            gradientDrawablePrimaryProgress.setCornerRadius(cornerRadius);
            ClipDrawable clipDrawablePrimaryProgress = new ClipDrawable(gradientDrawablePrimaryProgress, clipGravity, clipOrientation);

            // Setup all three layers of the volume track bar.
            // Note: layer 2, secondaryProgress, is not used in this seekbar
            Drawable[] drawables = new Drawable[3];
            drawables[0] = clipDrawableBackground;
            drawables[1] = clipDrawableSecondaryProgress;
            drawables[2] = clipDrawablePrimaryProgress;
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            // These layer ids let the SeekBar find the background, secondary progress and progress
            // layers to clip.
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);

            _volumeSeekbar.setProgressDrawable(layerDrawable);

            _volumeSeekbar.invalidate();

            // setup the volume head
            _volumeSeekbar.setThumb(getResources().getDrawable(R.drawable.player_volumehead));

            // Adding the seek bar and then setting GONE overrides the INVISIBLE set in
            // initElements, so the first volume-button click fades it in.
            _containerVolumeControl.addView(_volumeSeekbar);
            _containerVolumeControl.setVisibility(View.GONE);

        } catch (Exception e) {
            // Any failure while building is printed and swallowed, so initElements carries on;
            // _volumeSeekbar may then exist but not be attached.
            e.printStackTrace();
        }
    }

    public void updateVolumeBar(int volume, int audioMax) {
        // The max is set before the progress, so the new volume is not clamped to an old maximum.
        _volumeSeekbar.setMax(audioMax);
        _volumeSeekbar.setProgress(volume);

        // The icon is refreshed here and when a drag ends, but not on each progress step.
        updateIconSeekBarVolume(volume);
    }

    private void updateIconSeekBarVolume(int volume) {

        Drawable auxIcon = null;
        // Integer division splits the range into thirds. Example: max 15 gives step 5, so 0 is
        // mute, 1 to 4 low, 5 to 9 mid and 10 and up high; with a max below 3, every nonzero
        // volume shows high.
        int step = (int) Math.floor(_volumeSeekbar.getMax()/3);
        if(volume == 0) {
            auxIcon = getResources().getDrawable(R.drawable.player_btn_audio_mute);
        } else if(volume < step) {
            auxIcon = getResources().getDrawable(R.drawable.player_btn_audio_low);
        } else if(volume < step * 2) {
            auxIcon = getResources().getDrawable(R.drawable.player_btn_audio_mid);
        } else {
            auxIcon = getResources().getDrawable(R.drawable.player_btn_audio_high);
        }
        _btnVolumeControl.setImageDrawable(auxIcon);
        ColorImageHelper.colorize(auxIcon, Color.WHITE);
    }

    /**
     * Hide and close call the mini guide without checking mobile_epg_supported, while show, open
     * and the slider methods check it.
     */
    public void hideMiniGuide() { _miniGuideBar.hideMiniGuide(); }

    public void showMiniGuide() {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.showMiniGuide();
        }
    }


    public void topbarStartAnimation(Animation mAnimation) {
        // The animation starts before visibility changes; showing the top bar also enables the
        // volume seek bar, and hiding it disables the seek bar.
        _playerTopbarLayout.startAnimation(mAnimation);
        _playerTopbarLayout.setVisibility(View.VISIBLE);
        if(_volumeSeekbar != null){
            _volumeSeekbar.setEnabled(true);
        }
    }

    public void bottombarStartAnimation(Animation mAnimation) {
        _playerButtonbarLayout.startAnimation(mAnimation);
        _playerButtonbarLayout.setVisibility(View.VISIBLE);
    }

    public void sliderStartAnimation(Animation mAnimation) {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.sliderStartAnimation(mAnimation);
        }
    }

    public void topbarStartOutAnimation(Animation mAnimation) {
        // The volume container's own visibility is left alone; only the seek bar's enabled state
        // follows the top bar.
        _playerTopbarLayout.startAnimation(mAnimation);
        _playerTopbarLayout.setVisibility(View.INVISIBLE);
        if(_volumeSeekbar != null){
            _volumeSeekbar.setEnabled(false);
        }
    }

    public void bitrateBarStartAnimation(Animation mAnimation) {
        // The bitrate bar is animated separately from the top and bottom bars, so callers control
        // each one.
        _playerBitrateBarLayout.startAnimation(mAnimation);
        _playerBitrateBarLayout.setVisibility(View.VISIBLE);
    }

    public void bitrateBarStartOutAnimation(Animation mAnimation) {
        _playerBitrateBarLayout.startAnimation(mAnimation);
        _playerBitrateBarLayout.setVisibility(View.INVISIBLE);
    }

    public void bottombarStartOutAnimation(Animation mAnimation) {
        _playerButtonbarLayout.startAnimation(mAnimation);
        _playerButtonbarLayout.setVisibility(View.INVISIBLE);
    }

    public void sliderStartOutAnimation(Animation mAnimation) {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.sliderStartOutAnimation(mAnimation);
        }
    }

    public void setTitle(String title) {
        _titleChannel.setText(title);
    }

    public void setTitleEpisode(String titleEpisode){_titleEpisode.setText(titleEpisode);}

    public void setImageChannel(Bitmap bmpImage) {

        // Each call replaces the logo's layout params with 50 by 50 pixels, vertically centered.
        int SCALE_SIZE_LOGO = 50; // TODO:add to .xml file with dp indicator

        _imgChannel.setImageBitmap(bmpImage);

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(SCALE_SIZE_LOGO, SCALE_SIZE_LOGO);
        parms.gravity = Gravity.CENTER_VERTICAL;

        _imgChannel.setLayoutParams(parms);
    }

    public void setNumChannel(String txtChannel) {
        _numChannel.setText(txtChannel);
    }

    public void setOnTopbarClickListener(View.OnClickListener onTopbarClickListener) {
        _playerTopbarLayout.setOnClickListener(onTopbarClickListener);
    }


    // Top bar click methds

    public void setOnBackButtonClickListener(View.OnClickListener onBackButtonClickListener) {
        _btnBackButton.setOnClickListener(onBackButtonClickListener);
    }

    public void setOnOptionButtonClickListener(View.OnClickListener onOptionsbuttonClickListener) {
        _btnOptions.setOnClickListener(onOptionsbuttonClickListener);
    }

    public int getTopbarHeight() {
        // Returns 0 until the top bar has been laid out.
        return _playerTopbarLayout.getHeight();
    }
    // Bottom bar methods

    public void setOnBottomBarClickListener(View.OnClickListener onBottombarClickListener) {
        _playerButtonbarLayout.setOnClickListener(onBottombarClickListener);
    }

    public void setOnVolumeBarChangeListener(final OnVolumeBarChangeListener onVolumeBarChangeListener) {

        // Replaces any earlier listener on the volume seek bar.
        _volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar vSeekBar) {
                // Icon Change
                updateIconSeekBarVolume(vSeekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar vSeekBar, int progress, boolean fromUser) {
                // Forwards every change, including programmatic ones from updateVolumeBar, where
                // fromUser is false.
                onVolumeBarChangeListener.VolumeChanged(progress);
            }
        });
    }

    public void setTuneablePlayer(ITuneablePlayer tuneablePlayer){
        // Only stores the player; the mini guide receives it during initElements.
        this._tuneablePlayer = tuneablePlayer;
    }

    public void setOnMiniguideViewStatus(OnChangeViewStatus onChangeViewStatus) {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.setOnMiniguideViewStatus(onChangeViewStatus);
        }
    }

    public void disablePausePlay() {
        _btnPause_Play.setEnabled(false);
    }

    public void disableAllControls(boolean isAccess){
        // isAccess decides only whether the back button is disabled; everything else, including
        // the scrubber, is always disabled.
        _btnVolumeControl.setEnabled(false);
        if(isAccess){
            _btnBackButton.setEnabled(false);
        }
        _volumeSeekbar.setEnabled(false);
        _btnOptions.setEnableWhitoutBranding(false);
        _btnReplay.setEnabled(false);
        _btnPause_Play.setEnabled(false);
        _btnSkip.setEnabled(false);
        _btnRecord.setEnableWhitoutBranding(false);
        _scrubberBar.setEnabled(false);
    }

    public void enableAllControls(boolean isAccess) {
        // Re-enables every control, including back, whatever isAccess is.
        _btnVolumeControl.setEnabled(true);
        _btnBackButton.setEnabled(true);
        _volumeSeekbar.setEnabled(true);
        _btnOptions.setEnableWhitoutBranding(true);
        _btnReplay.setEnabled(true);
        _btnPause_Play.setEnabled(true);
        _btnSkip.setEnabled(true);
        _btnRecord.setEnableWhitoutBranding(true);
        _scrubberBar.setEnabled(true);
    }

    public int getScrubberBarLeftPosition() {
        return _scrubberBar.getLeft();
    }

    public void openMiniGuide() {
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_epg_supported", false)) {
            _miniGuideBar.openMiniGuide();
        }
    }

    public void closeMiniGuide() { _miniGuideBar.closeMiniGuide(); }

    public void setRecordingSupported(boolean recordingSupported) {
        // Stored only; it takes effect when configureBottomControlsView runs.
        this._recordingSupported = recordingSupported;
    }

    public void setReplaySupported(boolean replaySupported) {
        this._replaySupported = replaySupported;
    }

    public void setPlayPauseSupported(boolean playPauseSupported) {
        this._playPauseSupported = playPauseSupported;
    }

    public void setSkipSupported(boolean skipSupported) {
        this._skipSupported = skipSupported;
    }

    public void setScrubbingSupported(boolean scrubbingSupported) {
        this._scrubbingSupported = scrubbingSupported;
    }

    public void setControlSupported(boolean controlSupported) {
    }

    public void setShowing(IShowingBase mShowing) {
        _showing = mShowing;
    }

    public void configureBottomControlsView() {
        // turn on or off the amount of buttons that we need
        _btnReplay.setVisibility(_replaySupported ? View.VISIBLE : View.GONE);
        _btnPause_Play.setVisibility(_playPauseSupported ? View.VISIBLE : View.GONE);
        _btnSkip.setVisibility(_skipSupported ? View.VISIBLE : View.GONE);
        _scrubberBar.setVisibility(_scrubbingSupported ? View.VISIBLE : View.GONE);

        // Record is shown only when recording is supported, the recording is not complete, a
        // showing is set and its station is recordable; short-circuiting skips the station check
        // when _showing is null.
        _btnRecord.setVisibility(_recordingSupported && !_recordingComplete && _showing != null && recodableStationCheck() ? View.VISIBLE : View.GONE);

        // must disable the following buttons if no _showing exists
        if (_showing == null){
            // A null showing disables every transport control and the scrubber, whatever
            // visibility was set above.
            _btnReplay.setEnabled(false);
            _btnPause_Play.setEnabled(false);
            _btnSkip.setEnabled(false);
            _btnRecord.setEnabled(false);
            _scrubberBar.setEnabled(false);
            disableRecButton();
        }
    }

    public void updateColorOptionGear(Boolean replyColorSettings){
        ColorImageHelper.colorize(_btnOptions.getDrawable(), replyColorSettings);
    }

    private Boolean recodableStationCheck(){
        // Uses the station's own flag unless the showing is a DVRRoot, in which case the guide is
        // asked by tmsid and major channel number; it needs a non-null _showing.
        Boolean isRec = _showing.getStation().isRecordable();
        if(_showing instanceof DVRRoot){
            isRec = GuideManager.getInstance().isStationChannelRecordable(
                    _showing.getStation().getTmsid(),
                    _showing.getStation().getMajorChannelNumber());
        }
        return isRec;
    }

    public void setRecordingComplete(boolean recodingComplete) {
        this._recordingComplete = recodingComplete;
    }

    public long getElapsedTime() {
        // These getters return the values cached by the last setProgressPosition, with elapsed
        // time also moved by skip and replay.
        return _elapsedTime;
    }

    public long getScrubberPosition() {
        return _scrubberPosition;
    }

    public long getScrubberFillStart() {
        return _scrubberFillStart;
    }

    public long getStreamStart() {
        return _streamStart;
    }
    //endregion
}
