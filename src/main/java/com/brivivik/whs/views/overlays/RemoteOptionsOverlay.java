/*
 * Options overlay for the remote screen that lets the user switch the active media player and, on
 * phones, open trackpad gesture help. initMpSelectionView builds a list of player nicknames from
 * the active account and remembers the active player's position. It also tags the selector view
 * with its adapter and title. A click on the selector adds the current position as a tag before
 * super.onClick handles it. Choosing an item from that adapter activates the player, updates the
 * label and dismisses the options.
 */
package com.brivivik.whs.views.overlays;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.adapters.OptionsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * RemoteOptionsOverlay - options overlay for remote-specific options.
 */
public class RemoteOptionsOverlay extends BaseOptionsOverlay implements ITrackableView {

    /**
     * _mpValues and _mpNames are parallel lists, where name i is the nickname of player i, so one
     * list position indexes both.
     */
    private View _mpView;
    private TextView _mpSelection;
    private OptionsArrayAdapter _mpAdapter;
    /**
     * Position of the active player. It stays 0 if no player reports isActive, and the last active
     * one in sort order wins if several do.
     */
    private int _mpSelectedPos = 0;
    private List<IMoxi> _mpValues;
    private List<String> _mpNames;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View curView = super.onCreateView(inflater, container, savedInstanceState);

        // Set up the media player selection..
        initMpSelectionView(curView);

        // if the app is running on a phone, show the trackpad help link.
        View gestureHelp = curView.findViewById(R.id.trackpad_gesture_help);
        // The help link is only visible on phones, but its click listener is attached either way.
        gestureHelp.setVisibility(MoxiDefaults.defaults().isPhone() ? View.VISIBLE : View.GONE);

        gestureHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).replaceOptionsFragment(
                        new TrackpadHelpOverlay());
            }
        });

        return curView;
    }

    /**
     * The position must lie within the player list; it is used directly as a list index.
     */
    private String updateMpSelection(int position) {
        return _mpNames.get(position);
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_remote_options;
    }

    @Override
    public String getTrackerIdentity() {
        return "remote.header.options";
    }

    @Override
    public String getOverlayTitle() {
        return getString(R.string.remote_options_title);
    }

    @Override
    public void onClick(View v) {
        // The click handling needs the current position, so it is added as a tag just before
        // super.onClick receives the view.
        if (v.getId() == _mpView.getId()) {
            v.setTag(R.id.options_list_selected_pos_tag, _mpSelectedPos);
        }
        super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only selections from the player adapter switch players; every click still passes on to
        // super.onItemClick.
        if (parent.getAdapter() == _mpAdapter) {
            _mpSelectedPos = position;
            _mpSelection.setText(updateMpSelection(position));
            IMoxi moxi = _mpValues.get(position);
            moxi.activate();
            dismissOptions();
        }
        super.onItemClick(parent, view, position, id);
    }

    private void initMpSelectionView(View view) {
        _mpValues = MoxiAccount.activeAccount().getSortedHeadedMoxis();
        _mpNames = new ArrayList<>(_mpValues.size());
        for (int i = 0; i < _mpValues.size(); ++i) {
            IMoxi moxi = _mpValues.get(i);
            String nickName = moxi.getNickname();
            _mpNames.add(nickName);
            // Records the index of an active player so the label and the list start at it.
            if ( moxi.isActive() ) {
                _mpSelectedPos = i;
            }
        }

        _mpAdapter = new OptionsArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, _mpNames);

        _mpView = view.findViewById(R.id.ll_tv_media_players);
        _mpSelection = (TextView) view.findViewById(R.id.current_media_player);
        _mpSelection.setTextColor(BaseApplication.getBrandColor());
        _mpSelection.setText(updateMpSelection(_mpSelectedPos));
        // The adapter and title travel as view tags on the selector, which is the view passed on
        // to super.onClick when it is clicked.
        _mpView.setTag(R.id.options_adapter_tag, _mpAdapter);
        _mpView.setTag(R.id.options_title_tag,
                getActivity().getResources().getString(
                        R.string.media_player_name));
        _mpView.setOnClickListener(this);
    }
}
