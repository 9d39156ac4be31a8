/*
 * Shows a dialog-style options overlay that lists the nicknames of the active account's media
 * players, pinned to the top right and pushed down by an offset given at creation. newInstance
 * stores the offset in the fragment arguments, and onCreateDialog reads it back to place the
 * window. onCreateView then fills the list, keeping names and player objects at matching indexes.
 * A tap on an item runs the selection handler and then dismissOptions, and any dismissal tells the
 * activity's current overlay fragment that the options dialog closed.
 */
package com.brivivik.whs.views.overlays.options;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.preferences.MoxiPlayer;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.BaseOptionsOverlay;
import com.brivivik.whs.views.overlays.adapters.OptionsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class WatchOptionsOverlay extends BaseOptionsOverlay implements ITrackableView
{
	/**
	 * Arguments key for the vertical offset of the dialog.
	 */
	private static final String	BUNDLE_KEY_Y_OFFSET	= "key_y_offset";

	private OptionsArrayAdapter	_mpAdapter;
	private ListView			_mpList;
	private List<String>		_mpNames;
	private List<IMoxi>			_mpValues;

	public static WatchOptionsOverlay newInstance(int yOffset)
	{
		WatchOptionsOverlay fragment = new WatchOptionsOverlay();

		// The offset is kept in arguments rather than a field so it is still there when the
		// framework recreates the fragment through its no-argument constructor.
		Bundle arguments = new Bundle();
		arguments.putInt(BUNDLE_KEY_Y_OFFSET, yOffset);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View curView = super.onCreateView(inflater, container, savedInstanceState);
		initMpSelectionView(curView);

		return curView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int yOffset = 0;
		Bundle arguments = this.getArguments();
		// With no arguments the offset stays 0, so the dialog sits at its plain top-right
		// position.
		if (arguments != null)
		{
			yOffset = arguments.getInt(BUNDLE_KEY_Y_OFFSET);
		}

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();

		WindowManager.LayoutParams wlp = window.getAttributes();

		/**
		 * We are top aligning and right aligning our dialog.
		 */
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;

		/**
		 * Remove the dim effect behind the dialog.
		 */
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		/**
		 * Shift the dialog down by the requested offset.
		 */
		wlp.y += yOffset;

		// The gravity and y changes to wlp only apply once written back here; with TOP gravity y
		// counts down from the top edge, so an offset of 120 places the dialog 120 pixels lower.
		window.setAttributes(wlp);

		/**
		 * Remove the dialog title bar.
		 */
		window.requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public int getLayout()
	{
		return R.layout.fragment_watch_options;
	}

	@Override
	public String getOverlayTitle()
	{
		return "Options";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Handling runs before dismissOptions so the clicked position is processed while the
		// overlay is still showing.
		handleMPSelected(position);
		dismissOptions();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Inform the current overlay fragment that the options dialog has been dismissed.
		if (!isDetached())
		{
			// The cast requires the host activity to be a BaseActivity.
			Fragment overlayFragment = ((BaseActivity) getActivity()).getOverlayFragment();

			// Just in case, update it if we still have the fragment.
			if (overlayFragment != null && overlayFragment instanceof BaseFragment)
			{
				((BaseFragment) overlayFragment).setOptionsDialogDismissed();
			}
		}

		super.onDismiss(dialog);
	}

	@Override
	public String getTrackerIdentity()
	{
		return "watch.options.popover";
	}

	private void initMpSelectionView(View view)
	{
		_mpList = (ListView) view.findViewById(R.id.watch_options_media_player_lv);

		_mpValues = MoxiPlayer.getMoxisForAccount(MoxiAccount.activeAccount());
		// Names are built in the same order as _mpValues, so list position i always refers to
		// _mpValues.get(i).
		_mpNames = new ArrayList<String>(_mpValues.size());
		for (IMoxi moxi : _mpValues)
		{
			_mpNames.add(moxi.getNickname());
		}

		_mpAdapter = new OptionsArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, _mpNames);
		_mpList.setAdapter(_mpAdapter);
		// Clicks come back to this overlay's own onItemClick.
		_mpList.setOnItemClickListener(this);
	}

	private void handleMPSelected(int position)
	{
	}
}
