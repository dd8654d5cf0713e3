// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest (not
// served).
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static final class Builder {
        /**
         * The request is dropped here, while the real builder keeps it for the settings check.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
