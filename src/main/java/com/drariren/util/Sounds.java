/*
 * Plays three short feedback sounds from raw resources, each through its own MediaPlayer created
 * in the constructor and rebuilt only when that sound is retriggered while still playing.
 */
package com.drariren.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.drariren.R;

public class Sounds {

    private MediaPlayer beepSound;
    private MediaPlayer errorSound;
    private MediaPlayer okSound;

    /**
     * Kept so a released player can be rebuilt later.
     */
    private Context mContext;

    public Sounds(Context context) {

        this.mContext = context;

        beepSound = MediaPlayer.create(context, R.raw.beep);
        errorSound = MediaPlayer.create(context, R.raw.error);
        okSound = MediaPlayer.create(context, R.raw.ok);

    }

    /**
     * A retrigger while still playing stops, releases and recreates the player, so the beep
     * restarts from the beginning instead of being ignored; a finished player just starts again.
     * MediaPlayer.create returns null on failure, and the resulting NullPointerException is caught
     * and only logged, like any other error.
     */
    public void beepSound() {

        try {
            if(beepSound.isPlaying()){
                beepSound.stop();
                beepSound.release();
                beepSound = MediaPlayer.create(mContext, R.raw.beep);
            }
            beepSound.start();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void okSound() {

        try {
            if(okSound.isPlaying()){
                okSound.stop();
                okSound.release();
                okSound = MediaPlayer.create(mContext, R.raw.ok);
            }
            okSound.start();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void errorSound() {

        try {
            if(errorSound.isPlaying()){
                errorSound.stop();
                errorSound.release();
                errorSound = MediaPlayer.create(mContext, R.raw.error);
            }
            errorSound.start();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

}
