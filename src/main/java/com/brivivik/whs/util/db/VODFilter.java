/*
 * Builds WHERE fragments over vod_asset columns from the genre and the TV and MPAA limits, copied
 * once from a ShowingFilter at construction. Later changes to that filter are not seen. where
 * chains the TV rating, MPAA and genre conditions, adding AND only when text already precedes each
 * one. A null origWhere starts from WHERE, so the result then begins with it.
 */
package com.brivivik.whs.util.db;

import com.brivivik.whs.model.vod.model.VODAsset;

/**
 * Creates the "where" clause from the provided captured requirements.
 */
public class VODFilter {

    private String _genre = null;
    private int _tvRating = 0;
    private int _mpaaRating = 0;

    public VODFilter(ShowingFilter showingFilter) {
        _genre = showingFilter.getGenre();
        _tvRating = showingFilter.getTvRating();
        _mpaaRating = showingFilter.getMpaaRating();
    }

    public String where(String origWhere) {
        String where = tvRatingWhere(origWhere == null ? ShowingFilter.WHERE : origWhere);
        where = mpaaRatingWhere(where);
        return genreWhere(where);
    }

    public String tvRatingWhere(String origWhere) {
        StringBuilder where = new StringBuilder(origWhere == null ? ShowingFilter.WHERE : origWhere);

        if (_tvRating > 0) {
            if (where.length() > 0 && !where.toString().equals(ShowingFilter.WHERE))
                where.append(ShowingFilter.CLAUSE_AND);
            where.append("(vod_asset.tv_rating > 0");
            where.append(ShowingFilter.CLAUSE_AND).append("vod_asset.tv_rating").append(ShowingFilter.OPER_LOE).append(_tvRating);
            where.append(")");
        }

        return where.toString();
    }

    public String mpaaRatingWhere(String origWhere) {
        StringBuilder where = new StringBuilder(origWhere == null ? ShowingFilter.WHERE : origWhere);

        if (_mpaaRating > 0) {
            if (where.length() > 0 && !where.toString().equals(ShowingFilter.WHERE))
                where.append(ShowingFilter.CLAUSE_AND);
            where.append("(vod_asset.movie_rating").append(ShowingFilter.OPER_LOE).append(_mpaaRating);
            where.append(")");
        }

        return where.toString();
    }

    public String genreWhere(String origWhere) {
        StringBuilder where = new StringBuilder(origWhere == null ? ShowingFilter.WHERE : origWhere);

        if (_genre != null) {
            // A genre name with no id adds no condition.
            String genreId = VODAsset.getGenreIdForGenre(_genre);
            if (genreId != null) {
                if (where.length() > 0 && !where.toString().equals(ShowingFilter.WHERE))
                    where.append(ShowingFilter.CLAUSE_AND);
                where.append("(");
                where.append("vod_asset.genres LIKE '%,"+genreId+",%' OR ");
                where.append("vod_asset.genres LIKE '"+genreId+",%' OR ");
                where.append("vod_asset.genres LIKE '%,"+genreId+"' OR ");
                where.append("vod_asset.genres = '"+genreId+"'");
                where.append(")");
            }
        }

        return where.toString();
    }


}
