/*
 * Models one video-on-demand asset that is filled from a database cursor row and answers the
 * program, showing and asset interfaces from those fields. Instances come from assetFromCursor,
 * which reuses an asset the manager has already cached, or else builds one and binds it from the
 * row. Each instance registers a broadcast receiver when it is created. When a matching change
 * action arrives, the receiver starts a background task that queries the row again, rebinds the
 * same object on the UI thread and broadcasts an update action. Callers must call close() to
 * unregister the receiver. Licensing, rental and playability checks compare the bound epoch-second
 * fields with the current time and with shared preference flags.
 */
package com.brivivik.whs.model.vod.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.dvr.recordings.IDVRRecording;
import com.brivivik.whs.model.dvr.recordings.IDVRRecordingOptions;
import com.brivivik.whs.model.guide.epg.model.IProgram;
import com.brivivik.whs.model.guide.epg.model.ISeries;
import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.model.guide.protocols.IProgramBase;
import com.brivivik.whs.model.guide.protocols.IShowingBase;
import com.brivivik.whs.model.guide.protocols.IStationBase;
import com.brivivik.whs.model.guide.protocols.ProgramBase;
import com.brivivik.whs.model.vod.IVODManager;
import com.brivivik.whs.model.vod.VODManager;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.StringFormatters;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class VODAsset implements IVODAsset {
	private static final String TAG = VODAsset.class.getSimpleName();

	/**
	 * Lazily built map from a calendar year to the millisecond time of January 1 of that year,
	 * shared by all assets and filled by getYearTimeInterval.
	 */
	private static SparseArray<Long> s_yearEpochCache;
	
	public static final String DB_ALIAS_ASSET_ID = "asset_id";
	public static final String DB_ALIAS_ASSET_PAID = "asset_provider_asset_id";
	public static final String DB_ALIAS_ASSET_PID = "asset_provider_id";
	public static final String DB_ALIAS_ASSET_TITLE = "asset_title";
	public static final String DB_ALIAS_ASSET_IMAGE_ID = "asset_image_id";
	public static final String DB_ALIAS_ASSET_DESCRIPTION = "asset_description";
	public static final String DB_ALIAS_ASSET_MOVIE_RATING = "asset_movie_rating";
	public static final String DB_ALIAS_ASSET_MOVIE_RATING_SYSTEM = "asset_movie_rating_system";
	public static final String DB_ALIAS_ASSET_TV_RATING = "asset_tv_rating";
	public static final String DB_ALIAS_ASSET_TV_RATING_SYSTEM = "asset_tv_rating_system";
	public static final String DB_ALIAS_ASSET_CLOSED_CAPTIONING = "asset_closed_captioning";
	public static final String DB_ALIAS_ASSET_RUN_TIME = "asset_run_time";
	public static final String DB_ALIAS_ASSET_YEAR = "asset_year";
	public static final String DB_ALIAS_ASSET_LICENSE_START = "asset_license_start";
	public static final String DB_ALIAS_ASSET_LICENSE_END = "asset_license_end";
	public static final String DB_ALIAS_ASSET_SUSPENDABLE = "asset_suspendable";
	public static final String DB_ALIAS_ASSET_HAS_HD = "asset_has_hd";
	public static final String DB_ALIAS_ASSET_PRICE = "asset_price";
	public static final String DB_ALIAS_ASSET_MOVIE_ID = "asset_movie_id";
	public static final String DB_ALIAS_ASSET_PREVIEW_ID = "asset_preview_id";
	public static final String DB_ALIAS_ASSET_COLLLECTION_ID = "asset_collection_id";
	public static final String DB_ALIAS_ASSET_RENTAL_PERIOD = "asset_rental_period";
	public static final String DB_ALIAS_ASSET_NPID = "asset_npid";
	public static final String DB_ALIAS_ASSET_PROVIDER = "asset_provider";
	public static final String DB_ALIAS_ASSET_DISP_LAST_CHANCE = "asset_disp_last_chance";
	public static final String DB_ALIAS_ASSET_DISP_NEW = "asset_disp_new";
	public static final String DB_ALIAS_ASSET_LANGUAGES = "asset_languages";
	public static final String DB_ALIAS_ASSET_SUBTITLES = "asset_subtitles";
	public static final String DB_ALIAS_ASSET_EPISODE_ID = "asset_episode_id";
	public static final String DB_ALIAS_ASSET_EPISODE_TITLE = "asset_episode_title";
	public static final String DB_ALIAS_ASSET_EPISODE_NUMBER = "asset_episode_number";
	public static final String DB_ALIAS_ASSET_SERIES_ID = "asset_series_id";
	public static final String DB_ALIAS_ASSET_SEASON_NUMBER = "asset_season_number";
	public static final String DB_ALIAS_ASSET_PROGRAM_ID = "asset_program_id";
	public static final String DB_ALIAS_ASSET_SERVICE_ID = "asset_service_id";
    public static final String DB_ALIAS_ASSET_REF_CATEGORY_ID = "asset_ref_category_id";
    public static final String DB_ALIAS_ASSET_GENRES = "asset_genres";

	/**
	 * Asset id from the asset_id column, used to match broadcasts and as the bind parameter of the
	 * refresh query.
	 */
	private String _identity;
	private String _PAID;
	private String _PID;
	private String _title;
    private String _episodeTitle;
	private String _description;
	private String _searchableDescription;
	
	private int _mpaaRating;
	private int _movieRatingSystem;
	private int _tvRating;
	private int _tvRatingSystem;
	private String _imageId;
	private boolean _hasHd;
	private boolean _closedCaptioning;
	/**
	 * Run time as stored, read twice from the same column: once as an int for getDuration and once
	 * as text for display.
	 */
	private int _runTimeInt;
	private String _runTime;
	private int _year;
	/**
	 * Start of the release year in milliseconds, set at the end of bind, so ordering by start time
	 * orders assets by year.
	 */
	private long _startTimeInterval;
	private int _licenseStart; // epoch seconds
	private int _licenseEnd; // epoch seconds
	private boolean _suspendable;
	private String _movieId;
	private String _previewId;
	private String _collectionId;
	private String _NPID;
	private String _provider;
	private String _languages;
	private String _subtitles;
	private String _episodeId;
	private String _episodeNumber;
	private int _seriesId;
	private int _seasonNumber;
	private int _programId;
	private int _serviceId;
	/**
	 * Loaded lazily by getResources and kept after that, including across later rebinds.
	 */
	private List<VODResource> _resources;
	private int _price;
	
    private IVODCategory _refCategory;
    private boolean _subscribed;
    private boolean _subscribable;
    
    private List<String> _genres;

	private boolean _dispNew;
	private boolean _dispLastChance;
	private int _rentalPeriod;
	
	/**
	 * Rental fields come from the rental columns that the joined query adds to each asset row.
	 */
	private int _rentalPosition;
	private boolean _rented;
	private Calendar _rentalExpiry;

	// Used for sorting and searching
	private String _sortableTitle;
	/**
	 * Episode title with articles stripped by StringFormatters, the counterpart of _sortableTitle.
	 */
	private String _sortableEpisodeTitle;
	/**
	 * Searchable fields hold the raw text, unlike the sortable ones.
	 */
	private String _searchableTitle;
	private String _searchableEpisodeTitle;
	private ICastCrewBase _castCrew;
	
	/**
	 * Maps genre id strings found in the genres column to display names. It is used in both
	 * directions, by bind and by getGenreIdForGenre.
	 */
	private static Map<String,String> s_genresMapping = new HashMap<String,String>();
	
	static {
		 s_genresMapping.put("0",  "Unknown");
		 s_genresMapping.put("1",  "Action and Adventure");
		 s_genresMapping.put("6",  "Arts");
		 s_genresMapping.put("16", "Living");
		 s_genresMapping.put("38", "Children");
		 s_genresMapping.put("45", "Comedy");
		 s_genresMapping.put("53", "Documentary");
		 s_genresMapping.put("60", "Drama");
		 s_genresMapping.put("74", "Educational");
		 s_genresMapping.put("86", "Movies");
		 s_genresMapping.put("103","News and Business");
		 s_genresMapping.put("111","Reality");
		 s_genresMapping.put("117","Sports");
		 s_genresMapping.put("149","Talk Show");
	}
	
	/**
	 * Returns the millisecond time of January 1 of the given year, using the shared cache. The
	 * first call fills the cache for every year from 1970 through the current year. A year outside
	 * that range, such as 0 from an empty year column, is computed on demand and added, so later
	 * lookups for it are cache hits.
	 */
	private static long getYearTimeInterval(int year) {
		if (s_yearEpochCache == null) {
			s_yearEpochCache = new SparseArray<Long>(50);
			Calendar current = new GregorianCalendar();
			for (int i=1970; i<current.get(Calendar.YEAR)+1; i++) {
				Calendar cal = new GregorianCalendar(i, 0, 1);
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				s_yearEpochCache.put(i, cal.getTimeInMillis());
			}
		}
		Long epochTime = s_yearEpochCache.get(year);
		if (epochTime == null) {
			Calendar cal = new GregorianCalendar(year, 0, 1);
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			s_yearEpochCache.put(year, cal.getTimeInMillis());
			epochTime = s_yearEpochCache.get(year);			
		}
		return epochTime;
	}

	/**
	 * Returns the manager's cached instance for the row's asset id when there is one. A cached hit
	 * is returned as it is, without being rebound from this cursor. Otherwise a new asset is built
	 * from the cursor and added to the cache. With a null manager, a new asset is always built and
	 * nothing is cached.
	 */
	public static VODAsset assetFromCursor(final Cursor cursor, IVODManager vodManager) {
		VODAsset asset = null;
		if (vodManager != null) {
			String assetId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_ID));
			asset = vodManager.checkCacheForAssetId(assetId);
		}
		if (asset == null) {
			asset = new VODAsset(cursor);
			if (vodManager != null) {
				vodManager.addAssetToCache(asset);
			}
		}
		return asset;
	}
	
	/**
	 * Receives asset and bookmark change broadcasts for the asset that owns it. It is registered
	 * in the private constructor and unregistered in close().
	 */
	private class AssetBroadcastReceiver extends BroadcastReceiver {
		public AssetBroadcastReceiver() {
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String assetId = intent.getStringExtra("vod_asset_id");
			Log.i(TAG, "VODAsset onRecieve " + action + ", id=" + assetId + ", " + _identity);
			// An empty or missing id applies the change to every live asset, and a non-empty id
			// applies it only to the matching one.
			if (TextUtils.isEmpty(assetId) || assetId.contentEquals(_identity)) {
				// Any refresh still in flight is cancelled first, so at most one task per asset
				// ever binds and broadcasts.
				if (_assetUpdateTask != null) {
					_assetUpdateTask.cancel(true);
					_assetUpdateTask = null;
				}
				if (action.contentEquals("vod_asset_change")) {
					_assetUpdateTask = new AssetUpdateTask();
					// The task broadcasts the distinct update action rather than the change action
					// it was started by, so its own broadcast does not trigger this receiver
					// again.
					_assetUpdateTask.execute(_identity,"vod_asset_update");
				} else if (action.contentEquals("vod_bookmark_change")) {
					_assetUpdateTask = new AssetUpdateTask();
					_assetUpdateTask.execute(_identity,"vod_bookmark_update");
				}
			}
		}
	}
    
	/**
	 * Owned by this asset for its whole life, from construction until close().
	 */
	private AssetBroadcastReceiver _broadcastReceiver;
	
	/**
	 * Refresh in flight, or null when idle. The task clears it after it broadcasts.
	 */
	private AssetUpdateTask _assetUpdateTask;
	
	/**
	 * Shared by all construction paths, so each new instance registers a receiver that only
	 * close() removes.
	 */
	private VODAsset() {
		IntentFilter intentFilter = new IntentFilter("vod_asset_change");
		intentFilter.addAction("vod_bookmark_change");
	
		_broadcastReceiver = new AssetBroadcastReceiver();
		BaseApplication.registerNotificationReceiver(_broadcastReceiver, intentFilter);
	}

    @Override
    public void close() {
		BaseApplication.unregisterNotificationReceiver(_broadcastReceiver);
		if (_assetUpdateTask != null) {
			_assetUpdateTask.cancel(true);
			_assetUpdateTask = null;
		}
    }
    
	@Override
	public String getPAID() {
		return _PAID;
	}

	@Override
	public String getPID() {
		return _PID;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public void setTitle(String title) {
		_title = title;
	}

	@Override
	public String getImageId() {
		return _imageId;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}

	@Override
	public int getMpaaRating() {
		return _mpaaRating;
	}

	@Override
	public int getMovieRatingSystem() {
		return _movieRatingSystem;
	}

	@Override
	public int getTvRating() {
		return _tvRating;
	}

	@Override
	public void setTvRating(int tvRating) {
		_tvRating = tvRating;
	}

	@Override
	public int getTvRatingSystem() {
		return _tvRatingSystem;
	}

	@Override
	public boolean isClosedCaptioning() {
		return _closedCaptioning;
	}

	@Override
	public int getRunTimeInt() {
		return _runTimeInt;
	}

	@Override
	public String getRunTime() {
		return _runTime;
	}

	@Override
	public int getYear() {
		return _year;
	}

    @Override
    public int getLicenseStart() {
    	return _licenseStart;
    }
    
    @Override
    public int getLicenseEnd() {
    	return _licenseEnd;
    }
    
    @Override
    public boolean isDispNew() {
    	return _dispNew;
    }
    
    @Override
    public boolean isDispLastChance() {
    	return _dispLastChance;
    }
    
	@Override
	public String getMovieId() {
		return _movieId;
	}

	@Override
	public String getPreviewId() {
		return _previewId;
	}

	@Override
	public String getCollectionId() {
		return _collectionId;
	}

	@Override
	public boolean hasHd() {
		return _hasHd;
	}

	@Override
	public String getNPID() {
		return _NPID;
	}

	@Override
	public String getProvider() {
		return _provider;
	}

	@Override
	public boolean isSuspendable() {
		return _suspendable;
	}

	@Override
	public String getLanguages() {
		return _languages;
	}

	@Override
	public String getSubtitles() {
		return _subtitles;
	}

	@Override
	public int getRentalPeriod() {
		return _rentalPeriod;
	}

	@Override
	public int getPrice() {
		return _price;
	}

	@Override
	public String getEpisodeId() {
		return _episodeId;
	}

	@Override
	public String getEpisodeTitle() {
		return _episodeTitle;
	}

	@Override
	public void setEpisodeTitle(String episodeTitle) {
        _episodeTitle = episodeTitle;		
	}
    
	@Override
	public String getEpisodeNumber() {
		return _episodeNumber;
	}

	@Override
	public void setEpisodeNumber(String episodeNumber) {
        _episodeNumber = episodeNumber;		
	}
	
	@Override
	public int getSeriesId() {
		return _seriesId;
	}

	@Override
	public void setSeasonNumber(int seasonNumber) {
        _seasonNumber = seasonNumber;		
	}
	
	@Override
	public int getSeasonNumber() {
		return _seasonNumber;
	}

	@Override
	public int getProgramId() {
		return _programId;
	}
	
	@Override
	public int getServiceId() {
		return _serviceId;
	}
	
	@Override
	public IVODCategory getRefCategory() {
		return _refCategory;
	}
	
	@Override
	public List<VODResource> getResources() {
		if (_resources == null) {
			_resources = VODManager.getInstance().getAssetResources(this);
		}
		return _resources;
	}

	@Override
	public boolean isSubscribable() {
		return _subscribable;
	}

	@Override
	public boolean isSubscribed() {
		return _subscribed;
	}
	
	/**
	 * Checks whether the asset can be bought now. By default, purchase is allowed only while a
	 * full rental period still fits before the license ends. For example, with licenseEnd
	 * 1,000,000, a rentalPeriod of 172,800 and licenseStart 0, the window runs from 1 to 827,199
	 * seconds. When the last-minute preference is set, the plain license window from isLicensed
	 * applies instead.
	 */
	@Override
	public boolean isLicensedForPurchase() {
		boolean result = false;
		MoxiSharedPreferences sp = MoxiSharedPreferences.getInstance();
		if (!sp.getBoolean("mobile_vod_allow_last_minute_purchase",
				   			false)) {
			long now = Calendar.getInstance().getTimeInMillis();
			now = now / 1000; // convert to epoch seconds
			// Both bounds are strict, so the exact start or cutoff second is excluded.
			if ((now > _licenseStart) && (now < _licenseEnd - _rentalPeriod)) {
				result = true;
			}
		} else {
			result = isLicensed();
		}
		return result;
	}


    /**
     * Playable when rented, else when subscribed, else when the asset is free and its category
     * exists and is not a subscription service. An asset with no category is playable only through
     * a rental or a subscription.
     */
    public boolean isPlayable() {
    	boolean playable = (isRented());    	   
    	if (!playable) {	
    		playable = (isSubscribed());	
    		if (!playable) {	
    			playable = (getRefCategory() != null && getRefCategory().getServiceType() != IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD
    					&& getPrice() == 0);	
    		}	
    	}    	   	   
    	return playable;
    }

	/**
	 * Fetches resources through getResources on first use and stops at the first preview resource.
	 */
	@Override
	public boolean hasPreview() {
		boolean result = false;
		for (VODResource resource : getResources()) {
			if (resource.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isPurchaseInProgress() {
		return VODManager.getInstance().isVodAssetPurchaseInProgress(this);
	}
	
	/**
	 * Seconds of viewing a rental would get from now: the smaller of the time left on the license
	 * and the rental period. For example, with 3,600 seconds left on the license and a period of
	 * 172,800, it returns 3,600. After licenseEnd has passed, the difference is negative and is
	 * returned as it is.
	 */
	@Override
	public int getRentalDuration() {
		int result = 0;
		long exp = _licenseEnd;
		long now = GregorianCalendar.getInstance().getTimeInMillis() / 1000;
		
		long duration = exp - now;
		if (duration > _rentalPeriod) {
			duration = _rentalPeriod;
		}
		result = (int)duration;
		return result;
	}
	
	/**
	 * Visibility follows the license window only, not rental or subscription state.
	 */
	@Override
	public boolean isVisible() {
		return (isLicensed());
	}
	
	/**
	 * Runs the registering constructor before binding, so every cursor-built asset listens for
	 * changes.
	 */
	public VODAsset(Cursor cursor) {
		this();
		bind(cursor);
	}
	
	@Override
	public void bind(Cursor cursor) {
		_identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_ID));
		_PAID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PAID));
		_PID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PID));
		_title = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_TITLE));

		int colIdx = cursor.getColumnIndex(DB_ALIAS_ASSET_IMAGE_ID);
		String assetImageId = cursor.getString(colIdx);
		_imageId = assetImageId;
		_description = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_DESCRIPTION));
		_searchableDescription = _description;
		_mpaaRating = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_MOVIE_RATING));
		_movieRatingSystem = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_MOVIE_RATING_SYSTEM));

		_tvRating = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_TV_RATING));
		_tvRatingSystem = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_TV_RATING_SYSTEM));
		_closedCaptioning = (cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_CLOSED_CAPTIONING)) != 0);
		
		_runTimeInt = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_RUN_TIME));
		_runTime = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_RUN_TIME));
		_year = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_YEAR));
		_licenseStart = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_LICENSE_START));
		_licenseEnd = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_LICENSE_END));
		_dispNew = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_DISP_NEW)) != 0;
		_dispLastChance = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_DISP_LAST_CHANCE)) != 0;
		
		_movieId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_MOVIE_ID));
		_previewId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PREVIEW_ID));
		_collectionId =cursor.getString( cursor.getColumnIndex(DB_ALIAS_ASSET_COLLLECTION_ID));
		_hasHd = (cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_HAS_HD)) != 0);
		_NPID = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_NPID));
		_provider = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_PROVIDER));
		_suspendable = (cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SUSPENDABLE)) != 0);
		_languages = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_LANGUAGES));
		_subtitles = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_SUBTITLES));
		_rentalPeriod = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_RENTAL_PERIOD));
		_price = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_PRICE));
		_episodeId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_EPISODE_ID));
        _episodeNumber = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_EPISODE_NUMBER));
        _episodeTitle = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_EPISODE_TITLE));
		_seriesId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SERIES_ID));
		_seasonNumber = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SEASON_NUMBER));
		
		_programId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_PROGRAM_ID));
		_serviceId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_ASSET_SERVICE_ID));
		String refCategoryId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_REF_CATEGORY_ID));
		// The reference category is resolved through the manager by id. The subscription flags
		// below depend on it, so a category that cannot be resolved leaves both flags false.
		_refCategory = VODManager.getInstance().getCategory(refCategoryId);
		
		// Reset before being recomputed, so a rebind never keeps stale subscription state.
		_subscribed = false;
		_subscribable = false;
		if (_refCategory != null) {
			if (_refCategory.getService().getType() == IVODService.EVODServiceType.VOD_SERVICE_TYPE_SVOD) {
				_subscribable = true;
				
				List<String> subscriptions = VODManager.getInstance().getSubscriptions();

				// Subscribed only when the manager's subscription list contains the code of this
				// category's service. A null list counts as not subscribed.
				if (subscriptions != null && subscriptions.contains(_refCategory.getService().getCode()))
					_subscribed = true;
			}
		}
		// Turns the comma-separated ids into names through s_genresMapping. For example,
		// "45,60,,999" becomes Comedy and Drama: the empty token and the id missing from the map
		// are skipped. Order is kept, and repeated ids give repeated names. A null column gives an
		// empty list, never null.
		List<String> genres = new ArrayList<String>();
		String genresString = cursor.getString(cursor.getColumnIndex(DB_ALIAS_ASSET_GENRES));
		if (genresString != null) {
			String[] genresEnum = genresString.split(",");
			for (String genreEnum : genresEnum) {
				if (!TextUtils.isEmpty(genreEnum)) {
					String genreString = s_genresMapping.get(genreEnum);
					if (!TextUtils.isEmpty(genreString)) {
						genres.add(genreString);
					}
				}
			}
		}
		_genres = genres;
		_sortableTitle = StringFormatters.stripArticles(_title);
		_sortableEpisodeTitle = StringFormatters.stripArticles(_episodeTitle);
		_searchableTitle = _title;
		_searchableEpisodeTitle = _episodeTitle;
		String rentalPidString = cursor.getString(cursor.getColumnIndex("rental_provider_id"));
		String rentalPaidString = cursor.getString(cursor.getColumnIndex("rental_provider_asset_id"));
		// With the left outer join, both rental key columns are null when no rental row matched,
		// so both must be present to count as rented.
		_rented = (rentalPidString != null) && (rentalPaidString != null);
		// Cleared first so that a rebind whose expiry is missing or unparseable does not keep an
		// earlier value.
		_rentalExpiry = null;
		String rentalExpiriesString = cursor.getString(cursor.getColumnIndex("rental_expiry"));
		if (rentalExpiriesString != null) {
			// Expiry text is parsed with the manager's portal date format.
			SimpleDateFormat sdf = VODManager.getPortalDateFormatter();
			try {
				Date date = sdf.parse(rentalExpiriesString);
				if (date != null) {
					_rentalExpiry = GregorianCalendar.getInstance();
					_rentalExpiry.setTime(date);
				}
			} catch (ParseException e) {
				// unparseable expiry leaves it unset
			}
		}
		
		_rentalPosition = cursor.getInt(cursor.getColumnIndex("rental_position"));
		// Computed last, after _year is bound.
		_startTimeInterval = getYearTimeInterval(_year);
	}

	@Override
	public String getIdentity() {
		return _identity;
	}

	@Override
	public boolean isRented() {
		return _rented;
	}
	
	@Override
	public Calendar getRentalExpiry() {
		return _rentalExpiry;
	}
	
	@Override
	public int getRentalPosition() {
		return _rentalPosition;
	}

	@Override
	public String getSortableTitle() {
		return _sortableTitle;
	}

	@Override
	public String getSearchableTitle() {
		return _searchableTitle;
	}

	@Override
	public String getSearchableEpisodeTitle() {
		return _searchableEpisodeTitle;
	}

	@Override
	public String getSortableEpisodeTitle() {
		return _sortableEpisodeTitle;
	}
	
	/**
	 * Returns null.
	 */
	@Override
	public List<IShowing> getShowings() {
		// Not Coded
		return null;
	}

	/**
	 * Every asset reports itself as a movie, whether or not the episode fields are filled.
	 */
	@Override
	public IProgramBase.EProgrammingType getType() {
		return IProgramBase.EProgrammingType.PROGRAMMINGTYPE_MOVIE;
	}

	@Override
	public int getShowingsCount() {
		// Not Coded
		return 0;
	}

	@Override
	public ParentalControls.EPCLockType getLockType() {
		return ParentalControls.getInstance().lockTypeForVODAsset(this);
	}

	/**
	 * Returns the stored run-time integer unchanged, with no unit conversion.
	 */
	@Override
	public long getDuration() {
		return getRunTimeInt();
	}

	@Override
	public int compareTitle(IProgramBase compare) {
		return ProgramBase.compareTitle(this,compare);
	}

	@Override
	public int compareEpisodeTitle(IProgramBase compare) {
		return ProgramBase.compareEpisodeTitle(this,compare);
	}

	/**
	 * The asset id doubles as this identifier.
	 */
	@Override
	public String getTmsid() {
		return _identity;
	}

	@Override
	public String getSearchableDescription() {
		return _searchableDescription;
	}

	@Override
	public boolean isEpisode() {
		return false;
	}

	@Override
	public int getStarRating() {
		return 0;
	}

	/**
	 * Backed by the same field as getYear, so setReleaseYear also changes getYear. It does not
	 * update _startTimeInterval.
	 */
	@Override
	public int getReleaseYear() {
		return _year;
	}

	@Override
	public void setReleaseYear(int year) {
		_year = year;
	}

	@Override
	public Calendar getOriginalAirDate() {
		// Not Coded
		return null;
	}

	@Override
	public void setOriginalAirDate(Calendar date) {
		// Not Coded
	}

	@Override
	public String getPrimaryCategory() {
		// Not Coded
		return null;
	}

	@Override
	public List<String> getCategories() {
		// Not Coded
		return null;
	}

	@Override
	public String getSeriesID() {
		// Not Coded
		return null;
	}

	@Override
	public List<String> getGenres() {
		return _genres;
	}

	@Override
	public boolean matchCategory(String value) {
		// Not Coded
		return false;
	}

	@Override
	public boolean isFinalVersion() {
		return true;
	}

	@Override
	public void setFinalVersion(boolean isFinalVersion) {
		// Not Coded
	}

	@Override
	public ISeries setSeries() {
		// Not Coded
		return null;
	}

	/**
	 * Fetched from the manager on first call and kept. A null result is fetched again on the next
	 * call.
	 */
	@Override
	public ICastCrewBase getCastCrew() {
		if (_castCrew == null) {
			_castCrew = VODManager.getInstance().getAssetCastCrew(this);
		}
		return _castCrew;
	}

	@Override
	public String getAltEpisodeNumber() {
		// Not Coded
		return null;
	}

	@Override
	public IProgram.SAdvisoryFlags getAdvisories() {
		// Not Coded
		return null;
	}

	@Override
	public List<IStationChannel> getStations() {
		// Not Coded
		return null;
	}

	@Override
	public List<IStationChannel> getVisibleStations() {
		// Not Coded
		return null;
	}

	@Override
	public boolean onAnyStation(Set<IStationBase> set) {
		// Not Coded
		return false;
	}

	@Override
	public String upsertDB(ISQLiteManager db) {
		// Not Coded
		return null;
	}

	/*
	 * IShowingBase
	 */
	@Override
	public IShowingBase.EScheduleFlags getScheduleFlags() {
		// Not Coded
		return null;
	}

	@Override
	public IShowingBase.ECaptionFlags getCaptionFlags() {
		// Not Coded
		return null;
	}

	@Override
	public IShowingBase.ESuitabilityFlags getSuitabilityFlags() {
		// Not Coded
		return null;
	}

	@Override
	public IDVRRecording.DVRShowingStatus getShowingStatus() {
		// Not Coded
		return null;
	}

	@Override
	public int getPosition() {
		// Not Coded
		return 0;
	}

	@Override
	public int getCost() {
		// Not Coded
		return 0;
	}

	@Override
	public boolean isImpulse() {
		// Not Coded
		return false;
	}

	@Override
	public Calendar getPurchaseCutoff() {
		// Not Coded
		return null;
	}

	@Override
	public boolean hasRecordings() {
		// Not Coded
		return false;
	}

	@Override
	public int getPpvBlock() {
		// Not Coded
		return 0;
	}

	@Override
	public List<? extends IShowingBase> getShowingsInBlock() {
		// Not Coded
		return null;
	}

	@Override
	public int compareStationChannel(IShowingBase show2) {
		// Not Coded
		return 0;
	}

	@Override
	public int compareStationChannelByName(IShowingBase show2) {
		// Not Coded
		return 0;
	}

	@Override
	public Calendar getStartDate() {
		// Not Coded
		return null;
	}

	@Override
	public void setStartDate(Calendar time) {
		// Not Coded
	}

	@Override
	public Calendar getEndDate() {
		// Not Coded
		return null;
	}

	@Override
	public void setEndDate(Calendar time) {
		// Not Coded
	}

	@Override
	public long getStartTimeInterval() {
		return _startTimeInterval;
	}

	@Override
	public long getEndTimeInterval() {
		// Not Coded
		return 0;
	}

	@Override
	public IStationBase getStation() {
		// Not Coded
		return null;
	}

	@Override
	public void setStation(IStationBase station) {
		// Not Coded
	}

	/**
	 * An asset is its own program when it is viewed as a showing.
	 */
	@Override
	public IProgramBase getProgram() {
		return this;
	}

	@Override
	public void setProgram(IProgramBase program) {
		// Not Coded
	}

	@Override
	public boolean isSeriesTemplate() {
		// Not Coded
		return false;
	}

	@Override
	public int getPremiere() {
		// Not Coded
		return 0;
	}

	@Override
	public void setPremiere(int premiere) {
		// Not Coded
	}

	@Override
	public boolean isRecordable() {
		// Not Coded
		return false;
	}

	@Override
	public boolean isLive() {
		// Not Coded
		return false;
	}

	@Override
	public boolean isRepeat() {
		// Not Coded
		return false;
	}

	/**
	 * Same flag as hasHd().
	 */
	@Override
	public boolean isHD() {
		return _hasHd;
	}

	@Override
	public boolean isPPV() {
		// Not Coded
		return false;
	}

	@Override
	public int compare(IShowingBase show2) {
		// Not Coded
		return 0;
	}

	@Override
	public int compareTime(IShowingBase show2) {
		// Not Coded
		return 0;
	}

	@Override
	public int onAirAt(Calendar date, IDVRRecordingOptions options) {
		// Not Coded
		return 0;
	}

	@Override
	public boolean onAirBetween(Calendar start, Calendar end) {
		// Not Coded
		return false;
	}

	/**
	 * Hands this asset to the manager to update the rental bookmark and returns the manager's
	 * result.
	 */
	@Override
	public boolean updateRentalBookmark() {
		return VODManager.getInstance().updateBookmarkVodRentalInfo(this);
	}
	
	/**
	 * Picks the first movie resource whose showing is streamable. If none is streamable, it falls
	 * back to the first movie resource found. It returns null only when there is no movie
	 * resource.
	 */
	@Override
	public VODShowing getMovieShowing() {
		VODShowing result = null;
		for (VODResource res : getResources()) {
			if (res.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_MOVIE) {
				VODShowing showing = new VODShowing(this, res);
				if (showing.isStreamable()) {
					result = showing;
					break;
				}
				if (result == null) {
					result = showing;
				}
			}
		}
		return result;
	}

	/**
	 * Same selection as getMovieShowing, applied to preview resources.
	 */
	@Override
	public VODShowing getPreviewShowing() {
		VODShowing result = null;
		for (VODResource res : getResources()) {
			if (res.getType() == IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW) {
				VODShowing showing = new VODShowing(this, res);
				if (showing.isStreamable()) {
					result = showing;
					break;
				}
				if (result == null) {
					result = showing;
				}
			}
		}
		return result;
	}

	/**
	 * Requires both streaming preferences from isEntitled, then a movie showing that is
	 * streamable. With no movie resource, the result is false.
	 */
	@Override
	public boolean isStreamable() {
		boolean result = false;
		if (isEntitled()) {
			VODShowing movieShowing = getMovieShowing();
			if (movieShowing != null) {
				result = getMovieShowing().isStreamable();
			}
		}
		return result;
	}

	/**
	 * True only when both the Android streaming flag and the VOD streaming flag are set in shared
	 * preferences. Each flag defaults to false when absent.
	 */
	@Override
	public boolean isEntitled() {
		boolean result = false;
		MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
		result = prefs.getBoolean("mobile_stream_android", false);
		if (result) {
			result = prefs.getBoolean("mobile_stream_vod", false);
		}
		return result;
	}

	@Override
	public boolean isPlatformSupported() {
		return false;
	}

	@Override
	public String getPlatforms() {
		// Not Coded
		return null;
	}

	@Override
	public boolean hasStreamingService() {
		return false;
	}

	@Override
	public IStreamingService getStreamingService() {
		// Not Coded
		return null;
	}

	@Override
	public boolean isLocationValid() {
		return false;
	}

	@Override
	public Integer getGeoRestrictions() {
		// Not Coded
		return null;
	}

	@Override
	public String getCountries() {
		// Not Coded
		return null;
	}

	@Override
	public String getStreamUrl() {
		return null;
	}

	@Override
	public String getDrmType() {
		// Not Coded
		return null;
	}

	@Override
	public boolean hasDrmTypeValidation() {
		// Not Coded
		return false;
	}

	/**
	 * Licensed strictly between _licenseStart and _licenseEnd, in epoch seconds. At exactly either
	 * bound, the result is false.
	 */
	@Override
	public boolean isLicensed() {
		long now = Calendar.getInstance().getTimeInMillis();
		now = now / 1000; // convert to epoch seconds
		return ((now > _licenseStart) && (now < _licenseEnd));
	}

	/**
	 * Reverse lookup in s_genresMapping: underscores become spaces and the match ignores case. For
	 * example, "news_and_business" returns "103". Names not in the map return null. genreName must
	 * not be null. Because each name in the map is distinct, the result does not depend on
	 * iteration order.
	 */
	public static String getGenreIdForGenre(String genreName) {
		String genreIdToReturn = null;
		String genreNameForMap = genreName.replace("_", " ");
		Set<String> mgk = s_genresMapping.keySet();
		for(String genreId:mgk) {
			String genreNameTemp = s_genresMapping.get(genreId);
			if(genreNameForMap.equalsIgnoreCase(genreNameTemp)) {
				genreIdToReturn = genreId;
				break;
			}
		}
		return genreIdToReturn;
	}
	
	@Override
	public String getRecommendationId() {
		return _recommendationId;
	}
	
	private String _recommendationId;

	
	
	/**
	 * Re-reads this asset's row on a background thread, rebinds this same instance in place on the
	 * UI thread, then
	 * broadcasts the update action. params[0] is the asset id and params[1] is the action to send.
	 * The notification is sent even when no row was found.
	 */
	private class AssetUpdateTask extends AsyncTask<String, Void, Void> {
		/**
		 * Filled on the background thread, then read and closed on the UI thread in onPostExecute
		 * or onCancelled.
		 */
		private Cursor _cursor;
		private String _assetId;
		private String _notificationAction;

		@Override
		protected Void doInBackground(String... params) {
			// params[0] becomes the query's bind argument, and params[1] is kept only to name the
			// broadcast.
			String assetId = params[0];
			String notificationAction = params[1];
		    // The column aliases match the DB_ALIAS_ constants and the rental_ names read in bind.
		    // The join attaches a rental row that matches either the provider and provider-asset
		    // pair or the asset id.
		    Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseAll,
		    		"SELECT vod_asset.asset_id AS asset_id, vod_asset.adi_provider_asset_id AS asset_provider_asset_id, vod_asset.adi_provider_id AS asset_provider_id, vod_asset.title AS asset_title, vod_asset.image_id AS asset_image_id, vod_asset.description AS asset_description, vod_asset.movie_rating AS asset_movie_rating, vod_asset.movie_rating_system AS asset_movie_rating_system, vod_asset.tv_rating AS asset_tv_rating, vod_asset.tv_rating_system AS asset_tv_rating_system, vod_asset.closed_captioning AS asset_closed_captioning, vod_asset.run_time AS asset_run_time, vod_asset.year AS asset_year, vod_asset.license_start AS asset_license_start, vod_asset.license_end AS asset_license_end, vod_asset.disp_new AS asset_disp_new, vod_asset.disp_last_chance AS asset_disp_last_chance, vod_asset.cmm_movie_id AS asset_movie_id, vod_asset.cmm_preview_id AS asset_preview_id, vod_asset.cmm_collection_id AS asset_collection_id, vod_asset.has_hd AS asset_has_hd, vod_asset.cmm_npid AS asset_npid, vod_asset.cmm_provider AS asset_provider, vod_asset.seachange_suspendable AS asset_suspendable, vod_asset.languages AS asset_languages, vod_asset.subtitle_languages AS asset_subtitles, vod_asset.rental_period AS asset_rental_period, vod_asset.price AS asset_price, vod_asset.adi_episode_id AS asset_episode_id, vod_asset.episode_number AS asset_episode_number, vod_asset.episode_title AS asset_episode_title, vod_asset.series_id AS asset_series_id, vod_asset.season_number AS asset_season_number, vod_asset.program_id AS asset_program_id, vod_asset.service_id AS asset_service_id, vod_asset.ref_category_id AS asset_ref_category_id, vod_asset.genres AS asset_genres,rental.asset_id AS rental_asset_id, rental.paid AS rental_provider_asset_id, rental.pid AS rental_provider_id, rental.expires AS rental_expiry, rental.position AS rental_position FROM vod_asset LEFT OUTER JOIN rental ON (vod_asset.adi_provider_id=rental.pid AND vod_asset.adi_provider_asset_id=rental.paid) OR (vod_asset.asset_id=rental.asset_id) WHERE vod_asset.asset_id=?",
		    		new String[] {  params[0] });
		    // The row is bound on the UI thread in onPostExecute, where the fields are read.
		    _cursor = cursor;
		    _assetId = assetId;
		    _notificationAction = notificationAction;
			return null;
		}

		@Override
		protected void onCancelled() {
			if (_cursor != null) {
				_cursor.close();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		    if (_cursor != null) {
    			// Only the first row is bound. With no row, the current fields stay as they are,
    			// and the broadcast below is still sent.
    			if (_cursor.moveToNext()) {
    				bind(_cursor);
    			}
		    	_cursor.close();
		    }
			Log.i(TAG, "VODAsset AssetUpdateTask sending " + _notificationAction);
			Intent sendIntent = new Intent(_notificationAction);
			sendIntent.putExtra("vod_asset_id", _assetId);
			BaseApplication.sendNotification(sendIntent);
			// Marks the asset idle so that the next change broadcast starts a fresh task without
			// having to cancel one.
			_assetUpdateTask = null;
		}
	}

}
