package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.ICastCrewBase;

/**
 * The cast and crew of a VOD asset.
 */
public interface IVODCastCrew extends ICastCrewBase {
    String getSearchableCastNames();
    String getSearchableCrewNames();
}
