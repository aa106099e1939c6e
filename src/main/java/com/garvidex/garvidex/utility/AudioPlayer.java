package com.garvidex.garvidex.utility;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * The one media player of the app: plays a ringtone or a sound, once or in a loop, at a volume
 * from 0 to 1. A new play stops the sound that was playing.
 */
public final class AudioPlayer {

    public interface PlayerErrorHandler {
        boolean handlePlayerError(MediaPlayer player, int what, int extra);
    }

    public interface CompletionCallback {
        void handleCompletion(MediaPlayer player);
    }

    /**
     * Set by the ringtone preview while its sound is playing.
     */
    public static boolean playing;

    private static AudioPlayer instance;

    private final Context context;
    private MediaPlayer mediaPlayer;

    private AudioPlayer(final Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create exactly one instance.
     */
    public static synchronized AudioPlayer getInstance(final Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    /**
     * audioUsage plays on the ringtone stream, otherwise on the alarm stream; bypassProfile asks
     * the system to let the sound be heard whatever the ringer mode.
     */
    public synchronized void play(final Uri uri, final boolean loop, final float volume,
                                  final boolean audioUsage, final boolean bypassProfile) {
        // Releases any previous player first, so at most one sound plays.
        stop();
        final AudioAttributes.Builder attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(audioUsage ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_ALARM);
        if (bypassProfile) {
            attributes.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(attributes.build());
            player.setDataSource(context, uri);
            player.setLooping(loop);
            // The same gain goes to both channels: 0 is silent and 1 is full volume.
            player.setVolume(volume, volume);
            player.setOnErrorListener(new MediaErrorListener(this::onError));
            player.setOnCompletionListener(new MediaCompletionListener(this::onCompletion));
            // Synchronous prepare: the caller blocks, with this object's lock held, until the
            // source is ready.
            player.prepare();
            player.start();
            // Assigned only after start succeeds. After a failure mediaPlayer stays null, because
            // stop already cleared it.
            mediaPlayer = player;
        } catch (Exception e) {
            // Any failing step releases the new player, so a failed play leaks nothing.
            player.release();
            AppLogger.logError(context, "AudioPlayer", "play()", e, true);
        }
    }

    public synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public synchronized void setVolume(final float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public synchronized void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not then call onCompletion
     * for the same player.
     */
    private synchronized boolean onError(final MediaPlayer player, final int what, final int extra) {
        AppLogger.logInfo(context, "AudioPlayer", "Player error " + what + "/" + extra);
        // Clears the field only when the callback belongs to the current player, so a callback
        // from another player cannot drop the one playing.
        if (player == mediaPlayer) {
            mediaPlayer = null;
        }
        player.release();
        return true;
    }

    /**
     * A looping player never completes, so this runs only for single plays.
     */
    private synchronized void onCompletion(final MediaPlayer player) {
        if (player == mediaPlayer) {
            mediaPlayer = null;
        }
        player.release();
    }
}
