/*
 * Adapter holding one AudioPlayer.CompletionCallback and passing it the MediaPlayer that finished,
 * so one callback can serve several players.
 */
package com.garvidex.garvidex.utility;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer completion events to an AudioPlayer callback.
 */
public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioPlayer.CompletionCallback listener;

    public MediaCompletionListener(AudioPlayer.CompletionCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        this.listener.handleCompletion(mp);
    }
}
