/*
 * Reconciles station visibility, station favorites and DVR default recording options between the
 * local guide and a remote device lineup by sending a "sync" message and applying the reply. Flag
 * bit 1 selects lineup visibility, bit 2 favorites and bit 4 DVR defaults, and the direction
 * chooses between pushing local state as "set" (0) and requesting remote keys as "get" (any other
 * value). send queues the message with this object as the action, the queue asks getActionXML for
 * the body, and handleResponse later copies remote values into GuideManager and shared
 * preferences. The remote stations come from the account's loading lineup, which handleResponse
 * clears once it finishes.
 */
package com.brivivik.whs.model.message;

import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiError;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.logging.LogManager;
import com.brivivik.whs.util.network.IURLResponseDelegate;
import com.brivivik.whs.util.network.IURLRetryPolicy;
import com.brivivik.whs.util.network.URLRetryPolicy;
import com.brivivik.whs.views.guide.grid.GridGuideController;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SyncAction implements ISyncAction {

    public final static String SYNCACTION_MOXI_LASTSYNC_DATE_KEY =  "last_sync_date";

    private static final String TAG = SyncAction.class.getSimpleName();

    /**
     * Both accounts are held weakly and dereferenced without null checks, so callers must keep
     * them reachable until handleResponse has run.
     */
    private WeakReference<IMoxi> _moxi;
    private WeakReference<IMoxi> _mp;
    /**
     * Bit mask: 1 is lineup visibility, 2 is favorites, 4 is DVR defaults, so 7 syncs all three.
     */
    private int _flags;
    /**
     * 0 pushes local state; 2 merges remote into local; 3 overwrites local from remote; 2 and 4
     * also trigger a follow-up synchronize on the device after the response.
     */
    private int _direction;
    private String _actionGroup;
    /**
     * Used only to mark guide cursors stale once a response has been applied.
     */
    GridGuideController _guideController;

    public SyncAction(int flags, int direction, IMoxi moxi, IMoxi mp) {
        _flags = flags;
        _direction = direction;
        _moxi = new WeakReference<IMoxi>(moxi);
        _mp = new WeakReference<IMoxi>(mp);
        _guideController = new GridGuideController();
    }

    public IMoxi getMP() {
        return _mp.get();
    }

    public void send(boolean immediate) {

        String action;
        
        switch (_direction) {
        case 0:
            action = "set";
            break;
        default:
            action = "get";
            break;
        }
        
        // A new retry policy is built for each send, so retries never share state between
        // messages.
        URLRetryPolicy retryPolicy = new URLRetryPolicy(3, 2*60, 1, IURLRetryPolicy.URLRetryFallbackPolicy.URLRetryFallbackLinear);
        // The moxi account doubles as the response delegate, so it must implement
        // IURLResponseDelegate or this cast throws ClassCastException.
        IRCCOutgoingMessage m = _moxi.get().getMessageQueue().message("sync", action, 1, this, (IURLResponseDelegate) _moxi.get(), retryPolicy, immediate, true);
        // The queue may return null, in which case no message exists to configure.
        if (m != null)
            m.setIgnoreErrors(false);
    }
    
    @Override
    public String getActionXML() {
        String xml;
        
        switch (_direction) {
        case 0:
            xml = actionXMLForSet();
            break;
        default:
            xml = actionXMLForGet();
            break;
        }
        
        return xml;
    }
    
    /**
     * Requests one key per flag bit, in the order favorite, lineup, dvr. For example, flags 7 with
     * direction 3 yields three keys, while direction 2 yields only the favorite and lineup keys.
     */
    private String actionXMLForGet() {
        StringBuilder b = new StringBuilder();
        
        if ((_flags & 2) != 0) {
            b.append(String.format("<key>%s</key>", "guide.station.favorite"));
        }
        if ((_flags & 1) != 0) {
            b.append(String.format("<key>%s</key>", "guide.station.lineup"));
        }
        // The merge direction never asks for DVR defaults, which matches handleResponse applying
        // them only for direction 3.
        if ((_flags & 4) != 0 && (_direction != 2)) {
            b.append(String.format("<key>%s</key>", "dvr.default"));
        }
        
        return b.toString();
    }
    
    
    private String actionXMLForSet() {
        // Presized because each station can add one element, and a large lineup would otherwise
        // force repeated regrowth.
        StringBuilder b = new StringBuilder(16000);
        IGuideManager gm = GuideManager.getInstance();
        Map<String, IStationBase> local = gm.getStations();
        Collection<IStationBase> values = local.values();
        // Remote stations are keyed by the same identity strings as the local map, which is what
        // allows the lookups below.
        Map<String,IStationBase> remote = _moxi.get().getLoadingLineup();
        
        if ((_flags & 1) != 0) {
            // Only stations present on both sides are compared for visibility; stations that exist
            // on one side only are skipped.
            for (IStationBase station : remote.values()) {
                IStationBase localStation = local.get(station.getIdentity());
                if (localStation != null) {
                    // show is true when the local station is hidden, either by the user or by its
                    // type.
                    boolean show = localStation.isUserHidden() || localStation.isTypeHidden();
                    // True when the local hidden state disagrees with the remote one. For example,
                    // a station hidden locally but visible remotely gives show true and !isVisible
                    // false, so a hide entry is written.
                    boolean needsSync = (show != !station.isVisible());
                    
                    if (needsSync) {
                        if (LogManager.isDebug())
                            Log.d(TAG, String.format("syncing visible station to MP: %s : %s", localStation.getIdentity(), show ? "hidden" : "visible"));
                        
                        b.append(String.format("<station key='%s' sourceID='%s' channel='%s' action='%s' visible='%s' />", 
                                "guide.station.lineup",
                                station.getTmsidString(),
                                station.getFullChannelNumber(),
                                show ? "hide" : "show",
                                show ? "false" : "true"));
                    }

                }

            }
        }

        if ((_flags & 2) != 0) {

            // Only tunable local stations are candidates for favorite pushes.
            for (IStationBase station : values) {
                if (station.isTunable()) {
                    station.isFavorite();
                    IStationBase moxiStation = remote.get(station.getIdentity());
                    boolean needsSync;

                    if (moxiStation != null) {
                        // needsSync is true when both sides agree, so the entry below is written
                        // only on a mismatch.
                        needsSync = station.isFavorite() == moxiStation.isFavorite();
                    } else {
                        // if station is not favorite but doesn't exist on MP yet, that's ok
                        if ((station.isFavorite() == false)) {
                            needsSync = true;
                        } else {
                            needsSync = false;
                        }
                    }

                    // Writes "set" for a local favorite and "delete" otherwise. A local favorite
                    // missing from the remote lineup also reaches this point, because needsSync is
                    // false for it.
                    if (!needsSync) {
                        if (LogManager.isDebug())
                            Log.d(TAG, String.format("syncing favorite station to MP: %s : %s", station.getIdentity(), station.isFavorite() ? "set" : "delete"));

                        b.append(String.format("<station key='%s' sourceID='%s' channel='%s' action='%s' />", "guide.station.favorite", station.getTmsidString(), station.getFullChannelNumber(), station.isFavorite() ? "set" : "delete"));
                    }
                }
            }

            // Remote favorites with no local counterpart are deleted on the remote side, so
            // favorites that exist only remotely do not survive a push.
            for (IStationBase station : remote.values()) {

                if (local.get(station.getIdentity()) == null) {

                    if (station.isFavorite()) {
                        if (LogManager.isDebug())
                            Log.d(TAG, String.format("syncing favorite station to MP (not local): %s : %s", station.getIdentity(), "delete"));
                        b.append(String.format("<station key='%s' sourceID='%s' channel='%s' action='%s' />", "guide.station.favorite", station.getTmsidString(), station.getFullChannelNumber(), "delete"));
                    }
                }
            }

        }
        
        if ((_flags & 4) != 0) {
            IDVRSeriesOptions defaults = MoxiSharedPreferences.getInstance().getDefaultOptions();
            
            // Each setting uses its key as its internalID, and the numeric options are sent as
            // their integer values.
            b.append(String.format("<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>", "dvr.default.end", "dvr.default.end", defaults.getStopOffset().getValue()));
            b.append(String.format("<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>", "dvr.default.start", "dvr.default.start", defaults.getStartOffset().getValue()));
            b.append(String.format("<setting internalID='%s' key='%s' action='set'><value>%s</value></setting>", "dvr.default.repeats", "dvr.default.repeats", defaults.getRepeats() ? "true" : "false"));
            b.append(String.format("<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>", "dvr.default.keep", "dvr.default.keep", defaults.getKeep().getValue()));
            b.append(String.format("<setting internalID='%s' key='%s' action='set'><value>%d</value></setting>", "dvr.default.episodes", "dvr.default.episodes", defaults.getLimit().getValue()));
        }
        
        if (LogManager.isDebug())
            Log.d(TAG, b.toString());
        return b.toString();
    }
    
    @Override
    public String getDescription() {
        // Relies on the syncing_device resource containing a format specifier that receives the
        // device name.
        return String.format(BaseApplication.getAppContext().getString(R.string.syncing_device), _mp.get().getName());
    }

    @Override
    public String getActionGroup() { return _actionGroup; }

    @Override
    public void setActionGroup(String group) { _actionGroup = group; }

    @Override
    public MoxiError evaluateResponse(IRCCIncomingMessage message) {
        // Returns null for every message without inspecting it.
        return null;
    }

    @Override
    public void handleResponse(IRCCIncomingMessage message) {
        // Only the merge (2) and overwrite (3) directions apply remote data locally; 0 and 4 skip
        // straight to the follow-up steps.
        if ((_direction == 3)
                || (_direction == 2)) {

            // sync defaults if present
            if (((_flags & 4) != 0) && (_direction == 3)) {
                // Starts from the stored defaults, so any setting absent from the remote side
                // keeps its current value.
                IDVRSeriesOptions defaults = MoxiSharedPreferences.getInstance().getDefaultOptions();
                String value;

                value = _moxi.get().valueForSetting("dvr.default.episodes");
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                // ends the whole response handling.
                if (value != null)
                    defaults.setLimit(IDVRSeriesOptions.DVRSeriesLimitOption.fromValue(Integer.parseInt(value)));

                value = _moxi.get().valueForSetting("dvr.default.start");
                if (value != null)
                    defaults.setStartOffset(IDVRRecordingOptions.DVRRecordingStartOption.fromInt(Integer.parseInt(value)));

                value = _moxi.get().valueForSetting("dvr.default.end");
                if (value != null)
                    defaults.setStopOffset(IDVRRecordingOptions.DVRRecordingStopOption.fromInt(Integer.parseInt(value)));

                value = _moxi.get().valueForSetting("dvr.default.repeats");
                if (value != null)
                    defaults.setRepeats(value.equalsIgnoreCase("true"));

                value = _moxi.get().valueForSetting("dvr.default.keep");
                if (value != null)
                    defaults.setKeep(IDVRRecordingOptions.DVRRecordingKeepOption.fromInt(Integer.parseInt(value)));

                // The cast assumes that getDefaultOptions returns a DVRSeriesOptions instance.
                MoxiSharedPreferences.getInstance().setDefaultOptions((DVRSeriesOptions) defaults);
            }

            // sync visibility and favorites

            if ((_flags & 3) != 0) {
                IGuideManager gm = GuideManager.getInstance();
                Map<String,IStationBase> local = gm.getStations();
                Map<String,IStationBase> remote =  _moxi.get().getLoadingLineup();

                Set<String> sSet = local.keySet();
                // Iterates over local keys only, so remote stations missing locally are ignored
                // here.
                for (String k : sSet) {
                    IStationBase localStation = local.get(k);
                    IStationBase moxiStation = remote.get(k);

                    if (moxiStation != null) {
                        if ((_flags & 1) != 0) {
                            boolean visible;

                            // visible actually holds the hidden state to apply. Under merge, a
                            // station stays hidden if either side hides it; under overwrite, the
                            // remote state wins. For example, a station hidden locally and visible
                            // remotely stays hidden under 2 but is unhidden under 3.
                            if (_direction == 2) {
                                visible = localStation.isUserHidden() || localStation.isTypeHidden() || !moxiStation.isVisible();
                            } else {
                                visible = !moxiStation.isVisible();
                            }

                            // Writes to the station object and to GuideManager only on a change,
                            // which avoids redundant updates.
                            if (localStation.isUserHidden() != visible) {
                                localStation.setUserHidden(visible);
                                gm.setStationUserHidden(localStation.getStationChannelId(), visible);

                                if ((visible == true) && LogManager.isDebug())
                                    Log.d(TAG, String.format("setting user hidden station: %s",
                                            localStation.getTmsidString()));
                            }
                        }

                        if ((_flags & 2) != 0) {

                            boolean fav;

                            if (_direction == 2) {
                                // Merge keeps a favorite if either side marks it; overwrite copies
                                // the remote flag, which can remove local favorites.
                                fav = localStation.isFavorite() || moxiStation.isFavorite();
                            } else {
                                fav = moxiStation.isFavorite();
                            }

                            if (localStation.isFavorite() != fav) {
                                localStation.setFavorite(fav);
                                gm.setStationFavorite(localStation.getStationChannelId(), fav);

                                if (fav && LogManager.isDebug())
                                    Log.d(TAG, String.format("setting favorite station: %s", localStation.getTmsidString()));
                            }
                        }
                    } else {
                        // Logged as a warning, but the loop continues with the remaining stations.
                        Log.w(TAG, "no matching station for " + localStation.getTmsidString());
                    }
                }

            }
        }

        if ((_direction == 2) || (_direction == 4)) {
            // Asks the device to synchronize again with the same flags and 0 as the second
            // argument.
            _mp.get().synchronize(_flags, 0, true);
        }
        
        // Only directions 0, 2 and 3 record a sync time; 4 and any other value leave it unchanged.
        switch (_direction) {
        case 0:
        case 2:
        case 3:
            _mp.get().setLastSyncDate(Calendar.getInstance());
            break;
        default:
            break;
        }

        // Runs for every direction so that guide views reread the stations that may have changed.
        _guideController.getCursorCache().markCursorsStale();
        // Clearing the lineup means a later action must load it again before it can compare
        // stations.
        _moxi.get().clearLoadingLineup();
    }

    @Override
    public boolean prepare() {
        // Always true, because isInvalid never returns anything but false.
        return !isInvalid();
    }

    @Override
    public void revert() { }

    @Override
    public boolean isInvalid() { return false; }

    /**
     * Ignores its argument, so the invalid state cannot be set.
     */
    @Override
    public void setInvalid(boolean value) { }
}
