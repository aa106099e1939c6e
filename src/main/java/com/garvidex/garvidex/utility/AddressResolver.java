/*
 * Reverse-geocodes a latitude and longitude with the platform Geocoder. It keeps parts of the
 * first match (feature name, street, locality, country, country code, postal code) in fields that
 * the getters read. Call lookupAddress first; a fresh instance returns empty strings.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressResolver {

    private String featureName = "";
    private String locality = "";
    private String countryName = "";
    private String countryCode = "";
    private String postalCode = "";
    private String thoroughfare = "";


    /**
     * Asks for at most one result. An I/O failure or invalid coordinates is logged and handled
     * like an empty result. True is returned in every case, and when nothing is found the fields
     * keep whatever an earlier lookup stored.
     */
    public boolean lookupAddress(Context context, double latitude, double longitude){

        List<Address> addresses;
        String adressValue = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try{
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        }catch(IOException e){
            // Catch network or other I/O problems.
            Log.e("Garvidex", "Service not available", e);
            adressValue = "Service not available";
            addresses = null;
        }catch(IllegalArgumentException e){
            AppLogger.logError(context, "GetAddressFromGeocoder", "Invalid latitude/longitude values. Latitude = " + latitude + ", Longitude = " + longitude, e, true);
            adressValue = "Invalid latitude/longitude values";
            addresses = null;
        }

        if (addresses == null || addresses.size()  == 0) {
            // adressValue is set only in the catch blocks, so "Adress not found" is logged only
            // when the geocoder answered with no match.
            if (adressValue.isEmpty()) {
                AppLogger.logInfo(context, "GetAddressFromGeocoder", "Adress not found");
            }
        } else {
            // Address getters return null for parts the geocoder did not supply, so these fields
            // can become null rather than empty.
            Address address = addresses.get(0);
            this.featureName = address.getFeatureName();
            this.thoroughfare = address.getThoroughfare();
            address.getSubLocality();
            this.locality = address.getLocality();
            this.countryName = address.getCountryName();
            this.countryCode = address.getCountryCode();
            this.postalCode = address.getPostalCode();
            address.getAdminArea();
            address.getSubAdminArea();

            AppLogger.logInfo(context, "GetAddressFromGeocoder", "Adrress found");

        }
        return true;
    }


    public String getLocality() {
        return locality;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }
}
