// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not
// served). The settings check asks the platform whether the GPS provider is on; when it is off,
// the status can be resolved (the user turns it on).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api(false);
    public static final SettingsApi SettingsApi = new SettingsApi();

    public static final class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            LocationManager lm = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            return new PendingResult<>(new LocationSettingsResult(new Status(
                    lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            ? LocationSettingsStatusCodes.SUCCESS
                            : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
    }
}
