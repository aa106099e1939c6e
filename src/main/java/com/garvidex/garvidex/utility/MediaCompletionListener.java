package com.garvidex.garvidex.utility;

import android.media.MediaPlayer;

/**
 * Forwards MediaPlayer completion events to a MediaPlayerHelper callback.
 */
public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayerHelper.CompletionCallback listener;

    public MediaCompletionListener(MediaPlayerHelper.CompletionCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        this.listener.handleCompletion(mp);
    }
}
