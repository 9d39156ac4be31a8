/*
 * Restricts VOD categories to a fixed set of category type strings chosen by an EVODCategoryFilter
 * value. The restriction applies both in memory and as an SQL clause on category.category_type.
 */
package com.brivivik.whs.model.vod.filters;

import com.brivivik.whs.model.vod.model.VODCategory;

import java.util.ArrayList;
import java.util.List;

public class VODCategoryFilter extends VODFilterBase implements IVODCategoryFilter {

	private List<String> _filterTypeStrings;

	protected VODCategoryFilter(String name, EVODCategoryFilter filterType) {
		super(name);
		_filterTypeStrings = getTypeStrings(filterType);
	}

	private List<String> getTypeStrings(EVODCategoryFilter filterType) {
		List<String> types = new ArrayList<String>();
		// Enum values without a case give null, which means no restriction: every category is
		// accepted and no SQL is added.
		switch (filterType) {
		case VOD_CATEGORY_FILTER_RAW:
			types.add("raw");
			break;
		case VOD_CATEGORY_FILTER_VCAT:
			types.add("vcat");
			break;
		case VOD_CATEGORY_FILTER_VCAT_MCAT:
			types.add("vcat");
			types.add("mcat");
			break;
		default:
			types = null;
			break;
		}
		return types;
	}

	@Override
	public boolean acceptsCategory(VODCategory category) {
		boolean acceptCategory = true;

		// Filter anything that is not an included type
		if (_filterTypeStrings != null) {
			acceptCategory = false;
			for (String filterString : _filterTypeStrings) {
				// Whenever a restriction is set, categories with a null type are rejected.
				if ((category.getType() != null) && category.getType().contentEquals(filterString)) {
					acceptCategory = true;
					break;
				}
			}
		}
		return acceptCategory;
	}

	@Override
	public boolean filtersCategoriesSql() {
		return (_filterTypeStrings != null);
	}

	@Override
	public String addFilterCategorySql(String queryString) {
		String returnQuery = queryString;

		if (filtersCategoriesSql()) {
			StringBuffer sqlFilter = new StringBuffer();
			// Only map type using filter string
			sqlFilter.append("(");
			for (String typeString : _filterTypeStrings) {
				// After the opening parenthesis the length is 1, so the first term gets no OR.
				// VCAT_MCAT yields "(category.category_type='vcat' OR
				// category.category_type='mcat')".
				if (sqlFilter.length() > 1) {
					sqlFilter.append(" OR ");
				}
				sqlFilter.append(String.format("category.category_type='%s'", typeString));
			}
			sqlFilter.append(")");
			returnQuery = addFilterSql(returnQuery, sqlFilter.toString());
		}
		return returnQuery;
	}
}
