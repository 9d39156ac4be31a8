/*
 * Supplies remote-control button pages to a view pager, choosing each page's layout from its
 * position and whether the screen is portrait. Portrait has four pages and landscape three. Every
 * page reports as changed and no state is saved, so after setOrientation the caller must trigger a
 * data set change for the pager to rebuild each page in the new mode.
 */
package com.brivivik.whs.views.tabs.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.brivivik.whs.R;
import com.brivivik.whs.views.remote.RemoteFragment;

public class RemotePagerAdapter extends FragmentStatePagerAdapter
    {
    private boolean _portraitMode;

    public RemotePagerAdapter(FragmentManager fm, boolean isPortrait)
        {
        super(fm);

        _portraitMode = isPortrait;
        }

    public void setOrientation(boolean isPortrait)
        {
        _portraitMode = isPortrait;
        }

    @Override
    public Fragment getItem(int position)
        {
        // Numpad is the default for any position without a case. In portrait that is position 3,
        // giving recording, player, special keys, numpad. Landscape gives control, special keys,
        // numpad.
        int resource = R.layout.remote_buttons_numpad;
        switch (position)
            {
            case 0:
                resource = _portraitMode ? R.layout.remote_buttons_recording : R.layout.remote_buttons_control;
                break;
            case 1:
                resource = _portraitMode ? R.layout.remote_buttons_player : R.layout.remote_buttons_specialkeys;
                break;
            case 2:
                resource = _portraitMode ? R.layout.remote_buttons_specialkeys : R.layout.remote_buttons_numpad;
                break;
            }

        return RemoteFragment.newInstance(resource);
        }

    @Override
    public int getCount()
        {
        // The extra portrait page is the default numpad layout.
        return _portraitMode ? 4 : 3;
        }

    // Every page is treated as changed so the pager rebuilds all pages on a data set change.
    @Override
    public int getItemPosition(Object object)
        {
        return POSITION_NONE;
        }
    
	@Override
	public Parcelable saveState()
		{
		// Returning null and ignoring restoreState means pages are always created fresh from
		// getItem instead of being restored from saved fragment state.
		return null;
		}
    
	@Override
	public void restoreState(Parcelable array, ClassLoader loader) {}
    
    }
