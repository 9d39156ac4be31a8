/*
 * Holds the guide filter choices (source, genre and three rating limits) and turns them into SQL
 * WHERE fragments for either the Schedule/Program tables or the DVR tables. Each setter writes its
 * value to MoxiSharedPreferences and sends a usage event: filter deactivated when no filter
 * remains, filter activated when the value just set is active. where chains scheduleWhere,
 * programWhere and genreWhere, each extending the previous output and adding AND only when text
 * already precedes it. The source takes part in hasFilter and equals but in no where clause. The
 * class is Parcelable, and writeToParcel and the Parcel constructor share one field order.
 */
package com.brivivik.whs.util.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.guide.epg.model.GuideCategories;
import com.brivivik.whs.model.guide.epg.model.IGuideCategories.IGuideCategory;
import com.brivivik.whs.util.db.query.SearchQuery.SearchSource;
import com.brivivik.whs.util.usage.UsageTracker;

import java.util.List;

/**
 * Creates the "where" clause from the provided captured requirements.
 */
public class ShowingFilter implements Parcelable {

    private static final String TAG = ShowingFilter.class.getSimpleName();

    /**
     * Each operator carries its own surrounding spaces, so fragments can be concatenated without
     * extra padding.
     */
    public static final String WHERE = " WHERE ";
    public static final String OPER_EQU = " = ";
    public static final String OPER_GOE = " >= ";
    public static final String OPER_LOE = " <= ";
    public static final String OPER_NOT = " <> ";
    public static final String OPER_IN_S = " IN ( ";
    public static final String OPER_IN_E = " ) ";
    public static final String CLAUSE_AND = " AND ";
    public static final String CLAUSE_OR = " OR ";

    private SearchSource _source = SearchSource.ALL;
    private String _genre = null;
    private int _tvRating = 0;
    private int _mpaaRating = 0;
    private int _starRating = 0;

    /**
     * These keys serve both as preference keys and as labels in usage events.
     */
    private String TAG_SOURCE = "source";
    private String TAG_GENRE = "genre";
    private String TAG_TV_RATING = "tv.rating";
    private String TAG_MPAA_RATING = "mpaa.rating";
    private String TAG_STAR_RATING = "rating";

    private String TAG_FILTERS_DEACTIVATED = "custom.filter.deactivate";
    private String TAG_FILTERS_ACTIVATED = "custom.filter.activate";

    public ShowingFilter(){}

    public ShowingFilter(Parcel src){
        // Fields are read in the order writeToParcel writes them: source ordinal, genre, star, TV,
        // MPAA. Storing the ordinal ties a parcel to the SearchSource declaration order.
        _source = SearchSource.values()[src.readInt()];
        _genre = src.readString();
        _starRating = src.readInt();
        _tvRating = src.readInt();
        _mpaaRating = src.readInt();
    }

    public boolean hasFilter() {
        // A rating of zero or below counts as no limit.
        return _source != SearchSource.ALL || _genre != null || _tvRating > 0 || _mpaaRating > 0 || _starRating > 0;
    }

    public void reset() {
        Log.i(TAG, "reset");
        // The event is sent before the fields are cleared and only if a filter was active, so
        // resetting an empty filter sends nothing.
        if (hasFilter())
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_DEACTIVATED, null, null);
        _source = SearchSource.ALL;
        _genre = null;
        _tvRating = 0;
        _mpaaRating = 0;
        _starRating = 0;

        // The defaults are persisted too, with the genre stored as null.
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        prefs.putInt(TAG_SOURCE, _source.ordinal());
        prefs.putString(TAG_GENRE, _genre);
        prefs.putInt(TAG_TV_RATING, _tvRating);
        prefs.putInt(TAG_MPAA_RATING, _mpaaRating);
        prefs.putInt(TAG_STAR_RATING, _starRating);
    }

    /**
     * Return a where clause with the active rating and genre filters AND-ed onto the given one.
     *
     * @param origWhere Where clause to extend, or null to start a new one
     * @param isDVR Flag to handle DVRShowing vs Schedule naming scheme
     * @return where clause
     */
    public String where(String origWhere, boolean isDVR) {
        // Passing "" instead of null keeps the helpers from adding WHERE, so it is added once at
        // the end. Example: null origWhere with a TV rating of 3 and nothing else gives " WHERE
        // (Schedule.tv_rating <= 3 AND Schedule.tv_rating <> 0)". With origWhere "x = 1" the
        // result is "x = 1 AND (...)" and no WHERE is added.
        String where = scheduleWhere(origWhere == null ? "" : origWhere, isDVR);
        where = programWhere(where, isDVR);
        where = genreWhere(where, isDVR);
        return origWhere == null ? WHERE + where : where;
    }

    public String scheduleWhere(String origWhere, boolean isDVR) {
        // Unlike where, a null origWhere here starts from WHERE itself, and the equals(WHERE)
        // checks below keep AND from following it directly.
        StringBuilder where = new StringBuilder(origWhere == null ? WHERE : origWhere);

        // The <> 0 term leaves out schedule rows whose TV rating is 0.
        if (_tvRating > 0) {
            // AND is added only when the builder already holds a condition. An empty origWhere
            // or a bare WHERE starts without one.
            if (where.length() > 0 && !where.toString().equals(WHERE))
                where.append(CLAUSE_AND);
            where.append("(").append((isDVR ? "DVR_Showing.tv_rating" : "Schedule.tv_rating"))
                    .append(OPER_LOE).append(_tvRating);
            where.append(CLAUSE_AND)
                    .append((isDVR ? "DVR_Showing.tv_rating" : "Schedule.tv_rating"))
                    .append(OPER_NOT).append(0).append(")");
        }

        return where.toString();
    }

    public String programWhere(String origWhere, boolean isDVR) {
        StringBuilder where = new StringBuilder(origWhere == null ? WHERE : origWhere);

        // Rows with a NULL MPAA rating pass, as well as those at or below the limit.
        if (_mpaaRating > 0) {
            if (where.length() > 0 && !where.toString().equals(WHERE))
                where.append(CLAUSE_AND);
            where.append("(").append((isDVR ? "DVR_Program.mpaa_rating" : "Program.mpaa_rating"))
                    .append(OPER_LOE).append(_mpaaRating);
            where.append(CLAUSE_OR)
                    .append((isDVR ? "DVR_Program.mpaa_rating" : "Program.mpaa_rating"))
                    .append(" IS NULL ").append(")");
        }

        // The star rating works as a minimum (>=), unlike the two rating limits, which are
        // maximums.
        if (_starRating > 0) {
            if (where.length() > 0 && !where.toString().equals(WHERE))
                where.append(CLAUSE_AND);
            where.append((isDVR ? "DVR_Program.star_rating" : "Program.star_rating"))
                    .append(OPER_GOE).append(_starRating);
        }

        return where.toString();
    }

    public String genreWhere(String origWhere, boolean isDVR) {
        StringBuilder where = new StringBuilder(origWhere == null ? WHERE : origWhere);

        // The genre label is matched ignoring case against the root categories only, and the first
        // match wins. If no root matches, nothing is added. isDVR is not used for this condition.
        if (_genre != null) {
            List<IGuideCategory> categories = GuideCategories.getInstance().getRootCategories();
            for (IGuideCategory rootCategory : categories) {
                if (rootCategory.getLabel().equalsIgnoreCase(_genre)) {
                    if (where.length() > 0 && !where.toString().equals(WHERE))
                        where.append(CLAUSE_AND);
                    // All children and root Ids are acceptable
                    where.append("Program_Category.category_id").append(OPER_IN_S).append(rootCategory.getIdentity());
                    // The IN list holds the root id followed by each direct child id; with root 10
                    // and children 11 and 12 it reads "Program_Category.category_id IN ( 10,11,12
                    // ) ".
                    for (IGuideCategory category : rootCategory.getCategories()) {
                        where.append(",").append(category.getIdentity());
                    }
                    where.append(OPER_IN_E);
                    break;
                }
            }
        }

        return where.toString();
    }

    public void setSource(SearchSource source) {
        Log.i(TAG, "setSource");
        // The preference is written before the field changes. If the source is set to ALL while
        // other filters stay active, no event is sent. The other setters follow the same pattern.
        MoxiSharedPreferences.getInstance().putInt(TAG_SOURCE, source.ordinal());
        _source = source;
        if (!hasFilter())
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_DEACTIVATED, TAG_SOURCE, null);
        else if (_source != SearchSource.ALL)
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_ACTIVATED, TAG_SOURCE, null);
    }

    public SearchSource getSource() {
        return _source;
    }

    /**
     * Passing null clears the genre filter.
     */
    public void setGenre(String genre) {
        Log.i(TAG, "setGenre " + genre);
        MoxiSharedPreferences.getInstance().putString(TAG_GENRE, genre);
        _genre = genre;
        if (!hasFilter())
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_DEACTIVATED, TAG_GENRE, null);
        else if (_genre != null)
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_ACTIVATED, TAG_GENRE, null);
    }

    public String getGenre() {
        return _genre;
    }

    public void setTvRating(int tvRating) {
        Log.i(TAG, "setTvRating");
        MoxiSharedPreferences.getInstance().putInt(TAG_TV_RATING, tvRating);
        _tvRating = tvRating;
        if (!hasFilter())
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_DEACTIVATED, TAG_TV_RATING, null);
        else if (_tvRating > 0)
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_ACTIVATED, TAG_TV_RATING, null);
    }

    public int getTvRating() {
        return _tvRating;
    }

    public void setMpaaRating(int mpaaRating) {
        Log.i(TAG, "setMpaaRating " + mpaaRating);
        MoxiSharedPreferences.getInstance().putInt(TAG_MPAA_RATING, mpaaRating);
        _mpaaRating = mpaaRating;
        if (!hasFilter())
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_DEACTIVATED, TAG_MPAA_RATING, null);
        else if (_mpaaRating > 0)
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_ACTIVATED, TAG_MPAA_RATING, null);
    }

    public int getMpaaRating() {
        return _mpaaRating;
    }

    public void setStarRating(int starRating) {
        Log.i(TAG, "setStarRating");
        MoxiSharedPreferences.getInstance().putInt(TAG_STAR_RATING, starRating);
        _starRating = starRating;
        if (!hasFilter())
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_DEACTIVATED, TAG_STAR_RATING, null);
        else if (_starRating > 0)
            UsageTracker.getSharedTracker().sendEventWithCategory(MoxiSharedPreferences.getInstance().getString("active_tab", null), TAG_FILTERS_ACTIVATED, TAG_STAR_RATING, null);
    }

    public int getStarRating() {
        return _starRating;
    }

    /**
     * Copies the fields only: it writes no preferences and sends no events. A null argument leaves
     * the filter unchanged.
     */
    public void updateFrom(ShowingFilter filter) {
        if (filter != null) {
            _source = filter.getSource();
            _genre = filter.getGenre();
            _starRating = filter.getStarRating();
            _tvRating = filter.getTvRating();
            _mpaaRating = filter.getMpaaRating();
        }
    }

    @Override
    public boolean equals(Object o) {
        if ((o != null && o instanceof ShowingFilter)) {
            ShowingFilter other = (ShowingFilter) o;
            // The genre is compared ignoring case, and a null genre equals only another null. The
            // source and all ratings must match exactly.
            return ((_genre == null && other._genre == null) || (_genre != null && _genre.equalsIgnoreCase(other._genre)))
                    && _source == other._source
                    && _tvRating == other._tvRating
                    && _mpaaRating == other._mpaaRating
                    && _starRating == other._starRating;
        }

        return super.equals(o);
    }

    public static final Parcelable.Creator<ShowingFilter> CREATOR = new Parcelable.Creator<ShowingFilter>() {

        @Override
        public ShowingFilter createFromParcel(Parcel in) {
            return new ShowingFilter(in);
        }

        @Override
        public ShowingFilter[] newArray(int size) {
            return new ShowingFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must also be read, at the same position, in the Parcel constructor.
        dest.writeInt(_source.ordinal());
        dest.writeString(_genre);
        dest.writeInt(_starRating);
        dest.writeInt(_tvRating);
        dest.writeInt(_mpaaRating);
    }
}
