/*
 * Models one TV station channel, identified by a numeric station id plus major and minor channel
 * numbers, and holds its naming, visibility, favorite, blocking and streaming attributes. The
 * identity string built from id and channel number drives equality, while the comparison methods
 * order stations by channel number or by article-stripped name. Streaming decisions combine
 * per-station tri-state flags with shared preferences, development overrides, network reachability
 * and the streaming service registry. Per-station flags persist in a local SQLite table keyed by
 * station id and major channel only, written through a select-then-insert-or-update sequence.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.GuideManager;
import com.brivivik.whs.model.guide.img.ImageCache;
import com.brivivik.whs.model.guide.img.StationIconRequestProvider;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.network.Reachability;
import com.brivivik.whs.util.player.StreamingServiceManager;
import com.brivivik.whs.util.preferences.Development;

import java.util.Locale;

public abstract class GenericStationChannel implements IGenericStationChannelBase {
	protected String _tmsidString;
	protected int _tmsid;
	protected String _identity;
	protected int _majorChannelNumber;
	protected int _minorChannelNumber;
	protected String _callsign;
	protected String _sortableName;
	protected String _name;
	/**
	 * Stays null unless a subclass assigns it.
	 */
	protected IStationBase.EStationAccess _access;
	/**
	 * Defaults to basic; isPPV is true only when this is the pay-per-view tier.
	 */
	protected IStationBase.EStationServiceTier _serviceTier = IStationBase.EStationServiceTier.STATION_SERVICETIER_BASIC;
	protected String _visibleName;
    protected String _platforms;
    protected String _countries;
    /**
     * Raw geo-restriction ordinal read by isLocationValid, where -1 means unknown and makes the
     * location check fail.
     */
    protected int _streamable;
    protected boolean _favorite;
    protected String _streamUrl;
    /**
     * Tri-state: -1 defers to a shared preference, 1 allows, any other value denies. The next two
     * fields follow the same rule.
     */
    protected int _canStreamWanLive;
    protected int _canStreamWanDvrInprogress;
    protected int _canStreamWanDvrComplete;
    /**
     * Combined with _userHidden in isHidden; setHidden writes only the user flag, so a type-hidden
     * station stays hidden.
     */
    protected boolean _typeHidden;
    protected boolean _userHidden;
    protected boolean _suspended;
    protected boolean _hdShowings;
    protected boolean _tunable;
	protected boolean _visible;
	protected boolean _blocked;
	protected boolean _subscribed;
	protected String _affiliation;

	/**
	 * Sets the sentinel defaults; the public constructors do not chain here, so their instances
	 * keep Java defaults instead (visible false, stream flags 0, major channel 0 in the
	 * one-argument form).
	 */
	protected GenericStationChannel() {
		_tmsid = -1;
		_tmsidString = null;
		_identity = null;
		_majorChannelNumber = -1;
		_minorChannelNumber = 0;
		_callsign = null;

		_tunable = false;
		_subscribed = false;
		_visible = true;
		
		_canStreamWanLive = -1;
		_canStreamWanDvrInprogress = -1;
		_canStreamWanDvrComplete = -1;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a null or non-numeric id. _identity stays
	 * null here, so isEqualToStation cannot be used on such an instance until a subclass sets it.
	 */
	public GenericStationChannel(String stationId) {
		_tmsidString = stationId;
		_tmsid = Integer.parseInt(stationId);
	}

	public GenericStationChannel(String stationId, int majorChannel, int minorChannel) {
		_tmsidString = stationId;
		_tmsid = Integer.parseInt(stationId);
		_majorChannelNumber = majorChannel;
		_minorChannelNumber = minorChannel;

		// Caches the identity once; later channel number changes do not refresh it.
		_identity = stationIdentity(_tmsidString, _majorChannelNumber, _minorChannelNumber);
	}

	/**
	 * Builds a one-line debug summary, e.g. "7.2 WXYZ News tunable visible non-favorite
	 * accessible"; callsign and visible name are omitted when null.
	 */
	public String getDescription() {
		StringBuffer description = new StringBuffer(100);
		description.append(getFullChannelNumber());
		if (_callsign != null) {
			description.append(String.format(" %s", _callsign));
		}
		if (_visibleName != null) {
			description.append(String.format(" %s", _visibleName));
		}
		description.append(_tunable ? " tunable" : " untunable");
		description.append(_visible ? " visible" : " hidden");
		description.append(_favorite ? " favorite" : " non-favorite");
		description.append(_blocked ? " blocked" : " accessible");
		return description.toString();
	}

	@Override
	public boolean isEqualToStation(IStationBase other) {
		// Matches by identity text, so two separate objects for the same id and channel compare
		// equal; _identity must be non-null on this side.
		boolean equal = (other == this || _identity.contentEquals(other.getIdentity()));
		return equal;
	}

	@Override
	public int compareWithSetting(IStationBase comparisonStation) {
		int compare = GuideManager.compareStation(this, comparisonStation);
		return compare;
	}

	/**
	 * Orders by channel number first (higher numbers first, see compareChannelNumber), then by
	 * sortable name ignoring case, with a null name sorting after a non-null one.
	 */
	@Override
	public int compare(IStationBase other) {
		int compare = 0;

		if (other != this) {
			compare = compareChannelNumber(other);
			if (compare == 0) {
				if (getSortableName() == null && other.getSortableName() == null) {
					compare = 0;
				} else if (getSortableName() == null) {
					compare = 1;
				} else if (other.getSortableName() == null) {
					compare = -1;
				} else {
					// compareTo is case-sensitive, so both names are
					// lower-cased before comparing.
					String sortableName = getSortableName().toLowerCase(Locale.getDefault());
					compare = sortableName.compareTo(other.getSortableName().toLowerCase(Locale.getDefault()));
				}
			}
		}

		return compare;
	}

	@Override
	public int compareChannelNumber(IStationBase other) {
		int compare = 0;

		if (this != other) {
			if (_majorChannelNumber < other.getMajorChannelNumber()) {
				compare = 1;
			}
			if (_majorChannelNumber > other.getMajorChannelNumber()) {
				compare = -1;
			}
			// Minor channel only decides between equal major channels
			if (compare == 0) {
				if (_minorChannelNumber < other.getMinorChannelNumber()) {
					compare = 1;
				}
				if (_minorChannelNumber > other.getMinorChannelNumber()) {
					compare = -1;
				}
			}
		}

		return compare;
	}

	@Override
	public int compareByName(IStationBase comparisonStation) {
		int compare = 0;

		if (this != comparisonStation) {
			if (getSortableName() == null && comparisonStation.getSortableName() == null) {
				compare = 0;
			} else if (getSortableName() == null) {
				compare = 1;
			} else if (comparisonStation.getSortableName() == null) {
				compare = -1;
			} else {
				// compareTo is case-sensitive, so both names are
				// lower-cased before comparing.
				String sortableName = getSortableName().toLowerCase(Locale.getDefault());
				compare = sortableName.compareTo(comparisonStation.getSortableName().toLowerCase(Locale.getDefault()));
			}

			if (compare == 0) {
				compare = compareChannelNumber(comparisonStation);
			}
		}

		return compare;
	}

	@Override
	public String getIdentity() {
		return _identity;
	}

	@Override
	public int getTmsid() {
		return _tmsid;
	}

	@Override
	public String getTmsidString() {
		return _tmsidString;
	}

	@Override
	public int getMajorChannelNumber() {
		return _majorChannelNumber;
	}

	@Override
	public int getMinorChannelNumber() {
		return _minorChannelNumber;
	}

	@Override
	public String getCallsign() {
		return _callsign;
	}

	@Override
	public void setCallsign(String value) {
		_callsign = value;
	}

	@Override
	public String getFullChannelNumber() {
		return fullNumberForMajor(_majorChannelNumber, _minorChannelNumber);
	}

	@Override
	public IStationBase.EStationServiceTier getServiceTier() {
		return _serviceTier;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Lazily caches the visible name with leading articles stripped. Once cached, later visible
	 * name changes are not reflected; a null result is recomputed on each call.
	 */
	@Override
	public String getSortableName() {
		if (_sortableName == null) {
			_sortableName = StringFormatters.stripArticles(_visibleName);
		}
		return _sortableName;
	}

	@Override
	public String getVisibleName() {
		return _visibleName;
	}

	@Override
	public String getAffiliation() {
		return _affiliation;
	}

	@Override
	public IStationBase.EStationAccess getAccess() {
		return _access;
	}

	@Override
	public boolean isTunable() {
		return _tunable;
	}

	@Override
	public void setTunable(boolean value) {
		_tunable = value;
	}

	@Override
	public void setSubscribed(boolean value) {
		_subscribed = value;
	}

	@Override
	public boolean isSuspended() {
		return _suspended;
	}
	
	@Override
	public void setSuspended(boolean value) {
		_suspended = value;
	}

	@Override
	public boolean isVisible() {
		return _visible;
	}

	@Override
	public void setVisible(boolean value) {
		_visible = value;
	}

	@Override
	public boolean isBlocked() {
		return _blocked;
	}

	@Override
	public void setBlocked(boolean value) {
		_blocked = value;
	}

	@Override
	public boolean isRecordable() {
		return true;
	}

	@Override
	public boolean isHD() {
		return _hdShowings;
	}

	@Override
	public void setHD(boolean value) {
		_hdShowings = value;
	}

	@Override
	public boolean isPPV() {
		return _serviceTier == IStationBase.EStationServiceTier.STATION_SERVICETIER_PAYPERVIEW;
	}

	@Override
	public boolean isFavorite() {
		return _favorite;
	}

	@Override
	public void setFavorite(boolean value) {
		_favorite = value;
	}

	@Override
	public boolean isTypeHidden() {
		return _typeHidden;
	}

	@Override
	public void setTypeHidden(boolean value) {
		_typeHidden = value;
	}

	@Override
	public boolean isUserHidden() {
		return _userHidden;
	}

	@Override
	public void setUserHidden(boolean value) {
		_userHidden = value;
	}

	@Override
	public boolean isHidden() {
		return (_userHidden || _typeHidden);
	}

	@Override
	public void setHidden(boolean value) {
		setUserHidden(value);
	}

    @Override
    public void setStreamable(int value) {
        _streamable = value;
    }

    @Override
    public int getStreamable() {
        return _streamable;
    }

    @Override
    public void setStreamUrl(String url) {
        _streamUrl = url;
    }

    /**
     * For live TV, a missing URL is taken from the shared template preference, and placeholders
     * are filled with the station id and major channel. The filled URL is written back to
     * _streamUrl, so later calls return it unchanged. Example: template ".../%tmsid%/%channel%"
     * with id "1234" and major 7 yields ".../1234/7". The minor channel is never substituted.
     * Non-live calls return whatever was set.
     */
    @Override
    public String getStreamUrl(boolean bLiveTv) {
        if (bLiveTv) {
            if (_streamUrl == null) {
                _streamUrl = MoxiSharedPreferences.getInstance().getString("webservice_url_livetv_stream", null);
            }

            if (_streamUrl != null) {
                if (_streamUrl.contains("%tmsid%")) {
                    _streamUrl = _streamUrl.replace("%tmsid%", _tmsidString);
                }

                if (_streamUrl.contains("%channel%")) {
                    _streamUrl = _streamUrl.replace("%channel%", String.valueOf(_majorChannelNumber));
                }
            }
        }

        return _streamUrl;
    }
    @Override
    public void setPlatforms(String platforms) {
        _platforms = platforms;
    }

    @Override
    public void setCountries(String countries) {
        _countries = countries;
    }

    @Override
    public void setStreamWanLive(int value) {
        _canStreamWanLive = value;
    }

    @Override
    public int getStreamWanLive() {
        return _canStreamWanLive;
    }

    @Override
    public boolean isStreamableWanLive() {
        boolean isStreamable = true;

        if (_canStreamWanLive == -1) {
            isStreamable = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_live", false);
        } else {
            isStreamable = (_canStreamWanLive == 1);
        }

        return isStreamable;
    }

    @Override
    public void setStreamWanDvrInprogress(int value) {
        _canStreamWanDvrInprogress = value;
    }

    @Override
    public int getStreamWanDvrInprogress() {
        return _canStreamWanDvrInprogress;
    }

    @Override
    public boolean isStreamableWanDvrInprogress() {
        boolean isStreamable = true;

        if (_canStreamWanDvrInprogress == -1) {
            isStreamable = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_dvr_inprogress", false);
        } else {
            isStreamable = (_canStreamWanDvrInprogress == 1);
        }

        return isStreamable;
    }

    @Override
    public void setStreamWanDvrComplete(int value) {
        _canStreamWanDvrComplete = value;
    }

    @Override
    public int getStreamWanDvrComplete() {
        return _canStreamWanDvrComplete;
    }

    @Override
    public boolean isStreamableWanDvrComplete() {
        boolean isStreamable = true;

        if (_canStreamWanDvrComplete == -1) {
            isStreamable = MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_wan_dvr_complete", false);
        } else {
            isStreamable = (_canStreamWanDvrComplete == 1);
        }

        return isStreamable;
    }

	/**
	 * Omits a zero minor: (7, 0) gives "7", (7, 2) gives "7.2". Locale.ROOT keeps the digits and
	 * separator independent of the device locale.
	 */
	public static String fullNumberForMajor(int major, int minor) {
		String channel;

		if (minor != 0) {
			channel = String.format(Locale.ROOT, "%d.%d", major, minor);
		} else {
			channel = String.valueOf(major);
		}

		return channel;
	}

	/**
	 * Produces "callsign (7.2)"; a null callsign is appended as the text "null".
	 */
	public static String stationName(String callsign, int majorChannel, int minorChannel) {
		StringBuilder stationName = new StringBuilder(12);
		stationName.append(callsign).append(" (").append(fullNumberForMajor(majorChannel, minorChannel)).append(")");

		return stationName.toString();
	}

	/**
	 * Identity format compared by isEqualToStation: "1234 (7.2)", or "1234 (7)" when minor is 0.
	 */
	public static String stationIdentity(String stationId, int majorChannel, int minorChannel) {
		StringBuilder identity = new StringBuilder(12);
		identity.append(stationId).append(" (").append(fullNumberForMajor(majorChannel, minorChannel)).append(")");

		return identity.toString();
	}

	/**
	 * String variant of the identity; the minor part is added only when non-null, so passing "0"
	 * gives "1234 (7.0)", which does not match the int variant's "1234 (7)".
	 */
	public static String stationIdentity(String stationId, String majorChannel, String minorChannel) {
		StringBuilder identity = new StringBuilder(20);
		identity.append(stationId).append(" (").append(majorChannel);
		if (minorChannel != null) {
			identity.append(".").append(minorChannel);
		}
		identity.append(")");

		return identity.toString();
	}

	@Override
	public Bitmap getLogo() {
		return getStationLogo();
	}

	@Override
	public Bitmap getStationLogo() {
		// The icon key uses the station id and major channel only, so channels that differ only in
		// minor number share one logo.
		return ImageCache.getInstance().getBitmap(StationIconRequestProvider.getStationIconId(getTmsidString(), String.valueOf(getMajorChannelNumber())), ImageCache.ImageType.STATION);
	}

	/**
	 * Rows are keyed by station id and major channel with no minor column, so subchannels of one
	 * major channel share a single row of flags.
	 */
	public static final String DB_TABLE_NAME = "station_major_attribute";
	public static final String DB_COLUMN_STATION_ID = "station_id";
	public static final String DB_COLUMN_MAJOR_CHANNEL = "major_channel";
	public static final String DB_COLUMN_HIDDEN = "hidden";
	public static final String DB_COLUMN_USER_HIDDEN = "user_hidden";
	public static final String DB_COLUMN_FAVORITE = "favorite";
	public static final String DB_COLUMN_BLOCKED = "blocked";
	public static final String DB_COLUMN_SUSPENDED = "suspended";
	public static final String DB_COLUMN_VISIBLE = "visible";
	public static final String DB_COLUMN_TUNABLE = "tunable";
	/**
	 * Nine placeholders, in the column order of DB_TABLE_CREATE; insertDB supplies values in that
	 * exact order.
	 */
	public static final String DB_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES (?,?,?,?,?,?,?,?,?)";
	/**
	 * Prefix only; callers append the value tuples themselves.
	 */
	public static final String DB_BULK_INSERT = "INSERT OR IGNORE INTO " + DB_TABLE_NAME + " VALUES ";

	/**
	 * Leaves the blocked column untouched; blocking is written separately through
	 * DB_UPDATE_PC_STATUS.
	 */
	public static final String DB_UPDATE = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_HIDDEN + " = ?, " + DB_COLUMN_USER_HIDDEN + " = ?, " + DB_COLUMN_FAVORITE + " = ?, " + DB_COLUMN_SUSPENDED + " = ?, " + DB_COLUMN_VISIBLE + " = ?, "
			+ DB_COLUMN_TUNABLE + " = ?  WHERE " + DB_COLUMN_STATION_ID + " = ? AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

	public static final String DB_SELECT_ALL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + DB_COLUMN_STATION_ID + " = ?  AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

	public static final String DB_UPDATE_PC_STATUS = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_BLOCKED + " = ?  WHERE " + DB_COLUMN_STATION_ID + " = ? AND " + DB_COLUMN_MAJOR_CHANNEL + " = ? ";

	/**
	 * Ends at the station id column name, so the caller must append the rest of the condition.
	 */
	public static final String DB_BULK_UPDATE_PC_STATUS = "UPDATE " + DB_TABLE_NAME + " SET " + DB_COLUMN_BLOCKED + " = ? WHERE " + DB_COLUMN_STATION_ID;

	public static final String DB_INDEX_STATION_MAJOR_NAME = "ik_sma_major_channel";
	private static final String DB_INDEX_STATION_MAJOR_DROP = "DROP INDEX IF EXISTS " + DB_INDEX_STATION_MAJOR_NAME;
	public static final String DB_INDEX_STATION_MAJOR_CREATE = "CREATE INDEX " + DB_INDEX_STATION_MAJOR_NAME + " ON " + DB_TABLE_NAME + " (" + DB_COLUMN_MAJOR_CHANNEL + ")";

	public static final String COLUMN_ACCOUNT_SUBSCRIBED = "attr_subscribed";
	public static final String COLUMN_USER_HIDDEN = "attr_user_hidden";
	public static final String COLUMN_SUSPENDED = "attr_suspended";
	public static final String COLUMN_VISIBLE = "attr_visible";
	public static final String COLUMN_TUNABLE = "attr_tunable";
	public static final String COLUMN_BLOCKED = "attr_blocked";
	public static final String COLUMN_HIDDEN = "attr_hidden";
	public static final String COLUMN_FAVORITE = "attr_favorite";
	public static final String COLUMN_STREAM_URL = "attr_stream_url";
    public static final String COLUMN_PLATFORMS = "attr_platforms";
    public static final String COLUMN_STREAMABLE = "attr_streamable";
    public static final String COLUMN_STREAM_LIVE = "attr_stream_wan_live";
    public static final String COLUMN_STREAM_INPROGRESS = "attr_stream_wan_dvr_inprogress";
    public static final String COLUMN_STREAM_COMPLETE = "attr_stream_wan_dvr_complete";
	
	/**
	 * The UNIQUE clause with ON CONFLICT IGNORE makes duplicate inserts silently keep the existing
	 * row.
	 */
	private static final String DB_TABLE_CREATE =
			"CREATE TABLE " + DB_TABLE_NAME + " (" +
					DB_COLUMN_STATION_ID + " TEXT NOT NULL," +
					DB_COLUMN_MAJOR_CHANNEL + " INTEGER NOT NULL," +
					DB_COLUMN_HIDDEN + " INTEGER," +
					DB_COLUMN_USER_HIDDEN + " INTEGER," +
					DB_COLUMN_FAVORITE + " INTEGER," +
					DB_COLUMN_BLOCKED + " INTEGER," +
					DB_COLUMN_SUSPENDED + " INTEGER," +
					DB_COLUMN_VISIBLE + " INTEGER," +
					DB_COLUMN_TUNABLE + " INTEGER," +
					"UNIQUE (" + DB_COLUMN_STATION_ID + ", " + DB_COLUMN_MAJOR_CHANNEL + ") ON CONFLICT IGNORE)";
	
	private static final String DB_TABLE_DROP =
			"DROP TABLE IF EXISTS " + DB_TABLE_NAME;
	

	
	public static String[] getCreateTableDB() {
		// Table before index, since the index needs the table to exist.
		final String[] mCreateColumns = {DB_TABLE_CREATE,DB_INDEX_STATION_MAJOR_CREATE};
		return mCreateColumns;
	}
	
	public static String[] getDropTableDB() {
		// Dropping the table also drops its indexes, so the IF EXISTS on the index drop keeps the
		// second statement harmless.
		final String[] mDropColumns = {DB_TABLE_DROP,DB_INDEX_STATION_MAJOR_DROP};
		return mDropColumns;
	}
	
	@Override
	public int getStationChannelId() {
		return -1;
	}
	
	@Override
	public String upsertLocalDB(ISQLiteManager database) {

		boolean bResult = false;
		
		Cursor cursor = database.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL, new String[] { _tmsidString, String.valueOf(_majorChannelNumber) });
		if (cursor != null) {
			bResult = cursor.moveToFirst();
			cursor.close();
		}

		return (!bResult)?insertDB(database):updateDB(database);
	}		
	
	private String insertDB(ISQLiteManager database) {
		// The hidden column stores the combined isHidden() value, while user_hidden stores only
		// the user flag; booleans are saved as 1 or 0.
		database.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_INSERT, new Object[] { _tmsidString, _majorChannelNumber, (isHidden())?1:0, 
				(_userHidden)?1:0, (_favorite)?1:0, (_blocked)?1:0, (_suspended)?1:0, (_visible)?1:0, (_tunable)?1:0 });
		return _identity;
	}

	private String updateDB(ISQLiteManager database) {
		// Parameter order follows the SET list and then the WHERE pair, station id before major
		// channel.
		database.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_UPDATE, new Object[] { (isHidden()) ? 1 : 0, (_userHidden) ? 1 : 0, (_favorite) ? 1 : 0, 
				(_suspended) ? 1 : 0, (_visible) ? 1 : 0, (_tunable) ? 1 : 0, _tmsidString, _majorChannelNumber });
		return _identity;
	}

	@Override
	public String updatePCStatusDB(ISQLiteManager database) {
		String identity = null;

		Cursor cursor = database.query(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_SELECT_ALL, new String[] { _tmsidString, String.valueOf(_majorChannelNumber) });
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();

			database.execSQL(ISQLiteManager.DatabaseSelector.DatabaseLocal, DB_UPDATE_PC_STATUS, new Object[] { (_blocked) ? 1 : 0, _tmsidString, _majorChannelNumber });

			identity = _identity;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			identity = insertDB(database);
		}
		return identity;
	}	
	
	@Override
	public String upsertDB(ISQLiteManager database) {
		return null;
	}

	@Override
	public void bind(Cursor cursor) {
	}	

	@Override
	public boolean isStreamable() {
        boolean isStreamable = false;

        // Station is entitled to streaming
        // And user is subscribed to streaming (i.e. station is in subscribed to station list)
        // And station has a streaming service associated with it
        if (isEntitled() && isSubscribed() && hasStreamingService()) {
            MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();

            if (prefs.isDevelopment() && Development.getInstance().getDisableStreamingCheck()) {
                isStreamable = true;
            } else {
                // Android OS needs to be supported
                // And geo location needs to be right
                if (isPlatformSupported() && isLocationValid()) {
                    isStreamable = true;
                }
            }
        }

		return isStreamable;
	}

	@Override
	public boolean isEntitled() {
        return MoxiSharedPreferences.getInstance().getBoolean("mobile_stream_android", false);
	}

	@Override
	public boolean isSubscribed() {
		// A tunable station counts as subscribed even without the subscribed flag.
		return _tunable || _subscribed;
	}

	@Override
	public boolean isLicensed() {
		return true;
	}

	@Override
	public boolean isSubscribable() {
		return true;
	}

	@Override
	public boolean isPlatformSupported() {
        boolean isPlatformSupported = false;

        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        if (prefs.isDevelopment() && Development.getInstance().getDisableStreamingCheck()) {
            isPlatformSupported = true;
        } else {
            String platforms = getPlatforms();
            if (!TextUtils.isEmpty(platforms)) {
                MoxiDefaults defaults = MoxiDefaults.defaults();
                if (defaults.isPhone()) {
                    isPlatformSupported = (platforms.contains("androidphone"));
                } else {
                    isPlatformSupported = (platforms.contains("androidtablet"));
                }
            }
        }

		return isPlatformSupported;
	}

    @Override
    public String getPlatforms() {
        return _platforms;
    }

    @Override
    public boolean hasStreamingService() {
        return (getStreamingService() != null);
    }

    @Override
    public IStreamingService getStreamingService() {
        return StreamingServiceManager.getInstance().serviceForStation(this);
    }

    @Override
    public boolean isLocationValid() {
        boolean isValid = false;
        
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Either development switch bypasses the whole location check, including the connectivity
        // requirement.
        boolean isDevMode = prefs.isDevelopment() &&
            (Development.getInstance().getDisableOnNetworkCheck() ||
             Development.getInstance().getDisableStreamingCheck());

        boolean isConnected = Reachability.getInstance().isReachable();

        if (isDevMode) {
            isValid = true;
        } else if ((getStreamable() != -1) && (isConnected)) {
            final IStreamable.EStreamableGeoRestrictions geoRestrictions = IStreamable.EStreamableGeoRestrictions.values()[getStreamable()];

            switch (geoRestrictions) {
                case STREAMABLE_ANYWHERE: {
                    isValid = true;
                    break;
                }
                case STREAMABLE_IN_COUNTRY: {
                    String country = Reachability.getInstance().getCountry();
                    String countries = getCountries();
                    if ((countries != null) && (countries.length() > 0)
                            && (country != null) && (country.length() > 0)) {
                        // Expects a comma-prefixed list, e.g. ",US,CA" contains ",CA"; a bare
                        // first entry such as "US,CA" will not match "US".
                        isValid = countries.contains("," + country);
                    } else {
                        // Without both a country list and a current country, falls back to the
                        // reachability service's own in-country test.
                        isValid = Reachability.getInstance().isInCountry();
                    }
                    break;
                }
                case STREAMABLE_IN_HOME_OR_ON_NETWORK: {
                    isValid = Reachability.getInstance().isInHome() || Reachability.getInstance().isInNetwork();
                    // Managed Wi-Fi counts as in-network only when the preference enabling it is
                    // set.
                    if (!isValid && MoxiSharedPreferences.getInstance().getBoolean("mobile_mp_supported", false)) {
                        isValid = Reachability.getInstance().isOnMGWiFi();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return isValid;
    }

    @Override
    public Integer getGeoRestrictions() {
        return _streamable;
    }

    @Override
    public String getCountries() {
        return _countries;
    }

    @Override
    public String getStreamUrl() {
        // Always takes the live path, so it can trigger the template fill described in
        // getStreamUrl(boolean).
        return getStreamUrl(true);
    }

    @Override
    public String getDrmType() {
        return null;
    }

    @Override
    public boolean hasDrmTypeValidation() {
        return false;
    }
}
