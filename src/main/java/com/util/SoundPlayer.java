package com.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays feedback sounds, one at a time.
 */
public class SoundPlayer implements MediaPlayer.OnCompletionListener {

    public final Context context;
    private MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * Stops the sound playing and plays the one at the uri; a null or empty uri plays nothing.
     */
    public void play(Uri uri) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (uri == null || uri.toString().length() == 0) {
            return;
        }
        MediaPlayer mp = MediaPlayer.create(context, uri);
        if (mp != null) {
            mp.setOnCompletionListener(this);
            player = mp;
            mp.start();
        }
    }

    /**
     * Lets go of the player: a sound still playing ends on its own and is then freed.
     */
    public void release() {
        if (player != null) {
            if (!player.isPlaying()) {
                player.release();
            }
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        if (player == mp) {
            player = null;
        }
    }
}
