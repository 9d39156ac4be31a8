/*
 * Builds a rating-limit list preference from rating data kept in the app's shared preferences,
 * then shows it as a single-choice dialog with lock images. The ratingType XML attribute selects
 * movie or TV data and also becomes part of the key that holds the rating array. init fills
 * parallel arrays of labels, numeric values, short summaries and drawables, and maps each label to
 * its summary. The dialog preselects the saved value, or an "any" default taken from integer
 * resources. A chosen row is written to shared preferences at once and passed to the change
 * listener before the dialog closes.
 */
package com.brivivik.whs.views.settings.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.util.LockImageListAdapter;

public class RatingsListPreference extends DescriptiveListPreference {

  private final String TAG = RatingsListPreference.class.getSimpleName();

  /**
   * toString returns the lowercase text, which init compares against the ratingType attribute.
   */
  public enum RatingType {
    MOVIE("movie"),
    TV("tv");

    private final String text;

    RatingType(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }
  private RatingType mRatingType;

  public RatingsListPreference(Context context) {
    super(context);
  }

  public RatingsListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void init(AttributeSet attrs) {
    final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RatingListPreference);
    final String ratingType = ta.getString(R.styleable.RatingListPreference_ratingType);
    ta.recycle();
    // Only the exact text "movie" selects MOVIE; any other value, including a missing attribute,
    // falls back to TV.
    mRatingType = RatingType.MOVIE.toString().equals(ratingType) ? RatingType.MOVIE : RatingType.TV;

    final MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
    final String ratingKey;
    if(mRatingType == RatingType.MOVIE) {
      // Example: ratingType "movie" with no stored system gives the key
      // "filters_movie_mpaa_ratings"; the TV branch with "tv" gives "filters_tv_us_ratings". The
      // raw attribute string is used here, not the enum.
      ratingKey = "filters_" + ratingType + "_" + prefs.getString("filters_movie_ratings_system", "mpaa") + "_ratings";
    } else {
      ratingKey = "filters_" + ratingType + "_" + prefs.getString("filters_tv_ratings_system", "us") + "_ratings";
    }
    Log.i(TAG, "rating key: " + ratingKey);
    String[] ratings = prefs.getStringArray(ratingKey, null);
    final String[] entries = new String[ratings.length];
    final String[] entryValues = new String[ratings.length];
    final String[] entrySummaries = new String[ratings.length];
    final Drawable[] entryImages = new Drawable[ratings.length];
    // All four arrays share the same index, so entry i, its value, its summary and its image refer
    // to the same rating.
    for(int i = 0; i < ratings.length; i++) {
      entries[i] = prefs.getArrayString(ratings, i, "name", "unknown");
      if(i == 0) {
        // Row 0's label can be replaced by a stored "unlock all" text, with the array's own name
        // as the fallback.
        entries[i] = prefs.getString((mRatingType == RatingType.TV) ? "filters_tv_ratings_unlockall" : "filters_movie_ratings_unlockall", entries[i]);
      }

      // Values are the numeric rating stored as a string, for example 13 becomes "13"; a missing
      // rating becomes "0".
      entryValues[i] = String.valueOf(prefs.getArrayInteger(ratings, i, "rating", 0));

      entrySummaries[i] = prefs.getArrayString(ratings, i, "short_name", "unknown");
      if(i == 0) {
          entrySummaries[i] = prefs.getString("filters_" + ratingType + "_ratings_unlockall", entrySummaries[i]);
      }

      String imageName = prefs.getArrayString(ratings, i, "image", "unknown");
      int resId = getContext().getResources().
              getIdentifier(imageName, "drawable", getContext().getPackageName());
      final Drawable image;
      // getIdentifier returns 0 when no drawable has that name, so the image slot for that row
      // stays null.
      if(resId > 0) {
        image = getContext().getResources().getDrawable(resId);
        entryImages[i] = image;
      }
    }
    setEntries(entries);
    setEntryValues(entryValues);
    _entrySummaries = entrySummaries;
    _entryImages = entryImages;
    if(_entrySummaries != null) {
      // Summaries are keyed by label, so if two labels are the same, the later summary replaces
      // the earlier one.
      for(int i = 0; i < entries.length; i++) {
        _mapEntriesSummary.put(entries[i], _entrySummaries[i]);
      }
    }
  }

  @Override
  protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);

    int i = 0;
    if(mRatingType == RatingType.MOVIE){
        i = getContext().getResources().getInteger(R.integer.filters_movie_ratings_any);
    } else {
        i = getContext().getResources().getInteger(R.integer.filters_tv_ratings_any);
    }
    // The type-specific "any" integer is used only when no value is stored yet; if the value
    // matches no entry, findIndexOfValue gives -1 and no row is preselected.
    int defaultItemPos = findIndexOfValue(getSharedPreferences().getString(getKey(), Integer.toString(i)));

    final LockImageListAdapter listAdapter = new LockImageListAdapter(getContext(),
            R.layout.list_preference_single_choice_with_lock_icon, getEntries(), getEntryValues(), _entryImages, defaultItemPos){

        /* (non-Javadoc)
         * @see com.brivivik.whs.util.LockImageListAdapter#setSelectedItem(int)
         */
        @Override
        public void setSelectedItem(int position) {
            super.setSelectedItem(position);
            // The value is committed to storage before the change listener is asked; only setValue
            // waits for the listener's acceptance.
            getSharedPreferences().edit().putString(getKey(), _itemValues[position].toString()).commit();
            if (callChangeListener(_itemValues[position].toString())){
                setValue(_itemValues[position].toString());
            }
        }

        /* (non-Javadoc)
         * @see com.brivivik.whs.util.LockImageListAdapter#setCheckHigherValues()
         */
        @Override
        public void setCheckHigherValues() {
            super.setCheckHigherValues();
            if(getTitle() != null)
            {
                // The flag is raised only when this preference's title equals one of the two
                // rating titles; other titles leave the adapter's own setting unchanged.
                if (getTitle().equals(getContext().getResources().getString(R.string.filters_tv_ratings_title)) ||
                        getTitle().equals(getContext().getResources().getString(R.string.filters_movie_ratings_title)))
                    _checkHigherValues = true;
            }
        }

    };
    builder.setSingleChoiceItems(listAdapter, defaultItemPos,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
              // The selection goes through the adapter so the storage and listener steps above
              // run, and then the dialog closes with a single tap.
              listAdapter.setSelectedItem(which);
              dialog.dismiss();
          }
        });

  }

}
