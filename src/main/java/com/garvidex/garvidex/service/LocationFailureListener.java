/*
 * Passes each failure reported by a Play services task straight to
 * ServiceLocationHandler.handleLocationFailure.
 */
package com.garvidex.garvidex.service;

import com.google.android.gms.tasks.OnFailureListener;

public final class LocationFailureListener implements OnFailureListener
{
  public final ServiceLocationHandler handler;

  public LocationFailureListener(final ServiceLocationHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final void onFailure(final Exception exception)
  {
    handler.handleLocationFailure(exception);
  }
}
