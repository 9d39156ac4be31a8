package com.brivivik.whs.views.overlays.options;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.BaseOverlay;

/**
 * List overlay whose checked rows are set once, in onCreateView, from the selection mode and
 * initial position. The adapter, listener, mode, position and title must be set before the view is
 * created; later changes do not reach the shown list.
 */
public class OptionsListOverlay extends BaseOverlay implements ITrackableView
{
	/**
	 * Selection modes. Any value other than FILL_UP or FILL_DOWN behaves as SINGLE.
	 */
	public static final int	SINGLE				= 0;
	public static final int	FILL_UP				= 1;
	public static final int	FILL_DOWN			= 2;

	private BaseAdapter			_adapter;
	private int					_initialPosition	= 0;
	private ListView			_listView;
	private int					_selectionMode;
	private AdapterView.OnItemClickListener	_listener;
	private String				_titleValue;

	/**
	 * 
	 * Static creator method for this {@link BaseOverlay} subclass.
	 * 
	 * @return - returns a configured instance of {@link OptionsListOverlay}.
	 */
	public static OptionsListOverlay newInstance()
	{
		OptionsListOverlay frag = new OptionsListOverlay();
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View curView = super.onCreateView(inflater, container, savedInstanceState);

		_listView = (ListView) curView.findViewById(R.id.options_list);
		_listView.setOnItemClickListener(_listener);
		_listView.setAdapter(_adapter);

		switch (_selectionMode)
		{
			// With an initial position of 0, only row 0 is checked. Otherwise rows 1 to the
			// position are checked, e.g. position 3 checks rows 1, 2 and 3.
			case OptionsListOverlay.FILL_UP:
				if (_initialPosition == 0)
				{
					_listView.setItemChecked(_initialPosition, true);
				}
				else
				{
					for (int i = 1; i <= _initialPosition; i++)
					{
						_listView.setItemChecked(i, true);
					}
				}
				break;

			// With an initial position of 0, only row 0 is checked. Otherwise rows from the
			// position to the end are checked, e.g. position 3 in a 6-row list checks rows 3, 4
			// and 5.
			case OptionsListOverlay.FILL_DOWN:
				if (_initialPosition == 0)
				{
					_listView.setItemChecked(_initialPosition, true);
				}
				else
				{
					// getCount is read after setAdapter, so the range follows the adapter's
					// current size.
					for (int i = _initialPosition; i < _listView.getCount(); i++)
					{
						_listView.setItemChecked(i, true);
					}
				}
				break;

			case OptionsListOverlay.SINGLE:
			default:
				_listView.setItemChecked(_initialPosition, true);
				break;
		}

		if (MoxiDefaults.defaults().isPhone())
		{
			// Retaining the instance and the custom action bar apply to phones only.
			this.setRetainInstance(true);

			// On phones, show a custom action bar with a back button and the overlay title.
			LayoutInflater mInflater = LayoutInflater.from(getActivity());
			View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);

			TextView mBackTextView = (TextView) mCustomView.findViewById(R.id.overlay_back);
			mBackTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					popBackStack(true);
				}
			});

			TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.overlay_title);
			mTitleTextView.setText(getTitle());

			getActivity().getActionBar().setCustomView(mCustomView);
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		}

		return curView;
	}

	@Override
	public int getLayout()
	{
		return R.layout.options_list;
	}

	/**
	 * 
	 * Set the adapter for this overlay.
	 * 
	 * @param adapter - instance of {@link BaseAdapter} to remain consistent with the {@link ListView#setAdapter} method.
	 */
	public void setAdapter(BaseAdapter adapter)
	{
		_adapter = adapter;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		_listener = listener;
	}

	public void setInitialPosition(int position)
	{
		// Negative positions are ignored and the previous value stays, 0 by default.
		if (position >= 0)
		{
			_initialPosition = position;
		}
	}

	@Override
	public String getTrackerIdentity()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		// A null or empty title falls back to "Options".
		return null == _titleValue || _titleValue.isEmpty() ? "Options" : _titleValue;
	}

	public void setTitleValue(String title)
	{
		_titleValue = title;
	}

	/**
	 * 
	 * Sets how items are checked in the list: SINGLE (the default), FILL_UP or FILL_DOWN.
	 * 
	 * @param selectionMode - uses any of the constants belonging to this class.
	 */
	public void setSelectionMode(int selectionMode)
	{
		_selectionMode = selectionMode;
	}
}
