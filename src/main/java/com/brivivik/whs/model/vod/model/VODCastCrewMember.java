package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.guide.protocols.ICastCrewBase;
import com.brivivik.whs.util.GuideLabels;

import java.text.Collator;

/**
 * The base cast crew member implementation that can be used by any models.
 */
public class VODCastCrewMember implements IVODCastCrewMember {
    /** Member identity */
    private String _identity;
    /** The name */
    private String _name;
    /** The searchable name */
    private String _searchableName;
    /** The roles played/performed */
    private ICastCrewBase.ECastCrewRoles _roles;
    /** The celebrity identity */
    private String _celebrityId;
    /** The character */
    private String _character;
    
    /** Column alias for id for join query */
    public static final String DB_ALIAS_CREDIT_APPEARANCE_ID = "credit_appearance_id";
    /** Person first name for join query */
    public static final String DB_ALIAS_PERSON_F_NAME = "person_name_first";
    /** Person last name for join query */
    public static final String DB_ALIAS_PERSON_L_NAME = "person_name_last";
    /** Credit title for join query */
    public static final String DB_ALIAS_CREDIT_TITLE = "credit_title";
    /** Person celebrity id for join query */
    public static final String DB_ALIAS_PERSON_CELEBRITY_ID = "person_celebrity_id";
    /** Credit character for join query */
    public static final String DB_ALIAS_CREDIT_CHARACTER = "credit_character";
    /** Person id for join query */
    public static final String DB_ALIAS_PERSON_ID = "person_id";
    
    /**
     * Constructor
     * @param cursor the cursor containing cast member details.
     */
    public VODCastCrewMember(Cursor cursor) {
        bind(cursor);
    }
    
    /**
     * Reads one member from the cursor's current row. Every column is looked up by alias, so the
     * query must select them under exactly these names.
     */
    public void bind(Cursor cursor) {
        int column;
        
        //get the id for the member
        column = cursor.getColumnIndex(DB_ALIAS_CREDIT_APPEARANCE_ID);
        _identity = cursor.getString(column);

        //get the name for the member
        StringBuffer name = new StringBuffer();
        //first name
        column = cursor.getColumnIndex(DB_ALIAS_PERSON_F_NAME);
        String nameText = cursor.getString(column);
        if (nameText != null) {
            name.append(nameText);
        }
        //last name
        column = cursor.getColumnIndex(DB_ALIAS_PERSON_L_NAME);
        nameText = cursor.getString(column);
        if (nameText != null) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(nameText);
        }
        
        //save the name
        _name = name.toString();
        // The searchable name is the display name unchanged, with no case or accent folding.
        _searchableName = _name;
        
        //create and store the role
        column = cursor.getColumnIndex(DB_ALIAS_CREDIT_TITLE);
        _roles = new ICastCrewBase.ECastCrewRoles(cursor.getString(column));
        
        //celebrity id
        column = cursor.getColumnIndex(DB_ALIAS_PERSON_CELEBRITY_ID);
        _celebrityId = cursor.getString(column);
        
        //character
        column = cursor.getColumnIndex(DB_ALIAS_CREDIT_CHARACTER);
        _character = cursor.getString(column);
    }
    
    /*
     * IVODCastCrewMember implementation
     */
    /** @see IVODCastCrewMember#getIdentity() */
    @Override
    public String getIdentity() {
        return _identity;
    }

    /** @see IVODCastCrewMember#getName() */
    @Override
    public String getName() {
        return _name;
    }

    /** @see IVODCastCrewMember#getSearchableName() */
    @Override
    public String getSearchableName() {
        return _searchableName;
    }

    /** @see ICastCrewBase.ICastCrewMemberBase#getRoles() */
    @Override
    public ICastCrewBase.ECastCrewRoles getRoles() {
        return _roles;
    }
    
    /** @see ICastCrewBase.ICastCrewMemberBase#getRoleDescription() */
    @Override
    public String getRoleDescription() {
        final int maxCount = 3;
        return GuideLabels.labelForValue(_roles.getValue(), maxCount, false);
    }

    /** @see IVODCastCrewMember#getCelebrityId() */
    @Override
    public String getCelebrityId() {
        return _celebrityId;
    }

    /** @see IVODCastCrewMember#getCharacter() */
    @Override
    public String getCharacter() {
        return _character;
    }
    
    /*
     * Name comparison, null names sort last
     */
    public int compareName(ICastCrewBase.ICastCrewMemberBase memberCompare) {
        Collator localeCollator = MoxiDefaults.defaults().getLocaleCollator();
        String name1 = getName();
        String name2 = memberCompare.getName();
        
        int compare;
        if ((name1 == null) && (name2 == null)) {
            compare = 0;
        } else if (name1 == null) {
            compare = 1;
        } else if (name2 == null) {
            compare = -1;
        } else {
            compare = localeCollator.compare(name1, name2);
        }
        
        return compare;
    }
}
