/*
 * Loads the category table of the guide database into a tree and keeps it as a lazily built
 * singleton. getInstance builds the tree on first use and, only the first time, registers a
 * receiver that clears the instance, so the next call reads the table again. The constructor maps
 * each id to a Category and records its parent id, then links children to parents in a second
 * pass; the getters return the internal collections.
 */
package com.brivivik.whs.model.guide.epg.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.db.ColumnHelper;
import com.brivivik.whs.util.db.ISQLiteManager;
import com.brivivik.whs.util.db.SQLiteManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The program categories of the guide database, read once and kept until a new guide is loaded
 * ("epg_load_complete").
 */
public class GuideCategories implements IGuideCategories {

	private static final String QUERY = "SELECT category_id, category_parent_id, category_description FROM category";

	private static GuideCategories s_instance = null;
	/**
	 * Created once and never cleared, so later rebuilds after a reset do not register a second
	 * receiver.
	 */
	private static BroadcastReceiver s_receiver = null;

	private final Map<String, IGuideCategory> _categoriesByIdentity = new HashMap<String, IGuideCategory>();
	private final List<IGuideCategory> _rootCategories = new ArrayList<IGuideCategory>();

	public static synchronized GuideCategories getInstance() {
		if (s_instance == null) {
			if (s_receiver == null) {
				s_receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						synchronized (GuideCategories.class) {
							// Only drops the reference; code still holding the old instance keeps
							// its old tree.
							s_instance = null;
						}
					}
				};
				BaseApplication.registerNotificationReceiver(s_receiver, new IntentFilter("epg_load_complete"));
			}
			s_instance = new GuideCategories();
		}
		return s_instance;
	}

	private GuideCategories() {
		// Insertion order here fixes the order of the root list and of each child list, following
		// the row order of the cursor.
		Map<String, String> parents = new LinkedHashMap<String, String>();
		Cursor cursor = SQLiteManagerFactory.getSQLiteManager().query(ISQLiteManager.DatabaseSelector.DatabaseEPG, QUERY);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String id = ColumnHelper.getCursorString(cursor, "category_id", null);
					// A repeated category_id replaces the earlier Category and parent id, though
					// the id keeps its first place in the order.
					_categoriesByIdentity.put(id, new Category(id, ColumnHelper.getCursorString(cursor, "category_description", null)));
					parents.put(id, ColumnHelper.getCursorString(cursor, "category_parent_id", null));
				}
			} finally {
				cursor.close();
			}
		}

		// A category whose parent is not in the table counts as a root.
		for (Map.Entry<String, String> entry : parents.entrySet()) {
			Category category = (Category) _categoriesByIdentity.get(entry.getKey());
			Category parent = entry.getValue() == null ? null : (Category) _categoriesByIdentity.get(entry.getValue());
			// Without the identity check a category naming itself as parent, say id 5 with parent
			// 5, would become its own child; it becomes a root instead.
			if (parent != null && parent != category) {
				category._parent = parent;
				parent._children.add(category);
			} else {
				_rootCategories.add(category);
			}
		}
	}

	@Override
	public Map<String, IGuideCategory> getCategoriesByIdentity() {
		return _categoriesByIdentity;
	}

	@Override
	public List<IGuideCategory> getRootCategories() {
		return _rootCategories;
	}

	private static class Category implements IGuideCategory {
		private final String _identity;
		private final String _label;
		private Category _parent = null;
		private final List<IGuideCategory> _children = new ArrayList<IGuideCategory>();

		Category(String identity, String label) {
			_identity = identity;
			_label = label;
		}

		@Override
		public String getIdentity() {
			return _identity;
		}

		@Override
		public String getLabel() {
			return _label;
		}

		@Override
		public IGuideCategory getParentCategory() {
			return _parent;
		}

		@Override
		public List<IGuideCategory> getCategories() {
			return _children;
		}
	}
}
