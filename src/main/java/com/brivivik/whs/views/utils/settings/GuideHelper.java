/*
 * Reads guide settings from MoxiSharedPreferences: which station service tiers are visible, and
 * how the station list is sorted.
 */
package com.brivivik.whs.views.utils.settings;

import android.content.Context;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.util.ArrayList;
import java.util.List;

public class GuideHelper
{
    /**
     * Returns set of visible channel types
     *
     * @return Set of visible channel types
     */

    public static List<IStationBase.EStationServiceTier> getChannelTypes()
    {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

        ArrayList<IStationBase.EStationServiceTier> channelTypes = new ArrayList<IStationBase.EStationServiceTier>();

        // Basic, extended basic and premium are always included. The six optional tiers below
        // default to visible, so with no saved settings the list holds all nine, in this order.
        channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC);
        channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EXTENDED_BASIC);
        channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PREMIUM);

        if (prefs.getBoolean("visible_stations_type_ppv", true))
        {
            channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW);
        }
        if (prefs.getBoolean("visible_stations_type_music", true))
        {
            channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_MUSIC);
        }
        if (prefs.getBoolean("visible_stations_type_local_access", true))
        {
            channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_LOCAL);
        }
        if (prefs.getBoolean("visible_stations_type_government_access", true))
        {
            channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_GOVERNMENT);
        }
        if (prefs.getBoolean("visible_stations_type_educational_access", true))
        {
            channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_EDUCATIONAL);
        }
        if (prefs.getBoolean("visible_stations_type_vod", true))
        {
            channelTypes.add(IStationBase.EStationServiceTier.STATION_SERVICETIER_VOD);
        }

        return channelTypes;
    }

    /**
     * Returns sorting method for ordering channels
     *
     * @return Sorting method
     */

    public static IStationBase.EStationSort getStationSort(Context context)
    {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Reads the setting as a string. Its default is the int stored under the same key, and
        // that in turn defaults to the R.integer.station_sort resource. Both fallbacks are
        // computed before getString runs.
        String value = prefs.getString("station_sort", Integer.toString(prefs.getInt("station_sort", context.getResources().getInteger(R.integer.station_sort))));

        // A non-numeric stored string makes this throw NumberFormatException.
        int intValue = Integer.parseInt(value);

        for (IStationBase.EStationSort station : IStationBase.EStationSort.values())
        {
            // Matches by ordinal, so the stored number depends on the order EStationSort declares
            // its constants; "1" selects the second constant. A number with no matching constant
            // falls through to sort by number.
            if (station.ordinal() == intValue)
            {
                return station;
            }
        }

        // default to sort by number
        return IStationBase.EStationSort.SORT_STATIONS_BY_NUMBER;
    }
}
