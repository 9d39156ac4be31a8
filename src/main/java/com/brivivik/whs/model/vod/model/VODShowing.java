/*
 * Pairs one VOD asset with one of its resources so the pair can be handled as a single playable
 * showing. Catalogue, rental and schedule queries are forwarded to the wrapped asset. Playback
 * details such as stream URL, DRM type, platform and location checks come from the chosen
 * resource. isStreamable joins both sides with a StreamingServiceManager lookup to decide whether
 * this pair can play. The resource is set only in the constructor and never replaced.
 */
package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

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
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.util.player.StreamingServiceManager;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class VODShowing implements IVODAsset {

	/**
	 * Every forwarding method dereferences this field, so a showing built with a null asset fails
	 * on the first call to any of them.
	 */
	private VODAsset _asset;
	/**
	 * Null when the constructor rejected the resource. The resource-backed methods below call
	 * getResource() and dereference it, so they need a resource that belonged to the asset.
	 */
	private VODResource _resource;

	/**
	 * Keeps the resource only if the asset's resource list contains it, compared through
	 * List.contains and therefore equals. A null asset, or a resource from another asset, leaves
	 * _resource null.
	 */
	public VODShowing(VODAsset asset, VODResource resource) {
		_asset = asset;
		if ((asset != null) && (asset.getResources().contains(resource))) {
			_resource = resource;
		}
	}

	public VODResource getResource() {
		return _resource;
	}

	public void bind(Cursor dbCursor) {
	}

	/**
	 * From here the rental, program and schedule accessors pass straight through to the asset, so
	 * every showing of the same asset reports the same values for them.
	 */
	public Calendar getRentalExpiry() {
		return _asset.getRentalExpiry();
	}

	public int getRentalPosition() {
		return _asset.getRentalPosition();
	}

	public boolean isRented() {
		return _asset.isRented();
	}

	public String getAltEpisodeNumber() {
		return _asset.getAltEpisodeNumber();
	}

	public IProgram.SAdvisoryFlags getAdvisories() {
		return _asset.getAdvisories();
	}

	public List<IShowing> getShowings() {
		return _asset.getShowings();
	}

	public ISeries setSeries() {
		return _asset.setSeries();
	}

	public List<IStationChannel> getStations() {
		return _asset.getStations();
	}

	public List<IStationChannel> getVisibleStations() {
		return _asset.getVisibleStations();
	}

	public boolean isFinalVersion() {
		return _asset.isFinalVersion();
	}

	public void setFinalVersion(boolean isFinalVersion) {
		_asset.setFinalVersion(isFinalVersion);
	}

	public boolean onAnyStation(Set<IStationBase> stations) {
		return _asset.onAnyStation(stations);
	}

	public String getTmsid() {
		return _asset.getTmsid();
	}

	public void setTitle(String title) {
		_asset.setTitle(title);
	}

	public void setEpisodeTitle(String title) {
		_asset.setEpisodeTitle(title);
	}

	public void setDescription(String description) {
		_asset.setDescription(description);
	}

	public String getSearchableDescription() {
		return _asset.getSearchableDescription();
	}

	public void setEpisodeNumber(String number) {
		_asset.setEpisodeNumber(number);
	}

	public boolean isEpisode() {
		return _asset.isEpisode();
	}

	public int getStarRating() {
		return _asset.getStarRating();
	}

	public Calendar getOriginalAirDate() {
		return _asset.getOriginalAirDate();
	}

	public void setOriginalAirDate(Calendar originalAirDate) {
		_asset.setOriginalAirDate(originalAirDate);
	}

	public int getReleaseYear() {
		return _asset.getReleaseYear();
	}

	public void setReleaseYear(int year) {
		_asset.setReleaseYear(year);
	}

	public String getPrimaryCategory() {
		return _asset.getPrimaryCategory();
	}

	public List<String> getCategories() {
		return _asset.getCategories();
	}

	public List<String> getGenres() {
		return _asset.getGenres();
	}

	public int getSeasonNumber() {
		return _asset.getSeasonNumber();
	}

	public String getSeriesID() {
		return _asset.getSeriesID();
	}

	/**
	 * Returns the asset's programming type, not the resource's EVODResourceType, which is read
	 * through getResource().getType().
	 */
	public IProgramBase.EProgrammingType getType() {
		return _asset.getType();
	}

	public ICastCrewBase getCastCrew() {
		return _asset.getCastCrew();
	}

	public int compareTitle(IProgramBase program) {
		return _asset.compareTitle(program);
	}

	public boolean matchCategory(String category) {
		return _asset.matchCategory(category);
	}

	public String upsertDB(ISQLiteManager dbManager) {
		return _asset.upsertDB(dbManager);
	}

	public int compareEpisodeTitle(IProgramBase program) {
		return _asset.compareEpisodeTitle(program);
	}

	public String getSearchableTitle() {
		return _asset.getSearchableTitle();
	}

	public String getSortableTitle() {
		return _asset.getSortableTitle();
	}

	public String getSearchableEpisodeTitle() {
		return _asset.getSearchableEpisodeTitle();
	}

	public String getSortableEpisodeTitle() {
		return _asset.getSortableEpisodeTitle();
	}

	public int getShowingsCount() {
		return _asset.getShowingsCount();
	}

	public long getDuration() {
		return _asset.getDuration();
	}

	public IShowingBase.EScheduleFlags getScheduleFlags() {
		return _asset.getScheduleFlags();
	}

	public IShowingBase.ECaptionFlags getCaptionFlags() {
		return _asset.getCaptionFlags();
	}

	public IShowingBase.ESuitabilityFlags getSuitabilityFlags() {
		return _asset.getSuitabilityFlags();
	}

	public IDVRRecording.DVRShowingStatus getShowingStatus() {
		return _asset.getShowingStatus();
	}

	public int getPosition() {
		return _asset.getPosition();
	}

	public Calendar getStartDate() {
		return _asset.getStartDate();
	}

	public void setStartDate(Calendar startDate) {
		_asset.setStartDate(startDate);
	}

	public Calendar getEndDate() {
		return _asset.getEndDate();
	}

	public void setEndDate(Calendar endDate) {
		_asset.setEndDate(endDate);
	}

	public long getStartTimeInterval() {
		return _asset.getStartTimeInterval();
	}

	public long getEndTimeInterval() {
		return _asset.getEndTimeInterval();
	}

	public IStationBase getStation() {
		return _asset.getStation();
	}

	public void setStation(IStationBase station) {
		_asset.setStation(station);
	}

	public IProgramBase getProgram() {
		return _asset.getProgram();
	}

	public void setProgram(IProgramBase program) {
		_asset.setProgram(program);
	}

	public boolean isSeriesTemplate() {
		return _asset.isSeriesTemplate();
	}

	public void setSeasonNumber(int seasonNumber) {
	}

	public void setTvRating(int tvRating) {
		_asset.setTvRating(tvRating);
	}

	public int getPremiere() {
		return _asset.getPremiere();
	}

	public void setPremiere(int premiere) {
		_asset.setPremiere(premiere);
	}

	public boolean isRecordable() {
		return _asset.isRecordable();
	}

	public boolean isLive() {
		return _asset.isLive();
	}

	public boolean isRepeat() {
		return _asset.isRepeat();
	}

	/**
	 * HD flag of the asset, which is a separate value from getResource().isHD() for the chosen
	 * resource.
	 */
	public boolean isHD() {
		return _asset.isHD();
	}

	public boolean isPPV() {
		return _asset.isPPV();
	}

	public int getCost() {
		return _asset.getCost();
	}

	public boolean isImpulse() {
		return _asset.isImpulse();
	}

	public Calendar getPurchaseCutoff() {
		return _asset.getPurchaseCutoff();
	}

	public int getPpvBlock() {
		return _asset.getPpvBlock();
	}

	public List<? extends IShowingBase> getShowingsInBlock() {
		return _asset.getShowingsInBlock();
	}

	public int compare(IShowingBase showing) {
		return _asset.compare(showing);
	}

	public int compareTime(IShowingBase showing) {
		return _asset.compareTime(showing);
	}

	public int onAirAt(Calendar onAirTime, IDVRRecordingOptions options) {
		return _asset.onAirAt(onAirTime, options);
	}

	public boolean onAirBetween(Calendar fromDate, Calendar toDate) {
		return _asset.onAirBetween(fromDate, toDate);
	}

	public int compareStationChannel(IShowingBase showing) {
		return _asset.compareStationChannel(showing);
	}

	public int compareStationChannelByName(IShowingBase showing) {
		return _asset.compareStationChannelByName(showing);
	}

	public boolean hasRecordings() {
		return _asset.hasRecordings();
	}

	public ParentalControls.EPCLockType getLockType() {
		return _asset.getLockType();
	}

	public void close() {
		_asset.close();
	}

	/**
	 * Identity of the asset, so two showings of one asset with different resources return the same
	 * value; the resource's own identity is available through getResource().
	 */
	public String getIdentity() {
		return _asset.getIdentity();
	}

	public String getPAID() {
		return _asset.getPAID();
	}

	public String getPID() {
		return _asset.getPID();
	}

	public String getTitle() {
		return _asset.getTitle();
	}

	public String getImageId() {
		return _asset.getImageId();
	}

	public String getDescription() {
		return _asset.getDescription();
	}

	public int getMpaaRating() {
		return _asset.getMpaaRating();
	}

	public int getMovieRatingSystem() {
		return _asset.getMovieRatingSystem();
	}

	public int getTvRating() {
		return _asset.getTvRating();
	}

	public int getTvRatingSystem() {
		return _asset.getTvRatingSystem();
	}

	public boolean isClosedCaptioning() {
		return _asset.isClosedCaptioning();
	}

	public int getRunTimeInt() {
		return _asset.getRunTimeInt();
	}

	public String getRunTime() {
		return _asset.getRunTime();
	}

	public int getYear() {
		return _asset.getYear();
	}

	public int getLicenseStart() {
		return _asset.getLicenseStart();
	}

	public int getLicenseEnd() {
		return _asset.getLicenseEnd();
	}

	public boolean isDispNew() {
		return _asset.isDispNew();
	}

	public boolean isDispLastChance() {
		return _asset.isDispLastChance();
	}

	public String getMovieId() {
		return _asset.getMovieId();
	}

	public String getPreviewId() {
		return _asset.getPreviewId();
	}

	public String getCollectionId() {
		return _asset.getCollectionId();
	}

	public boolean hasHd() {
		return _asset.hasHd();
	}

	public String getNPID() {
		return _asset.getNPID();
	}

	public String getProvider() {
		return _asset.getProvider();
	}

	public boolean isSuspendable() {
		return _asset.isSuspendable();
	}

	public String getLanguages() {
		return _asset.getLanguages();
	}

	public String getSubtitles() {
		return _asset.getSubtitles();
	}

	public int getRentalPeriod() {
		return _asset.getRentalPeriod();
	}

	public int getPrice() {
		return _asset.getPrice();
	}

	public String getEpisodeId() {
		return _asset.getEpisodeId();
	}

	public String getEpisodeTitle() {
		return _asset.getEpisodeTitle();
	}

	public String getEpisodeNumber() {
		return _asset.getEpisodeNumber();
	}

	public int getSeriesId() {
		return _asset.getSeriesId();
	}

	public int getProgramId() {
		return _asset.getProgramId();
	}

	public int getServiceId() {
		return _asset.getServiceId();
	}

	public IVODCategory getRefCategory() {
		return _asset.getRefCategory();
	}

	/**
	 * Returns all of the asset's resources, not just the one this showing wraps.
	 */
	public List<VODResource> getResources() {
		return _asset.getResources();
	}

	/**
	 * A preview resource is never subscribable, whatever the asset says; for any other resource
	 * type the asset decides. The resource check runs before the asset call, so it needs a
	 * non-null resource.
	 */
	public boolean isSubscribable() {
		if (getResource().getType() == IVODResource.EVODResourceType.VOD_RESOURCE_PREVIEW) {
			return false;
		}
		return _asset.isSubscribable();
	}

	public boolean isSubscribed() {
		return _asset.isSubscribed();
	}

	public boolean isLicensed() {
		return _asset.isLicensed();
	}

	public boolean isLicensedForPurchase() {
		return _asset.isLicensedForPurchase();
	}

	public boolean hasPreview() {
		return _asset.hasPreview();
	}

	public boolean isPurchaseInProgress() {
		return _asset.isPurchaseInProgress();
	}

	public int getRentalDuration() {
		return _asset.getRentalDuration();
	}

	public boolean isVisible() {
		return _asset.isVisible();
	}

	public boolean isEntitled() {
		return _asset.isEntitled();
	}

	/**
	 * Evaluates left to right and stops at the first false, so the streaming-service lookup and
	 * the location check run only after subscription, entitlement, licensing and platform pass.
	 * For example, a subscribable but unsubscribed asset returns false at once, while a
	 * non-subscribable one passes the first clause without any subscription.
	 */
	public boolean isStreamable() {
		return  (isSubscribed() || !isSubscribable()) &&
				isEntitled() &&
				isLicensed() &&
				isPlatformSupported() &&
				hasStreamingService() &&
				isLocationValid();
	}

	public boolean isPlatformSupported() {
		return getResource().isPlatformSupported();
	}

	public String getPlatforms() {
		return getResource().getPlatforms();
	}

	/**
	 * Runs the full StreamingServiceManager lookup on each call rather than storing the result.
	 */
	public boolean hasStreamingService() {
		return getStreamingService() != null;
	}

	/**
	 * Looks up the service for this showing on every call. A null result makes
	 * hasStreamingService, and so isStreamable, false.
	 */
	public IStreamingService getStreamingService() {
		return StreamingServiceManager.getInstance().serviceForShowing(this);
	}

	/**
	 * Location and platform rules come from the resource, so two showings of one asset can give
	 * different answers here.
	 */
	public boolean isLocationValid() {
		return getResource().isLocationValid();
	}

	/**
	 * Converts the resource's restriction enum to its numeric value through getValue, returned
	 * boxed as Integer.
	 */
	public Integer getGeoRestrictions() {
		return getResource().getGeoRestrictions().getValue();
	}

	public String getCountries() {
		return getResource().getCountries();
	}

	/**
	 * Each showing streams the URL of its own resource, not a URL taken from the asset.
	 */
	public String getStreamUrl() {
		return getResource().getUrl();
	}

	public String getDrmType() {
		return getResource().getDrmType();
	}
	
	public boolean hasDrmTypeValidation() {
		return true;
	}

	@Override
	public boolean updateRentalBookmark() {
		return _asset.updateRentalBookmark();
	}

	/**
	 * Delegates to the asset, which supplies the movie or preview showing; the resource this
	 * instance wraps is not consulted.
	 */
	@Override
	public VODShowing getMovieShowing() {
		return _asset.getMovieShowing();
	}

	@Override
	public VODShowing getPreviewShowing() {
		return _asset.getPreviewShowing();
	}


	/**
	 * Like the other catalogue fields, the recommendation id comes from the asset, not the
	 * resource.
	 */
	public String getRecommendationId() {
		return _asset.getRecommendationId();
	}
}
