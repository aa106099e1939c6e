package com.garvidex.garvidex.service;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the result of registering the geofences and passes it on to the handler.
 */
public final class LocationSuccessListener implements OnSuccessListener<Void>
{
  public final ServiceLocationHandler handler;

  public LocationSuccessListener(final ServiceLocationHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final void onSuccess(final Void result)
  {
    handler.handleGeofencesAdded(result);
  }
}
