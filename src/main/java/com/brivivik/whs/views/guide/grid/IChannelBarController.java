package com.brivivik.whs.views.guide.grid;

/**
 * Told when the user hides or favours a channel from the channel bar.
 */
public interface IChannelBarController
{
    void onHiddenChanged(int station_channel_id, boolean isHidden);

    void onFavoriteChanged(int station_channel_id, boolean isFavorite);
}
