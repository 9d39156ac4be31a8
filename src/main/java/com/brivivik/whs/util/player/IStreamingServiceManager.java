package com.brivivik.whs.util.player;

import android.content.Context;

import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;

/**
 * Knows the streaming services available to the app and picks the one that can play a showing or
 * a station.
 */
public interface IStreamingServiceManager
{
    void registerStreamingService(IStreamingService streamingService);

    /**
     * @return the first service able to stream the showing, or null
     */
    IStreamingService serviceForShowing(IShowingBase showing);

    /**
     * @return the first service able to stream the station, or null
     */
    IStreamingService serviceForStation(IStationBase station);

    void initializeStreamingServices(Context context);

    boolean hasStreamingService();

    /**
     * @param className simple class name of the service, compared ignoring case
     */
    boolean hasStreamingService(String className);
}
