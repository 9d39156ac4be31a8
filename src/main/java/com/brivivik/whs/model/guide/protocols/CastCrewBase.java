/*
 * Builds a program's cast and crew list from database rows. bind walks a cursor from its current
 * row to the end and turns each row into an inner CastCrewMemberBase, which reads an id, a joined
 * first and last name, and a role. The list is then sorted by locale-collated name. The inner
 * class's query takes one program id and supplies the column aliases that the member's bind reads.
 */
package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.GuideLabels;
import com.brivivik.whs.util.db.ColumnHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CastCrewBase implements ICastCrewBase
{
	
	////////////////////////////////////////////////////////////////////////
	//  class
	////////////////////////////////////////////////////////////////////////


	public static Comparator<ICastCrewMemberBase>	MemberNameSort			= new Comparator<ICastCrewBase.ICastCrewMemberBase>()
	{

		@Override
		public int compare(ICastCrewMemberBase crew1, ICastCrewMemberBase crew2)
		{
			return crew1.compareName(crew2);
		}
	};
	
	
	////////////////////////////////////////////////////////////////////////
	//  instance
	////////////////////////////////////////////////////////////////////////

	private List<ICastCrewMemberBase>				_members	= new ArrayList<ICastCrewMemberBase>();

	/**
	 * Returns the live list, not a copy, and each bind call refills it in place.
	 */
	public List<? extends ICastCrewMemberBase> getMembers()
	{
		return _members;
	}


	/**
	 * The container-level identity and searchable name strings are always null here; member data
	 * is reached only through getMembers.
	 */
	public String getIdentity()
	{
		return null;
	}
	
	public String getSearchableCastNames()
	{
		return null;
	}

	public String getSearchableCrewNames()
	{
		return null;
	}

	
	/**
	 * Reads rows from the cursor's current position onward, so the caller must move it to the
	 * first row beforehand. Leaves the cursor after the last row. An empty cursor yields an empty
	 * list.
	 */
	public void bind(Cursor cursor)
	{
		// Clearing first lets the same object be rebound without keeping members from an earlier
		// cursor.
		_members.clear();

		while( cursor.isAfterLast() == false ) 
		{
			ICastCrewMemberBase	member	= new CastCrewMemberBase();
			
			member.bind(cursor);

			_members.add( member );
			cursor.moveToNext();
		}

		// Sorting after all rows are read means list order follows names, not query row order.
		Collections.sort(_members, MemberNameSort);

	}


	////////////////////////////////////////////////////////////////////////
	//  inner class
	////////////////////////////////////////////////////////////////////////

	public class CastCrewMemberBase implements ICastCrewMemberBase
	{

		////////////////////////////////////////////////////////////////////////
		//  class
		////////////////////////////////////////////////////////////////////////

		public static final String		DB_COLUMN_CAST_NAME		= "name";
		public static final String		DB_COLUMN_CAST_ID		= "cast_crew_id";
		public static final String		DB_COLUMN_CAST_F_NAME	= "cast_first_name";
		public static final String		DB_COLUMN_CAST_L_NAME	= "cast_last_name";
		public static final String		DB_COLUMN_CAST_ROLE		= "cast_role";


		/**
		 * Returns one row per cast credit of the program whose id binds to the single placeholder.
		 * _id repeats the person id, and the other aliases match the names bind reads.
		 */
		public static final String		DB_DETAILS_QUERY		= "SELECT Castcredit.cast_person_id as _id, " +
																	"Castcredit.cast_person_id as " + DB_COLUMN_CAST_ID + ", " +
																	"Cast_Person.first_name as " + DB_COLUMN_CAST_F_NAME + ", " +
																	"Cast_Person.last_name as " + DB_COLUMN_CAST_L_NAME + ", " +
																	"Cast_Role.cast_role as " + DB_COLUMN_CAST_ROLE + " " +
																  "FROM Program " +
																	"INNER JOIN Castcredit ON Castcredit.program_id = Program.program_id " +
																	"INNER JOIN Cast_Person ON Cast_Person.cast_person_id = Castcredit.cast_person_id " +
																	"INNER JOIN Cast_Role ON Cast_Role.cast_role_id = Castcredit.cast_role_id " +
																  "WHERE (Program.program_id = ?)";



		////////////////////////////////////////////////////////////////////////
		//  instance
		////////////////////////////////////////////////////////////////////////

		private String			_identity	= null;
		private String			_name		= null;
		private ECastCrewRoles	_roles		= null;

		public String getName()
		{
			return _name;
		}

		public String getSearchableName()
		{
			return _name;
		}
		
		public ECastCrewRoles getRoles()
		{
			return _roles;
		}

		/**
		 * Depends on bind having set _roles, which is null before bind.
		 */
		public String getRoleDescription() 
		{
			return GuideLabels.labelForValue(_roles.getValue(), 3, false);
		}
		
		public String getIdentity()
		{
			return _identity;
		}


		public void bind(Cursor cursor)
		{
			// Identity stays null when the column has no value; the name parts default to empty so
			// the builder never receives null.
			_identity = ColumnHelper.getCursorString(cursor, DB_COLUMN_CAST_ID, null);

			StringBuilder	name = new StringBuilder();

			name.append( ColumnHelper.getCursorString(cursor, DB_COLUMN_CAST_F_NAME, "") );

			// The space follows only a non-empty first name: first "" and last "Smith" give
			// "Smith", while "Ada" and "Lee" give "Ada Lee".
			if(name.length() > 0)
			{
				name.append(" ");
			}

			name.append( ColumnHelper.getCursorString(cursor, DB_COLUMN_CAST_L_NAME, "") );

			_name	= name.toString();

			// A role object is always created, even from a null role string.
			_roles = new ECastCrewRoles(ColumnHelper.getCursorString(cursor, DB_COLUMN_CAST_ROLE, null));
		}


		/**
		 * Places null names after all others: comparing "Zoe" with a null name returns -1, putting
		 * Zoe first, and two nulls compare equal. After bind getName is never null, so the null
		 * cases arise only for unbound members or other implementations.
		 */
		public int compareName(ICastCrewMemberBase memberCompare)
		{
			int			result;
			String		name1;
			String		name2;

			Collator	collator;


			// collator by locale
			//
			collator = MoxiDefaults.defaults().getLocaleCollator();

			// get names
			//
			name1 = getName();
			name2 = memberCompare.getName();
			
			// compare names
			//
			// nulls high
			//
			if(name1 == null  &&  name2 == null)
			{
				result = 0;
			}
			else if(name1 == null)
			{
				result = +1;
			}
			else if(name2 == null)
			{
				result = -1;
			}
			else
			{
				result = collator.compare(name1, name2);
			}
			
			return result;
		}


	}



}
