/*
 * Abstract base for overlays that show the details of a TV showing or DVR recording. It fills a
 * capsule header with the station logo and number, the program title and a status colour and flag,
 * and it drives an activity banner that names the DVR action in progress. Subclasses supply the
 * showing and recording through the abstract accessors, and the configure methods read them into
 * view fields the subclass assigns. Message, logo and DVR-update callbacks re-run those steps; a
 * DVR update re-resolves the recording against DVRManager, moves to an active series for the same
 * program and station, or removes the overlay. Station and program taps push further overlays.
 */
package com.brivivik.whs.views.overlays;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.widgets.ProgramImage;
import com.brivivik.whs.widgets.VODImage;

public abstract class DetailsOverlay extends BaseOverlay implements IDetailsOverlay {

    private static final String TAG = DetailsOverlay.class.getSimpleName();

    /**
     * Views set by subclasses. setActivity reads _activityView and _activityLabel without null
     * checks, so they must be assigned before any activity callback arrives.
     */
    protected View _detailsView;
    protected View _buttonsView;
    protected View _activityView;
    protected View _activityIndicator;
    protected TextView _activityLabel;
    protected ImageView _programImageButton;
    protected ImageView _programShineImage;
    protected ProgramImage _programImage;
    protected ImageView _imageAiring;
    /**
     * Capsule header views. The configure methods skip the status, flag, title and station layout
     * when they are null. configureStation still reads the logo and number views whenever
     * _capsuleStationLayout is set.
     */
    protected View _capsuleView;
    protected TextView _capsuleStationNumber;
    protected ImageView _capsuleStationLogo;
    protected LinearLayout _capsuleStationLayout;
    protected ImageView _capsuleStationLogoBackgroundImageView;
    protected TextView _capsuleTitle;
    protected ImageView _capsuleBackgroundImageView;
    protected ImageView _capsuleStatusImageView;
    protected ImageView _capsuleFlagImageView;
    protected ImageView _capsuleFlagImageView2;

    protected RelativeLayout _recordingStatus;

    /**
     * Returns null when the activity view is missing or animate is false. Otherwise it returns an
     * unstarted 10 px upward slide. The duration argument becomes the start delay, and the slide
     * itself always lasts 500 ms.
     */
    protected TranslateAnimation adjustForActivity(final int duration, final boolean animate) {
        TranslateAnimation ta = null;
        if (_activityView != null) {
            if (animate) {
                ta = new TranslateAnimation(0, 0, 0, -10);
                ta.setDuration(500);
                ta.setStartOffset(duration);
            }
        } else {
            Log.e(TAG, "Activity view not initialized");
        }
        return ta;
    }

    /**
     * Fades from fully transparent to the given alpha over 350 ms, starting after duration ms. The
     * animation is returned unstarted for the caller to attach.
     */
    protected AlphaAnimation fadeActivity(final float alpha, final int duration) {
        AlphaAnimation ta = new AlphaAnimation(0, alpha);
        ta.setDuration(350);
        ta.setStartOffset(duration);
        return ta;
    }

    /**
     * Retrieve user-display string to be presented in Activity area for the given @EDVRAction
     */
    protected String activityTextForAction(final IDVRAction.EDVRAction action) {
        // Text stays null for any action not listed, including DVR_ACTION_NONE, which
        // activityTextForRecording passes when the DVR reports nothing. setActivity treats null as
        // "hide the banner".
        String text = null;
        switch (action) {
            case DVR_ACTION_SCHEDULING_SERIES:
                text = getString(R.string.dvr_action_scheduling_series_label);
                break;
            case DVR_ACTION_SERIES_PRIORITY:
                text = getString(R.string.dvr_action_series_priority_label);
                break;
            case DVR_ACTION_DELETING_SHOW:
                text = getString(R.string.dvr_action_deleting_show_label);
                break;
            case DVR_ACTION_DELETING_SERIES:
                text = getString(R.string.dvr_action_deleting_series_label);
                break;
            case DVR_ACTION_CANCELING_SERIES:
                text = getString(R.string.dvr_action_canceling_series_label);
                break;
            case DVR_ACTION_CANCELING_SHOW:
                text = getString(R.string.dvr_action_canceling_show_label);
                break;
            case DVR_ACTION_PURCHASING_PPV:
                text = getString(R.string.dvr_action_purchasing_ppv_label);
                break;
            case DVR_ACTION_SCHEDULING_SHOW:
                text = getString(R.string.dvr_action_scheduling_show_label);
                break;
            case DVR_ACTION_UPDATING_SHOW:
                text = getString(R.string.dvr_action_updating_show_label);
                break;
            case DVR_ACTION_UPDATING_SERIES:
                text = getString(R.string.dvr_action_updating_series_label);
                break;
        }

        // Only labels that carry a %1$s placeholder get a title substituted. The recording's title
        // wins; otherwise getShowing() must be non-null.
        if (!TextUtils.isEmpty(text) && text.contains("%1$s")) {
            String title;
            if (getRecording() != null) {
                title = getRecording().getTitle();
            } else {
                title = getShowing().getTitle();
            }
            text = String.format(text, title);
        }

        return text;
    }

    /**
     * The action comes from getRecording() and its DVR, not from the argument. With no recording,
     * or no action pending, the result is null.
     */
    public String activityTextForRecording(IDVRShowRecording recording) {
        IDVRAction.EDVRAction action = null;
        if (getRecording() != null)
            action = getRecording().getDvr().actionForShowing(getRecording());

        if (action == null)
            action = IDVRAction.EDVRAction.DVR_ACTION_NONE;

        return activityTextForAction(action);
    }

    @Override
    public boolean setActivity(String activityText) {
        boolean setText = false;

        if (!TextUtils.isEmpty(activityText)) {
            // setting activity text on @activityLabel
            setText = true;
        }

        // Four cases follow. With text, a visible banner only has its label updated, while a
        // hidden one is shown and then labelled. With no text, a visible banner is set to GONE and
        // a hidden one is left as is. The return value reports whether text is being shown.
        boolean alreadyVisible = (_activityView.getVisibility() == View.VISIBLE);
        if (setText && alreadyVisible) {

            // Remain Visible, simply update text
            _activityLabel.setText(activityText);

        } else if (setText || alreadyVisible) {

            // Change Visibility...
            if (setText) {
                _activityView.setVisibility(View.VISIBLE);
                _activityLabel.setText(activityText);

            } else {
                // already Visible but no text is set, hide available...
                _activityView.setVisibility(View.GONE);
            }
        }

        return setText;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both image views from the shared ImageCache so it stops notifying this
        // destroyed overlay. The second view is cast to VODImage, so it must be one or null.
        ImageCache.getInstance().removeListener(_programImage);

        ImageCache.getInstance().removeListener((VODImage)_programImageButton);
    }

    /**
     * Recomputes and applies the banner text; the message and DVR callbacks use this to refresh.
     */
    protected boolean configureActivity() {
        return setActivity(activityTextForRecording(getRecording()));
    }

    public abstract IDVRRecording getRecording();

    public abstract IShowingBase getShowing();

    public abstract void setRecording(IDVRRecording recording);

    /**
     * Given a DVRShowingStatus, initialize the UI associated with the show's status
     */
    protected void configureCapsuleStatus(IDVRRecording.DVRShowingStatus showStatus) {
        // A bkgId of 0 means no status colour. DVRShowingStatusNone, and any status not listed,
        // leaves it 0 and the flag null, which hides both views below.
        int bkgId = 0;
        Drawable flagDrawable = null;
        switch (showStatus) {
            case DVRShowingStatusInProgress:
                bkgId = R.color.recording_flag_recording;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recording,
                        R.color.recording_flag_neutral);
                break;
            case DVRShowingStatusFuture:
                bkgId = R.color.recording_flag_scheduled;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_scheduled,
                        R.color.recording_flag_neutral);
                break;
            case DVRShowingStatusComplete:
                // Completed recordings compare the keep option by its numeric value. A
                // keep-forever recording shows the same protected colour and flag as
                // DVRShowStatusForever; others show the recorded ones. This case needs
                // getRecording() and its options to be non-null.
                if (getRecording().getOptions().getKeep().getValue() == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever.getValue()) {
                    bkgId = R.color.recording_flag_protected;
                    flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected,
                            R.color.recording_flag_neutral);
                } else {
                    bkgId = R.color.recording_flag_recorded;
                    flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_recorded,
                            R.color.recording_flag_neutral);
                }
                break;
            case DVRShowStatusForever:
                bkgId = R.color.recording_flag_protected;
                flagDrawable = ColorImageHelper.getColorizedDrawable(R.drawable.showings_flag_protected,
                        R.color.recording_flag_neutral);
                break;
        }

        if (_capsuleStatusImageView != null) {
            if (bkgId != 0) {
                _capsuleStatusImageView.setBackgroundResource(bkgId);
                _capsuleStatusImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the status view's space in the layout, whereas the flag below is
                // set to GONE and gives its space up.
                _capsuleStatusImageView.setVisibility(View.INVISIBLE);
            }
        }

        if (_capsuleFlagImageView != null) {
            if (flagDrawable != null) {
                _capsuleFlagImageView.setImageDrawable(flagDrawable);
                _capsuleFlagImageView.setVisibility(View.VISIBLE);
            } else {
                _capsuleFlagImageView.setVisibility(View.GONE);
            }
        }
    }

    protected void configureCapsuleStatus() {
        // Without a recording the status is None, so the status and flag views end up hidden.
        IDVRRecording.DVRShowingStatus showStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        if (getRecording() != null)
            showStatus = getRecording().getDisplayStatus();

        configureCapsuleStatus(showStatus);
    }

    protected void configureStation() {

        // Skipped entirely when there is no station layout or the showing has no station. The logo
        // is replaced only when one is available, so an earlier image stays until logos arrive and
        // heedLogosUpdate calls this again. The click listener is reattached on each call.
        if (_capsuleStationLayout != null) {
            IStationBase station = getShowing().getStation();
            Bitmap stationLogo = null;
            if (station != null) {
                stationLogo = station.getStationLogo();

                if (stationLogo != null) {

                    _capsuleStationLogo.setImageBitmap(station.getStationLogo());
                }
                _capsuleStationNumber.setText(String.valueOf(station.getMajorChannelNumber()));

                _capsuleStationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleStationButton(v);
                    }
                });
            }
        }
    }

    protected void configureProgramTitle() {

        if (_capsuleTitle != null) {
           // Assumes the showing has a program.
           _capsuleTitle.setText(getShowing().getProgram().getTitle());
        }
    }

    private void handleStationButton(View sender) {

        IStationBase station = getShowing().getStation();
        boolean display = true;
        // For an unsubscribed station, the mobile_filter_unsubscribed preference (default true)
        // replaces navigation with an alert. Subscribed stations, or a false preference, open the
        // station overlay.
        if (station != null && !station.isSubscribed()) {
            if(MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
                display = false;
                MoxiSharedPreferences.displayAlert(
                        "alert_display_untunable_station", null, "alert_ok");
            }
        }

        if (display) {
            // The station overlay is keyed by the station's TMS id and major channel number.
            StationOverlay channelOverlay = StationOverlay.newInstance(station.getTmsid(), station.getMajorChannelNumber());
            addOverlayFragment(channelOverlay, true);
        }
    }

    protected void handleProgramButton() {
        IShowingBase _showing = getShowing();
        // A showing that is itself a DVRRecording opens its airings by recording identity. Any
        // other showing passes its program identity together with the showing identity.
        if (_showing instanceof DVRRecording) {
            SeriesAiringsOverlay millionairesPlayground = SeriesAiringsOverlay.newInstanceRecording(this.getShowing().getIdentity());
            this.addOverlayFragment(millionairesPlayground, true);
        } else {
            SeriesAiringsOverlay millionairesPlayground = SeriesAiringsOverlay.newInstanceProgram(this.getShowing().getProgram().getIdentity(), this.getShowing().getIdentity());
            this.addOverlayFragment(millionairesPlayground, true);
        }
    }

    @Override
    public void heedMessageAdd() {
        // Any added or removed message can change the banner, so it is recomputed.
        configureActivity();
    }

    @Override
    public void heedLogosUpdate(String logo) {
        // The logo name is not used. Any logo update re-runs configureStation when a station
        // exists, which picks up a newly cached logo.
        if(getShowing() != null && getShowing().getStation() != null) {
            configureStation();
        }
    }

    @Override
    public void heedMessageRemove() {
        configureActivity();
    }

    @Override
    public void heedDVRUpdate() {
        if (LogManager.isDebug())
            Log.d(TAG, "heedDVRUpdate");

        // Without a recording, only the banner refresh at the end runs.
        IDVRRecording recording = getRecording();
        if (recording != null) {
            // If DVRManager still knows the identity, the same object is passed back to
            // setRecording so the subclass redraws with current DVR data.
            if (DVRManager.getInstance().recordingForIdentity(recording.getIdentity()) != null) {
                // Recording still found in DVRManager
                setRecording(recording);

            } else {
                // Recording not found in DVRManager!

                IDVRSeriesRecording series = null;
                // Only series recordings can be replaced. The lookup asks the manager for an
                // active series with the same program and station, which picks up a series that
                // now has a different identity.
                if (recording instanceof DVRSeriesRecording) {

                    // Look up an active series recording for the same program and station.
                    series = (IDVRSeriesRecording) recording;
                    IDVRManager dvrManager = DVRManager.getInstance();
                    IStationBase station = series.getStation();

                    series = dvrManager.activeSeriesForProgramID(series.getProgram(), station);
                    if (series != null) Log.d(TAG, "New Series found:" + series.getIdentity());
                }

                if (series != null) {
                    setRecording(series);
                } else {
                    // No replacing series recording found; Remove overlay
                    safeRemoveOverlay(true);
                }
            }
        }

        // Skips the banner refresh when the overlay is not attached, which can be the case after
        // the removal above.
        if (isAdded()) {
            configureActivity();
        }
    }

    /**
     * Retrieve the @channel for the Overlay's @showing, with up-to-date data from the guide
     */
    protected IStationBase getUpdatedStation() {
        // Returns null when the showing has no station. Otherwise it fetches fresh guide details
        // keyed by TMS id and major channel number, rather than the possibly stale station object
        // on the showing.
        IStationBase station = getShowing().getStation();
        return (station != null ? GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber()) : null);
    }
}
