// Stand-in for the outside player library that plays streams on the device, which this project
// cannot have: it plays by the clock, with no picture, and offers the audio languages and captions
// that the stream's master playlist (HLS) lists.
package com.brivivik.whs.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.model.vod.model.VODShowing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streaming service that plays a live channel, a recording or an on-demand title by the clock.
 * Positions are milliseconds from the epoch, or from the start of the title for on demand. A live
 * channel can be paused and sought back to where tuning began, never past the present; a
 * recording or a title ends at its end. A live channel that the portal refuses because the
 * gateway's tuners all record is reported as a tune conflict ("tune.rec").
 */
public class ClockStreamingService extends StreamingService {

    private static final String TAG = ClockStreamingService.class.getSimpleName();

    /** How long a start or a seek buffers, and how often the position is reported (ms). */
    private static final long BUFFERING_TIME = 1000;
    private static final long REPORT_INTERVAL = 1000;

    /** What fetch gives for a channel that the portal refuses because every tuner records. */
    private static final String TUNERS_BUSY = "tune.rec";

    private static final Pattern MEDIA_ATTRIBUTE = Pattern.compile("([A-Z-]+)=(\"[^\"]*\"|[^,]*)");

    private Handler _handler;
    private IShowingBase _showing;
    private VideoContentType _type;
    /** First and last position of the content, and the first position the stream keeps. */
    private long _first, _last, _bufferStart;
    /** The position, taken at the clock time _positionAt. */
    private long _position, _positionAt;
    /** Wall time and clock time when the stream started, for the present of a live channel. */
    private long _startedAt, _startedClock;
    private boolean _playing, _ended;
    /** Counts the streams started, so that a playlist arriving for an earlier one is dropped. */
    private int _stream;
    private String _audio, _caption;

    private final Runnable _report = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public ClockStreamingService() {
        _handler = new Handler(Looper.getMainLooper());
        _controlSupported = true;
    }

    /** On-demand titles can't be recorded; channels and recordings can. */
    @Override
    public void setVideoContentType(VideoContentType type) {
        super.setVideoContentType(type);
        setRecordingSupported(type != VideoContentType.VOD);
    }

    @Override
    protected void initialize() {
        updateStreamingServiceStatus(EStreamingServiceStatus.STREAMING_SERVICE_STATUS_INITIALIZED);
    }

    /* --- What it can play ----------------------------------------------- */

    @Override
    public boolean canStreamStation(IStationBase station) {
        return station != null && station.getStreamUrl(true) != null;
    }

    @Override
    public boolean canStreamShowing(IShowingBase showing) {
        return showing != null && streamUrl(showing) != null;
    }

    /** A recording is played from its channel's stream, as the gateway recorded it. */
    private static String streamUrl(IShowingBase showing) {
        String url = showing.getStreamUrl();
        if (url == null && showing.getStation() != null) {
            url = showing.getStation().getStreamUrl(true);
            if (url != null) {
                url += (url.contains("?") ? "&" : "?") + "recording=" + showing.getIdentity();
            }
        }
        return url;
    }

    /* --- Playing --------------------------------------------------------- */

    @Override
    public void startStreamingAtOffset(Context context, Bundle args, long offset) {
        VideoContentType type = VideoContentType.valueOf(args.getString(ID_CONTENT_TYPE));
        String id = args.getString(ID_STREMEABLE_OBJECT);
        Object resource = args.get(ID_RESOURCE_ID);
        IShowingBase showing = resource == null ? getStreamableShowing(id, type)
                : getStreamableShowing(id, type, String.valueOf(resource));
        // another channel, or other content, while a stream plays
        UsageTrackerPlayerActions action = !_streaming ? UsageTrackerPlayerActions.START
                : type == VideoContentType.SHOWING && _type == type ? UsageTrackerPlayerActions.CHANNEL_CHANGE
                : UsageTrackerPlayerActions.CONTENT_CHANGE;
        stopStreamingAtOffset(getCurrentOffset());
        if (showing == null) {
            generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "alert_stream_content_not_found");
            return;
        }
        sendEventWithCategory(USEGE_TRACKER_CATEGORY, action.getAction(), getUsageTrackerLabel(), null);
        _streamingStartTime = System.currentTimeMillis();
        final int stream;
        synchronized (this) {
            stream = _stream;
            _showing = showing;
            _type = type;
            _ended = false;
            _startedAt = System.currentTimeMillis();
            _startedClock = SystemClock.elapsedRealtime();
            _first = args.getLong(KEY_START_POSITION, type == VideoContentType.VOD ? 0 : showing.getStartTimeInterval());
            _last = args.getLong(KEY_END_POSITION, type == VideoContentType.VOD
                    ? 1000L * ((VODShowing) showing).getRunTimeInt() : showing.getEndTimeInterval());
            _bufferStart = type == VideoContentType.SHOWING ? _startedAt : _first;
            _position = type == VideoContentType.SHOWING ? _startedAt : _first + offset;
        }
        final String url = streamUrl(showing);
        updateStreamingServiceStatus(EStreamingServiceStatus.STREAMING_SERVICE_STATUS_CONNECTED);
        buffering();
        _operationProgressTimer.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String playlist = fetch(url);
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stream == _stream) {
                            opened(playlist);
                        }
                    }
                }, BUFFERING_TIME);
            }
        }, TAG).start();
    }

    /** A channel refused because the gateway's tuners all record goes to the tune conflict. */
    private void opened(String playlist) {
        if (playlist == TUNERS_BUSY) {
            updateStreamStatus(EStreamStatus.STREAM_STATUS_NOT_CONNECTED);
            generateError(EErrorSeverity.ERROR_SEVERITY_NON_FATAL, TUNERS_BUSY);
            return;
        }
        if (playlist == null) {
            updateStreamStatus(EStreamStatus.STREAM_STATUS_NOT_CONNECTED);
            generateError(EErrorSeverity.ERROR_SEVERITY_FATAL, "alert_stream_content_not_found");
            return;
        }
        readTracks(playlist);
        _operationProgressTimer.stop();
        synchronized (this) {
            _playing = true;
            _positionAt = SystemClock.elapsedRealtime();
        }
        updateStreaming(true);
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STARTED, null);
        streaming();
    }

    /** Reports the position, and ends a recording or a title at its end. */
    private void report() {
        _handler.removeCallbacks(_report);
        long position = getCurrentOffset();
        if (_type != VideoContentType.SHOWING && position >= _last) {
            synchronized (this) {
                _position = _last;
                _playing = false;
                _ended = true;
            }
            updateStreaming(false);
            notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STOPPED, null);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_CURRENT_POSITION, position);
        bundle.putLong(KEY_START_POSITION, _bufferStart);
        bundle.putLong(KEY_END_POSITION, end());
        notifyControlStatusEvent(EControlStatus.STREAM_POSITION_UPDATED, bundle);
        _handler.postDelayed(_report, REPORT_INTERVAL);
    }

    private void buffering() {
        updateStreamStatus(EStreamStatus.STREAM_STATUS_BUFFERING);
        final Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_STREAM_IS_LOADING, true);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                notifyStreamingStatusEvent(EStreamStatus.STREAM_STATUS_BUFFERING, bundle);
            }
        });
    }

    private void streaming() {
        updateStreamStatus(EStreamStatus.STREAM_STATUS_STREAMING);
        notifyStreamingStatusEvent(EStreamStatus.STREAM_STATUS_STREAMING, null);
        report();
    }

    @Override
    public void pauseStreamAtOffset(long offset) {
        synchronized (this) {
            if (!_playing) {
                return;
            }
            _position = bounded(offset);
            _playing = false;
        }
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_PAUSED, null);
    }

    /** A negative offset resumes where the stream is. */
    @Override
    public void resumeStreamAtOffset(long offset) {
        synchronized (this) {
            if (_playing || _ended || !_streaming) {
                return;
            }
            if (offset >= 0) {
                _position = bounded(offset);
            }
            _positionAt = SystemClock.elapsedRealtime();
            _playing = true;
        }
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_RESUMED, null);
    }

    /** May come from another thread; the stream buffers, then reports on the main thread. */
    @Override
    public void seekToOffset(long offset) {
        synchronized (this) {
            if (_ended || !_streaming) {
                return;
            }
            _position = bounded(offset);
            _positionAt = SystemClock.elapsedRealtime();
        }
        _handler.removeCallbacks(_report);
        buffering();
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (ClockStreamingService.this) {
                    _positionAt = SystemClock.elapsedRealtime();
                }
                notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_SEEKED, null);
                streaming();
            }
        }, BUFFERING_TIME);
    }

    @Override
    public void changeStreamAtOffset(long offset) {
        seekToOffset(offset);
    }

    @Override
    public void playAgain() {
        synchronized (this) {
            _position = _first;
            _positionAt = SystemClock.elapsedRealtime();
            _ended = false;
            _playing = true;
        }
        updateStreaming(true);
        notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STARTED, null);
        streaming();
    }

    @Override
    public void stopStreamingAtOffset(long offset) {
        boolean streaming = _streaming;
        synchronized (this) {
            _stream++;
            if (_playing) {
                _position = bounded(offset);
            }
            _playing = false;
        }
        _handler.removeCallbacksAndMessages(null);
        _operationProgressTimer.stop();
        updateStreaming(false);
        updateStreamStatus(EStreamStatus.STREAM_STATUS_NOT_CONNECTED);
        if (streaming) {
            notifyControlStatusEvent(EControlStatus.CONTROL_STATUS_STOPPED, null);
        }
    }

    @Override
    public void operationTimeExpired(int operationType) {
        stopStreamingAtOffset(getCurrentOffset());
    }

    /** The present: the end of a live stream, and of a recording still being made. */
    private long end() {
        long now = _startedAt + SystemClock.elapsedRealtime() - _startedClock;
        if (_type == VideoContentType.VOD) {
            return _last;
        }
        return _type == VideoContentType.SHOWING ? now : Math.min(_last, now);
    }

    private long bounded(long offset) {
        return Math.max(_bufferStart, Math.min(offset, end()));
    }

    @Override
    public synchronized long getCurrentOffset() {
        long position = _playing ? _position + SystemClock.elapsedRealtime() - _positionAt : _position;
        return _type == null ? 0 : Math.min(position, end());
    }

    @Override
    public boolean isAtTheEnd() {
        return _ended;
    }

    @Override
    public boolean isPlaying() {
        return _playing;
    }

    @Override
    public int getDuration() {
        return (int) (_last - _first);
    }

    @Override
    public IShowingBase getCurrentShowing() {
        return _showing;
    }

    /** Follows a live channel into the showing airing at the time. */
    @Override
    public void updateShowing(long time) {
        IStationBase station = _showing.getStation();
        IShowingBase showing = station == null ? null : getUpdatedShowing(station.getStationChannelId(), time);
        if (showing != null) {
            _showing = showing;
        }
    }

    @Override
    public boolean validateGeoRestrictions() {
        return _showing == null || _showing.isLocationValid();
    }

    /* --- Audio languages and captions ------------------------------------ */

    /** The audio renditions, closed captions and subtitles of the playlist's EXT-X-MEDIA lines. */
    private void readTracks(String playlist) {
        _availableLanguages.clear();
        removeAllClosedCaptions();
        _audio = null;
        for (String line : playlist.split("\n")) {
            if (!line.startsWith("#EXT-X-MEDIA:")) {
                continue;
            }
            Matcher m = MEDIA_ATTRIBUTE.matcher(line);
            Bundle media = new Bundle();
            while (m.find()) {
                media.putString(m.group(1), m.group(2).replace("\"", ""));
            }
            String type = media.getString("TYPE");
            Locale language = new Locale(media.getString("LANGUAGE", ""));
            if ("AUDIO".equals(type)) {
                _availableLanguages.add(new Language(language.getISO3Language(), language.getDisplayLanguage()));
                if (_audio == null || "YES".equals(media.getString("DEFAULT"))) {
                    _audio = language.getISO3Language();
                }
            } else if ("CLOSED-CAPTIONS".equals(type) || "SUBTITLES".equals(type)) {
                addClosedCaption(media.getString("CLOSED-CAPTIONS".equals(type) ? "INSTREAM-ID" : "URI"),
                        language.getLanguage(), media.getString("CHARACTERISTICS", "").contains("public.easy-to-read"));
            }
        }
        selectAudio(getPreferredLanguage());
        changeClosedCaption(getPreferredClosedCaption());
        notifyAudioLanguageTracksAvailablility();
        notifyCCTracksAvailability();
    }

    @Override
    protected void changeAudioLanguage(Language language) {
        selectAudio(language.getIso3Language());
    }

    private void selectAudio(String iso3) {
        for (Language available : _availableLanguages) {
            if (available.getIso3Language().equalsIgnoreCase(iso3)) {
                _audio = available.getIso3Language();
            }
        }
    }

    /** Captions are off unless the name is one of the stream's tracks. */
    @Override
    protected void changeClosedCaption(String ccName) {
        _caption = _internalClosedCaptions.containsKey(ccName) ? ccName : _noneLabel;
    }

    @Override
    public String getStreamLanguage() {
        return _audio;
    }

    @Override
    public String getStreamClosedCaption() {
        return _caption;
    }

    /* --- View -------------------------------------------------------------- */

    @Override
    public void createView(LayoutInflater inflater, ViewGroup parentView) {
        SurfaceView view = new SurfaceView(parentView.getContext());
        view.getHolder().addCallback(this);
        parentView.addView(view);
        setFragmentView(view);
    }

    @Override
    public void destroyView() {
        View view = getFragmentView();
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        setFragmentView(null);
    }

    /** Nothing is drawn: the surface, its size, zoom and the stream's rectangle don't matter. */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void setZoomMode(ZoomMode mode) {
    }

    @Override
    public void updateStreamRect(Rect rect) {
    }

    @Override
    public void configurationChanged(Configuration config) {
    }

    @Override
    public LibraryType getLibraryType() {
        return LibraryType.SECURE_MEDIA;
    }

    /** Streams are played as they come, without protection. */
    @Override
    public String getDrmType() {
        return "none";
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
                return TUNERS_BUSY;
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "Stream " + url + " not opened: " + e);
            return null;
        }
    }
}
