package com.brivivik.whs.views.utils;

import com.brivivik.whs.views.utils.showings.ShowingsQueryInfo;

/**
 * A screen listing showings in groups, able to build the query of a group's children.
 */
public interface IGroupedShowingsLoader {
    ShowingsQueryInfo getChildrenQuery(String groupId);
}
