/*
 * Passes MediaPlayer errors to the PlayerErrorHandler and returns its result, which tells
 * MediaPlayer whether the error was handled.
 */
package com.garvidex.garvidex.utility;

import android.media.MediaPlayer;

/**
 * Media Player error listener
 */
public final class MediaErrorListener implements MediaPlayer.OnErrorListener
{
  public final AudioPlayer.PlayerErrorHandler handler;

  public MediaErrorListener(final AudioPlayer.PlayerErrorHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final boolean onError(final MediaPlayer player, final int what, final int extra) {
    return handler.handlePlayerError(player, what, extra);
  }
}
