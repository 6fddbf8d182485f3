/*
 * Runs the Main screen under Robolectric with a fake orientation sensor and a fake GPS, and checks
 * what the user sees. The tests cover the views on the screen, the permission request, how the
 * position text is written for each language, and the dial's end angle. They also check that the
 * dial follows a new fix, that the sensor listener follows the screen's lifecycle, and the font
 * helper. Each test starts Main through abre with a chosen fix, or with GPS off. Each expected
 * dial angle is worked out independently by esperado and compared with the animation's end angle.
 */
package es.cyvelio.android.brujulameca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * KARACHI is used because its bearing to MECA is negative, which tests the shift into 0..360.
     */
    private static final Location MADRID = Arranque.sitio(40.4168, -3.7038), KARACHI = Arranque.sitio(24.8607, 67.0011),
            MECA = Arranque.sitio(21.4225, 39.826111);
    private Application app;
    private SensorManager sm;
    private LocationManager lm;
    /**
     * The compass is an orientation sensor; rumbo sends the heading as its first value.
     */
    private final Sensor brujula = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(brujula);
        lm = app.getSystemService(LocationManager.class);
        // The network provider is off in every test, so only the GPS state set in abre decides the
        // position.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Starts Main with the permission granted and the GPS at the given fix (null: GPS off). */
    private ActivityController<Main> abre(Location fix) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return Robolectric.buildActivity(Main.class).setup();
    }

    private void rumbo(float heading) {
        Arranque.rumbo(sm, brujula, heading);
    }

    /** The dial angle Main's rule gives: bearing (0..360) less the heading corrected by declination. */
    private static float esperado(Location desde, float heading) {
        // bearingTo gives degrees in -180..180; a negative value is shifted, so -170 becomes 190.
        double bearing = desde.bearingTo(MECA);
        if (bearing < 0) {
            bearing += 360;
        }
        // The declination is taken at altitude 0 and at the current time, for the starting
        // position.
        float declinacion = new GeomagneticField((float) desde.getLatitude(), (float) desde.getLongitude(), 0f,
                System.currentTimeMillis()).getDeclination();
        // The heading is rounded to whole degrees before the declination is applied. For example,
        // a bearing of 140, a heading of 89.6 (rounded to 90) and a declination of 1 give 140 - 89
        // = 51.
        float apunta = (float) (bearing - (Math.round(heading) - declinacion));
        // Negative values get 360 added once, and % 360 folds values past 360. For example, a
        // bearing of 359, a heading of 0 and a declination of 2 give 361, which becomes 1.
        return (apunta < 0 ? apunta + 360 : apunta) % 360;
    }

    private static String texto(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void abreLaPantallaConSusVistas() {
        Main main = abre(MADRID).get();
        assertNotNull(((ImageView) main.findViewById(R.id.brujula)).getDrawable());
        LinearLayout publi = main.findViewById(R.id.publi);
        assertTrue(publi.getChildAt(0) instanceof AdView);
    }

    @Test
    public void pidePermisoSoloSinNingunoConcedido() {
        // Nothing is granted here, so Main must ask for both location permissions.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);

        // Coarse permission alone is enough for Main to skip the request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void escribeLaPosicion() {
        Main main = abre(MADRID).get();
        assertEquals("Lat. 40.4168", texto(main, R.id.latitud));
        assertEquals("Lon. -3.7038", texto(main, R.id.longitud));
    }

    @Test
    public void enArabeElNumeroVaDelanteYOtroIdiomaQuedaVacio() {
        // In Arabic the number is written first and the label after it.
        RuntimeEnvironment.setQualifiers("ar");
        Main main = abre(MADRID).get();
        assertTrue(texto(main, R.id.latitud).endsWith(" Lat. "));
        assertTrue(texto(main, R.id.longitud).endsWith(" Lon. "));

        // German gets empty position texts.
        RuntimeEnvironment.setQualifiers("de");
        main = abre(MADRID).get();
        assertEquals("", texto(main, R.id.latitud));
        assertEquals("", texto(main, R.id.longitud));
    }

    @Test
    public void giraElDialHaciaLaMeca() {
        Main main = abre(MADRID).get();
        rumbo(90f);
        // A tolerance of 0.01 covers the float rounding between the two calculations.
        assertEquals(esperado(MADRID, 90f), Arranque.anguloDial(main.findViewById(R.id.brujula)), 0.01f);
    }

    @Test
    public void unRumboNegativoPasaA0_360() {
        Main main = abre(KARACHI).get();
        assertTrue(KARACHI.bearingTo(MECA) < 0);
        rumbo(300f);
        assertEquals(esperado(KARACHI, 300f), Arranque.anguloDial(main.findViewById(R.id.brujula)), 0.01f);
    }

    @Test
    public void sinPosicionElSensorNoHaceNada() {
        // With GPS off there is no position, so a compass event must start no rotation.
        Main main = abre(null).get();
        rumbo(90f);
        assertNull(main.findViewById(R.id.brujula).getAnimation());
        assertEquals("", texto(main, R.id.latitud));
    }

    @Test
    public void unaNuevaPosicionLlegaAlReceptorYRedibujaElDial() {
        ActivityController<Main> pantalla = abre(MADRID);
        ImageView dial = pantalla.get().findViewById(R.id.brujula);
        // The bitmap's width is recorded so the redrawn image can be compared with it.
        int ancho = ((BitmapDrawable) dial.getDrawable()).getBitmap().getWidth();
        rumbo(90f);
        Object antes = dial.getDrawable();
        pantalla.pause().resume(); // the user comes back to the screen before the fix
        Location paris = Arranque.sitio(48.8566, 2.3522);
        // Delivers the fix to the registered listeners; idle then runs the broadcast and the
        // redraw on the main looper.
        shadowOf(lm).simulateLocation(paris);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(antes, dial.getDrawable());
        // The animation already turns the view, so the new image is not turned as well.
        assertEquals(ancho, ((BitmapDrawable) dial.getDrawable()).getBitmap().getWidth());
        // A new compass event is needed before the dial angle is worked out from the new fix.
        rumbo(90f);
        assertEquals(esperado(paris, 90f), Arranque.anguloDial(dial), 0.01f);
    }

    @Test
    public void pausaReanudaParaYDestruyeSinFallar() {
        ActivityController<Main> pantalla = abre(MADRID);
        Main main = pantalla.get();
        // The sensor listener is present only while the screen is resumed, and it is gone after
        // pause and after destroy.
        assertTrue(shadowOf(sm).hasListener(main));
        pantalla.pause();
        assertFalse(shadowOf(sm).hasListener(main));
        pantalla.resume();
        assertTrue(shadowOf(sm).hasListener(main));
        pantalla.pause().stop().destroy();
        assertFalse(shadowOf(sm).hasListener(main));
    }

    @Test
    public void asignaFuenteDevuelveLaMismaVistaConElEstilo() {
        Main main = abre(MADRID).get();
        TextView texto = main.findViewById(R.id.latitud);
        // The same view is returned, so the call can be chained.
        assertSame(texto, main.asignaFuente(texto, Typeface.BOLD));
        assertEquals(Typeface.BOLD, texto.getTypeface().getStyle());
    }
}
