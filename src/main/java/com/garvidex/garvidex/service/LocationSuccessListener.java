package com.garvidex.garvidex.service;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the result of registering the geofences and passes it on to the handler.
 */
public final class LocationSuccessListener implements OnSuccessListener
{
  public final ServiceLocationHandler handler;

  public LocationSuccessListener(final ServiceLocationHandler handler)
  {
    this.handler = handler;
  }

  @Override
  public final void onSuccess(final Object result)
  {
    // The add-geofences task completes with a null result, which the cast lets through.
    handler.handleLocationSettings((LocationSettingsResponse) result);
  }
}
