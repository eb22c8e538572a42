/*
 * Plays a loaded sound resource through a SoundPool at the current music-stream volume, silenced
 * when the ringer is in silent or vibrate mode. loadSoundFile releases any earlier pool and builds
 * a new one, so ids from earlier loads stop working, and playSound needs a prior load.
 */
package com.galberia.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
	private Context mContext = null;
	private SoundPool soundPool;
	float volume;
	private AudioManager audioManager = null;
	public SoundPlayer(Context context){
		mContext = context;
	}
	
	public int loadSoundFile(int resID){
		if(soundPool != null){
			soundPool.release();
		}
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		return soundPool.load(mContext, resID, 1);
	}
	
	public void playSound(final int soundId){
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);		
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		int ringMode = audioManager.getRingerMode();
		if(ringMode == AudioManager.RINGER_MODE_SILENT || ringMode == AudioManager.RINGER_MODE_VIBRATE){
			volume = 0;
		}
		// play returns 0 when the sample is not ready, so a nonzero result means playback started.
		if(soundPool.play(soundId, volume, volume, 1, 0, 1f) != 0){
			return;
		}
		// If the sound is not loaded yet, playback happens in the load-complete callback. The volume
		// used is the value at the time the callback fires.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(soundId, volume, volume, 1, 0, 1f);
            }
        });		
		
	}
	
}
