/*
 * Hosts a remote-control screen whose content area is swapped among four layouts (button remote,
 * keyboard, trackpad gestures, voice) and sends key, text and goto commands to the device returned
 * by Moxi.activeMoxi(). onCreateView inflates the frame, registers broadcast receivers that
 * refresh the offline overlay, menu title and keyboard hint, and restores the last remote type
 * through switchRemoteType, which clears the content container and calls the matching setup
 * method. The action bar's custom navigation view feeds type changes back into switchRemoteType
 * through _navigationListener. On phones a ViewPager with dot indicators is rebuilt on each switch
 * and on rotation, and _currentViewPagerPos carries the selected page across those rebuilds. Voice
 * input goes through the system speech recognizer and comes back in onActivityResult, where
 * VoiceRulesController maps the spoken text to a command.
 */
package com.brivivik.whs.views.tabs;

import android.app.Activity;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivik.whs.R;
import com.brivivik.whs.app.AlertHandler;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.BaseFragment;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.Moxi;
import com.brivivik.whs.util.ColorImageHelper;
import com.brivivik.whs.util.commands.KeyCommand;
import com.brivivik.whs.util.voice.VoiceRule;
import com.brivivik.whs.util.voice.VoiceRulesController;
import com.brivivik.whs.views.overlays.RemoteOptionsOverlay;
import com.brivivik.whs.views.remote.GestureGridAdapter;
import com.brivivik.whs.views.remote.TrackpadController;
import com.brivivik.whs.views.tabs.adapters.RemotePagerAdapter;
import com.brivivik.whs.views.utils.tabs.RemoteNavigationController;
import com.brivivik.whs.widgets.RemoteButton;

import java.util.ArrayList;
import java.util.Locale;

public class RemoteTab extends BaseFragment implements View.OnClickListener {

    private static final String TAG = RemoteTab.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in promptSpeechInput; onActivityResult only
     * acts on results carrying this same value.
     */
    public final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Callback that the action-bar navigation controller invokes with the remote type the user
     * picked.
     */
    public interface OnRemoteNavigationClickListener {
        public void onRemoteNavigationClick(RemoteType newType);
    }

    /**
     * The ordinal of each constant is what gets stored under "current_remote_tab" and read back by
     * RemoteType.values()[...], so reordering these constants changes which layout a saved value
     * restores.
     */
    public enum RemoteType {
        REMOTE,
        KEYBOARD,
        GESTURE,
        VOICE
    }

    /**
     * Listens for "moxi.activate" and "moxi_ip_updated"; set to null in onDestroyView so a
     * delivery that arrives afterwards is ignored by the null check inside onReceive.
     */
    private BroadcastReceiver _receiver;
    private BroadcastReceiver _localeReceiver;
    /**
     * Read by setupPhoneView to choose a portrait or landscape pager adapter; set in onCreateView
     * and updated in onConfigurationChanged.
     */
    private int _currentOrientation;

    private TrackpadController _remoteGestureController;
    private ViewPager _pager;
    private RemotePagerAdapter _pagerAdapter;
    private RemoteType _currentType;

    /**
     * Index of the last selected pager page; written by the page-change listener, shifted by
     * onConfigurationChanged, and applied with setCurrentItem each time the pager is rebuilt.
     */
    private int _currentViewPagerPos = 0;    // always start on the first page

    private Button _phoneMenuButton;

    private View _trackpadLayout;
    private EditText _keyboardInput;

    private VoiceRulesController _voiceController;
    private TextView _voiceInputText;

    private View _moxiOfflineOverlayView;
    private TextView _moxiOfflineLabel;
    private TextView _moxiOfflineLink;

    private RemoteNavigationController _navigationController;
    /**
     * Created in onCreateView before any options menu exists, so it is already set when
     * initCustomNavigationView hands it to the navigation controller.
     */
    private OnRemoteNavigationClickListener _navigationListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // The root view is kept as curView because the navigation listener and every later
        // switchRemoteType call need it as the parent in which to find the content container.
        final View curView = inflater.inflate(R.layout.fragment_remote, container, false);

        // Get Moxi offline overlay
        _moxiOfflineOverlayView = curView.findViewById(R.id.fragment_remote_disabled_overlay);
        // The overlay fields must be assigned here before onStart, because updateMoxiLabel
        // dereferences them without null checks.
        _moxiOfflineLabel = (TextView) curView.findViewById(R.id.fragment_remote_disabled_label);
        _moxiOfflineLink = (TextView) curView.findViewById(R.id.fragment_remote_disabled_link);
        _moxiOfflineLink.setTextColor(BaseApplication.getBrandColor());
        _moxiOfflineLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMoxiOffline();
            }
        });

        // Watch for active Moxi and Moxi IP updates to refresh the overlay
        _receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (_receiver != null) {
                    // The two branches mirror the two actions added to the filter below; any other
                    // action is ignored.
                    if (intent.getAction() == "moxi.activate") {
                        heedMoxiActivate();
                    } else if (intent.getAction() == "moxi_ip_updated") {
                        heedMoxiIPUpdated();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("moxi.activate");
        filter.addAction("moxi_ip_updated");
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // this fragment's view.
        BaseApplication.registerNotificationReceiver(_receiver, filter);

        // Save current orientation
        _currentOrientation = getResources().getConfiguration().orientation;

        // Wraps curView so a navigation click rebuilds the content inside the same root view that
        // was inflated here.
        _navigationListener = new OnRemoteNavigationClickListener() {
            @Override
            public void onRemoteNavigationClick(RemoteType newType) {
                switchRemoteType((ViewGroup) curView, newType);
            }
        };

        // Listen for locale changes
        IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        // A fresh VoiceRulesController is built whenever the system locale changes; the voice view
        // also builds one each time it is shown.
        _localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recreate voice recognition
                _voiceController = new VoiceRulesController();
            }
        };
        BaseApplication.registerNotificationReceiver(_localeReceiver, localeFilter);

        // Restore most-recently used remote type
        RemoteType initialType = RemoteType.values()[(MoxiSharedPreferences.getInstance().getInt("current_remote_tab", RemoteType.KEYBOARD.ordinal()))];
        switchRemoteType((ViewGroup) curView, initialType);

        // Requesting the options menu here is what later triggers onCreateOptionsMenu, and with it
        // initCustomNavigationView.
        setHasOptionsMenu(true);
        return curView;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateMoxiLabel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actions_remote, menu);

        // Disable the help option if the feature isn't supported
        final MenuItem helpItem = menu.findItem(R.id.help);
        if (helpItem != null) {
            // The help item stays visible only when AlertHandler.getHelpUrl() is both non-null and
            // non-empty; a null or "" URL hides it.
            helpItem.setVisible(AlertHandler.getHelpUrl() != null && !AlertHandler.getHelpUrl().isEmpty());
        }

        // Runs on every options-menu creation, so the action bar's custom view and its navigation
        // controller are rebuilt each time the menu is recreated.
        initCustomNavigationView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem phoneSettingsMenu = menu.findItem(R.id.options);
        if (phoneSettingsMenu != null) {
            // The options icon is tinted on every menu preparation, not just once when the menu is
            // created.
            ColorImageHelper.colorize(phoneSettingsMenu.getIcon(), false);
        }

        // Hide the remote feature overflow menu so people don't recursively open remotes :)
        final MenuItem remoteItem = menu.findItem(R.id.remote);
        if (remoteItem != null) {
            remoteItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.options) {
            handled = true;
            // The overlay is given this fragment as its target fragment with request code 0 before
            // it is added.
            RemoteOptionsOverlay fragment = new RemoteOptionsOverlay();
            fragment.setTargetFragment(this, 0);
            addOptionsFragment(fragment);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_receiver != null) {
            // Nulling each field after unregistering makes this idempotent and disables the guard
            // inside the first receiver's onReceive.
            BaseApplication.unregisterNotificationReceiver(_receiver);
            _receiver = null;
        }
        if (_localeReceiver != null) {
            BaseApplication.unregisterNotificationReceiver(_localeReceiver);
            _localeReceiver = null;
        }
    }

    /**
     * Walks the view tree depth-first and gives this fragment as click listener to every leaf
     * RemoteButton; a ViewGroup is only descended into and never receives the listener itself.
     */
    public void assignClickHandlers(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof ViewGroup) {
                assignClickHandlers((ViewGroup) root.getChildAt(i));
            } else {
                View child = root.getChildAt(i);
                if (child instanceof RemoteButton) {
                    child.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof RemoteButton) {
            RemoteButton rButton = (RemoteButton) v;
            // GOTO buttons send their identity as a goto target; every other button type sends its
            // identity as a key name.
            if (rButton.getRemoteButtonType() == RemoteButton.RemoteButtonType.GOTO) {
                Moxi.activeMoxi().sendRemoteControlGoto(rButton.getIdentity());
            } else {
                Moxi.activeMoxi().sendRemoteControlKey(rButton.getIdentity());
            }
        } else if (v.getId() == R.id.remote_menu) {
            // The phone menu button is a plain Button, not a RemoteButton, so it is matched by id
            // and sends the fixed key "menu".
            Moxi.activeMoxi().sendRemoteControlKey("menu");
        }
    }

    private void switchRemoteType(ViewGroup parent, RemoteType type) {
        _currentType = type;
        // Stays 0 only if the switch matches no case, which the check below treats as "leave the
        // content untouched".
        int layoutRes = 0;

        switch (type) {
            case REMOTE:
                layoutRes = R.layout.remote_tab;
                break;
            case KEYBOARD:
                layoutRes = R.layout.keyboard_tab;
                break;
            case GESTURE:
                layoutRes = R.layout.gesture_tab;
                break;
            case VOICE:
                layoutRes = R.layout.remote_voice_tab;
                break;
        }

        if (layoutRes > 0 && parent != null) {
            ViewGroup content = (ViewGroup) parent.findViewById(R.id.fragment_remote_content);
            if (content != null) {
                // All views of the previous type are dropped before the new layout is inflated, so
                // each switch starts from a fresh view tree and the setup methods below attach new
                // listeners.
                content.removeAllViews();
                content.addView(getActivity().getLayoutInflater().inflate(layoutRes, null));

                if (_pager != null) {
                    // Detaching the adapter and nulling both fields means setupPhoneView builds a
                    // new RemotePagerAdapter instead of reusing one tied to the discarded views.
                    _pager.setAdapter(null);
                    _pager = null;
                    _pagerAdapter = null;
                }

                if (_currentType == RemoteType.REMOTE) {
                    // The pager is only set up on phones; on other devices the remote layout is
                    // used as inflated and only its buttons are wired.
                    if (MoxiDefaults.defaults().isPhone()) {
                        // setup our view pager
                        setupPhoneView(parent);
                    }

                    assignClickHandlers(content);
                } else if (_currentType == RemoteType.KEYBOARD) {
                    setupKeyboardView(parent);
                } else if (_currentType == RemoteType.GESTURE) {
                    setupGestureView(parent);
                } else if (_currentType == RemoteType.VOICE) {
                    setupVoiceView(parent);
                }
            }
        }
    }

    /**
     * Wires the text field used to send typed text: the IME Send action sends the whole text,
     * edits are uppercased and converted as the user types, and touches outside the field or loss
     * of focus hide the soft keyboard.
     */
    private void setupKeyboardView(ViewGroup parent) {
        _keyboardInput = (EditText) parent.findViewById(R.id.remote_keyboard_editText);
        // Called here as well as on "moxi.activate", so the hint names the active device even when
        // it changed while another remote type was shown.
        updateRemoteKeyboardPlaceholder();
        _keyboardInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Send all text to the Moxi
                    KeyCommand command = new KeyCommand(Moxi.activeMoxi());
                    // Sends the whole current text in one command, then clears the field so the
                    // next send starts from empty.
                    command.sendRemoteControlKeys(_keyboardInput.getText().toString(), true);

                    _keyboardInput.setText("");

                    // Consume the event
                    handled = true;
                }
                // Only the Send action is consumed; returning false for other actions leaves them
                // to the default editor handling.
                return handled;
            }
        });

        final ImageButton clearBtn = (ImageButton) parent.findViewById(R.id.clear_input_btn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _keyboardInput.setText("");
            }
        });

        _keyboardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // original is compared against converted, so any lowercase letter always causes a
                // rewrite; setText calls this watcher again with the rewritten text, and that
                // chain ends once converting returns the text unchanged.
                String original = s.toString();
                String string = original.toUpperCase();
                String converted = KeyCommand.convertRemoteControlKeys(string);

                if (!original.equals(converted)) {
                    _keyboardInput.setText(converted);
                    // setText moves the cursor back to the start, so it is placed after the last
                    // character to let typing continue at the end.
                    _keyboardInput.setSelection(_keyboardInput.getText().length());
                }

                // The clear button shows only while the field holds at least one character, so it
                // hides again after a send or a clear.
                clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the parent layout schedules hiding the soft keyboard after 100 ms;
                // returning false lets the touch continue to other handlers.
                MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100L);

                return false;
            }
        });

        _keyboardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                // Posting defers the check until the focus change has finished; the keyboard is
                // hidden only when focus is lost.
                _keyboardInput.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasFocus) {
                            MoxiSharedPreferences.hideKeyboardWithDelay(getActivity(), 100L);
                        }
                    }
                });
            }
        });
    }

    private void setupGestureView(ViewGroup parent) {
        _trackpadLayout = parent.findViewById(R.id.trackpad_layout);
        configureGestureOrientation(parent.getResources().getConfiguration().orientation);
        // TrackpadController becomes the touch listener of the trackpad layout, so it receives
        // that view's touch events.
        _remoteGestureController = new TrackpadController(_trackpadLayout);
        _trackpadLayout.setOnTouchListener(_remoteGestureController);

        GridView gridView = (GridView) parent.findViewById(R.id.gesture_grid);
        // The gesture grid is optional in the layout; when the view is absent no adapter is set.
        if (gridView != null) {
            GestureGridAdapter adapter = new GestureGridAdapter(gridView.getContext());
            gridView.setAdapter(adapter);
        }
    }

    private void configureGestureOrientation(int orientation) {

    }

    /**
     * Wires the speak button to promptSpeechInput and keeps the text view that onActivityResult
     * fills with the recognized phrase.
     */
    private void setupVoiceView(ViewGroup parent) {
        ImageButton speechBtn = (ImageButton) parent.findViewById(R.id.btnSpeak);
        speechBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeechInput();
            }
        });

        _voiceInputText = (TextView) parent.findViewById(R.id.txtSpeechInput);

        // Setup our voice handlers
        _voiceController = new VoiceRulesController();
    }

    /**
     * Showing google speech input dialog
     * */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Locale.toString gives forms like "en_US"; swapping the underscore yields "en-US", the
        // hyphenated language tag passed as EXTRA_LANGUAGE.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString().replace('_', '-'));
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getText(R.string.remote_voice_prompt_label));
        try {
            // The result comes back in onActivityResult under REQ_CODE_SPEECH_INPUT.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            // Devices with no activity for ACTION_RECOGNIZE_SPEECH get a short toast instead of a
            // crash.
            Toast.makeText(getActivity().getApplicationContext(),
                    getText(R.string.remote_voice_unsupported_label),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the current remote type for the new orientation, first shifting the saved pager
     * page on phones.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        _currentOrientation = newConfig.orientation;

        // Adjust the saved pager page for the new orientation
        if (MoxiDefaults.defaults().isPhone()) {
            // Example: page 2 in portrait becomes page 1 on turning to landscape, and rotating
            // back moves it to 2 again; page 0 stays 0 in both directions.
            if (_currentOrientation == Configuration.ORIENTATION_LANDSCAPE && _currentViewPagerPos > 0) {
                _currentViewPagerPos--;
            } else if (_currentViewPagerPos != 0) {
                _currentViewPagerPos++;
            }
        }

        configureGestureOrientation(newConfig.orientation);
        // Re-running switchRemoteType re-inflates the content and, on phones, rebuilds the pager
        // at the adjusted page.
        switchRemoteType((ViewGroup) getView(), _currentType);
    }

    /**
     * Builds the phone pager with an adapter for the current orientation, adds one dot TextView
     * per page with the selected page in white and the rest in gray, and wires the menu button.
     */
    private void setupPhoneView(View curView) {
        _pager = (ViewPager) curView.findViewById(R.id.remote_pager);

        final boolean portrait;
        if (_currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
        } else {
            portrait = false;
        }
        // When reached through switchRemoteType after an earlier pager existed, _pagerAdapter was
        // cleared, so a new adapter is built; the else branch updates an adapter that is still
        // held.
        if (_pagerAdapter == null) {
            _pagerAdapter = new RemotePagerAdapter(getFragmentManager(), portrait);
        } else {
            _pagerAdapter.setOrientation(portrait);
            _pagerAdapter.notifyDataSetChanged();
        }

        _pager.setAdapter(_pagerAdapter);
        // Restores the page remembered from the last selection or rotation adjustment.
        _pager.setCurrentItem(_currentViewPagerPos);

        final int dotsCount = _pagerAdapter.getCount();

        final LinearLayout pagerIndicatorContainer = (LinearLayout) curView.findViewById(R.id.remote_page_indicator);
        final TextView[] pagerIndicators = new TextView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            pagerIndicators[i] = new TextView(getActivity());
            pagerIndicators[i].setText(".");
            pagerIndicators[i].setTextSize(30.0f);
            pagerIndicators[i].setIncludeFontPadding(false);
            pagerIndicators[i].setTypeface(Typeface.SERIF, Typeface.BOLD);
            // Example: with three pages and current item 1, the dots are gray, white, gray.
            pagerIndicators[i].setTextColor(i == _pager.getCurrentItem() ? Color.WHITE : Color.GRAY);
            pagerIndicatorContainer.addView(pagerIndicators[i]);
        }

        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // change the color of our text
                for (int i = 0; i < dotsCount; i++) {
                    pagerIndicators[i].setTextColor(i == pos ? Color.WHITE : Color.GRAY);
                }
                // Saving the page here is what lets onConfigurationChanged and the next rebuild
                // return to it.
                _currentViewPagerPos = pos;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        _phoneMenuButton = (Button) curView.findViewById(R.id.remote_menu);
        setupMenuButton();
    }

    private void setupMenuButton() {
        // Clicks go to this fragment's onClick, which matches the remote_menu id and sends "menu".
        _phoneMenuButton.setOnClickListener(this);

        _phoneMenuButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Darken the button while it's pressed
                    ColorImageHelper.colorize(_phoneMenuButton.getBackground(), Color.BLACK);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Return the button to its original color
                    _phoneMenuButton.getBackground().clearColorFilter();
                }
                return false;
            }
        });
        setupMenuButtonTitle();
    }

    /**
     * Produces "<device name> - <menu label>" when a device is active and the plain label
     * otherwise; safe to call before the phone button exists because the text is applied only when
     * it is non-null.
     */
    private void setupMenuButtonTitle() {
        String menuTitle = getResources().getString(R.string.remote_menu_label);
        IMoxi activeMoxi = Moxi.activeMoxi();
        if (activeMoxi != null) {
            menuTitle = String.format("%s - %s", activeMoxi.getName(), menuTitle);
        }
        if (_phoneMenuButton != null) {
            _phoneMenuButton.setText(menuTitle);
        }
    }

    private void handleMoxiOffline() {
        // A URL saved under "remote_disabled_url" is opened with ACTION_VIEW; when none is stored
        // the link click does nothing.
        String disabledURL = MoxiSharedPreferences.getInstance()
                .getString("remote_disabled_url", null);
        if (disabledURL != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(disabledURL));
            startActivity(i);
        }
    }

    /**
     * Shows the offline overlay unless the active device reports isLocal(), filling its label from
     * the "remote_disabled_label" format string with the device name, or with the stored
     * "media_player_name" when no device is active.
     */
    private void updateMoxiLabel() {
        IMoxi moxi = Moxi.activeMoxi();
        if (moxi != null) {
            boolean local = moxi.isLocal();
            _moxiOfflineOverlayView.setVisibility(local ? View.GONE : View.VISIBLE);
            if (!local) {
                String label = String.format(MoxiSharedPreferences.getInstance()
                        .getString("remote_disabled_label", null), moxi.getName());
                _moxiOfflineLabel.setText(label);

                label = MoxiSharedPreferences.getInstance()
                        .getString("remote_disabled_url_label", null);
                if (label != null) {
                    _moxiOfflineLink.setText(label);
                }
                // The link is shown only when a "remote_disabled_url_label" string is stored.
                _moxiOfflineLink.setVisibility(label != null ? View.VISIBLE : View.GONE);
            }
        } else {
            // With no active device the overlay stays up and the link text and visibility are left
            // as they were.
            _moxiOfflineOverlayView.setVisibility(View.VISIBLE);
            String label = String.format(MoxiSharedPreferences.getInstance()
                            .getString("remote_disabled_label", null),
                    MoxiSharedPreferences.getInstance().getString("media_player_name", null));
            _moxiOfflineLabel.setText(label);
        }
    }

    private void updateRemoteKeyboardPlaceholder() {
        // If a moxi is available, set the placeholder text to reflect the active Moxi
        if (_keyboardInput != null) {
            String placeholderText = getString(R.string.keyboard_placeholder_text);
            IMoxi activeMoxi = Moxi.activeMoxi();
            // The placeholder string is used as a format with the device name; with no active
            // device the hint becomes empty.
            placeholderText = activeMoxi != null
                    ? String.format(placeholderText, activeMoxi.getName())
                    : "";
            _keyboardInput.setHint(placeholderText);
        }
    }

    private void heedMoxiIPUpdated() {
        updateMoxiLabel();
    }

    /**
     * A newly activated device changes the menu title, the overlay state and the keyboard hint, so
     * all three are refreshed.
     */
    private void heedMoxiActivate() {
        setupMenuButtonTitle();
        updateMoxiLabel();
        updateRemoteKeyboardPlaceholder();
    }

    private void initCustomNavigationView() {
        ActionBar actionBar = getActivity().getActionBar();

        // The display options are set to DISPLAY_SHOW_CUSTOM alone, which clears every other flag,
        // so only the custom navigation layout shows in the action bar.
        actionBar.show();
        // Enable the custom actionbar show
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Inflate our own custom navigation view to have in the place of the usual tabs
        actionBar.setCustomView(R.layout.action_layout_remote_nav);

        View customView = actionBar.getCustomView();
        TextView backButton = (TextView) customView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back control finishes the whole host activity rather than popping this
                // fragment.
                getActivity().finish();
            }
        });

        // Create the controller for the nav view and listen for click events
        _navigationController = new RemoteNavigationController();
        // The listener is set before attach so navigation clicks are routed to switchRemoteType.
        _navigationController.setOnRemoteNavigationClickListener(_navigationListener);
        _navigationController.attach(customView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // Cancelled recognitions and results without data are ignored.
                if (resultCode == Activity.RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // Ignore this block if we have no voice prompt text
                    if (_voiceInputText != null && _voiceController != null) {
                        // Only the first recognized alternative is shown and matched.
                        String input = result.get(0);
                        _voiceInputText.setText(input);
                        // The rule's value is read from the text it matched, number words as digits.
                        input = _voiceController.wordToNumeric(input);

                        // Send this text to the voice rules controller and see if we can find a match
                        VoiceRule rule = _voiceController.match(input);
                        // Text that matches no rule is still shown in the text view but sends
                        // nothing; GOTO rules send their value as a goto target and all others as
                        // a key.
                        if (rule != null) {
                            if (rule.getAction() == VoiceRule.Action.GOTO) {
                                Moxi.activeMoxi().sendRemoteControlGoto(rule.value(input));
                            } else {
                                Moxi.activeMoxi().sendRemoteControlKey(rule.value(input));
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
