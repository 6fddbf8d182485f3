/*
 * Tests how GPSmanager's constructor picks its provider, using Robolectric's fake location
 * service. The first test checks that the manager refuses to listen without permission, and also
 * with permission but with both providers off. The second test checks that when GPS is off, the
 * network provider is used both for the first fix and for updates.
 */
package es.cyvelio.android.brujulameca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSmanagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);

    @Test
    public void sinPermisoOSinProveedorNoEscucha() {
        // No permission has been granted to this fresh application yet, so an enabled GPS alone
        // must not be enough.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertFalse(new GPSmanager(app).canGetLocation());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Coarse permission is granted but no provider is enabled, so proveedor stays null.
        assertFalse(new GPSmanager(app).canGetLocation());
        // Neither of the two managers built above may leave a listener registered on any provider.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sinGpsEscuchaLaRed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location red = new Location(LocationManager.NETWORK_PROVIDER);
        red.setLatitude(40.4168);
        red.setLongitude(-3.7038);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, red);
        GPSmanager gps = new GPSmanager(app);
        assertTrue(gps.canGetLocation());
        // No update is simulated, so this value can only come from the network provider's last
        // known location.
        assertEquals(-3.7038, gps.getLongitud(), 1e-9);
        // Exactly one registration on the network provider: the manager did not also register on
        // GPS.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }
}
