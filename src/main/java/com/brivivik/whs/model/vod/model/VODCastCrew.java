package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.model.guide.protocols.ICastCrewBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base cast/crew implementation.  This is the base class of the cast/crew implementation
 * model that can be subclassed for any models specific requirements.
 */
public class VODCastCrew implements IVODCastCrew {
    

    /** @see IVODCastCrew#getSearchableCastNames() */
    String _searchableCastNames;
    /** @see IVODCastCrew#getSearchableCrewNames() */
    String _searchableCrewNames;
    
    /** Members of the cast and crew */
    List<VODCastCrewMember> _members;
    
    /**
     * Constructor
     * @param cursor the cursor containing the cast and crew details.
     */
    public VODCastCrew(Cursor cursor) {
        bind(cursor);
    }
    
    /**
     * Rebuilds the member list from the cursor's current position onward. A null cursor yields an
     * empty list, not null. The cursor is left after its last row and is not closed here.
     */
    public void bind(Cursor cursor) {
        _members = null;
        
        //configure members containers
        List<VODCastCrewMember> members = new ArrayList<VODCastCrewMember>();
        //iterate over the cursor
        if (cursor != null) {
	        // moveToNext starts from wherever the cursor sits, so rows the cursor has already
	        // passed are skipped.
	        while(cursor.moveToNext()) {
	            //create the member
	            VODCastCrewMember member = new VODCastCrewMember(cursor);
	            //add to the members
	            members.add(member);
	        }
        }
        //update members
        _members = members;
    }
    
    /*
     * IVODCastCrew implementation
     */
    /** @see IBindable#getIdentity() */
    @Override
    public String getIdentity() {
        //cast and crew do not have their own identities
        return null;
    }

    /** @see ICastCrewBase#getMembers() */
    @Override
    public List<? extends ICastCrewBase.ICastCrewMemberBase> getMembers() {
        // Returns the internal list itself; after bind it is never null.
        return _members;
    }

    /** @see IVODCastCrew#getSearchableCastNames() */
    @Override
    public String getSearchableCastNames() {
        return _searchableCastNames;
    }

    /** @see IVODCastCrew#getSearchableCrewNames() */
    @Override
    public String getSearchableCrewNames() {
        return _searchableCrewNames;
    }

}
