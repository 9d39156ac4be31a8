package com.brivivik.whs.util.player;

import android.content.Context;
import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.player.IStreamingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements an IStreamingServiceManager to manage the available streaming services.
 *
 * The list of streaming service classes is looked up in the shared preferences. At startup,
 * the list of services is built up.  Note that there is no error checking regarding the services that
 * should be available and the ones that are actually loaded; classes that cannot be instantiated are skipped.
 *
 */
public class StreamingServiceManager implements IStreamingServiceManager
{
    private static final String TAG = StreamingServiceManager.class.getSimpleName();

    private List<IStreamingService> _allStreamingServices = new ArrayList<IStreamingService>();

    private static IStreamingServiceManager s_manager = null;

    /**
     * @return The streaming service manager associated with the application
     */
    public static IStreamingServiceManager getInstance()
    {
        // Created lazily without locking. The preference list is read only once, on the first
        // call.
        if (s_manager == null)
            s_manager = new StreamingServiceManager();

        return s_manager;
    }

    /**
     * private constructor
     */
    private StreamingServiceManager()
    {
        String [] streamClassNameList =  MoxiSharedPreferences.getInstance().getStringArray("streaming_services_available", null);
        if (streamClassNameList != null)
        {
            // Order in the preference array is lookup priority, because serviceForShowing and
            // serviceForStation return the first match.
            for (String streamClassName: streamClassNameList) {
                IStreamingService streamingService = loadStreamingLibraries(streamClassName);
                if (streamingService != null)
                    _allStreamingServices.add(streamingService);
            }
        }
    }

    /*
	 * Instantiates a streaming service from its fully qualified class name, or returns null if it is unavailable
	 */
    private IStreamingService loadStreamingLibraries(String className)
    {
        String serviceName = "[unknown]";
        IStreamingService streamingService = null;
        try {
            if (className != null && className.length() > 0) {
                // "com.x.FooService" gives "FooService". With no dot, lastIndexOf yields -1 and
                // the whole name is kept. It is used only for logging.
                serviceName = className.substring(className.lastIndexOf(".")+1);
                Class<?> streamingServiceClass = Class.forName(className);
                // Needs a public no-arg constructor and a class implementing IStreamingService;
                // otherwise the exception is caught and null is returned. A null or empty name
                // returns null without logging.
                streamingService = (IStreamingService) streamingServiceClass.newInstance();
                Log.i(TAG, serviceName + " Available");
            }
        } catch (Exception e) {
            Log.i(TAG, serviceName+" Unavailable");
        }

        return streamingService;
    }

    @Override
    public void registerStreamingService(IStreamingService streamingService) {
        // Appended after the preference-loaded services, so it has the lowest lookup priority.
        // Duplicates are not checked.
        _allStreamingServices.add(streamingService);
    }

    @Override
    public IStreamingService serviceForShowing(IShowingBase showing) {
        IStreamingService availableService = null;
        for (IStreamingService streamingService : _allStreamingServices) {
            if (streamingService.canStreamShowing(showing)) {
                availableService = streamingService;
                break;
            }
        }
        return availableService;
    }

    @Override
    public IStreamingService serviceForStation(IStationBase station) {
        IStreamingService availableService = null;
        for (IStreamingService streamingService : _allStreamingServices) {
            if (streamingService.canStreamStation(station)) {
                availableService = streamingService;
                break;
            }
        }
        return availableService;
    }

    @Override
    public void initializeStreamingServices(Context context) {
        for (IStreamingService streamingService : _allStreamingServices) {
            // The application context is passed so services hold no activity context.
            streamingService.register(context.getApplicationContext());
        }
    }

    @Override
    public boolean hasStreamingService() {
        return (_allStreamingServices.size() > 0);
    }

    @Override
    public boolean hasStreamingService(String className) {
        boolean found = false;

        for(IStreamingService streamingService :_allStreamingServices) {
            // Compares simple names ignoring case and package, so "fooservice" matches
            // com.x.FooService. A null className never matches.
            if(streamingService.getClass().getSimpleName().equalsIgnoreCase(className)) {
                found = true;
                break;
            }
        }

        return found;
    }
}
