/*
 * Builds a dialog overlay that lets the viewer pick an audio language and a closed-caption or
 * subtitle track while playing, on top of the filter overlay it extends. newInstance packs the
 * starting lists and selection into fragment arguments, and onCreate unpacks them. onCreateView
 * adds the player rows to the inherited layout. registerStreamingService then attaches the overlay
 * to a streaming service, which refills both lists and later pushes status events through
 * onControlStatus. Selections and emergency-alert events go to one listener held in a static
 * field, so the most recent newInstance call decides which listener every instance reports to.
 */
package com.brivivik.whs.views.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.app.MoxiSharedPreferences;
import com.brivivik.whs.model.player.Language;
import com.brivivik.whs.player.IStreamingService;
import com.brivivik.whs.util.usage.ITrackableView;
import com.brivivik.whs.views.overlays.FilterOptionsOverlay;
import com.brivivik.whs.views.overlays.adapters.LanguageOptionsArrayAdapter;
import com.brivivik.whs.views.overlays.adapters.OptionsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlayerOptionsOverlay extends FilterOptionsOverlay implements ITrackableView,
		IStreamingService.StatusEventListener {

	/**
	 * Callbacks to the player screen: chosen language or caption track, emergency-alert events,
	 * the overlay becoming ready, and the dialog closing.
	 */
	public interface PlayerOptionsSelectionListener {
		void onEASeventHappened(int status, Bundle data);

		void onLanguageSelected(Language language);

		void onCloseCaptionOrSubtitleSelected(int selectedIndex,
				String selectedCaptionOrSubtitle);

		void onPlayerOptionsFragmentAttached(PlayerOptionsOverlay playerOptionsFragment);

		void onCloseDialog();
	}

	public static final String KEY_SELECTED_CC_SUBTITLE_INDEX = "key_selected_cc_subtitle_index";
	public static final String KEY_SELECTED_LANGUAGE_INDEX = "key_selected_language_index";
	public static final String KEY_AVAILABLE_CC_SUBTITLES = "key_available_cc_subtitles";
	public static final String KEY_AVAILABLE_LANGUAGES = "key_available_languages";
	public static final String KEY_HEIGHT_ABOVE_COMPONENT = "key_height_above_component";
	public static final String KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING = "key_is_miniguide_supported_for_showing";

	private int _heightAboveComponent;
	private TextView _languageSelection;
	private LanguageOptionsArrayAdapter _languageAdapter;
	private ArrayList<Language> _availableLanguages = new ArrayList<Language>();
	private int _selectedLanguageIndex;
	private View _languageView;
	private TextView _ccSelection;
	private OptionsArrayAdapter _ccAdapter;
	private View _ccView;
	private ArrayList<String> _availableClosedCaptionsOrSubtitles = new ArrayList<String>();
	private int _selectedClosedCaptionOrSubtitleIndex;
	/**
	 * Static and shared by every instance; newInstance replaces it, and any earlier overlay still
	 * showing then reports to the new listener.
	 */
	private static PlayerOptionsSelectionListener _mpListener;

	private static final String TAG = PlayerOptionsOverlay.class.getSimpleName();
	private boolean _isMiniGuideSupported;
	/**
	 * Static close request. closeOverlay sets it, onResume checks it, and newInstance clears it,
	 * so a request made before a new overlay is built does not close that new overlay.
	 */
	private static boolean _needClose;

	/**
	 * Only raises the flag; the overlay is dismissed the next time onResume runs, not at once.
	 */
	public static void closeOverlay() {
		_needClose = true;
	}

	/**
	 * Under KEY_SELECTED_LANGUAGE_INDEX it stores the ISO3 language code, not a position; onCreate
	 * turns that code into an index. The three filter flags go under the inherited bundle keys for
	 * the superclass to read.
	 */
	public static PlayerOptionsOverlay newInstance(int heightAboveComponent,
			ArrayList<Language> availableLanguages, String selectedLanguageIso3,
			ArrayList<String> availableClosedCaptionsOrSubtitles,
			int selectedClosedCaptionOrSubtitleIndex,
			PlayerOptionsSelectionListener listener, boolean filterOnHD,
			boolean filterOnStreaming, boolean filterFav,
			boolean isMiniGuideSupportedForShowing) {

		PlayerOptionsOverlay frag = new PlayerOptionsOverlay();

		Bundle arguments = new Bundle();
		arguments.putInt(KEY_HEIGHT_ABOVE_COMPONENT, heightAboveComponent);
		arguments.putParcelableArrayList(KEY_AVAILABLE_LANGUAGES,
				availableLanguages);
		arguments.putStringArrayList(KEY_AVAILABLE_CC_SUBTITLES,
				availableClosedCaptionsOrSubtitles);
		arguments.putString(KEY_SELECTED_LANGUAGE_INDEX, selectedLanguageIso3);
		arguments.putInt(KEY_SELECTED_CC_SUBTITLE_INDEX,
				selectedClosedCaptionOrSubtitleIndex);
		arguments.putBoolean(BUNDLE_KEY_FAV, filterFav);
		arguments.putBoolean(BUNDLE_KEY_HD, filterOnHD);
		arguments.putBoolean(BUNDLE_KEY_STREAMING, filterOnStreaming);
		arguments.putBoolean(KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING,
				isMiniGuideSupportedForShowing);
		frag.setArguments(arguments);
		_mpListener = listener;
		_needClose = false;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every value is read only if its key is present, so a missing key keeps the field's
		// initial value: empty lists, index 0 and false.
		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey(KEY_HEIGHT_ABOVE_COMPONENT)) {
				_heightAboveComponent = arguments
						.getInt(KEY_HEIGHT_ABOVE_COMPONENT);
			}

			if (arguments.containsKey(KEY_AVAILABLE_LANGUAGES)) {
				_availableLanguages = arguments
						.getParcelableArrayList(KEY_AVAILABLE_LANGUAGES);
			}

			if (arguments.containsKey(KEY_SELECTED_LANGUAGE_INDEX)) {
				String selectedLanguageIso3 = arguments
						.getString(KEY_SELECTED_LANGUAGE_INDEX);
				// This needs _availableLanguages already read, so the language list block has to
				// stay above this one.
				_selectedLanguageIndex = findItemIndexInLanguageCollection(
						_availableLanguages, selectedLanguageIso3);
			}

			if (arguments.containsKey(KEY_SELECTED_CC_SUBTITLE_INDEX)) {
				_selectedClosedCaptionOrSubtitleIndex = arguments
						.getInt(KEY_SELECTED_CC_SUBTITLE_INDEX);
			}

			if (arguments.containsKey(KEY_AVAILABLE_CC_SUBTITLES)) {
				_availableClosedCaptionsOrSubtitles = arguments
						.getStringArrayList(KEY_AVAILABLE_CC_SUBTITLES);
			}

			if (arguments
					.containsKey(KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING)) {
				_isMiniGuideSupported = arguments
						.getBoolean(KEY_IS_MINIGUIDE_SUPPORTED_FOR_SHOWING);
			}
		}
	}

	IStreamingService _streamingService = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		// The superclass view is the root. The player rows are added into its containerFilters
		// layout, and the filter-only parts are hidden.
		View curView = super.onCreateView(inflater, container,
				savedInstanceState);

		View viewPlayerOption = inflater.inflate(R.layout.fragment_player_option,
				container, false);

		LinearLayout rootView = (LinearLayout) curView.findViewById(R.id.containerFilters);
		rootView.addView(viewPlayerOption);
		curView.findViewById(R.id.header_filter).setVisibility(View.GONE);
		_recordedTvOptions.setVisibility(View.GONE);

		if (_guideView != null) {
			_guideView.setVisibility(View.GONE);
		}
		// The streaming-only row shows only when both preferences are true; otherwise
		// _isStreamingOnly is also forced to false, so that filter cannot stay on while its
		// control is hidden.
		boolean streamOnly = MoxiSharedPreferences.getInstance().getBoolean(
						"mobile_stream_android", false)
				&& MoxiSharedPreferences.getInstance().getBoolean(
						"mobile_stream_live", false);

		View _containerStreamingOnly = curView
				.findViewById(R.id.streaming_only);

		if (streamOnly)
			_containerStreamingOnly.setVisibility(View.VISIBLE);
		else {
			_containerStreamingOnly.setVisibility(View.GONE);
			_isStreamingOnly = false;
		}

		// The show filter is visible only when the caller said the mini guide is supported.
		curView.findViewById(R.id.show_filter).setVisibility(
				!_isMiniGuideSupported ? View.GONE : View.VISIBLE);

		// Set text view title colors
		TextView ccTitleLabel = (TextView) curView.findViewById(R.id.cc_title);
		ccTitleLabel.setTextColor(BaseApplication.getBrandColor());

		TextView languageTitleLabel = (TextView) curView
				.findViewById(R.id.language_title);
		languageTitleLabel.setTextColor(BaseApplication.getBrandColor());

		// These two calls set up _languageView, _ccView, the adapters and the labels that
		// registerStreamingService and onClick use later.
		initLanguages(curView);
		initClosedCaptioning(curView);

		return curView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		// The dialog is pinned to the top right corner and moved down by _heightAboveComponent
		// pixels. For example, with 120, a window already at y 0 sits 120 pixels below the top.
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;

		// remove the background dimming
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		wlp.y += _heightAboveComponent;
		window.setAttributes(wlp);

		// Must request this before setContentView
		window.requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	/**
	 * The row stores its adapter and title in view tags. It opens on click only when at least one
	 * language exists and shows the first entry until a service sets the preferred one.
	 */
	private void initLanguages(View view) {

		_languageSelection = (TextView) view
				.findViewById(R.id.current_language);
		_languageSelection.setTextColor(BaseApplication.getBrandColor());

		_languageAdapter = new LanguageOptionsArrayAdapter(getActivity(),
				android.R.layout.simple_spinner_item, _availableLanguages);
		// On click listener
		_languageView = view.findViewById(R.id.ll_languages);

		_languageView.setTag(R.id.options_adapter_tag, _languageAdapter);
		_languageView.setTag(
				R.id.options_title_tag,
				getActivity().getResources().getString(
						R.string.player_options_title_language));

		// A null or empty list leaves the row disabled with no click listener.
		if (_availableLanguages != null && _availableLanguages.size() > 0) {
			_languageSelection.setText(_availableLanguages.get(0)
					.getDisplayName());
			_languageView.setOnClickListener(this);
		} else {
			_languageView.setEnabled(false);
		}
	}

	/**
	 * Same tag setup as the language row, but it needs at least two entries to become clickable;
	 * with zero or one entry the row is disabled.
	 */
	private void initClosedCaptioning(View view) {

		_ccSelection = (TextView) view
				.findViewById(R.id.current_closed_captioning);
		_ccSelection.setTextColor(BaseApplication.getBrandColor());

		_ccAdapter = new OptionsArrayAdapter(getActivity(),
				android.R.layout.simple_spinner_item,
				_availableClosedCaptionsOrSubtitles);

		// On click listener
		_ccView = view.findViewById(R.id.ll_closed_captioning);
		_ccView.setTag(R.id.options_adapter_tag, _ccAdapter);
		_ccView.setTag(
				R.id.options_title_tag,
				getActivity().getResources().getString(
						R.string.player_options_title_cc_sub));

		if (_availableClosedCaptionsOrSubtitles != null
				&& _availableClosedCaptionsOrSubtitles.size() > 1) {
			_ccSelection.setText(_availableClosedCaptionsOrSubtitles.get(0));
			_ccView.setOnClickListener(this);
			_ccView.setEnabled(true);
		} else {
			_ccView.setEnabled(false);
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == _languageView.getId()) {
			v.setTag(R.id.options_list_selected_pos_tag,
					_selectedLanguageIndex);
		} else if (v.getId() == _ccView.getId()) {
			v.setTag(R.id.options_list_selected_pos_tag,
					_selectedClosedCaptionOrSubtitleIndex);
		}
		super.onClick(v);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		// Tells the two lists apart by adapter identity. The listener gets the item at the tapped
		// position, and then the label is updated from the service's preferred value.
		if (parent.getAdapter() == _languageAdapter) {
			if (_mpListener != null) {
				_mpListener.onLanguageSelected(_availableLanguages
						.get(position));
			}
			updateLanguageLabel(position);
		} else if (parent.getAdapter() == _ccAdapter) {
			if (_mpListener != null) {
				_mpListener.onCloseCaptionOrSubtitleSelected(position,
						_availableClosedCaptionsOrSubtitles.get(position));
			}
			updateCCLabel(position);
		}

		// The superclass handler runs after the listener and label update, whichever list was
		// tapped.
		super.onItemClick(parent, view, position, id);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach");
		super.onAttach(activity);
		// On a non-phone device the filter listener is the target fragment, if one is set,
		// otherwise it is left unchanged; on a phone it is the host activity. A failed cast is
		// rethrown with a message naming the activity.
		try {
			if (!MoxiDefaults.defaults().isPhone()) {
				Fragment target = getTargetFragment();
				if (target != null) {
					_filterOptionsListener = (FilterOptionsListener) target;
				}
			} else
				_filterOptionsListener = (FilterOptionsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FilterOptionsListener");
		}
	}

	@Override
	public void onDestroy() {
		// onCloseDialog is sent and both lists emptied only when the listener and both lists are
		// all non-null.
		if (_mpListener != null && _availableClosedCaptionsOrSubtitles != null
				&& _availableLanguages != null) {
			_mpListener.onCloseDialog();
			_availableClosedCaptionsOrSubtitles.clear();
			_availableLanguages.clear();
		}
		// Detached so the service no longer holds this overlay or sends it events.
		if (_streamingService != null) {
			_streamingService.detach(this);
		}
		super.onDestroy();
	}

	@Override
	public int getLayout() {
		return R.layout.options_filter;
	}

	@Override
	public String getTrackerIdentity() {
		return "player.header.options";
	}

	@Override
	public void dismissOptions() {
		if (_mpListener != null) {
			_mpListener.onCloseDialog();
		}
		super.dismissOptions();
	}

	@Override
	public String getOverlayTitle() {
		return getString(R.string.player_options_title);
	}

	/**
	 * This must run after onCreateView, because both populate methods write to the views made
	 * there. It attaches first so status events can arrive, then fills captions before languages
	 * from the service's current lists. A null service is ignored.
	 */
	public void registerStreamingService(IStreamingService streamingService) {
		if (streamingService != null) {
			_streamingService = streamingService;
			_streamingService.attach(this);
			populateClosedCaptionsAndSubtitles(_streamingService
					.getAvailableClosedCaptions());
			populateLanguages(_streamingService.getAvailableLanguages());
		}

	}

	private void populateClosedCaptionsAndSubtitles(
			List<String> ccAndSubtitleList) {
		// The list object given to the adapter in initClosedCaptioning is refilled in place, not
		// replaced, and the adapter is notified at the end.
		_availableClosedCaptionsOrSubtitles.clear();
		_availableClosedCaptionsOrSubtitles.addAll(ccAndSubtitleList);

		String preferedCC = _streamingService.getPreferredClosedCaption();
		// A preferred track that is absent from the list resolves to index 0, so the label falls
		// back to the first entry.
		_selectedClosedCaptionOrSubtitleIndex = findItemIndexInCollection(
				ccAndSubtitleList, preferedCC);

		if (_availableClosedCaptionsOrSubtitles != null
				&& _availableClosedCaptionsOrSubtitles.size() > 1) {
			_ccSelection
					.setText(_availableClosedCaptionsOrSubtitles
							.get(_selectedClosedCaptionOrSubtitleIndex));
			_ccView.setOnClickListener(this);
			_ccView.setEnabled(true);
		} else {
			_ccView.setEnabled(false);
		}

		// Notify the closed captioning adapter that its data has been updated
		_ccAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the exact index of ccName, or 0 when it is absent. For ["Off","CC1","CC2"], "CC2"
	 * gives 2, and "CC3" or null gives 0.
	 */
	private int findItemIndexInCollection(List<String> collection,
			String ccName) {
		int index = collection.indexOf(ccName);
		if (index <= -1) {
			index = 0;
		}

		return index;
	}

	/**
	 * A case-insensitive match on each entry's ISO3 code. The last matching entry wins, and 0 is
	 * returned when none match or the list is empty. For [eng, spa, fra] with "SPA", the result is
	 * 1.
	 */
	private int findItemIndexInLanguageCollection(List<Language> collection,
			String iso3language) {
		int index = 0;
		for (int i = 0; i < collection.size(); i++) {
			String iso3 = collection.get(i).getIso3Language();
			if (iso3.equalsIgnoreCase(iso3language)) {
				index = i;
			}
		}

		return index;
	}

	private void populateLanguages(List<Language> languageList) {
		_availableLanguages.clear();
		_availableLanguages.addAll(languageList);

		String preferedLanguage = _streamingService.getPreferredLanguage();
		_selectedLanguageIndex = findItemIndexInLanguageCollection(
				languageList, preferedLanguage);

		// Unlike the caption row, an empty list does not disable the language row here; it keeps
		// whatever state it had.
		if (_availableLanguages != null && _availableLanguages.size() > 0) {
			_languageSelection.setText(_availableLanguages.get(
					_selectedLanguageIndex).getDisplayName());
			_languageView.setOnClickListener(this);
			_languageView.setEnabled(true);
		}

		// Notify the language adapter that the data has changed
		_languageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Gives this instance to the listener once the host activity exists.
		if (_mpListener != null) {
			_mpListener.onPlayerOptionsFragmentAttached(this);
		}
	}

	@Override
	public void onControlStatus(IStreamingService.EControlStatus controlStatus, Bundle data) {

		// Events that arrive while the overlay is not attached to an activity are dropped.
		if (getActivity() != null) {
			if (IStreamingService.EControlStatus.CONTROL_STATUS_LANGUAGE_LOADED == controlStatus) {

				// Language and caption lists arrive in the event bundle; a null list leaves the
				// current entries as they are.
				List<Language> languageList = data
						.getParcelableArrayList("key_ss_languages");
				if (languageList != null) {
					populateLanguages(languageList);
				}

			} else if (IStreamingService.EControlStatus.CONTROL_STATUS_CLOSED_CAPTIONS_LOADED == controlStatus) {
				List<String> ccList = data
						.getStringArrayList("key_ss_cc_and_subtitle");
				if (ccList != null) {
					populateClosedCaptionsAndSubtitles(ccList);
				}
			} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE == controlStatus) {
				sendNotificationEAStoListener(controlStatus, data);
			} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_MESSAGE_STOP == controlStatus) {
				sendNotificationEAStoListener(controlStatus, data);
			} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE == controlStatus) {
				sendNotificationEAStoListener(controlStatus, data);
			} else if (IStreamingService.EControlStatus.EAS_ALERT_TYPE_FORCED_TUNE_STOP == controlStatus) {
				sendNotificationEAStoListener(controlStatus, data);

			}
		}
	}

	/**
	 * Sends the numeric status to the listener, then calls the superclass dismissOptions directly,
	 * skipping this class's override, so the listener gets no onCloseDialog for an alert.
	 */
	private void sendNotificationEAStoListener(IStreamingService.EControlStatus status, Bundle data) {

		if (_mpListener != null) {
			_mpListener.onEASeventHappened(status.getStatus(), data);
		}

		super.dismissOptions();
	}

	@Override
	public void onStreamingStatus(IStreamingService.EStreamStatus streamStatus, Bundle data) {

	}

	@Override
	public void onServiceStatus(IStreamingService.EStreamingServiceStatus streamingServiceStatus,
			Bundle data) {

	}

	@Override
	public void onDebugEvent(IStreamingService.EStreamingDebugInfoType infoType, String data) {

	}

	@Override
	public void onDebugEvent(IStreamingService.EStreamingDebugInfoType infoType,
			ArrayList<String> data) {

	}

	/**
	 * The label follows the service's preferred caption after the selection, not the tapped
	 * position. It is rewritten only when that resolves to a different index from the stored one,
	 * and _streamingService must already be registered.
	 */
	private void updateCCLabel(int position) {

		String preferedCC = _streamingService.getPreferredClosedCaption();
		int newIndexCCSelected = findItemIndexInCollection(
				_availableClosedCaptionsOrSubtitles, preferedCC);

		if (_selectedClosedCaptionOrSubtitleIndex != newIndexCCSelected) {
			_selectedClosedCaptionOrSubtitleIndex = newIndexCCSelected;
			_ccSelection
					.setText(_availableClosedCaptionsOrSubtitles
							.get(_selectedClosedCaptionOrSubtitleIndex));
		}
	}

	/**
	 * Follows the same rule as updateCCLabel but uses the preferred language and its ISO3 lookup.
	 * For example, if the stored index is 0 and the service now prefers "fra" in [eng, spa, fra],
	 * the index becomes 2 and the label changes.
	 */
	private void updateLanguageLabel(int position) {
		String preferedLanguage = _streamingService.getPreferredLanguage();
		int newIndexLanguageSelected = findItemIndexInLanguageCollection(
				_availableLanguages, preferedLanguage);

		if (_selectedLanguageIndex != newIndexLanguageSelected) {
			_selectedLanguageIndex = newIndexLanguageSelected;
			_languageSelection.setText(_availableLanguages.get(
					_selectedLanguageIndex).getDisplayName());
		}

	}

	@Override
	public void onResume() {
		// A close request made while the overlay was in the background is carried out when it
		// returns to the foreground.
		if (_needClose) {
			dismissAll();
		}
		super.onResume();
	}
}
