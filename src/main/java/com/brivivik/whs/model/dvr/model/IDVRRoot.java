package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.dvr.IDVRManager;

/**
 * Common base of DVR objects: they belong to a DVR manager and are ordered by identity.
 */
public interface IDVRRoot
{
    IDVRManager getDvr();
    int compareIdentity(DVRRoot compare);
}
