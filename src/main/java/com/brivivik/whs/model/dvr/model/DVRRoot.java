/*
 * Base for DVR model objects, holding a string identity and a weak reference to the DVR manager.
 * The identity alone drives equality, hashing and ordering, so instances of any two subclasses
 * with equal identities are equal.
 */
package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.dvr.IDVRManager;

import java.lang.ref.WeakReference;

public abstract class DVRRoot implements IDVRRoot
{
	//
	// Members
	//
	protected String _identity;
	private WeakReference<IDVRManager> _dvr;
	
	public DVRRoot()
	{
		
	}
	
	//
	// DVRRoot
	//
	public DVRRoot(IDVRManager dvr, String identity)
	{
		// Holding the manager weakly lets it be collected; getDvr then returns null, as it also
		// does after the no-argument constructor.
		_dvr = new WeakReference<IDVRManager>(dvr);
		_identity = identity;
	}
	
	//
	// IDVRRoot
	//
	public IDVRManager getDvr()
	{
		return _dvr != null ? _dvr.get() : null;
	}
	
	//
	// Overrides
	//
	public int compareIdentity(DVRRoot compare)
	{
		// Orders identities lexicographically by String.compareTo.
		return _identity.compareTo(compare.getIdentity());
	}
	
    public String getIdentity() {
		return _identity;
	}

    @Override
    public int hashCode() {
        int hash = 37;

        if (_identity != null) {
            // A null identity hashes to 37; otherwise the result is the string hash plus 629, so
            // equal identities always give equal hashes, as equals requires.
            hash = _identity.hashCode() + 17 * 37;
        }

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null && obj instanceof DVRRoot) {
            DVRRoot equatable = (DVRRoot)obj;

            // Two null identities are equal; otherwise both must be non-null with exactly matching
            // contents.
            result = _identity == null ? equatable._identity == null : equatable._identity != null && _identity.contentEquals(equatable._identity);
        }

        return result;
    }


}
