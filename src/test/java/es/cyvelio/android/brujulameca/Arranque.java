package es.cyvelio.android.brujulameca;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs Main with Robolectric as its host and does the host's part only. Input comes from
 * -D properties: lat and lon (GPS position; none means GPS off), heading (compass), move=lat,lon
 * (a later GPS fix), lang (device language) and grant=false (location permission refused).
 * Run with: mvn test -Dtest=Arranque -Dlat=40.4168 -Dlon=-3.7038 -Dheading=90
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arranca() throws Exception {
        // Must run before the activity is built, so its texts resolve in that language.
        if (System.getProperty("lang") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("lang"));
        }
        Application app = RuntimeEnvironment.getApplication();
        // Any value other than exactly "false" grants the permission.
        if (!"false".equals(System.getProperty("grant"))) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(compass);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // GPS is on only when both lat and lon are given. Network stays off, so GPSmanager can
        // only pick GPS or nothing.
        boolean gpsOn = System.getProperty("lat") != null && System.getProperty("lon") != null;
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (gpsOn) {
            // GPSmanager reads this fix at start, so the first print already shows the position.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, sitio(
                    Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon"))));
        }

        ActivityController<Main> pantalla = Robolectric.buildActivity(Main.class).setup();
        Main main = pantalla.get();
        View brujula = main.findViewById(R.id.brujula);
        print(main, brujula);
        String heading = System.getProperty("heading");
        if (heading != null) {
            rumbo(sm, compass, Float.parseFloat(heading));
            print(main, brujula);
        }
        String move = System.getProperty("move");
        if (move != null) {
            pantalla.pause().resume(); // the user switches to another app and comes back before the fix
            System.out.println("screen paused and resumed");
            // The value must be "lat,lon" with dot decimals. A missing comma throws
            // ArrayIndexOutOfBoundsException.
            String[] latLon = move.split(",");
            shadowOf(lm).simulateLocation(sitio(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
            // Runs the queued location work and broadcast on the main looper before anything is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            if (heading != null) {
                rumbo(sm, compass, Float.parseFloat(heading)); // the compass keeps reporting the same heading
            }
            print(main, brujula);
        }
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        System.out.println("permission asked: "
                + (pedido == null ? "none" : Arrays.toString(pedido.requestedPermissions)));

        if (brujula.getAnimation() != null) { // the picture shows the dial where its rotation ends
            // Moving the start one full duration into the past makes the animation count as
            // finished when it is drawn.
            brujula.getAnimation().setStartTime(brujula.getDrawingTime() - brujula.getAnimation().getDuration());
        }
        View screen = main.getWindow().getDecorView();
        // createBitmap throws if the window was never laid out and its size is 0.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and each run overwrites the file.
        File png = new File("target/main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        pantalla.pause().resume().pause().stop().destroy(); // the user leaves, comes back, then closes it
        System.out.println("screen paused, resumed, stopped and destroyed");
    }

    /** A GPS fix at the given position. */
    static Location sitio(double lat, double lon) {
        // The fix is tagged GPS, the only provider the start can leave on.
        Location sitio = new Location(LocationManager.GPS_PROVIDER);
        sitio.setLatitude(lat);
        sitio.setLongitude(lon);
        return sitio;
    }

    /** The compass reports the heading to the listeners, and the screen gets time to draw. */
    static void rumbo(SensorManager sm, Sensor compass, float heading) {
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {heading, 0f, 0f}).build());
        // One second lets posted work and the rotation's frames run before anyone reads the dial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Prints the two position texts and the angle the dial's animation ends at. */
    private static void print(Main main, View brujula) {
        System.out.println("latitud: \"" + ((TextView) main.findViewById(R.id.latitud)).getText()
                + "\"  longitud: \"" + ((TextView) main.findViewById(R.id.longitud)).getText()
                + "\"  dial: " + Objects.toString(anguloDial(brujula), "none"));
    }

    /** The angle the dial's rotation ends at, or null while no rotation was started. */
    static Float anguloDial(View brujula) {
        Animation animation = brujula.getAnimation();
        // This works only while the view's animation has this private field holding the end angle.
        // Otherwise the reflection throws.
        return animation == null ? null : ReflectionHelpers.<Float>getField(animation, "mToDegrees");
    }
}
