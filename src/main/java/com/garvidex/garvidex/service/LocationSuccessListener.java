package com.garvidex.garvidex.service;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the location-settings check result and passes it on to the handler.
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
    // The task result must be a LocationSettingsResponse; any other type throws ClassCastException
    // here.
    handler.handleLocationSettings((LocationSettingsResponse) result);
  }
}
