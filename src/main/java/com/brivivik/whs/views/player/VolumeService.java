/*
 * Reads and sets the music stream volume through AudioManager and reports changes to a listener.
 * After register, a content observer on system settings fires on any settings change. Each time,
 * it reads the music volume and passes it along with the max read once in the constructor. The
 * listener must be set before register, as onChange calls it without a check.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class VolumeService {

    private AudioManager _audioManager = null;
    private Context _context;
    private int _maxVolumeValue;
    private OnVolumeChangeListener _onVolumeChangeListener;

    /**
     * The Handler is bound to the looper of the thread that builds this object, so onChange runs
     * on that thread.
     */
    private ContentObserver mVolumeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (_audioManager != null) {
                int level = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                _onVolumeChangeListener.onVolumeChanged(level, _maxVolumeValue);
            }
        }
    };


    public VolumeService(Context context){

        _context = context;
        _audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        _maxVolumeValue = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void register(){
        if (_context != null) {
            _context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);
        }
    }


    @Override
    public void finalize(){
        if (_context != null) {
            _context.getContentResolver().unregisterContentObserver(mVolumeObserver);
        }
    }


    public void setOnVolumeChangedListener(OnVolumeChangeListener onVolumeChangeListener){
        _onVolumeChangeListener=onVolumeChangeListener;

    }

    public int getMaxVolume(){
        return _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolume(){
        return _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    public void setVolumeLevel(int volume){
        // Flags 0 changes the volume without showing the system volume UI.
        _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
