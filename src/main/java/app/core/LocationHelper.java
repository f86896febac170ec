/*
 * Gets the device position from the platform location service, reports each new coordinate pair to
 * TalkManager, and resolves it to an address line. startUpdates must be called first: it creates
 * the LocationManager and checks the user setting, provider state and permissions before
 * requestUpdates reports a cached fix and registers the listener. Updates are removed after the
 * first non-null fix is handled. The last reported coordinates are kept as strings to suppress
 * duplicate reports, and stopUpdates clears them so the next fix is reported again.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class LocationHelper {
    private Context context;

    private LocationManager locationManager;

    /**
     * Records whether GPS or network was on at the last check, so the provider callbacks act only
     * on transitions.
     */
    private boolean locationEnabled;

    /**
     * These start as null, so the first fix always differs and is reported.
     */
    private String lastLatitude;
    private String lastLongitude;
    private String lastAltitude;

    private String address;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns false until ensureLocationManager has set the manager.
     */
    private boolean checkProviders() {
        if (locationManager == null) {
            return false;
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = true;
            return true;
        }

        locationEnabled = false;
        return false;
    }

    /**
     * Takes the first non-null cached fix from the enabled providers, in the order getProviders
     * returns them. If fine and coarse permission are not both granted, every provider is skipped
     * and null is returned.
     */
    private Location findLastKnownLocation() {
        Location location = null;

        for (String provider : locationManager.getProviders(true)) {
            // requires Manifest.permission.ACCESS_FINE_LOCATION
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                                       context, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }
        return location;
    }

    /**
     * A fix is reported only when its latitude or longitude text differs from the last report; a
     * change in altitude alone never triggers one. Updates are removed in both cases, so the
     * listener stops after any non-null fix.
     */
    private void reportLocation(Location location) {
        if (location != null) {
            String latitude = String.valueOf(location.getLatitude());
            String longitude = String.valueOf(location.getLongitude());
            String altitude =
                location.hasAltitude() ? String.valueOf(location.getAltitude()) : "";
            // Example: a fix at 31.2,121.4 arriving after one at 31.2,121.4 is not reported but
            // still unregisters the listener.
            if (!latitude.equals(lastLatitude) || !longitude.equals(lastLongitude)) {
                lastLatitude = latitude;
                lastLongitude = longitude;
                lastAltitude = altitude;

                Log.e("tracer", "report_location: =====>(" + lastLatitude + "," + lastLongitude + "," + lastAltitude + ")");
                TalkManager.getInstance().reportGps(lastLongitude, lastLatitude, lastAltitude);
                reverseGeocode(latitude, longitude);
            }

            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Takes the first address line of the first match, then posts an EventMessage on the main
     * thread so subscribers can read getAddress. Nothing is posted when no address is found or the
     * geocoder throws IOException.
     */
    private void reverseGeocode(String latitude, String longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // getFromLocation performs a blocking lookup on whatever thread delivered the fix.
            addresses =
                    geocoder.getFromLocation(
                            Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address currentAddress = addresses.get(0);
                address = currentAddress.getAddressLine(0);
                ThreadDispatcher.runOn(
                    ThreadDispatcher.mainThreadName(),
                    new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(
                                new EventMessage(39, 0, 0, null));
                        }
                    });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void requestUpdates() {
        Criteria criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(true);

        // The cached fix is reported at once, so a position is available before the first live
        // update arrives.
        Location location = findLastKnownLocation();
        boolean hasFineLocation =
            (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasFineLocation) {
            return;
        }

        if (location != null) {
            reportLocation(location);
            // Registers on the provider that produced the cached fix, with a minimum interval of
            // 60,000 ms and a minimum distance of 10 m.
            locationManager.requestLocationUpdates(
                Objects.requireNonNull(location.getProvider()),
                60000L,
                10.0F,
                locationListener);
        } else {
            // Without a cached fix, GPS is used when it is enabled and network otherwise.
            locationManager.requestLocationUpdates(
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                60000L,
                10.0F,
                locationListener);
        }
    }

    private final LocationListener locationListener =
        new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                reportLocation(location);

                // After this the listener gets no more fixes until startUpdates runs again or a
                // provider is re-enabled.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                // Only the first disable after an enabled state unregisters; repeated disable
                // callbacks are ignored.
                if (!locationEnabled) {
                    return;
                }

                locationEnabled = false;
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                // Enabling a provider while the state is marked disabled restarts the request
                // through requestUpdates.
                if (locationEnabled) {
                    return;
                }

                locationEnabled = true;
                requestUpdates();
            }
        };

    /**
     * True only when both fine and coarse location are granted.
     */
    public boolean hasLocationPermission() {
        return
            (ContextCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(
                               context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Clearing the strings makes the next fix differ from the last report, so it is reported even
     * at the same position.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        lastLatitude = "";
        lastLongitude = "";
        lastAltitude = "";
    }

    /**
     * Safe to call more than once; a null context leaves the manager null, and checkProviders then
     * returns false.
     */
    private void ensureLocationManager() {
        if ((locationManager == null) && (context != null)) {
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public void startUpdates() {
        ensureLocationManager();
        // Short-circuit order: the provider check, which also updates locationEnabled, runs only
        // when the user setting is on.
        if (!UserProfile.getInstance().isLocationOpen() || !checkProviders()
            || !hasLocationPermission()) {
            return;
        }

        requestUpdates();
    }

    public String getAddress() {
        return address;
    }
}
