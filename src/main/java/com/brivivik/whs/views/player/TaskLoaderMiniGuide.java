/*
 * Loads the guide's showings for the current time on a background thread and hands them to an
 * observer. onPreExecute fetches the guide manager on the UI thread, then doInBackground runs
 * getDataAndBind. The observer gets the growing list in steps and once more at the end, all on the
 * background thread.
 */
package com.brivivik.whs.views.player;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.epg.IGuideManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.player.MiniGuideShowing;

import java.util.ArrayList;
import java.util.Date;

public class TaskLoaderMiniGuide extends AsyncTask<Void, Void, Cursor> {

    private static final String TAG = PlayerFragment.class.getSimpleName();

    private IGuideManager _guideManager;

    @Override
    protected void onPreExecute() {
        _guideManager = GuideManager.getInstance();
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        getDataAndBind();
        // The result is always null; the data reaches callers only through the observer.
        return null;
    }

    private TaskLoaderMiniGuideObserver _observer = null;
    public void setObserver(TaskLoaderMiniGuideObserver observer) {
        _observer = observer;
    }
    public TaskLoaderMiniGuideObserver getObserver() { return _observer; }

    // reads the current showings, reporting them in growing steps via loadStepData and at the end via loadFinalData
    private int _stepLoadingCount = 30;
    public void getDataAndBind() {
        Log.d(TAG, "Running miniguide query");
        ArrayList<MiniGuideShowing> finalData = new ArrayList<MiniGuideShowing>();
        int loadingCount = 0;
        IStationChannel channelDetails;
        // The current time in whole seconds since the epoch, which is what the showings query is
        // given.
        int date = (int) ((new Date()).getTime() / 1000);

        Cursor cursor = GuideManager.getInstance()
                .getCurrentShowingsCursor(date);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    MiniGuideShowing miniguideShowing = new MiniGuideShowing();
                    miniguideShowing.bind(cursor);

                    // Rows already marked tuneable stay tuneable only if their channel's
                    // streamable value is not -1.
                    if (miniguideShowing.isTuneable()) {
                        channelDetails = _guideManager.getChannelDetails(
                                Integer.valueOf(miniguideShowing.getStationId()), miniguideShowing.getMajorChannelNumber());

                        miniguideShowing.setTuneable(channelDetails.getStreamable() != -1);
                    }

                    finalData.add(miniguideShowing);

                    loadingCount = loadingCount + 1;
                    // After each report the step grows by 10 and the count restarts, so reports
                    // come after 30, 70 and 120 rows. Each report passes the same list, which
                    // keeps growing.
                    if (loadingCount % _stepLoadingCount == 0) {
                        if (_observer != null) {
                            _stepLoadingCount += 10;
                            loadingCount = 0;
                            _observer.loadStepData(finalData);
                        }
                    }
                } catch(Exception e) {
                    // A row that fails while binding or looking up its channel is logged and left
                    // out, and the loop goes on.
                    Log.e(TAG, "Mapping " + e.toString());
                }
            }

            // This is sent even when no rows were read, but not when the query returned no cursor.
            if (_observer != null) {
                _observer.loadFinalData(finalData);
            }

            cursor.close();
        }
    }

    public interface TaskLoaderMiniGuideObserver {
        void loadData(Cursor cursor);

        void loadStepData(ArrayList<MiniGuideShowing> finalData);

        void loadFinalData(ArrayList<MiniGuideShowing> finalData);
    }
}
