/*
 * Keeps the device's latest location fix for the rest of the app. The constructor does all the
 * setup: it needs fine or coarse location permission, picks GPS, or else the network provider when
 * GPS is off, registers itself for updates and seeds the fix from that provider's last known
 * location. Each later update replaces the stored fix and then sends a broadcast, so receivers can
 * read the new values through the getters. When no fix exists yet, the latitude and longitude
 * getters return 0.0.
 */
package es.cyvelio.android.brujulameca;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * Hears the phone's location provider (GPS, else network) and keeps the last fix. Each new fix is
 * announced with the broadcast "es.cyvelio.android.GPSService".
 */
public class GPSmanager extends Service implements LocationListener {

    private static final long MIN_TIME = 1000;      // ms entre actualizaciones
    private static final float MIN_DISTANCE = 10;   // metros entre actualizaciones
    /**
     * Kept so that onLocationChanged can send its broadcast through the same context.
     */
    private final Context contexto;
    /**
     * Set once in the constructor and never changed after that, even if a provider is later
     * switched on or off.
     */
    private boolean canGetLocation;
    /**
     * Stays null until a last known fix is found or the first update arrives.
     */
    private Location location;

    public GPSmanager(Context contexto) {
        this.contexto = contexto;
        LocationManager locationManager = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough, so coarse permission alone lets the manager listen.
        boolean permitido = contexto.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || contexto.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Stays null when both providers are disabled, which blocks any registration below.
        String proveedor = null;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            proveedor = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            proveedor = LocationManager.NETWORK_PROVIDER;
        }
        canGetLocation = permitido && proveedor != null;
        if (canGetLocation) {
            locationManager.requestLocationUpdates(proveedor, MIN_TIME, MIN_DISTANCE, this);
            // Can be null when the provider has no cached fix yet.
            location = locationManager.getLastKnownLocation(proveedor);
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitud() {
        // A missing fix reads as 0.0, the same value a fix on the equator gives.
        return location == null ? 0.0 : location.getLatitude();
    }

    public double getLongitud() {
        return location == null ? 0.0 : location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location nueva) {
        // The fix is stored before the broadcast, so a receiver that calls the getters sees the
        // new position.
        location = nueva;
        contexto.sendBroadcast(new Intent("es.cyvelio.android.GPSService"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }
}
