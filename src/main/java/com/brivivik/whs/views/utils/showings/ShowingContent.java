/*
 * Binds a TV showing to the views of one showing row and hides or reveals those views for parental
 * locks. getPopulatedItem collects the row's child views into a ShowingItemWrapper, and
 * populateShowing fills them in a fixed order: titles, station, date and time, then the status
 * badge. The badge's status comes from the showing itself, or from DVRManager and the air time
 * when the caller asks for the extra check. setParentalLockStatus runs separately on the same
 * wrapper and only changes visibility.
 */
package com.brivivik.whs.views.utils.showings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.StationImage;

import java.text.Collator;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *	File: 		ShowingContent.java
 *
 *	Use:		Contains the logic to populate a view with an IShowingBase
 *
 */

public class ShowingContent {
    private static final String TAG = ShowingContent.class.getSimpleName();

    // fully wrapped showing population and returning consumable ShowingItemWrapper object
    public static ShowingItemWrapper populateShowing(Context context, View showingViewContainer, IShowingBase showing) {
        // Wraps the container's child views first, so the caller gets back the same wrapper that
        // was filled and can pass it to setParentalLockStatus later.
        ShowingItemWrapper wrapper = getPopulatedItem(showingViewContainer);
        populateShowing(context, wrapper, showing);
        return wrapper;
    }

    // populates a Showing given a basic ShowingItemWrapper and uses the type of IShowingBase to dictate the showing status
    public static void populateShowing(Context context, ShowingItemWrapper showingItem, IShowingBase showing) {
        // Defaults to the cheap path: the badge uses only the status an IShowing already carries,
        // and any other IShowingBase gets no badge.
        populateShowing(context, showingItem, showing, false);
    }

    // populates a Showing given ShowingItemWrapper and IShowingBase optionally allowing for more expensive showingStatus checking
    public static void populateShowing(Context context, ShowingItemWrapper showingItem, IShowingBase showing, boolean checkShowingStatus) {
        // title
        setTitle(showingItem.title, showingItem.episodeTitle, showing.getTitle(), showing.getSortableEpisodeTitle());
        // episode title
        setEpisodeTitle(showingItem.title, showingItem.episodeTitle, showing.getSortableEpisodeTitle());
        // station / channel
        setStation(context,
                showingItem.stationNumber,
                showingItem.stationLogo,
                showing.getStation().getStationLogo(),
                showing.getStation().getMajorChannelNumber(),
                showing.getStation().getTmsidString());
        // date / time
        setDateAndTime(context, showingItem.date, showingItem.time, showing.getStartDate());

        // showing status
        IDVRRecording.DVRShowingStatus showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        // Only a DVRShowStatusForever status counts as forever here; the DVR check below can
        // overwrite both values.
        boolean recordingForever = false;
        if (showing instanceof IShowing) {
            showingStatus = ((IShowing) showing).getShowingStatus();
            recordingForever = (showingStatus == IDVRRecording.DVRShowingStatus.DVRShowStatusForever) ? true : false;
        }
        // The extra check asks DVRManager for a status and a matching recording, and both override
        // what the showing reported.
        if (checkShowingStatus) {
            Pair<IDVRRecording.DVRShowingStatus, IDVRShowRecording> statusAndRecording = DVRManager.getInstance().statusForShowing(showing);
            showingStatus = statusAndRecording.first;
            IDVRShowRecording recording = statusAndRecording.second;
            if (recording != null) {
                // A recording kept forever gets the protected badge instead of the recorded badge
                // once setRecordingStatus sees a Complete or Forever status.
                recordingForever = (recording.getOptions().getKeep() == IDVRRecordingOptions.DVRRecordingKeepOption.DVRRecordingKeepForever) ? true : false;
            }
            // no recording: derive the status from when the showing airs
            if (recording == null && checkShowingStatus) {
                // onAirAt compares the showing with the current time: -1 means it has already
                // aired, 0 that it is airing now, and 1 that it is still to come. Any other result
                // keeps the status DVRManager returned. recordingForever keeps the value set from
                // the IShowing, so a Forever IShowing that has already aired and has no recording
                // still gets the protected badge.
                int onAirResult = showing.onAirAt(new GregorianCalendar(), null);
                switch (onAirResult) {
                    case -1:
                        showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
                        break;
                    case 0:
                        showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress;
                        break;
                    case 1:
                        showingStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusFuture;
                        break;
                    default:
                        break;
                }
            }
        }
        // No background view is passed, so only the badge image changes, and statuses without a
        // badge leave it invisible.
        setRecordingStatus(null, showingItem.statusBadge, showingStatus, recordingForever);
    }

    // convenience wrapper class that contains references to the views of a showing item layout
    // (ultimately gives developers an easy to use object to collect and pass around, as the showings layout will in all cases be the same)
    public static class ShowingItemWrapper {
        public TextView title;
        public TextView episodeTitle;
        public TextView date;
        public TextView time;
        public StationImage stationLogo;
        public TextView stationNumber;
        public LinearLayout stationLayout;
        public ImageView statusBadge;
        public LinearLayout detailsLayout;
        public TextView priorityNumber;
        public ImageView parentalLock;
        /**
         * getPopulatedItem never assigns this field, so it stays null unless the caller sets it.
         */
        public ImageView capsuleBkg;
    }
    // collect the child views of a showing item into a wrapper
    public static ShowingItemWrapper getPopulatedItem(View showingViewContainer) {
        // findViewById returns null for ids missing from this layout, and those fields stay null.
        ShowingItemWrapper item = new ShowingItemWrapper();
        item.title = (TextView) showingViewContainer.findViewById(R.id.overlay_airings_title_tv);
        item.episodeTitle = (TextView) showingViewContainer.findViewById(R.id.overlay_airings_episode_title_tv);
        item.date = (TextView) showingViewContainer.findViewById(R.id.overlay_airings_date_tv);
        item.time = (TextView) showingViewContainer.findViewById(R.id.overlay_airings_time_tv);
        item.stationNumber = (TextView) showingViewContainer.findViewById(R.id.overlay_airings_station_number_tv);
        item.stationLogo = (StationImage) showingViewContainer.findViewById(R.id.overlay_airings_station_logo_iv);
        item.stationLayout = (LinearLayout) showingViewContainer.findViewById(R.id.overlay_airings_station_layout);
        item.statusBadge = (ImageView) showingViewContainer.findViewById(R.id.overlay_airings_status_iv);
        item.detailsLayout = (LinearLayout) showingViewContainer.findViewById(R.id.overlay_airings_details_ll);
        item.parentalLock = (ImageView) showingViewContainer.findViewById(R.id.overlay_airings_lock_iv);
        item.priorityNumber = (TextView) showingViewContainer.findViewById(R.id.overlay_airings_priority_tv);
        return item;
    }

    // private setter helpers
    private static void setTitle(TextView titleView, TextView episodeTitleView, String showingTitle, String episodeTitle) {
        if(titleView!=null) {

            // With a separate episode line, the title view always shows the series title, and
            // setEpisodeTitle decides whether the episode line appears.
            if(episodeTitleView != null) {
                titleView.setText(showingTitle);
            } else {
                // compare showing title and episode title for equality, if not equal set episode title in text view
                Collator c = Collator.getInstance();
                // Primary strength ignores case and accent differences, so "News" and "news" count
                // as the same title, and the series title is shown rather than a duplicate.
                c.setStrength(Collator.PRIMARY);
                if (TextUtils.isEmpty(episodeTitle) || c.compare(episodeTitle, showingTitle) == 0) {
                    // set title of text view to show showing title, not episode title
                    titleView.setText(showingTitle);
                } else {
                    // With only one line available, a distinct episode title takes the place of
                    // the series title.
                    titleView.setText(episodeTitle);
                }
            }
        }
    }
    private static void setEpisodeTitle(TextView titleView, TextView episodeTitleView, String episodeTitle) {
        // router logic as to when / how to show the episodeTitle TextView
        boolean titleWithoutEpisodeTitle = false;

        // if episode title contains anything different from the title, show episode title TextView
        if(episodeTitleView != null) {
            // This compares the episode title with the text setTitle has just written, so
            // populateShowing must call setTitle first. The comparison is exact and
            // case-sensitive, unlike the collator in setTitle.
            if (!TextUtils.isEmpty(episodeTitle) && !episodeTitle.equals(titleView.getText()) && episodeTitle != null) {
                episodeTitleView.setVisibility(View.VISIBLE);
                episodeTitleView.setText(episodeTitle);
            } else {
                // otherwise hide the TextView so it is not in the view hierarchy
                episodeTitleView.setVisibility(View.GONE);

                // set to true (no episode title)
                titleWithoutEpisodeTitle = true;
            }

            // give the title the episode title's space within the LinearLayout when there is none
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            if (titleWithoutEpisodeTitle) {
                // The cast needs titleView to sit directly in a LinearLayout. Weight 2 lets the
                // title fill the row's share left by the hidden episode line, and weight 1 splits
                // that share with the visible episode title.
                layoutParams.weight = 2;
            } else {
                layoutParams.weight = 1;
            }

            // Setting the params again makes the view lay out with the changed weight.
            titleView.setLayoutParams(layoutParams);
        }
    }
    private static void setRecordingStatus(ImageView statusBkgView, ImageView statusView, IDVRRecording.DVRShowingStatus status, boolean recordingForever) {
        // Switching on a null enum would throw a NullPointerException, so a null status is mapped
        // to None, which has no badge.
        if(status == null){
            // status should NEVER be nil here
            Log.d(TAG, "setRecordingStatus status is null");
            status = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
        }

        // A zero value and a null value mean no badge. Any status not listed in the switch, such
        // as None, keeps them.
        int statusBgkdDrawableId = 0;
        Drawable statusDrawable = null;

        switch (status) {
            case DVRShowingStatusInProgress:
                statusBgkdDrawableId = R.color.recording_flag_recording;
                statusDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_recording, R.color.recording_flag_recording );
                break;
            case DVRShowingStatusFuture:
                statusBgkdDrawableId = R.color.recording_flag_scheduled;
                statusDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_scheduled, R.color.recording_flag_scheduled );
                break;
            case DVRShowingStatusComplete:
            // Complete and Forever share one badge choice, and only the recordingForever flag
            // picks protected over recorded.
            case DVRShowStatusForever:
                if (recordingForever) {
                    statusBgkdDrawableId = R.color.recording_flag_protected;
                    statusDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_protected, R.color.recording_flag_protected );
                } else {
                    statusBgkdDrawableId = R.color.recording_flag_recorded;
                    statusDrawable = ColorImageHelper.getColorizedDrawable( R.drawable.showings_flag_recorded, R.color.recording_flag_recorded );
                }
                break;
        }

        // Set background view on badge
        if ( statusBkgView != null ) {
            if ( statusBgkdDrawableId != 0 ) {
                statusBkgView.setBackgroundResource( statusBgkdDrawableId );
                statusBkgView.setVisibility( View.VISIBLE );
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows stay aligned whether
                // or not they have a badge.
                statusBkgView.setVisibility( View.INVISIBLE );
            }
        }

        // Set image on badge
        if ( statusView != null ) {
            if ( statusDrawable != null ) {
                statusView.setImageDrawable( statusDrawable );
                statusView.setVisibility( View.VISIBLE );
            } else {
                statusView.setVisibility( View.INVISIBLE );
            }
        }
    }
    private static void setStation(Context context, TextView stationNumberView, StationImage showingStationLogoView, Bitmap stationBitmapImage, int stationMajorNumber, String tmsId) {
        if(stationNumberView!=null){
            // The major channel number is shown as a plain integer, for example 7 becomes "7".
            stationNumberView.setText(String.valueOf(stationMajorNumber));
        }
        if(showingStationLogoView != null) {
            // store the station associated to the view
            showingStationLogoView.setStationId(tmsId);
            if(stationBitmapImage!=null) {
                // given an applicable station logo, display that logo
                showingStationLogoView.setImageBitmap(stationBitmapImage);
            }
        }

    }
    private static void setDateAndTime(Context context, TextView showingDateView, TextView showingTimeView, Calendar showingStartTime) {
        if(showingDateView != null) {
            // A null start time clears both fields. Otherwise the date uses the weekday format and
            // the time uses DateExtensions.formatTime with the context.
            showingDateView.setText(((showingStartTime!=null)?(DateExtensions.formatDate(showingStartTime, IMoxi.MoxiTimeFormat.MoxiTimeFormatWeekDay)):(""))); }
        if(showingTimeView!=null) {
            showingTimeView.setText(((showingStartTime!=null)?(DateExtensions.formatTime(context, showingStartTime)):(""))); }
    }

    public static void setParentalLockStatus(View showingViewContainer, ShowingItemWrapper showingItem, ParentalControls.EPCLockType lockType) {

        // The container itself is always made visible, and locking hides only its children.
        showingViewContainer.setVisibility(View.VISIBLE);

        lockView(showingItem.stationLayout, lockType, false);
        lockView(showingItem.detailsLayout, lockType, false);
        lockView(showingItem.title, lockType, false);
        // Only the episode title passes true, so on unlock an episode line that setEpisodeTitle
        // had hidden stays GONE instead of reappearing empty.
        lockView(showingItem.episodeTitle, lockType, true);
        lockView(showingItem.stationLogo, lockType, false);
        lockView(showingItem.stationNumber, lockType, false);
        lockView(showingItem.date, lockType, false);
        lockView(showingItem.time, lockType, false);

        if (showingItem.parentalLock != null) {
            // The lock icon shows only for PCLOCK_LOCKED. Every other lock type hides it.
            showingItem.parentalLock.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED ? View.VISIBLE : View.GONE);
            ColorImageHelper.colorizeWithFilter(showingItem.parentalLock.getDrawable(), true);
        }

        // The badge is only hidden here and never shown again by this method, so unlocking leaves
        // it hidden.
        if (showingItem.statusBadge != null && showingItem.statusBadge.getVisibility() == View.VISIBLE &&
                lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
            showingItem.statusBadge.setVisibility(View.GONE);
        }

        if(showingItem.capsuleBkg!=null) {
            showingItem.capsuleBkg.setVisibility(View.GONE);
        }
    }
    private static void lockView(View view, ParentalControls.EPCLockType lockType, Boolean visibility) {
        if(view!=null) {
            if (lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                // When unlocking, a flagged view that is already INVISIBLE or GONE is set to GONE,
                // and every other view becomes VISIBLE.
                if(visibility && (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE)) {
                    view.setVisibility(View.GONE);
                }else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                // Any lock type other than PCLOCK_UNLOCKED hides the view and removes it from
                // layout.
                view.setVisibility(View.GONE);
            }
        }
    }
}
