/*
 * Loads short sounds into a SoundPool under caller-chosen integer keys and plays them at a volume
 * scaled to the current music-stream level. initSounds must run before addSound or any play call,
 * because it creates the pool, map and audio manager they use.
 */
package br.com.ixletia.csapex.rfid;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
    private Context mContext;
    private HashMap<Integer, Integer> mSoundPoolMap;

    public void initSounds(Context aContext) {
        mContext = aContext;
        mSoundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);
        mSoundPoolMap = new HashMap<>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addSound(int Index,int SoundID) {
        // Index also serves as the load priority; the returned sound ID replaces any earlier entry
        // under that key.
        mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, Index));
    }

    public void playSound(int index, float volume) {
        float streamVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales the music stream level to 0..1, e.g. level 10 of 15 with volume 0.5 gives 1/3.
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume;
        // An index never added yields null, which cannot unbox to int.
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume,
                streamVolume, 1, 0, 1.0f);
    }

    public void playSound(int index) {
        playSound(index, 1);
    }

    public void playLoopedSound(int index) {
        float streamVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Loop count -1 repeats until stopped; volume is the plain stream fraction.
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume,
                streamVolume, 1, -1, 1.0f);
    }
}
