package com.brivivik.whs.views.overlays.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brivivik.whs.model.guide.epg.model.IShowing;
import com.brivivik.whs.util.parentalcontrols.ParentalControls;
import com.brivivik.whs.views.overlays.BaseOverlay;
import com.brivivik.whs.views.overlays.ShowingDetailsOverlay;
import com.brivivik.whs.views.tabs.adapters.DashboardShowingAdapter;

import java.util.List;

/**
 * Upcoming episode tiles of the showing details. The tiles are added to a plain layout, not an
 * AdapterView, so each tile opens its showing's details itself, through the given overlay and
 * after a PIN when the showing is locked.
 */
public class EpisodeListAdapter extends DashboardShowingAdapter {

    private BaseOverlay _overlay;

    public EpisodeListAdapter(Context context, List<IShowing> episodes, BaseOverlay overlay) {
        super(context, episodes);
        _overlay = overlay;
    }

    @Override
    public View getView(int position, View cached, ViewGroup viewGroup) {
        View view = super.getView(position, cached, viewGroup);
        final IShowing episode = getItem(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (episode.getLockType() != ParentalControls.EPCLockType.PCLOCK_UNLOCKED) {
                    ParentalControls.getInstance().suspend(new ParentalControls.PINEntryListener() {
                        @Override
                        public void onPINEntryResult(boolean success) {
                            if (success) {
                                openEpisode(episode);
                            }
                        }
                    });
                } else {
                    openEpisode(episode);
                }
            }
        });
        return view;
    }

    private void openEpisode(IShowing episode) {
        _overlay.addOverlayFragment(ShowingDetailsOverlay.newShowingInstance(Integer.valueOf(episode.getIdentity())), true);
    }
}
