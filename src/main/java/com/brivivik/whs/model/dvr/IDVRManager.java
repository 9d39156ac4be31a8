package com.brivivik.whs.model.dvr;

import android.util.Pair;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording.DVRShowingStatus;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.dvr.remote.IDVRAction;
import com.brivivik.whs.model.dvr.remote.IDVRScheduleAction;
import com.brivivik.whs.model.dvr.remote.IRemoteDVR;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase.EProgrammingType;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

/**
 * The DVR of the active device: its recordings, series and programs, and the requests sent to it
 * through the remote DVR client.
 */
public interface IDVRManager
{
    IMoxi getMoxi();
    IRemoteDVR getRemoteDVR();
    SimpleDateFormat getXmlFormatter();

    void activateCC();
    void deactivate();
    void refresh();
    void setFullReload(boolean fullReload);
    void setHasRecordings(boolean hasRecordings);
    boolean hasRecordingsRequest();
    boolean hasSchedulingRequest();
    void requestRecordings(boolean front);
    void processRecordings();

    /** Queues a database write; flush asks for the queue to be written at once. */
    void addWrite(boolean flush, Runnable write);
    void operationCompleted(Runnable write);

    IDVRProgram createProgramForIdentity(DVRManager.BooleanRef created, String identity, EProgrammingType type, String series);
    IProgramBase programForProgram(IProgramBase program);
    IStationBase station(String tmsid, String channel, String name, String callsign);

    IDVRRecording recordingForIdentity(String identity);
    IDVRShowRecording recordingForShowing(IShowingBase showing);
    Pair<DVRShowingStatus, IDVRShowRecording> statusForShowing(IShowingBase exemplar);
    IDVRSeriesRecording seriesForShowing(IShowingBase exemplar);
    IDVRSeriesRecording activeSeriesForProgramID(IProgramBase program, IStationBase station);
    List<IDVRShowRecording> getEpisodesForSeries(String seriesIdentity, IDVRSeriesRecording series, boolean scheduled);
    List<IDVRRecording> getAllRecordings();
    List<IDVRRecording> getInProgressRecordings();
    List<IDVRRecording> updatedRecordings();
    List<IDVRSeriesRecording> getAllSeriesInPriorityOrder();
    Set<IDVRRecording> getStreamableRecordings();

    void addRecording(IDVRRecording recording);
    void addReplacementForSeries(IDVRSeriesRecording replacement, IDVRSeriesRecording series);
    void replace(IDVRRecording original, IDVRRecording replacement);
    void removeRecording(IDVRRecording recording);
    void writeToArchive(List<? extends IDVRRecording> recordings);
    void toggleRecordingStreamability(IDVRRecording recording);

    boolean getMakeRoom();
    boolean getUsesDefaults();
    boolean recordShow(IShowingBase showing, boolean makeRoom, IDVRRecordingOptions options);
    boolean recordSeries(IShowingBase showing, boolean makeRoom, IDVRSeriesOptions options);
    boolean update(IDVRRecording recording, IDVRRecordingOptions options, boolean makeRoom, String group);
    boolean schedule(IDVRScheduleAction action);
    boolean deleteRecording(IDVRRecording recording);
    boolean deleteRecordings(List<IDVRRecording> recordings);
    boolean cancelRecording(IDVRRecording recording);
    boolean cancelRecordings(List<IDVRRecording> recordings);
    boolean stopRecording(IDVRRecording recording);
    void setSeriesPriorities(List<IDVRSeriesRecording> originalOrder, List<IDVRSeriesRecording> newOrder);

    IDVRAction.EDVRAction actionForShowing(IShowingBase showing);
    List<IDVRAction.EDVRAction> actionsForShowing(IShowingBase showing);
}
