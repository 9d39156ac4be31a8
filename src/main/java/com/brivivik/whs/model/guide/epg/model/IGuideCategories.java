package com.brivivik.whs.model.guide.epg.model;

import java.util.List;
import java.util.Map;

/**
 * The tree of program categories of the guide.
 */
public interface IGuideCategories {

	/**
	 * One category: its id, its label and its place in the tree.
	 */
	interface IGuideCategory {

		String getIdentity();

		String getLabel();

		/**
		 * @return the parent, or null for a root category
		 */
		IGuideCategory getParentCategory();

		/**
		 * @return the direct sub-categories
		 */
		List<IGuideCategory> getCategories();
	}

	Map<String, IGuideCategory> getCategoriesByIdentity();

	List<IGuideCategory> getRootCategories();
}
