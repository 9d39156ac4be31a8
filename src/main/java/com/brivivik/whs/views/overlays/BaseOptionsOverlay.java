/*
 * Runs an options panel as a dialog anchored to the top right below the action bar, or, on phones,
 * as a back-stack fragment that drives the action bar itself. Subclasses supply a layout that is
 * inflated into the main panel and a title. Clicking a view tagged with an adapter opens a list of
 * choices: on phones as a separate OptionsListOverlay handed to the activity, otherwise as a sub
 * panel that slides in over the main one. A pick slides back to the main panel and is passed to
 * the listener set through setOnItemClickListener after a 500 ms delay.
 */
package com.brivivik.whs.views.overlays;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseActivity;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.app.OverlayActivity;
import com.brivivik.whs.views.overlays.options.OptionsListOverlay;

public abstract class BaseOptionsOverlay extends DialogFragment implements IBaseOptionsOverlay,
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Duration in milliseconds shared by all six slide and fade animations below.
     */
    private static final int VELOCITY_ANIMATION = 300;

    private View _mainPanel;
    private View _subPanel;
    private TextView _titleTextView;
    private TextView _backButton;
    private ListView _subPanelListView;
    private ViewStub _mainPanelStub;
    /**
     * Receives picks from the sub panel list; onItemClick passes them on only after its delay.
     */
    private AdapterView.OnItemClickListener _itemClickListener;

    /**
     * Stores the position of the last opened list under the key "options_list_selected_pos".
     */
    private MoxiSharedPreferences _pref = MoxiSharedPreferences.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.options_base, container, false);

        _titleTextView = (TextView) view.findViewById(R.id.options_fragment_title_tv);
        _backButton = (TextView) view.findViewById(R.id.options_fragment_back_btn);
        // The layout may have no back button, so it is wired only when found; setTitle falls back
        // to the action bar in the same way when the title view is missing.
        if (null != _backButton) {
            _backButton.setOnClickListener(this);
        }
        _mainPanel = view.findViewById(R.id.options_main_panel);
        _mainPanelStub = (ViewStub) view.findViewById(R.id.options_main_panel_stub);
        // The layout must be set before inflate(), and a ViewStub can be inflated only once, so
        // each created view gets the subclass content exactly once.
        _mainPanelStub.setLayoutResource(getLayout());
        _mainPanelStub.inflate();
        _subPanel = view.findViewById(R.id.options_sub_panel);
        _subPanelListView = (ListView) view.findViewById(R.id.options_sub_panel_listview);

        // On phones the fragment keeps its instance across configuration changes and replaces the
        // action bar with its own header.
        if (MoxiDefaults.defaults().isPhone()) {
            setRetainInstance(true);
            setupPhoneActionBar();

        }
        // Runs after the title view lookup, so the title lands in the dialog header when one
        // exists.
        setTitle(getOverlayTitle());

        return view;
    }

    /**
     * Swaps the action bar for a custom view whose back text calls transitionToMainPanel, which on
     * phones pops this fragment. onHiddenChanged calls it again, so a fragment shown again
     * rebuilds the header.
     */
    private void setupPhoneActionBar() {

        (getActivity()).getActionBar().setDisplayShowHomeEnabled(false);
        (getActivity()).getActionBar().setBackgroundDrawable(new ColorDrawable(BaseApplication.getAppContext().getResources().getColor(R.color.options_overlay_header_color)));

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View mCustomView = mInflater.inflate(R.layout.custom_action_bar_layout, null);
        TextView mBackTextView = (TextView) mCustomView.findViewById(R.id.overlay_back);
        mBackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToMainPanel();
            }
        });

        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.overlay_title);
        mTitleTextView.setText(getOverlayTitle());

        getActivity().getActionBar().setCustomView(mCustomView);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();

        // Set the gravity (position) of the dialog window.
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the dialog to the top right corner; y is then measured down from that edge.
        wlp.gravity = Gravity.TOP | Gravity.RIGHT;
        // Non-modal.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Pushes the dialog down by the action bar height so it sits just below the bar.
        wlp.y += getActivity().getActionBar().getHeight();
        window.setAttributes(wlp);

        // Make sure we don't show the dialog title.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // requestFeature has to happen before the window gets content, which is why it is done
        // here and not in onCreateView.
        return dialog;
    }

    @Override
    public void setTitle(String title) {
        // Without a title view the given title is not shown; the action bar gets a fixed string
        // resource instead.
        if (null != _titleTextView) {
            _titleTextView.setText(title);
        } else {
            (getActivity()).getActionBar().setTitle(getResources().getString(R.string.showing_overlay_back_button));
        }
    }

    @Override
    public void dismissOptions() {
        // On phones this pops one back-stack entry of the activity; elsewhere it closes the
        // dialog.
        if (MoxiDefaults.defaults().isPhone()) {
            ((BaseActivity) getActivity()).popBackStack(true);
        } else {
            dismiss();
        }
    }

    public void dismissAll() {

        // Same split as dismissOptions, but on phones the whole back stack is popped.
        if (MoxiDefaults.defaults().isPhone()) {
            ((BaseActivity) getActivity()).popAllBackStack();
        } else {
            dismiss();
        }
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        _itemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the back button opens a list only if it carries an adapter
        // tag; views without one are ignored.
        if (v.getId() == R.id.options_fragment_back_btn) {
            transitionToMainPanel();
        } else {
            Object tag = v.getTag(R.id.options_adapter_tag);
            if (null != tag && tag instanceof BaseAdapter) {
                // The position tag must be an Integer whenever the adapter tag is present.
                int position = (Integer) v
                        .getTag(R.id.options_list_selected_pos_tag);
                _subPanelListView.setAdapter((BaseAdapter) tag);
                _subPanelListView.setOnItemClickListener(this);
                // Example: a view tagged with a five-item adapter, position 2 and no mode tag gets
                // mode 0, so only item 2 ends up checked.
                _subPanelListView.setItemChecked(position, true);
                _pref.putInt("options_list_selected_pos", position);

                // 0 is the default mode, handled by the default branch of updateToSelectionMode.
                int selectionMode = 0;
                Object selectionModeTag = v.getTag(R.id.options_list_selected_mode_tag);
                if (null != selectionModeTag && selectionModeTag instanceof Integer) {
                    selectionMode = (Integer) selectionModeTag;
                }
                transitionToSubPanel((String) v
                        .getTag(R.id.options_title_tag), (BaseAdapter) tag, position, selectionMode);
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Slides back first; the 300 ms animations finish before the 500 ms delay ends, so the
        // listener runs once the main panel is showing.
        transitionToMainPanel();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != _itemClickListener) {
                    _itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        }, 500);
    }

    /**
     * On phones a new OptionsListOverlay gets this fragment as its listener, so its picks return
     * through onItemClick. Otherwise the panels are swapped in place with animations and the
     * list's checks are set for the mode.
     */
    private void transitionToSubPanel(String title, BaseAdapter adapter, int position,
                                      int selectionMode) {

        if (MoxiDefaults.defaults().isPhone()) {
            OptionsListOverlay fragment = OptionsListOverlay.newInstance();
            fragment.setAdapter(adapter);
            fragment.setOnItemClickListener(this);
            fragment.setInitialPosition(position);
            fragment.setSelectionMode(selectionMode);
            if (title != null) {
                fragment.setTitleValue(title);
            }

            ((OverlayActivity) getActivity()).replaceOptionsFragment(fragment);
        } else {
            if (title != null) {
                setTitle(title);
            }
            // Slide the main panel out to the left.
            _mainPanel.startAnimation(outToLeftAnimation());
            _mainPanel.setVisibility(View.GONE);
            // Slide the sub panel in from the right.
            _subPanel.startAnimation(inFromRightAnimation());
            _subPanel.setVisibility(View.VISIBLE);
            // Transition title.
            _titleTextView.setAnimation(inFromRightAnimation());
            // Transition back icon.
            _backButton.startAnimation(fadeInAnimation());
            _backButton.setVisibility(View.VISIBLE);

            updateToSelectionMode(selectionMode, position);
        }
    }

    /**
     * Mode 1 checks items 1 through position and leaves item 0 out; mode 2 checks position through
     * the last item. Example: position 3 with six items checks 1, 2, 3 in mode 1 and 3, 4, 5 in
     * mode 2. Position 0 checks only item 0 and leaves the choice mode unchanged.
     */
    private void updateToSelectionMode(int selectionMode, int position) {
        switch (selectionMode) {


            case 1:
                // Check every item from the first one up to the selected position.
                if (position == 0) {
                    _subPanelListView.setItemChecked(position, true);
                } else {
                    _subPanelListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    // start with the item after Auto
                    for (int i = 1; i <= position; i++) {
                        _subPanelListView.setItemChecked(i, true);
                    }
                }
                break;
            case 2:
                // Check every item from the selected position to the end of the list.
                if (position == 0) {
                    _subPanelListView.setItemChecked(position, true);
                } else {
                    _subPanelListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    for (int i = position; i < _subPanelListView.getCount(); i++) {
                        _subPanelListView.setItemChecked(i, true);
                    }
                }
                break;
            default:
                _subPanelListView.setItemChecked(position, true);
        }
    }

    /**
     * Reverses transitionToSubPanel and restores the overlay title. On phones it then pops the
     * back stack, so the back text closes the overlay rather than staying on the main panel.
     */
    private void transitionToMainPanel() {
        // Slide the sub panel out to the right.
        _subPanel.startAnimation(outToRightAnimation());
        _subPanel.setVisibility(View.GONE);
        // Slide the main panel in from the left.
        _mainPanel.startAnimation(inFromLeftAnimation());
        _mainPanel.setVisibility(View.VISIBLE);
        // Transition title.
        setTitle(getOverlayTitle());

        if (MoxiDefaults.defaults().isPhone()) {
            // close the overlay right away.
            ((OverlayActivity) getActivity()).popBackStack(true);
        } else {
            _titleTextView.setAnimation(inFromLeftAnimation());
            // Transition back icon
            _backButton.startAnimation(fadeOutAnimation());
            _backButton.setVisibility(View.GONE);
        }

    }

    private static Animation inFromRightAnimation() {

        // Offsets are fractions of the parent width: +1.0 starts one full width to the right and
        // ends at 0.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(VELOCITY_ANIMATION);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private static Animation outToLeftAnimation() {

        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(VELOCITY_ANIMATION);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private static Animation inFromLeftAnimation() {

        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(VELOCITY_ANIMATION);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private static Animation outToRightAnimation() {

        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(VELOCITY_ANIMATION);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    private static Animation fadeInAnimation() {

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(VELOCITY_ANIMATION);
        return fadeIn;
    }

    private static Animation fadeOutAnimation() {

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(VELOCITY_ANIMATION);
        return fadeOut;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only while attached, because getActivity() is needed to reach the content fragment.
        if (isAdded()) {
            Fragment contentFragment = ((BaseActivity) getActivity()).getContentFragment();
            if (null != contentFragment && contentFragment instanceof BaseFragment) {
                ((BaseFragment) contentFragment).setOptionsDialogDismissed();
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        // Runs for both hiding and showing, so the custom header is set up again either way.
        if (MoxiDefaults.defaults().isPhone()) {
            setupPhoneActionBar();
        }

        // Only a fragment being shown again resets its title.
        if (!hidden) {
            setTitle(getOverlayTitle());

        }
    }

    /**
     * Layout resource inflated into the main panel stub in onCreateView.
     */
    public abstract int getLayout();

    /**
     * Title used for the header when the overlay is created, shown again or returned to.
     */
    public abstract String getOverlayTitle();
}
