/*
 * Base for overlays that list showings: a subclass supplies the list view and cursor adapter
 * through the setters, then calls setOnStationLogoClickable and setOnItemClickable to wire clicks,
 * so the setters must run first. A station logo click opens a station overlay, unless the channel
 * is unsubscribed and the filter preference is on. A row click reads a type and id from the row's
 * tag and opens the matching details overlay for a VOD asset, a recording or a guide showing. When
 * the item is parental-locked, it opens only after a successful PIN entry.
 */
package com.brivivik.whs.views.overlays;

import android.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.Showing;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.adapters.StationShowingsCursorAdapter;

abstract public class ShowingsBaseOverlay extends BaseOverlay {

    private ListView _showingsList;
    private StationShowingsCursorAdapter _showingsListAdapter;

    protected ListView getShowingsList() {
        return _showingsList;
    }

    protected void setShowingsList(ListView showingsList) {
        this._showingsList = showingsList;
    }

    protected StationShowingsCursorAdapter getShowingsListAdapter() {
        return _showingsListAdapter;
    }

    protected void setShowingsListAdapter(StationShowingsCursorAdapter showingsListAdapter) {
        this._showingsListAdapter = showingsListAdapter;
    }

    /**
     * Requires the adapter to be set; the runnable reads the clicked station from it when run.
     */
    protected void setOnStationLogoClickable() {
        _showingsListAdapter.setOnStationLogoClickedRunnable(new Runnable() {
            @Override
            public void run() {
                IStationBase station = _showingsListAdapter.getClickedStation();
                IStationChannel channel = GuideManager.getInstance().getChannelDetails(station.getTmsid(), station.getMajorChannelNumber());
                // Show an alert if unsubbed and option set to filter unsubs
                if (channel != null && !channel.isSubscribed() && MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
                    MoxiSharedPreferences.displayAlert("alert_display_untunable_station", null, "alert_ok");
                } else {
                    StationOverlay fragment = StationOverlay.newInstance(station.getTmsid(), station.getMajorChannelNumber());
                    addOverlayFragment(fragment, true);
                }
            }
        });
    }


    protected void setOnItemClickable() {
        _showingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row tag under R.id.showing_info is a pair of type and id. "VOD" and "REC"
                // open an asset or a recording; any other type is treated as a guide showing whose
                // id must parse as an integer, so ("REC", "123") opens recording "123".
                Pair<String, String> typeIdPair = (Pair<String, String>) view.getTag(R.id.showing_info);
                final String type = typeIdPair.first;
                final String showId = typeIdPair.second;

                if ("VOD".equals(type)) {
                    IVODAsset vodAsset = VODManager.getInstance().getAssetForIdentity(showId);
                    ParentalControls.EPCLockType lockType = vodAsset.getLockType();
                    // A locked VOD asset first goes through ParentalControls.suspend, and the
                    // overlay opens only if the PIN entry succeeds; any other lock type opens it
                    // directly.
                    if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                        ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                            @Override
                            public void onPINEntryResult(boolean success) {
                                if (success) {
                                    openShowingDetailsOverlayVOD(showId);
                                }
                            }
                        });
                    } else {
                        openShowingDetailsOverlayVOD(showId);
                    }
                } else if ("REC".equals(type)) {

                    IDVRRecording recording = DVRManager.getInstance().recordingForIdentity(String.valueOf(showId));

                    ParentalControls.EPCLockType lockType = recording.getLockType();
                    // Same PIN gate as for VOD assets, applied to the recording's lock type.
                    if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                        ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                            @Override
                            public void onPINEntryResult(boolean success) {
                                if (success) {

                                    openShowingDetailsOverlayRecording(showId);
                                }
                            }
                        });
                    } else {

                        openShowingDetailsOverlayRecording(showId);
                    }

                } else {

                    // Integer.valueOf throws NumberFormatException for a non-numeric id.
                    Showing showing = GuideManager.getInstance().getShowingDetails(Integer.valueOf(showId));

                    ParentalControls.EPCLockType lockType = showing.getLockType();
                    if (lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED) {
                        ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                            @Override
                            public void onPINEntryResult(boolean success) {
                                if (success) {
                                    openShowingDetailsOverlayShowing(Integer.valueOf(showId));
                                }
                            }
                        });
                    } else {

                        openShowingDetailsOverlayShowing(Integer.valueOf(showId));
                    }
                }
            }
        });
    }

    /**
     * Each of these helpers builds a ShowingDetailsOverlay for one kind of id and adds it with the
     * same second argument, true.
     */
    private void openShowingDetailsOverlayRecording(final String showId) {

        Fragment fragment = ShowingDetailsOverlay.newRecordingInstance(showId);
        addOverlayFragment(fragment, true);
    }

    private void openShowingDetailsOverlayShowing(final int showId) {

        Fragment fragment = ShowingDetailsOverlay.newShowingInstance(showId);
        addOverlayFragment(fragment, true);
    }

    private void openShowingDetailsOverlayVOD(final String showId) {

        Fragment fragment = ShowingDetailsOverlay.newAssetInstance(showId);
        addOverlayFragment(fragment, true);
    }
}
