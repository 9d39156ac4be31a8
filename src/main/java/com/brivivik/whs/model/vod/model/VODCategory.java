package com.brivivik.whs.model.vod.model;

import android.database.Cursor;

import com.brivivik.whs.model.vod.VODManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A node in the VOD category tree. Parent, service and child links are wired after binding, and
 * asset ids are cached on the first asset lookup.
 */
public class VODCategory implements IVODCategory {
    public static final String CATEGORY_TYPE_VCAT = "vcat";
    public static final String CATEGORY_TYPE_MCAT = "mcat";
    public static final String CATEGORY_TYPE_RAW = "raw";

    /** Cursor column alias for _identity for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_ID = "cat_id";
    /** Cursor column alias for _parentCategoryId for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_PARENT_ID = "cat_parent_id";
    /** Cursor column alias for _name for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_NAME = "cat_name";
    /** Cursor column alias for _isLeaf for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_IS_LEAF = "cat_is_leaf";
    /** Cursor column alias for _serviceId for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_SERVICE_ID = "cat_service_id";
    /** Cursor column alias for _channelNumber for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_CHANNEL_NUMBER = "cat_channel_number";
    /** Cursor column alias for _iconSmall for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_ICON_SMALL = "cat_icon_small";
    /** Cursor column alias for _iconMedium for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_ICON_MEDIUM = "cat_icon_medium";
    /** Cursor column alias for _fullPath for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_FULL_PATH = "cat_full_path";
    /** Cursor column alias for _type for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_TYPE = "cat_type";
    /** Cursor column alias for _query for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_QUERY = "cat_query";
    /** Cursor column alias for _numberAssets for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_NUM_ASSETS = "cat_number_assets";
    /** Cursor column alias for _numberCategories for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_NUM_CATEGORIES = "cat_number_categories";
    /** Cursor column alias for _contextId for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_SEACHANGE_CONTEXT_ID =
            "cat_seachange_context_id";
    /** Cursor column alias for _serviceType for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_SERVICE_TYPE =
            "cat_service_type";
    /** Cursor column alias for _ordinal for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_ORDINAL =
            "cat_ordinal";
    /** Cursor column alias for _promotion for use in joined queries */
    public static final String DB_ALIAS_CATEGORY_PROMOTION =
            "cat_promotion";

    /* *****************************************************************************************
     * Common category fields
     */

    /** @see IBindable#getIdentity() */
    protected String _identity;
    /** @see IBindableNamed#getName() */
    protected String _name;
    /** @see IVODCategory#isLeaf() */
    protected boolean _isLeaf;
    /** @see IVODCategory#getServiceId */
    protected String _serviceId;
    /** @see IVODCategory#getService() */
    protected IVODService _service;
    /** @see IVODCategory#getChannelNumber() */
    protected int _channelNumber;
    /** @see IVODCategory#getParentCategoryId() */
    protected String _parentCategoryId;
    /** @see IVODCategory#getParentCategory() */
    protected IVODCategory _parentCategory;
    /** @see IVODCategory#getIconSmall() */
    protected String _iconSmall;
    /** @see IVODCategory#getIconMedium() */
    protected String _iconMedium;
    /** @see IVODCategory#getFullPath() */
    protected String _fullPath;
    /** @see IVODCategory#getType() */
    protected String _type;
    /** @see IVODCategory#getQuery() */
    protected String _query;
    /** @see IVODCategory#getNumberAssets() */
    protected int _numberAssets;
    /** @see IVODCategory#getNumberCategories() */
    protected int _numberCategories;
    /** @see IVODCategory#getContextId() */
    protected int _contextId;
    /** The service type**/
    protected IVODService.EVODServiceType _serviceType;
    /** @see IVODCategory#getOrdinal() */
    protected int _ordinal;
    /** @see IVODCategory#getPromotion() */
    protected boolean _promotion;

    /** @see IVODCategory#getAssets() */
    protected List<String> _assetIds;
    /** @see IVODCategory#getChildCategories() */
    protected List<IVODCategory> _childCategories;

    /** Sorts categories by ordinal */
    static public Comparator<IVODCategory> OrdinalSort = new Comparator<IVODCategory>() {
        // Ascending by ordinal: ordinals 3 and 5 give 3 - 5 = -2, so ordinal 3 comes first.
        public int compare(IVODCategory o1, IVODCategory o2) {
            int x1 = o1.getOrdinal();
            int x2 = o2.getOrdinal();
            return x1 - x2;
        }
    };

    /**
     * Builds a named leaf with no assets and a null identity; subclasses set the identity
     * themselves.
     */
    public VODCategory(String name) {
        _name = name;
        _isLeaf = true;
        _numberAssets = 0;
    }

    /**
     * Hook for subclasses that hold resources; VODMyRentalCategory overrides it to unregister its
     * receiver.
     */
    public void close() {
        // Base implementation does nothing.
    }

    public VODCategory(Cursor cursor) {
        bind(cursor);
    }

    /**
     * Copies every common column from the current row. Integer flags are true for any non-zero
     * value, and an unknown service type code falls back to TVOD.
     */
    public void bind(Cursor cursor) {
        // Read out the common VODCategory fields:
        // Common category fields
        _identity = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ID));
        _name = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_NAME));
        _isLeaf = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_IS_LEAF)) != 0;
        _channelNumber = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_CHANNEL_NUMBER));
        _parentCategoryId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_PARENT_ID));
        _iconSmall = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ICON_SMALL));
        _iconMedium = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ICON_MEDIUM));
        _fullPath = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_FULL_PATH));
        _type = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_TYPE));
        _query = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_QUERY));
        _numberAssets = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_NUM_ASSETS));
        _numberCategories = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_NUM_CATEGORIES));
        _contextId = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_SEACHANGE_CONTEXT_ID));
        _serviceType =
                IVODService.EVODServiceType.get(cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_SERVICE_TYPE)));
        _serviceId = cursor.getString(cursor.getColumnIndex(DB_ALIAS_CATEGORY_SERVICE_ID));
        _ordinal = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_ORDINAL));
        _promotion = cursor.getInt(cursor.getColumnIndex(DB_ALIAS_CATEGORY_PROMOTION)) != 0;

        // Links to other objects are not stored in the row. They are cleared here and must be
        // rebuilt through setService and addChildCategory after a rebind. The parent can also be
        // resolved lazily.
        _parentCategory = null;
        _service = null;
        _childCategories = null;
    }

    /* *******************************************************************************************
     * IBindable
     */

    @Override
    public String getIdentity() {
        return _identity;
    }

    /* *******************************************************************************************
     * IBindableNamed
     */

    @Override
    public String getName() {
        return _name;
    }

    /* *******************************************************************************************
     * IVODCategory
     */

    @Override
    public boolean isLeaf() {
        return _isLeaf;
    }

    @Override
    public String getServiceId() {
        return _serviceId;
    }

    @Override
    public IVODService getService() {
        return _service;
    }

    @Override
    public void setService(IVODService service) {
        _service = service;
    }

    @Override
    public int getChannelNumber() {
        return _channelNumber;
    }

    @Override
    public String getParentCategoryId() {
        return _parentCategoryId;
    }

    /**
     * Sets the parent category, used as a helper to reconstruct the categories tree
     *
     * @param parentCategory The category's parent
     */
    @Override
    public void setParentCategory(IVODCategory parentCategory) {
        // Keeps the stored id in step with the object, so the lazy lookup in getParentCategory
        // cannot resolve a different parent. Passing null clears both.
        _parentCategory = parentCategory;
        if (_parentCategory == null) {
            _parentCategoryId = null;
        } else {
            _parentCategoryId = parentCategory.getIdentity();
        }
    }

    /**
     * Resolves the parent lazily through VODManager by id and caches it. If the lookup returns
     * null, the field stays null and the lookup repeats on the next call. A root has no id and
     * returns null at once.
     */
    @Override
    public IVODCategory getParentCategory() {
        // If the parent category is not set and we have a parentCategoryId
        if (_parentCategory == null && _parentCategoryId != null) {
            _parentCategory = VODManager.getInstance().getCategory(_parentCategoryId);
        }
        return _parentCategory;
    }

    @Override
    public String getIconSmall() {
        return _iconSmall;
    }

    @Override
    public String getIconMedium() {
        return _iconMedium;
    }

    @Override
    public String getFullPath() {
        return _fullPath;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public String getQuery() {
        return _query;
    }

    @Override
    public int getNumberAssets() {
        return _numberAssets;
    }

    @Override
    public int getNumberCategories() {
        return _numberCategories;
    }

    @Override
    public int getContextId() {
        return _contextId;
    }

    @Override
    public IVODService.EVODServiceType getServiceType() {
        return _serviceType;
    }

    @Override
    public int getOrdinal() {
        return _ordinal;
    }

    @Override
    public boolean getPromotion() {
        return _promotion;
    }

    /**
     * Re-sorts the whole list on every insert so children stay in ordinal order. Collections.sort
     * is stable, so equal ordinals keep insertion order.
     */
    @Override
    public void addChildCategory(IVODCategory category) {
        if (_childCategories == null) {
            _childCategories = new ArrayList<IVODCategory>(1);
        }

        _childCategories.add(category);
        Collections.sort(_childCategories, OrdinalSort);
    }

    /**
     * The first call queries by category and caches the asset ids; later calls fetch by those ids.
     * Both paths pass the current time to VODManager. If the first query returns null, the ids
     * stay null and the next call queries again.
     */
    @Override
    public List<IVODAsset> getAssets() {
        List<IVODAsset> assets;
        if (_assetIds != null) {
            assets = VODManager.getInstance().getCategoryAssetsForIds(_assetIds, GregorianCalendar
                .getInstance());
        } else {
            assets =
                VODManager.getInstance().getCategoryAssets(this, GregorianCalendar.getInstance());
            assetIdsFromAssets(assets);
        }
        return assets;
    }

    @Override
    public List<IVODCategory> getChildCategories() {
        return _childCategories;
    }

    /**
     * Depth-first search by identity. Returns this node or the first matching descendant in child
     * order, or null if none matches. Identities are compared, not object references.
     */
    @Override
    public IVODCategory find(IVODCategory category) {
        IVODCategory foundCategory = null;
        if (category.getIdentity().contentEquals(_identity)) {
            foundCategory = this;
        } else if (_childCategories != null) {
            for (IVODCategory searchCategory : _childCategories) {
                foundCategory = searchCategory.find(category);
                if (foundCategory != null) {
                    break;
                }
            }
        }

        return foundCategory;
    }

    /* *********************************************************************************************
     * Internal behaviour
     */

    /**
     * Sets the category assets from asset ids.
     *
     * @param assets The category assets
     */
    public void assetIdsFromAssets(List<IVODAsset> assets) {
        // If assets is null
        if (assets == null) {
            // A null list clears the cache, so the next getAssets queries again. An empty list
            // caches an empty id list, so later calls fetch by ids instead of requerying.
            _assetIds = null;
        } else {
            // Create an array of asset ids from the assets
            _assetIds = new ArrayList<String>(assets.size());
            for (IVODAsset asset : assets) {
                _assetIds.add(asset.getIdentity());
            }
        }
    }
}
