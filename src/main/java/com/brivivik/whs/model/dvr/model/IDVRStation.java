package com.brivivik.whs.model.dvr.model;

/**
 * A station as the DVR reports it.
 */
public interface IDVRStation
{
    void setAffiliation(String affiliation);
}
