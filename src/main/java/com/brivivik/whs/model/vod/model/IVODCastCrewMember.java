package com.brivivik.whs.model.vod.model;

import com.brivivik.whs.model.guide.protocols.ICastCrewBase;

/**
 * A cast or crew member of a VOD asset.
 */
public interface IVODCastCrewMember extends ICastCrewBase.ICastCrewMemberBase {
    String getSearchableName();
    String getCelebrityId();
    /** The character played. */
    String getCharacter();
}
