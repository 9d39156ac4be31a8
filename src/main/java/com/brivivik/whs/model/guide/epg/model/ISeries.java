package com.brivivik.whs.model.guide.epg.model;

/**
 * A series of the guide, the programs that share a series id.
 */
public interface ISeries {
}
