/*
 * Adapts a list of VOD assets for display, showing only the assets accepted by an optional filter.
 * The filtered copy is built in the constructor and again on every setFilter(). getCount() and
 * getItem() read that copy, not the list handed to the superclass. getView() binds the image, the
 * title and the parental-control state, plus an expiry note and a subscription key for unlocked
 * assets. setFilter() does not notify observers, so callers refresh the list view themselves.
 */
package com.brivivik.whs.views.vod;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.vod.filters.IVODFilter;
import com.brivivik.whs.model.vod.model.IVODAsset;
import com.brivivik.whs.model.vod.model.VODAsset;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.DateExtensions;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.widgets.VODImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VODAssetListAdapter extends ArrayAdapter<IVODAsset> {

    private Context _context;
    private List<IVODAsset> _asset;
    private List<IVODAsset> _filteredAssets;
    private IVODFilter _filter;
    private boolean _isLeaf;
    private long _expirationDateAnnotation; // period of time (in milliseconds) we show vod asset's expiration date annotation before it expires

    public VODAssetListAdapter(Context context, List<IVODAsset> assets, IVODFilter filter, boolean isleaf) {
        super(context, 0, assets);
        _context = context;
        _asset = assets;
        _filter = filter;
        _isLeaf = isleaf;

        // The preference is in hours and defaults to 24: 24 * 3600 * 1000 = 86,400,000 ms. The
        // product is computed in long arithmetic because getLong returns a long.
        _expirationDateAnnotation = MoxiSharedPreferences.getInstance().getLong("vod_expires_annotation", 24) * 3600 * 1000;
        // Must run here: getCount() returns 0 and getItem() cannot work until the filtered list
        // exists.
        applyFilter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View rowView = convertView;

        LayoutInflater inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.vod_asset_item, parent, false);

            holder = new ViewHolder();

            holder.ivLockedIcon = (ImageView) rowView
                    .findViewById(R.id.iv_locked_icon);
            holder.rlLockedContainer = (RelativeLayout) rowView.findViewById(R.id.locked_container);

            holder.tvAssetEpisodeTitle = (TextView)rowView.findViewById(R.id.tv_asset_episode_title);

            holder.tvExpirationDateAnnotation = (TextView)rowView.findViewById(R.id.tv_expirationDateAnnotation);

            holder.ivSubscribedKey = (ImageView) rowView.findViewById(R.id.iv_subscribed_key);

            holder.vodImageIcon = (VODImage) rowView
                    .findViewById(R.id.vodi_asset);

            holder.vodImageContainer =  (RelativeLayout) rowView.findViewById(R.id.vod_image_container);
            holder.vodTitleContainer = (LinearLayout) rowView.findViewById(R.id.vod_title_container);

            rowView.setTag(R.id.view_holder, holder);
        } else {
            // Recycled rows are reset to the placeholder image with a transparent background, so
            // the previous asset's picture is not left in place before setImageId().
            holder = (ViewHolder) convertView.getTag(R.id.view_holder);

            holder.vodImageIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.asset_vod_fake));
            holder.vodImageIcon.setBackgroundColor(Color.TRANSPARENT);
        }
        final IVODAsset asset = getItem(position);

        holder.vodImageIcon.setImageId(asset.getImageId());

        // The height is set only for leaf lists. Otherwise the layout's height is left unchanged,
        // including on recycled rows.
        if (_isLeaf) {
            holder.vodImageContainer.getLayoutParams().height = _context
                    .getResources().getDimensionPixelSize(
                            R.dimen.vod_image_ideal_height);
        }

        if (!TextUtils.isEmpty(asset.getEpisodeTitle())) {
            holder.tvAssetEpisodeTitle.setText(asset.getEpisodeTitle());
        } else { // no episode title - display the asset title instead
            holder.tvAssetEpisodeTitle.setText(asset.getTitle());
        }

        // Runs last so it can hide the views that were just filled in.
        bindParentalControlsStatus(holder, asset);

        return rowView;
    }

    private void bindParentalControlsStatus(ViewHolder viewHolder, IVODAsset asset) {

        ParentalControls.EPCLockType lockType = asset.getLockType();

        // Each lockView call shows the view only when the asset is unlocked. The steps below
        // override some of these visibilities, so they must come after.
        lockView(viewHolder.tvAssetEpisodeTitle, lockType);
        lockView(viewHolder.ivSubscribedKey, lockType);
        lockView(viewHolder.vodImageIcon, lockType);
        lockView(viewHolder.tvExpirationDateAnnotation, lockType);
        lockView(viewHolder.vodImageContainer, lockType);
        lockView(viewHolder.vodTitleContainer, lockType);
        if (lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
            // The expiry note is checked only for unlocked assets. The key shows when both
            // streaming flags are on and the asset is not streamable; for example, flags on and
            // isStreamable() false gives VISIBLE.
            checkExpirationDate(viewHolder, asset);
            viewHolder.ivSubscribedKey.setVisibility(
                    isVodStreamingEntitelmentEnabled()
                    && !asset.isStreamable() ? View.VISIBLE : View.GONE);
        }

        if (viewHolder.ivLockedIcon != null) {
            // The locked icon is tinted on every bind. The overlay and icon show only for
            // PCLOCK_LOCKED, so any other non-unlocked type hides the content without showing the
            // overlay.
            ColorImageHelper.colorize(viewHolder.ivLockedIcon.getDrawable(), true);

            viewHolder.rlLockedContainer.setVisibility(
                    lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED
                            ? View.VISIBLE
                            : View.GONE);
            viewHolder.ivLockedIcon.setVisibility(
                    lockType == ParentalControls.EPCLockType.PCLOCK_LOCKED
                            ? View.VISIBLE
                            : View.GONE);
        }
    }

    private void lockView(View view, ParentalControls.EPCLockType lockType) {
        if (view != null) {
            // Any lock type other than PCLOCK_UNLOCKED hides the view; null views are skipped.
            view.setVisibility(lockType == ParentalControls.EPCLockType.PCLOCK_UNLOCKED ? View.VISIBLE : View.GONE);
        }
    }

    private void checkExpirationDate(ViewHolder viewHolder, IVODAsset asset) {
        Calendar expirationCalendar = asset.getRentalExpiry();
        if (expirationCalendar != null) {
            Calendar now = Calendar.getInstance();
            long timeLeftInMillis = expirationCalendar.getTimeInMillis() - now.getTimeInMillis();
            // This also catches rentals that have already expired, where the difference is
            // negative. Example with the 24-hour default: 10 hours left is 36,000,000 ms, which is
            // under 86,400,000, so the note is shown.
            if (timeLeftInMillis < _expirationDateAnnotation) {
                String expirationDateAnnotationPrefix = _context.getString(R.string.vod_expires_annotation);
                String expirationDateFormatted = DateExtensions.formatDate(
                        expirationCalendar,
                        IMoxi.MoxiTimeFormat.MoxiTimeFormatDayTime2);
                viewHolder.tvExpirationDateAnnotation.setText(String.format("%s %s", expirationDateAnnotationPrefix, expirationDateFormatted));
                viewHolder.tvExpirationDateAnnotation.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvExpirationDateAnnotation.setVisibility(View.INVISIBLE); // keeps the layout space
            }
        } else {
            viewHolder.tvExpirationDateAnnotation.setVisibility(View.INVISIBLE); // keeps the layout space
        }
    }

    @Override
    public int getCount() {
        // The null guard covers the time before applyFilter() has run.
        return _filteredAssets != null ? _filteredAssets.size() : 0;
    }

    @Override
    public IVODAsset getItem(int position) {
        return _filteredAssets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private class ViewHolder {
        public RelativeLayout vodImageContainer;
        public RelativeLayout rlLockedContainer;
        public VODImage vodImageIcon;
        public ImageView ivLockedIcon;
        public TextView tvAssetEpisodeTitle;
        public TextView tvExpirationDateAnnotation;
        public ImageView ivSubscribedKey;
        public LinearLayout vodTitleContainer;
    }

    public void setFilter(IVODFilter filter) {
        _filter = filter;
        applyFilter();
    }

    private void applyFilter() {
        ArrayList<IVODAsset> filteredAssets = new ArrayList<IVODAsset>();
        // A null asset list gives an empty result. Assets are cast to VODAsset when filtering is
        // active, so every asset must be a VODAsset in that case.
        if (_asset != null)
            for (IVODAsset asset : _asset)
                if (_filter == null
                        || _filter.filtersAssets() == false
                        || _filter.acceptsAsset((VODAsset) asset))
                    filteredAssets.add(asset);

        _filteredAssets = filteredAssets;
    }

    private static boolean isVodStreamingEntitelmentEnabled() {
        MoxiSharedPreferences prefs = MoxiSharedPreferences.getInstance();
        // Both flags must be true, and each defaults to false.
        return prefs.getBoolean("mobile_stream_vod", false) && prefs.getBoolean("mobile_stream_android", false);
    }
}
