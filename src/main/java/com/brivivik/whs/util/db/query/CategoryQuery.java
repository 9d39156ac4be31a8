package com.brivivik.whs.util.db.query;

/**
 * This class is organized into query categories.  the subcategories define a master query (COL name in() type qualifier or joins and such) and an order by.
 * 
 */
public class CategoryQuery {
	
	//query definitions 
	public static final String DB_UPDATE_ROOT_CATEGORIES = "UPDATE category SET category_parent_id = NULL WHERE category_description IN "; // Add ending parentheses

	/**
	 * Returns the UPDATE with one ? per value, e.g. 3 gives "IN (?, ?, ?)". A count of 0 or less
	 * still yields a single ?.
	 */
	public static String getUpdateRootCategoryQuery(int numQuestionMarks) {

		String wherePart = "?";
	
		for(int i = 0;i< numQuestionMarks; i++){
	
			if (i > 0)
			{
				wherePart += ", ?";
			}
		
		}

		return "UPDATE category SET category_parent_id = NULL WHERE category_description IN (" + wherePart + ")"; 
	}
	
}
