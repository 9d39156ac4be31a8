/*
 * Models one station channel row. bind copies the cursor's sc_ and attr_ columns into the
 * inherited station fields, derives a display name from the affiliation, name and call sign, and
 * infers an access type from label lists. Static helpers build SQL selection strings for channel
 * and station queries from the unsubscribed-filter preference, parental-control status, caller
 * filters and service tiers, and compute running sums of user-hidden rows. The saved cursor
 * position ties a bound object back to its row; it stays -1 for objects built by a constructor
 * without bind.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.GenericStationChannel;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.GuideLabels;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.query.SearchQuery;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.util.ArrayList;
import java.util.List;

/**
 * A preferred representation of a station to be used throughout the app.
 */
public class StationChannel extends GenericStationChannel implements IStationChannel, ICursorData {
    public static final String COLUMN_STATION_CH_ID = "sc_id";
    public static final String COLUMN_STATION_ID = "sc_station_id";
    public static final String COLUMN_CALL_SIGN = "sc_call_sign";
    public static final String COLUMN_CH_NAME = "sc_channel_name";
    public static final String COLUMN_MAJOR_CHANNEL = "sc_major_channel";
    public static final String COLUMN_AFFILIATION = "sc_channel_affiliation";
    public static final String COLUMN_HIGHDEFINITION = "sc_highdefinition";
    public static final String COLUMN_CL_SERVICE_TIER = "sc_cl_service_tier";

    /**
     * Row id from sc_id, or -1 when the column is absent.
     */
    private int _stationChannelId;

    private int _cursorPosition;

    /**
     * Constructor for StationChannel.
     *
     * @param tmsid
     * @param majorChannel
     * @param minorChannel
     */
    public StationChannel(String tmsid, int majorChannel, int minorChannel) {
        super(tmsid, majorChannel, minorChannel);
        // Marks an object not created from a cursor row; bind replaces it.
        _cursorPosition = -1;
    }

    public StationChannel() {
        // -1 means no position, like where bind does not get called.
        _cursorPosition = -1;
    }

    /**
     * Builds an exclusive prefix sum of attr_user_hidden, where entry i is the sum of the values
     * in rows 0 to i-1. For hidden values 0,1,1,0 the list is 0,0,1,2. A null cursor gives an
     * empty list, a missing column makes getColumnIndexOrThrow throw, and the cursor is left on
     * its last row.
     */
    public static ArrayList<Integer> calcHiddenSums(Cursor cursor) {
        ArrayList<Integer> sumHidden = new ArrayList<Integer>();
        int sum = 0;
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                // The sum is added before row i is read, which is what makes each entry exclude
                // its own row.
                sumHidden.add(sum);
                cursor.moveToPosition(i);
                int hidden = cursor.getInt(cursor.getColumnIndexOrThrow("attr_user_hidden"));
                sum += hidden;
            }
        }

        return sumHidden;
    }

    @Override
    public boolean isRecordable() {
        // DVR support defaults to false. Even when it is on, VOD-access stations and music-tier
        // stations are not recordable.
        boolean dvrSupported = MoxiSharedPreferences.getInstance().getBoolean("mobile_dvr_supported", false);
        return (dvrSupported
                && _access != IStationBase.EStationAccess.STATION_ACCESS_VOD
                && _serviceTier != IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC);
    }

    /**
     * @return the cursor position
     */
    @Override
    public int getCursorPosition() {
        return _cursorPosition;
    }

    /**
     * Returns a SQL WHERE fragment over the attr_-prefixed channel columns, with its parts joined
     * by AND; an empty string means no restriction. With the unsubscribed filter on, parental
     * controls off, filters [FILTER_FAVORITE] and two tiers valued 1 and 2, the result is
     * (attr_subscribed=1 OR attr_tunable=1) AND favorite=1 and ( sc_cl_service_tier=1 or
     * sc_cl_service_tier=2 ).
     */
    public static String calcSelection(List<IStationBase.EFilterTypes> filters, List<IStationBase.EStationServiceTier> serviceTiers, boolean forceFilterUnsubscribed) {
        StringBuffer selectionBuf = new StringBuffer();

        // The preference defaults to true, and forceFilterUnsubscribed can only turn the filter
        // on, never off.
        boolean isFilterUnsubscribed = MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true);
        if(forceFilterUnsubscribed ){
        	isFilterUnsubscribed = true;
        }
        if (isFilterUnsubscribed) {
            selectionBuf.append("(");
            selectionBuf.append("attr_subscribed=1");
            selectionBuf.append(" OR ");
            selectionBuf.append("attr_tunable=1");
            selectionBuf.append(")");
        }

        if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
            // AND is only needed when the subscription clause was written; otherwise the blocked
            // clause starts the string.
            if (isFilterUnsubscribed) {
                selectionBuf.append(" AND ");
            }
            // remove anything marked blocked.
            selectionBuf.append("(");
            selectionBuf.append("attr_blocked=0");
            selectionBuf.append(" OR ");
            // an unknown blocked state counts as not blocked.
            selectionBuf.append("attr_blocked IS NULL)");
        }

        for (IStationBase.EFilterTypes filter : filters) {
            // Each filter is ANDed onto whatever is already present, so the first part written
            // gets no leading AND.
            if (selectionBuf.length() > 0) {
                selectionBuf.append(" AND ");
            }
            switch (filter) {
                case FILTER_FAVORITE:
                    selectionBuf.append("favorite=1");
                    break;
                case FILTER_VISIBLE:
                    selectionBuf.append("(");
                    selectionBuf.append("attr_user_hidden=0");
                    selectionBuf.append(" OR ");
                    // null is treated the same as 0.
                    selectionBuf.append("attr_user_hidden IS NULL)");
                    break;
                case FILTER_HIGH_DEFINITION:
                    selectionBuf.append(COLUMN_HIGHDEFINITION + "=1");
                    break;
                case FILTER_STREAMING_ONLY:
                    selectionBuf.append(SearchQuery.getStationStreamableClause());
                    break;
            }
        }

        StringBuffer channelClause = new StringBuffer();
        for (IStationBase.EStationServiceTier serviceTier : serviceTiers) {
            // STATION_SERVICETIER_INVALID entries are skipped both as a value and as a separator,
            // so a list of only invalid tiers adds nothing.
            if (channelClause.length() > 0 && serviceTier != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                channelClause.append(" or ");
            }
            if (serviceTier != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                channelClause.append(COLUMN_CL_SERVICE_TIER + "=" + getClServiceTierValue(serviceTier));
            }
        }
        if (channelClause.length() > 0) {
            // The OR-joined tiers are parenthesised when other conditions exist, so they do not
            // bind looser than the preceding ANDs.
            if (selectionBuf.length() > 0) {
                selectionBuf.append(" and ( ");
                selectionBuf.append(channelClause);
                selectionBuf.append(" )");
            } else {
                selectionBuf.append(channelClause);
            }
        }

        return selectionBuf.toString();
    }

    /**
     * Same shape as calcSelection, but over station columns without the attr_ prefix and with the
     * tiers written as an IN list; it handles the favorite, visible and high-definition filters.
     * Two tiers valued 3 and 5 with nothing else give ( cl_service_tier IN (3,5) ).
     */
    public static String calcStationSelection(List<IStationBase.EFilterTypes> filters, List<IStationBase.EStationServiceTier> serviceTiers) {
        StringBuffer selectionBuf = new StringBuffer();
        if (MoxiSharedPreferences.getInstance().getBoolean("mobile_filter_unsubscribed", true)) {
            // when unsubscribed filter is on, do not show unsubscribed unless it is tunable.
            selectionBuf.append("((subscribed = 1) ");
            // tunable stations are only included when multiple playlists are supported.
            if (MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
                selectionBuf.append(" OR (tunable IS NULL OR tunable = 1)");
            }
            selectionBuf.append(")");
        }
        if (ParentalControls.getInstance().getStatus() == ParentalControls.EPCStatus.PCSTATUS_ON) {
            if (selectionBuf.length() > 0) {
                selectionBuf.append(" AND ");
            }
            // remove anything marked blocked.
            selectionBuf.append(" (blocked=0" + " OR ");
            // an unknown blocked state counts as not blocked.
            selectionBuf.append("blocked IS NULL)");
        }
        for (IStationBase.EFilterTypes filter : filters) {
            if (selectionBuf.length() > 0) {
                selectionBuf.append(" AND ");
            }

            switch (filter) {
                case FILTER_FAVORITE:
                    selectionBuf.append("favorite=1");
                    break;
                case FILTER_VISIBLE:
                    // filter user-hidden channels; blocked channels are handled above.
                    selectionBuf.append("(user_hidden=0" + " OR ");
                    // null is treated the same as 0.
                    selectionBuf.append("user_hidden IS NULL)");
                    break;
                case FILTER_HIGH_DEFINITION:
                    selectionBuf.append("highdefinition=1");
                    break;
            }
        }
        StringBuffer channelClause = new StringBuffer();
        for (IStationBase.EStationServiceTier serviceTier : serviceTiers) {
            if (channelClause.length() > 0 && serviceTier != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                channelClause.append(",");
            }
            if (serviceTier != IStationBase.EStationServiceTier.STATION_SERVICETIER_INVALID) {
                channelClause.append(getClServiceTierValue(serviceTier));
            }
        }
        if (channelClause.length() > 0) {
            if (selectionBuf.length() > 0) {
                selectionBuf.append(" and ( cl_service_tier IN (");
                selectionBuf.append(channelClause);
                selectionBuf.append(") )");
            } else {
                selectionBuf.append("( cl_service_tier IN (" + channelClause + ") )");
            }
        }

        return selectionBuf.toString();
    }

    private static int getClServiceTierValue(IStationBase.EStationServiceTier serviceTier) {
        return serviceTier.getValue();
    }

    @Override
    public void bind(Cursor cursor) {
        // Missing integer columns default to -1 and missing strings to null. The tmsid string is
        // built from the integer, so a missing station id becomes -1 in both forms.
        _stationChannelId = ColumnHelper.getCursorInteger(cursor, COLUMN_STATION_CH_ID, -1);
        _tmsid = ColumnHelper.getCursorInteger(cursor, COLUMN_STATION_ID, -1);
        _tmsidString = String.valueOf(_tmsid);
        _majorChannelNumber = ColumnHelper.getCursorInteger(cursor, COLUMN_MAJOR_CHANNEL, -1);
        // The identity always uses minor channel 0, whatever minor channel a constructor was
        // given.
        _identity = stationIdentity(_tmsidString, _majorChannelNumber, 0);

        _name = ColumnHelper.getCursorString(cursor, COLUMN_CH_NAME, null);
        _callsign = ColumnHelper.getCursorString(cursor, COLUMN_CALL_SIGN, null);

        /*
            If the affiliation column has a value {
                    Parse the XXX from "XXX Affiliate" in the affiliation column
                    If XXX exists, and is not the same as _name, _visibleName = XXX - _name
                    else _visibleName = _name
            } else {
                    _visibleName = _name
            }
    	 */
        _affiliation = ColumnHelper.getCursorString(cursor, COLUMN_AFFILIATION, null);
        String affiliate = null;
        if (_affiliation != null) {
            // The search runs on lower-cased text, so "Affiliate" in any letter case matches, and
            // the trimmed text before it becomes the affiliate. For affiliation "Alpha Affiliate"
            // and name "Beta" the visible name is "Alpha - Beta"; if the name were "Alpha", the
            // visible name would be just "Alpha".
            int affiliateIndex = _affiliation.toLowerCase().indexOf("affiliate");
            if (affiliateIndex != -1) {
                affiliate = _affiliation.substring(0, affiliateIndex).trim();
            }
            // If no use of "Affiliate" or if the contents is the same as name.
            if (affiliate != null && affiliate.equals(_name)) {
                affiliate = null;
            }
        }
        _visibleName = (affiliate != null ? String.format("%s - %s", affiliate, _name) : _name);

        // use the call sign as visible name if the name ends with " feed"
        if (_visibleName != null && _visibleName.toLowerCase().endsWith(" feed")) {
            // This override runs after the affiliate prefix is applied, so it also replaces a
            // combined name, and it makes the visible name null if the call sign column was
            // missing.
            _visibleName = _callsign;
        }
        _hdShowings = ColumnHelper.getCursorBoolean(cursor, COLUMN_HIGHDEFINITION, false);
        _serviceTier = IStationBase.EStationServiceTier.get(ColumnHelper.getCursorInteger(cursor, COLUMN_CL_SERVICE_TIER, 0));

			/*
             * Access starts as STATION_ACCESS_STANDARD and is set to the access type whose
			 * label is found in the visible name.
			 */
        _access = IStationBase.EStationAccess.STATION_ACCESS_STANDARD;
        // Index i of the label lists selects EStationAccess.values()[i], so the lists must stay in
        // the enum's declaration order. Labels are compared against the lower-cased visible name
        // with a case-sensitive contains, so only lower-case labels can match. The break leaves
        // only the inner loop, so when several lists match, the highest index wins; with no match
        // or a null visible name, the access stays standard.
        List<List<String>> accessTypes = GuideLabels.getAccessTypes();
        if (_visibleName != null) {
            String visibleNameLowerCase = _visibleName.toLowerCase();
            for (int i = 0; i < accessTypes.size(); i++) {
                List<String> matches = accessTypes.get(i);
                for (String match : matches) {
                    if (visibleNameLowerCase.contains(match)) {
                        _access = IStationBase.EStationAccess.values()[i];
                        break;
                    }
                }
            }
        }
        _userHidden = ColumnHelper.getCursorBoolean(cursor, "attr_user_hidden", false);
        _favorite = ColumnHelper.getCursorBoolean(cursor, "attr_favorite", false);
        _blocked = ColumnHelper.getCursorBoolean(cursor, "attr_blocked", false);
        _suspended = ColumnHelper.getCursorBoolean(cursor, "attr_suspended", false);
        // attr_visible defaults to true, while the other flags default to false.
        _visible = ColumnHelper.getCursorBoolean(cursor, "attr_visible", true);

        _tunable = ColumnHelper.getCursorBoolean(cursor, "attr_tunable", false);
        _subscribed = ColumnHelper.getCursorBoolean(cursor, "attr_subscribed", false);
        // Streamability and the WAN streaming columns are kept as integers, with -1 for a missing
        // column, rather than as booleans.
        _streamable = ColumnHelper.getCursorInteger(cursor, "attr_streamable", -1);
        _streamUrl = ColumnHelper.getCursorString(cursor, "attr_stream_url", null);
        _platforms = ColumnHelper.getCursorString(cursor, "attr_platforms", null);
        _canStreamWanLive = ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_live", -1);
        _canStreamWanDvrInprogress = ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_dvr_inprogress", -1);
        _canStreamWanDvrComplete = ColumnHelper.getCursorInteger(cursor, "attr_stream_wan_dvr_complete", -1);

        // save the position so we can later bring this cursor position back.
        _cursorPosition = cursor.getPosition();
    }

    @Override
    public void setAffiliation(String affiliation) {
        // Only the raw affiliation changes; the visible name derived in bind is not recomputed.
        _affiliation = affiliation;
    }

    @Override
    public int getStationChannelId() {
        return _stationChannelId;
    }

}
