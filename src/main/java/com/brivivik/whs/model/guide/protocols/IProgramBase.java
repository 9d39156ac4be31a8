package com.brivivik.whs.model.guide.protocols;

import com.brivivik.whs.util.db.ISQLiteManager;

import java.util.Calendar;
import java.util.List;

/**
 * A program (movie, show, episode or sports event) of the guide, a recording or the VOD catalog.
 */
public interface IProgramBase extends IEpisodicBase, IBindable {
    /**
     * The ordinal is the stored type (program.program_type, DVR_Program.type): 1 movie, 2 show,
     * 3 episode, 4 sports, as the TMS id prefixes MV, SH, EP and SP.
     */
    enum EProgrammingType {
        PROGRAMMINGTYPE_UNKNOWN,
        PROGRAMMINGTYPE_MOVIE,
        PROGRAMMINGTYPE_SHOW,
        PROGRAMMINGTYPE_EPISODE,
        PROGRAMMINGTYPE_SPORTS,
        PROGRAMMINGTYPE_INVALID;

        /**
         * Values outside the known types give PROGRAMMINGTYPE_INVALID.
         */
        public static EProgrammingType get(int value) {
            if (value >= 0 && value < values().length) {
                return values()[value];
            }
            return PROGRAMMINGTYPE_INVALID;
        }
    }

    String getTmsid();
    void setTitle(String title);
    void setEpisodeTitle(String episodeTitle);
    String getDescription();
    void setDescription(String description);
    String getSearchableDescription();
    String getEpisodeNumber();
    void setEpisodeNumber(String episodeNumber);
    int getSeasonNumber();
    void setSeasonNumber(int seasonNumber);
    boolean isEpisode();
    int getMpaaRating();
    int getStarRating();
    int getReleaseYear();
    void setReleaseYear(int releaseYear);
    Calendar getOriginalAirDate();
    String getPrimaryCategory();
    List<String> getCategories();
    List<String> getGenres();
    boolean matchCategory(String category);
    String getSeriesID();
    EProgrammingType getType();
    ICastCrewBase getCastCrew();
    String getRecommendationId();
    int compareTitle(IProgramBase compare);
    int compareEpisodeTitle(IProgramBase compare);
    String upsertDB(ISQLiteManager sqliteManager);
}
