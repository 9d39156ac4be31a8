/*
 * Wraps the system AudioManager to request and release audio focus on the music stream for one
 * listener given at construction. requestFocus asks for permanent focus and only logs when it is
 * granted. abandonFocus passes the same listener back so the system drops that request. Both do
 * nothing if getSystemService returned null.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioService {

	/** Constants **/
	private static final String TAG = AudioService.class.getSimpleName();

	/** Instance Attributes **/
	private AudioManager _audioManager = null;
	AudioManager.OnAudioFocusChangeListener _audioListener = null;

	public AudioService(Context context,
			AudioManager.OnAudioFocusChangeListener audioListener) {
		_audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		_audioListener = audioListener;
	}

	public void requestFocus() {
		if (_audioManager != null) {
			// Request audio focus for playback
			int result = _audioManager.requestAudioFocus(_audioListener,
			// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN);

			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.d(TAG, "Audio focus granted");
			}
		}
	}

	public void abandonFocus() {
		if (_audioManager != null) {
			_audioManager.abandonAudioFocus(_audioListener);
		}
	}
}
