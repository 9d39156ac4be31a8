package com.brivivik.whs.model.guide.filters;

import com.brivivik.whs.util.db.query.SearchQuery;

/**
 * Filter choice for the source searched (all, live TV, on demand, recorded TV).
 */
public class SourceFilter extends GuideFilter {

    private final SearchQuery.SearchSource _sourceType;

    public SourceFilter(String name, int iconResourceId, SearchQuery.SearchSource sourceType) {
        super(name, name, iconResourceId, 0);
        _sourceType = sourceType;
    }

    public SearchQuery.SearchSource getSourceType() {
        return _sourceType;
    }
}
