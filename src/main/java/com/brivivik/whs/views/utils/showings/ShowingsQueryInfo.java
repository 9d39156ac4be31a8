/*
 * Carries one database query (a database selector, the SQL text and its string arguments) across a
 * Parcel. writeToParcel and the Parcel constructor must use the same field order.
 */
package com.brivivik.whs.views.utils.showings;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivivik.whs.util.db.ISQLiteManager;

public class ShowingsQueryInfo implements Parcelable {

    public ISQLiteManager.DatabaseSelector _dbType;
    public String _query;
    public String[] _params;

    public ShowingsQueryInfo(ISQLiteManager.DatabaseSelector dbType, String query, String[] params)
    {
        _dbType = dbType;
        _query = query;
        _params = params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The selector is stored as its ordinal, so reordering DatabaseSelector's constants
        // changes what old parcels decode to, and a null _dbType throws here.
        dest.writeInt(_dbType.ordinal());
        dest.writeString(_query);
        dest.writeStringArray(_params);
    }

    public static final Parcelable.Creator<ShowingsQueryInfo> CREATOR
            = new Parcelable.Creator<ShowingsQueryInfo>() {
        public ShowingsQueryInfo createFromParcel(Parcel in) {
            return new ShowingsQueryInfo(in);
        }

        public ShowingsQueryInfo[] newArray(int size) {
            return new ShowingsQueryInfo[size];
        }
    };

    public ShowingsQueryInfo(Parcel src)
    {
        // Reads the values in the order writeToParcel wrote them: ordinal, query, then params.
        this._dbType = ISQLiteManager.DatabaseSelector.values()[src.readInt()];
        this._query = src.readString();
        this._params = src.createStringArray();
    }
}
