/*
 * Binds SAX listeners under the message's device element so that, while one document is parsed,
 * each device, nickname, feature, recording, series and station element updates the account's
 * IMoxi objects or the DVR manager. The device start listener resolves or creates the current
 * IMoxi into _moxi, and the nickname, feature and station listeners act on that value, so they
 * rely on the device start having fired first. Recording and series elements go through
 * showingForDVR and basicProgramForDVR to build or update DVRShowRecording and DVRSeriesRecording
 * objects, which are then passed to the DVR manager. Stations looked up for showings are cached
 * per tmsid and channel for the life of the delegate.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.util.Log;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.settings.DeviceFeature;
import com.brivivik.whs.model.account.settings.IDeviceFeature;
import com.brivivik.whs.model.dvr.DVRManager;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.dvr.model.DVRShowing;
import com.brivivik.whs.model.dvr.model.IDVRProgram;
import com.brivivik.whs.model.dvr.model.IDVRShowing;
import com.brivivik.whs.model.dvr.recordings.DVRRecording;
import com.brivivik.whs.model.dvr.recordings.DVRRecordingOptions;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.DVRSeriesRecording;
import com.brivivik.whs.model.dvr.recordings.DVRShowRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRSeriesOptions;
import com.brivivik.whs.model.dvr.recordings.IDVRShowRecording;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.logging.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;

/**
 * Additional message parser for Device binding (dvr, station and channel interface).
 * 
 */
public class DeviceDelegate extends SettingsDelegate implements IDeviceDelegate
{
    @SuppressWarnings("unused")
    private static final String TAG = DeviceDelegate.class.getSimpleName();
    private IMoxiAccount _account;
    private IDVRManager _dvr;
    /**
     * Device picked by the most recent device start element; shared by the child listeners and
     * null until a device element has started.
     */
    private IMoxi _moxi;

    /**
     * Cache filled by getStation, keyed by tmsid and channel joined with a dash; entries are never
     * removed.
     */
    private Map<String, IStationBase> _stations = new HashMap<String, IStationBase>();
    private Map<String, IDVRProgram> _programs = new HashMap<String, IDVRProgram>();

    /**
     * Constructor. The messageRootElement argument is the RootElement message to be bound.
     * 
     * @param messageRootElement
     *            The root element for the message
     * @param account
     *            The account
     * @param dvr
     *            The DVR manager
     */
    public DeviceDelegate(Element messageRootElement, IMoxiAccount account, IDVRManager dvr)
    {
        // The superclass is bound to the same device child that the listeners below attach to,
        // with the same account.
        super(messageRootElement.getChild("device"), account);
        _account = account;
        _dvr = dvr;

        Element device = messageRootElement.getChild("device");

        device.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes)
            {
                // Each device element replaces _moxi, so later child elements attach to the device
                // that most recently started.
                _moxi = startDevice(attributes, _account);
            }
        });

        // device/nickname
        device.getChild("nickname").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body)
            {
                // A nickname arriving before any device start is logged and dropped instead of
                // throwing.
                if (_moxi != null)
                {
                    _moxi.setNickname(body);
                }
                else
                {
                    Log.e(TAG, "No Moxi for setting nickname");
                }
            }
        });

        // device/feature
        device.getChild("feature").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes)
            {
                // Features are read at element start from attributes only, so no body text is
                // involved.
                startFeature(attributes, _moxi);
            }
        });

        // device/recording
        device.getChild("recording").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes)
            {
                // startRecording takes the concrete DVRManager, so the manager given to the
                // constructor must be one at runtime or this cast throws ClassCastException.
                DVRRecording recording = startRecording((DVRManager) _dvr, attributes);

                // A null result means an action arrived for an identity the manager does not know;
                // an existing recording that was only marked deleted or complete is still passed
                // to addRecording.
                if (recording != null)
                {
                    _dvr.addRecording(recording);
                }
            }
        });

        // device/series
        device.getChild("series").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes)
            {

                DVRSeriesRecording seriesRecording;
                seriesRecording = startSeries(attributes, (DVRManager) _dvr);

                if (seriesRecording != null)
                {
                    _dvr.addRecording(seriesRecording);

                    // After the series itself, each of its scheduled episodes is also handed to
                    // the manager.
                    for (IDVRShowRecording recording : seriesRecording.getScheduledEpisodes().values())
                    {
                        _dvr.addRecording(recording);
                    }
                }
            }
        });

        // device/station
        device.getChild("station").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes)
            {
                startStation(attributes, _moxi);
            }
        });

    }

    /**
     * Maps a TV rating string to an integer code by case-insensitive comparison, so "tv-pg" gives
     * 5; any string not listed, such as "TV-14+", gives 0.
     */
    private int getTvRatingInt(String tvRating)
    {

        int retv = 0;

        if (tvRating.equalsIgnoreCase("TV-Y"))
        {

            retv = 1;
        }
        else if (tvRating.equalsIgnoreCase("TV-Y7"))
        {
            retv = 2;
        }
        else if (tvRating.equalsIgnoreCase("TV-G"))
        {
            retv = 4;
        }
        else if (tvRating.equalsIgnoreCase("TV-PG"))
        {
            retv = 5;
        }
        else if (tvRating.equalsIgnoreCase("TV-14"))
        {
            retv = 6;
        }
        else if (tvRating.equalsIgnoreCase("TV-MA"))
        {
            retv = 7;
        }
        else if (tvRating.equalsIgnoreCase("TV-NR"))
        {
            retv = 9;
        }

        return retv;
    }

    /**
     * Same scheme for film ratings: "pg-13" gives 3 and "NR" gives 11, while an unlisted string
     * such as "X" gives 0.
     */
    private int getMpaaRatingInt(String mpaaRating)
    {
        int retv = 0;

        if (mpaaRating.equalsIgnoreCase("G"))
        {
            retv = 1;
        }
        else if (mpaaRating.equalsIgnoreCase("PG"))
        {
            retv = 2;
        }
        else if (mpaaRating.equalsIgnoreCase("PG-13"))
        {
            retv = 3;
        }
        else if (mpaaRating.equalsIgnoreCase("R"))
        {
            retv = 4;
        }
        else if (mpaaRating.equalsIgnoreCase("NC-17"))
        {
            retv = 5;
        }
        else if (mpaaRating.equalsIgnoreCase("NR"))
        {
            retv = 11;
        }

        return retv;
    }

    /**
     * Looks the device up in the account's map by its internalID attribute; an unknown ID creates
     * a new entry through addMoxi, a known one is passed to reuseMoxi, and either way the
     * resulting device is returned.
     */
    private IMoxi startDevice(Attributes attributes, IMoxiAccount account)
    {

        IMoxi moxi = null;

        String deviceID = attributes.getValue("internalID");
        moxi = account.getMoxis().get(deviceID);
        if (moxi == null)
        {
            moxi = account.addMoxi(deviceID);

        }
        else
        {
            account.reuseMoxi(moxi);
        }

        return moxi;

    }

    private IDeviceFeature startFeature(Attributes attributes, IMoxi moxi)
    {
        // The version attribute must be a decimal integer; a missing or non-numeric value makes
        // parseInt throw NumberFormatException.
        IDeviceFeature deviceFeature = new DeviceFeature(attributes.getValue("internalID"), Integer
                .parseInt(attributes.getValue("version")));
        // The feature is registered on the device before it is returned; the listener ignores the
        // returned value.
        moxi.addFeature(deviceFeature);

        return deviceFeature;
    }

    /**
     * Sets only the options whose attributes are present, so an existing options object keeps its
     * other values; a null argument starts from a fresh DVRRecordingOptions. Each present value
     * must parse as an int.
     */
    private static DVRRecordingOptions optionsFromAttributes(DVRRecordingOptions options, Attributes attributes)
    {
        String value;

        if (options == null)
        {
            options = new DVRRecordingOptions();
        }

        value = attributes.getValue("start_offset");
        if (value != null)
        {
            options.setStartOffset(com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions.DVRRecordingStartOption
                    .fromInt(Integer.parseInt(value)));
        }
        value = attributes.getValue("end_offset");
        if (value != null)
        {
            options.setStopOffset(com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions.DVRRecordingStopOption
                    .fromInt(Integer.parseInt(value)));
        }
        value = attributes.getValue("keep");
        if (value != null)
        {
            options.setKeep(com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions.DVRRecordingKeepOption
                    .fromInt(Integer.parseInt(value)));
        }

        return options;
    }

    private static DVRSeriesOptions seriesOptionsFromAttributes(DVRSeriesOptions options, Attributes attributes)
    {
        String value;

        if (options == null)
        {
            options = new DVRSeriesOptions();
        }

        // options is non-null at this point, so the shared fields are written into the same object
        // and the return value can be ignored.
        optionsFromAttributes(options, attributes);

        value = attributes.getValue("priority");
        if (value != null)
        {
            options.setPriority(IDVRSeriesOptions.DVRSeriesPriorityOption.fromInt(Integer.parseInt(value)));
        }
        value = attributes.getValue("limit");
        if (value != null)
        {
            options.setLimit(IDVRSeriesOptions.DVRSeriesLimitOption.fromValue(Integer.parseInt(value)));
        }
        value = attributes.getValue("repeats");
        if (value != null)
        {
            // Only the exact, case-sensitive text "true" turns repeats on; "TRUE" or "1" turn it
            // off, and an absent attribute leaves it unchanged.
            if (value.contentEquals("true"))
            {
                options.setRepeats(true);
            }
            else
            {
                options.setRepeats(false);
            }
        }
        value = attributes.getValue("time_window_start");
        if (value != null)
        {
            options.setTimeslotStart(Integer.parseInt(value));
        }
        value = attributes.getValue("time_window_end");
        if (value != null)
        {
            options.setTimeslotEnd(Integer.parseInt(value));
        }
        value = attributes.getValue("days");
        if (value != null)
        {
            options.setDays(new IDVRSeriesOptions.DVRSeriesDOWOption(Integer.valueOf(value)));
        }

        return options;
    }

    private IStationBase getStation(IDVRManager dvr, String tmsid, String channel, String callsign, String name)
    {
        // Example: tmsid "123" and channel "7" give the key "123-7"; a null tmsid becomes the text
        // "null" through string concatenation.
        String key = tmsid + "-" + channel;
        IStationBase station = _stations.get(key);

        // The first request for a key asks the manager and caches the result; later requests for
        // the same key return the cached station without asking again.
        if (station == null)
        {
            station = dvr.station(tmsid, channel, null, null);
            _stations.put(key, station);
        }

        return station;
    }

    /**
     * Builds or updates one showing from attributes: a missing station or program is resolved from
     * attributes first, then each program field is overwritten only when its attribute is present.
     * A showing is created only when none was passed in, so callers that reuse a recording's
     * showing have it updated in place and get the same object back.
     */
    private IDVRShowing showingForDVR(IDVRManager dvr, Attributes attributes, boolean programOnly, IStationBase station, IDVRProgram program, IDVRShowing showing)
    {
        String value;

        if (station == null)
        {
            station = getStation(dvr,
                                 attributes.getValue("station"),
                                 attributes.getValue("channel"),
                                 null,
                                 null);
        }

        if (program == null)
        {
            program = basicProgramForDVR(dvr, attributes);
        }

        value = attributes.getValue("title");
        if (value != null)
        {
            if (programOnly)
            {
                // Only series parsing passes true here, so titles are XML-decoded for series and
                // taken as-is for single recordings.
                value = StringFormatters.xmlDecode(value);
            }
            program.setTitle(value);
        }

        value = attributes.getValue("description");
        if (value != null)
        {
            program.setDescription(value);
        }
        value = attributes.getValue("episode_title");
        if (value != null)
        {
            program.setEpisodeTitle(value);
        }
        value = attributes.getValue("episode_number");
        if (value != null)
        {
            program.setEpisodeNumber(value);
        }
        value = attributes.getValue("year");
        if (value != null)
        {
            program.setReleaseYear(Integer.parseInt(value));
        }
        value = attributes.getValue("type");
        if (value != null)
        {
            program.setType(IProgramBase.EProgrammingType.get(Integer.parseInt(value)));
        }
        value = attributes.getValue("guide_series");
        if (value != null)
        {
            program.setSeriesID(value);
        }
        value = attributes.getValue("star_rating");
        if (value != null)
        {
            // Ratings step by half stars: "1.0" gives 1, "2.5" gives 4, "4.0" gives 7. Any other
            // text, such as "4" or "0.5", leaves the current rating unchanged.
            if (value.contentEquals("1.0"))
            {
                program.setStarRating(1);
            }
            else if (value.contentEquals("1.5"))
            {
                program.setStarRating(2);
            }
            else if (value.contentEquals("2.0"))
            {
                program.setStarRating(3);
            }
            else if (value.contentEquals("2.5"))
            {
                program.setStarRating(4);
            }
            else if (value.contentEquals("3.0"))
            {
                program.setStarRating(5);
            }
            else if (value.contentEquals("3.5"))
            {
                program.setStarRating(6);
            }
            else if (value.contentEquals("4.0"))
            {
                program.setStarRating(7);
            }
        }
        value = attributes.getValue("org_airdate");
        if (value != null)
        {
            // A value containing "T" is parsed with the manager's XML formatter; otherwise it is
            // read as whole seconds since the epoch, so "86400" becomes 86,400,000 milliseconds,
            // one day after the epoch, in UTC.
            if (value.contains("T"))
            {
                program.setOriginalAirDate(parseCalendar(dvr.getXmlFormatter(), value));
            }
            else
            {
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(Long.valueOf(value) * 1000);
                program.setOriginalAirDate(cal);
            }

            // A year set by the year attribute, or already held by a reused program, is kept; only
            // a zero year is filled from the air date's UTC year.
            if (program.getReleaseYear() == 0)
            {
                program.setReleaseYear(program.getOriginalAirDate().get(Calendar.YEAR));
            }
        }

        // The identity joins the program identity, the station's tmsid string and, when start_time
        // parses, the start in whole seconds; a program "P", station "S" and start of 1,000,500 ms
        // give "P-S-1000". A reused showing keeps its identity even if the start changes.
        if (showing == null)
        {
            Calendar startDate;

            startDate = parseCalendar(dvr.getXmlFormatter(), attributes.getValue("start_time"));

            StringBuilder newIdentity = new StringBuilder();

            newIdentity.append(program.getIdentity())
                    .append("-")
                    .append(station.getTmsidString());
            if (startDate != null)
            {
                newIdentity.append("-").append(String.valueOf(startDate.getTimeInMillis() / 1000));
            }

            showing = new DVRShowing(dvr,
                                     newIdentity.toString(),
                                     null,
                                     null,
                                     station,
                                     program);
        }

        value = attributes.getValue("start_time");
        if (value != null)
        {
            // Start and end are applied to new and reused showings alike; a value that fails to
            // parse sets a null date because parseCalendar returns null.
            showing.setStartDate(parseCalendar(dvr.getXmlFormatter(), value));
        }

        value = attributes.getValue("end_time");
        if (value != null)
        {
            showing.setEndDate(parseCalendar(dvr.getXmlFormatter(), value));
        }
        String flags;
        String tvRating;
        String mpaaRating;
        String delay;
        boolean live = false;

        flags = attributes.getValue("flags");
        tvRating = attributes.getValue("tv_rating");
        mpaaRating = attributes.getValue("mpaa_rating");
        delay = attributes.getValue("delay");

        // Live is true only when delay equals "live" ignoring case; since setLive is called every
        // time, a reused showing loses its live flag when delay is absent.
        live = delay != null && delay.equalsIgnoreCase("live");
        if (flags != null)
        {
            showing.setFlags(new IShowingBase.EScheduleFlags(Integer.parseInt(flags)));
        }
        if (tvRating != null)
        {
            showing.setTvRating(getTvRatingInt(tvRating));
        }
        // Note that the film rating is stored on the program while the TV rating is stored on the
        // showing.
        if (mpaaRating != null)
        {
            program.setMpaaRating(getMpaaRatingInt(mpaaRating));
        }
        showing.setLive(live);

        return showing;
    }

    /**
     * Turns a series element into a series recording: an existing one is found by internalID, an
     * action or delete status only marks it, and otherwise its showing, status and options are
     * built or refreshed. Returns null when an action targets an unknown identity.
     */
    private DVRSeriesRecording startSeries(Attributes attributes, DVRManager dvr)
    {
        DVRSeriesRecording recording = null;

        String identity = attributes.getValue("internalID");
        String action = attributes.getValue("action");
        String status = attributes.getValue("status");
        DVRSeriesRecording replacement = null;

        if (null == status)
        {
            // Normalising a missing status to an empty string lets the contentEquals calls below
            // run without a null check.
            status = "";
        }

        recording = (DVRSeriesRecording) dvr.recordingForIdentity(identity, false);

        // special handling checks for a replacement -- when there's a
        // new identity but still an active recording with the same program ID.
        if (recording == null && status.contentEquals("active") && !dvr.isFullReload())
        {
            // This station comes straight from the manager and does not pass through the _stations
            // cache used by showingForDVR.
            IStationBase station = dvr.station(attributes.getValue("station"),
                                               attributes.getValue("channel"),
                                               null,
                                               null);

            IDVRProgram program = basicProgramForDVR(dvr, attributes);

            replacement = (DVRSeriesRecording) dvr.activeSeriesForProgramID(program, station);

            if (replacement != null)
            {
                Log.w(TAG, "got non-null series replacement");
            }
        }

        if (action == null && status != null && status.startsWith("delete"))
        {
            // a delete status without an action is treated as a delete action
            action = "delete";
        }

        if (action != null) // must be a removal or add request
        {
            // Only a known series is changed: an action starting with "delete" marks it deleted,
            // one starting with "stop" marks it complete, and any other action leaves it as it
            // was.
            if (null != recording)
            {
                if (action.startsWith("delete"))
                {
                    recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
                }
                else if (action.startsWith("stop"))
                {
                    recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
                }
            }

        }
        else
        {

            // full object needs to be constructed:
            IDVRShowing showing;

            if (null != recording)
            {
                // Passing the existing station, program and showing makes showingForDVR update
                // those objects in place rather than build new ones.
                showing = showingForDVR(dvr,
                                        attributes,
                                        true,
                                        recording.getStation(),
                                        (IDVRProgram) recording.getProgram(),
                                        (IDVRShowing) recording.getShowing());
            }
            else
            {
                showing = showingForDVR(dvr, attributes, true, null, null, null);
            }
            // Exactly "active" gives the None status; any other text, including the empty string
            // from a missing status, gives Complete.
            IDVRRecording.DVRShowingStatus updateStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete;
            if (status.contentEquals("active"))
            {
                updateStatus = IDVRRecording.DVRShowingStatus.DVRShowingStatusNone;
            }
            if (null == recording)
            {
                // The replacement link is registered right after construction, and the options are
                // filled only after that, from the object the new series already holds.
                recording = new DVRSeriesRecording(dvr, identity, showing, null, updateStatus);
                if (replacement != null)
                {
                    dvr.addReplacementForSeries(recording, replacement);
                }

                seriesOptionsFromAttributes((DVRSeriesOptions) recording.getOptions(), attributes);
            }
            else
            {
                recording.setUpdateStatus(updateStatus);
                seriesOptionsFromAttributes((DVRSeriesOptions) recording.getOptions(), attributes);
            }

        }

        return recording;
    }

    /**
     * This method creates a first-pass program for the DVR - it can be used as-is in some cases
     * 
     * @param dvr
     *            The DVR manager
     * @param attributes
     *            The element attributes
     * @return the program
     */
    @SuppressWarnings("unused")
    public static IDVRProgram basicProgramForDVR(IDVRManager dvr, Attributes attributes)
    {
        // The type comes from the type attribute when present. Otherwise it is inferred only when
        // guide_series is absent and the program ID is exactly 14 characters long, from its
        // two-letter prefix; if neither applies, the type stays INVALID.
        IDVRProgram program = null;
        String programID = attributes.getValue("program");
        String guideSeries = attributes.getValue("guide_series");
        String strType = attributes.getValue("type");

        IProgramBase.EProgrammingType type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_INVALID;

        if (strType != null)
        {
            type = IProgramBase.EProgrammingType.get(Integer.parseInt(strType));
        }
        else if (guideSeries == null &&
                programID != null && programID.length() == 14)
        {
            if (programID.startsWith("SH"))
            {
                type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_SHOW;
            }
            else if (programID.startsWith("EP"))
            {
                type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE;
            }
            else if (programID.startsWith("MV"))
            {
                type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_MOVIE;
            }
            else if (programID.startsWith("SP"))
            {
                type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_SPORTS;
            }
            else
            {
                type = IProgramBase.EProgrammingType.PROGRAMMINGTYPE_UNKNOWN;
            }

            //if we have a Show or Episode type, then series id (guide_series)
            //is the 8 characters at positions 2 - 10 of the 14 character programID
            if (type == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_SHOW ||
                    type == IProgramBase.EProgrammingType.PROGRAMMINGTYPE_EPISODE)
            {
                // Example: "EPabcdefgh1234" yields episode type and series "abcdefgh", the
                // characters at indexes 2 to 9.
                guideSeries = programID.substring(2, 10);
            }
        }

        // The manager receives a null first argument along with the ID, type and series, and its
        // result is returned unchanged.
        program = dvr.createProgramForIdentity(null,
                                               programID,
                                               type,
                                               guideSeries);

        return program;
    }

    /**
     * Same flow as startSeries for a single showing: an action only marks a known recording, while
     * a plain element builds or refreshes it and links it to the series named by seriesID. Returns
     * null when an action targets an unknown identity.
     */
    private DVRRecording startRecording(DVRManager dvr, Attributes attributes)
    {
        DVRShowRecording recording = null;

        String seriesID = attributes.getValue("seriesID");
        String action = attributes.getValue("action");
        String status = attributes.getValue("status");
        String identity = attributes.getValue("internalID");

        recording = (DVRShowRecording) dvr.recordingForIdentity(identity, false);

        if (action == null && status != null && status.startsWith("delete"))
        {
            // a delete status without an action is treated as a delete action
            action = "delete";
        }

        if (action != null) // must be a removal or update
        {
            // A stop on a recording in progress marks it complete, and a stop on any other state
            // marks it deleted. The request status is copied for every action on a known
            // recording, including actions that change nothing else.
            if (null != recording)
            {
                if (action.startsWith("delete"))
                {
                    recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
                }
                else if (action.startsWith("stop"))
                {
                    if (recording.getShowingStatus() == IDVRRecording.DVRShowingStatus.DVRShowingStatusInProgress)
                    {
                        recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
                    }
                    else
                    {
                        recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusDeleted);
                    }

                }
                recording.setRequestStatus(status);
            }

        }
        else
        {
            // full object needs to be constructed or updated:
            IDVRShowing showing;

            if (null != recording)
            {
                showing = showingForDVR(dvr,
                                        attributes,
                                        false,
                                        recording.getStation(),
                                        (IDVRProgram) recording.getProgram(),
                                        (IDVRShowing) recording.getShowing());
            }
            else
            {
                showing = showingForDVR(dvr, attributes, false, null, null, null);
            }

            DVRSeriesRecording series = null;
            if (seriesID != null)
            {
                // An unknown seriesID leaves series null, so the recording is created or updated
                // without a series link.
                series = (DVRSeriesRecording) dvr.recordingForIdentity(seriesID, true);
            }

            if (recording == null)
            {
                recording = new DVRShowRecording(dvr, identity, (DVRShowing) showing,
                        optionsFromAttributes(null, attributes), series);
                recording.setRequestStatus(status);
            }
            else
            {
                // showingForDVR returns the recording's own showing when it had one, so this
                // reference check only replaces the showing when the recording had none.
                if (recording.getShowing() != showing)
                {
                    recording.setShowing(showing);
                }
                // Options are rebuilt from a fresh object, so attributes missing from this element
                // fall back to DVRRecordingOptions defaults instead of keeping earlier values.
                recording.setUpdateOptions(optionsFromAttributes(null, attributes));
                recording.setRequestStatus(status);

                if (series != null)
                {
                    // The series link is set, and the recording added to the series' scheduled
                    // episodes, only when it differs from the current one; a missing seriesID
                    // leaves any existing link untouched.
                    if (series != recording.getSeriesRecording())
                    {
                        recording.setSeriesRecording(series);
                        series.addScheduledEpisode(recording);
                    }
                }
            }

            // A status starting with "recorded" marks the recording complete; any other status, or
            // none at all, gives the None status.
            if (status != null && status.startsWith("recorded"))
            {
                recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusComplete);
            }
            else
            {
                recording.setUpdateStatus(IDVRRecording.DVRShowingStatus.DVRShowingStatusNone);
            }

        }

        return recording;

    }

    /**
     * Returns null for null input or for text the formatter cannot parse, printing the stack trace
     * in the latter case. On success the result is a UTC calendar set to the parsed instant; how
     * the text itself is read depends on the formatter's own time zone.
     */
    private Calendar parseCalendar(SimpleDateFormat sdf, String str)
    {
        Calendar retval = null;

        if (str != null)
        {
            Calendar work = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

            try
            {
                work.setTime(sdf.parse(str));

                retval = work;
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        return retval;
    }

    private void setStation(final IStationChannel station, Attributes attributes)
    {
        station.setName(attributes.getValue("name"));
        station.setCallsign(attributes.getValue("callsign"));
        station.setAffiliation(attributes.getValue("affiliation"));
        // Blocked is true unless suspended equals "false" ignoring case, so "no" counts as
        // blocked; the station is always marked not suspended and tunable.
        station.setBlocked((attributes.getValue("suspended").compareToIgnoreCase("false") != 0) ? true : false);
        station.setSuspended(false);
        // Visibility follows the same rule: any value other than "false", ignoring case, makes the
        // station visible.
        station.setVisible((attributes.getValue("visible").compareToIgnoreCase("false") != 0) ? true : false);
        station.setTunable(true);
    }

    private IMoxi startStation(Attributes attributes, IMoxi moxi)
    {
        String key = attributes.getValue("key");
        String tmsID = attributes.getValue("sourceID");
        Integer major;
        String channelValue = attributes.getValue("channel");
        Integer minor;
        // A dotted channel splits into major and minor, so "5.1" gives 5 and 1 while "12" gives 12
        // and 0; a non-numeric part makes parseInt throw.
        int delimiterPosition = channelValue.indexOf(".");
        if (delimiterPosition != -1)
        {
            major = Integer.parseInt(channelValue.substring(0, delimiterPosition));
            minor = Integer.parseInt(channelValue.substring(delimiterPosition + 1,
                    channelValue.length()));
        }
        else
        {
            major = Integer.parseInt(channelValue);
            minor = 0;
        }
        Map<String, IStationBase> stations;
        // The device's loading lineup map is updated in place; a station not yet in it is created
        // and added.
        stations = moxi.getLoadingLineup();
        // Identity and construction both use 0 in place of the minor number, so "5.1" and "5.2"
        // from the same source share one entry.
        String stationIdentity = StationChannel.stationIdentity(tmsID, major, 0);
        IStationChannel station = (IStationChannel) stations.get(stationIdentity);

        if (station == null)
        {
            station = new StationChannel(tmsID, major, 0);
            stations.put(stationIdentity, station);
        }

        // A lineup key fills in the station's details, a favorite key only sets the favorite flag,
        // and any other key just makes sure the station exists in the lineup.
        if (key.equalsIgnoreCase("guide.station.lineup"))
        {
            setStation(station, attributes);
            station.setTunable(true);

        }

        else if (key.equalsIgnoreCase("guide.station.favorite"))
        {
            if (LogManager.isDebug())
            {
                // This message is logged only when the log manager reports debug mode.
                Log.d(TAG, "startStation setStation true major=" + station.getMajorChannelNumber());
            }
            station.setFavorite(true);

        }

        return moxi;
    }

}
