// Stand-in for Google Play services' LocationServices: the fused location provider (no Play
// services app on these machines) is replaced by the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocation FusedLocationApi = new FusedLocation();

    private LocationServices() {
    }

    public static final class FusedLocation {
        private final Map<LocationListener, android.location.LocationListener> registered =
                new HashMap<>();

        private FusedLocation() {
        }

        // Hands the listener the last known position at once, then every fix the platform
        // reports. The passive provider sees the fixes of all providers, each once.
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            LocationManager manager = manager(client);
            String[] providers = {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            for (String provider : providers) {
                try {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        listener.onLocationChanged(last);
                        break;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: try the next one
                }
            }
            removeLocationUpdates(client, listener);
            // A disconnected client gets no more fixes, as with the real client.
            android.location.LocationListener platform = location -> {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            };
            try {
                manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, platform,
                        Looper.getMainLooper());
                registered.put(listener, platform);
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: only the last known position is given
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platform = registered.remove(listener);
            if (platform != null) {
                manager(client).removeUpdates(platform);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
