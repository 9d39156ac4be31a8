/*
 * Default VOD filter that filters nothing and returns queries unchanged. It also provides
 * addFilterSql, which subclasses use to splice a condition into an SQL string.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.model.vod.model.VODCategory;

import java.util.Locale;

public class VODFilterBase implements IVODFilter {

	protected String _name;

	protected VODFilterBase(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	///
	/// Interface functions
	///
	public boolean filtersCategories() {
		return false;
	}

	public boolean filtersCategoriesSql() {
		return false;
	}

	public boolean filtersAssets() {
		return false;
	}

	public boolean filtersAssetsSql() {
		return false;
	}

	public boolean acceptsCategory(VODCategory category) {
		return false;
	}

	public String addFilterCategorySql(String queryString) {
		return queryString;
	}

	public boolean acceptsAsset(VODAsset asset) {
		return false;
	}

	public String addFilterAssetSql(String queryString) {
		return queryString;
	}

	///
	/// Helper functions
	///
	protected static String addFilterSql(String queryString, String filterString) {
		String returnString;
		// Clauses are searched for in an upper-cased copy so that case is ignored. GROUP BY is
		// preferred as the insertion point, then ORDER BY, then LIMIT.
		String upperQuery = queryString.toUpperCase(Locale.US);
		int whereIndex = upperQuery.lastIndexOf("WHERE");
		int queryEnd = upperQuery.indexOf("GROUP BY");
		if (queryEnd < 0) {
			queryEnd = upperQuery.indexOf("ORDER BY");
		}
		if (queryEnd < 0) {
			queryEnd = upperQuery.indexOf("LIMIT");
		}
		if ((whereIndex >= 0) && (queryEnd >= 0)) {
			String end = queryString.substring(queryEnd);
			// Drops the character just before the clause, normally a space, because the format
			// puts one back. For example, "SELECT * FROM a WHERE x=1 ORDER BY t" with "(y)"
			// becomes "SELECT * FROM a WHERE x=1 AND (y) ORDER BY t".
			String query = queryString.substring(0, queryEnd - 1);
			returnString = String.format("%s AND %s %s", query,
					filterString, end);
		}
		else if (queryEnd >= 0) {
			// filter group by, order by, or limit clause
			String end = queryString.substring(queryEnd);
			String query = queryString.substring(0, queryEnd - 1);
			returnString = String.format("%s WHERE %s %s", query,
					filterString, end);
		}
		else if (whereIndex >= 0) {
			returnString = String.format("%s AND %s", queryString,
					filterString);
		}
		else {
			// With no WHERE and no trailing clause, a new WHERE is appended at the end.
			returnString = String.format("%s WHERE %s", queryString,
					filterString);
		}
		return returnString;
	}
}
