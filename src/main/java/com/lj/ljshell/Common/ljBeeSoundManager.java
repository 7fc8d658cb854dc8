/*
 * Loads one short sound into a SoundPool and plays it on request. Loading is asynchronous, and
 * playBeeSound does nothing until the completion callback has reported success.
 */
package com.lj.ljshell.Common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lj.ljshell.R;

public class ljBeeSoundManager {
    private static ljBeeSoundManager beeSoundManager;
    private SoundPool mSoundPool = null;
    /**
     * Stays -1 until a load completes with status 0, and also stays -1 if the load fails.
     */
    private int mBeeSoundId = -1;

    public static ljBeeSoundManager getInstance() {
        if( beeSoundManager == null ) {
            synchronized (ljBeeSoundManager.class) {
                if( beeSoundManager == null ) {
                    beeSoundManager = new ljBeeSoundManager();
                }
            }
        }
        return beeSoundManager;
    }

    private ljBeeSoundManager() {
        // Up to 5 plays of the sound may overlap, routed to the music stream.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    public void init(Context context) {
        // The listener is set before load() is called, since SoundPool drops a completion that
        // comes while no listener is set.
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if( status == 0 ) {
                    mBeeSoundId = sampleId;
                }
            }
        });
        mSoundPool.load(context, R.raw.di, 1);
    }

    public void playBeeSound() {
        if( mBeeSoundId == -1 ) return;
        // Full volume on both channels, priority 1, no looping, normal playback rate.
        mSoundPool.play(mBeeSoundId,1, 1, 1, 0, 1);
    }
}
