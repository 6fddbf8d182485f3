/*
 * Turns the device into a compass whose dial points at a fixed target location. onCreate gets a
 * position from GPSmanager, computes the bearing from it to the target and shows the coordinates.
 * Each orientation reading is then corrected by the local magnetic declination and subtracted from
 * that bearing, and the dial image is turned to the result with a short animation. A broadcast
 * from the GPS service refreshes the position and the bearing. The sensor listener and the
 * receiver are registered in onResume and released in onPause or onStop, and the ad banner follows
 * the same lifecycle.
 */
package es.cyvelio.android.brujulameca;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

public class Main extends Activity implements SensorEventListener {

    private static final String TAG = "GPSmanager";
    /**
     * Both location permissions are requested together, so the user is asked for fine and coarse
     * access in one prompt.
     */
    private static String Permisos[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int REQUEST_PERMISOS = 1;
    Location miposicion, lameca;
    /**
     * myAzimuth is the dial angle the last animation ended at; it is the start angle of the next
     * RotateAnimation, so the dial turns on from where it stopped instead of jumping back to 0.
     */
    private float myAzimuth = 0f, myPitch = 0f, myRoll = 0f, curScale = 1f;
    private int bmpWidth, bmpHeight, bmpWidth2;
    /**
     * Target coordinates that lameca is built from in onCreate; every bearing is computed toward
     * this point.
     */
    private final double Lameca_latitude = 21.4225, Lameca_longitude = 39.826111;
    private Intent intent;
    private Double latitud = 0.0,  longitud = 0.0;
    /**
     * Bearing in degrees from miposicion to lameca; onSensorChanged subtracts the device heading
     * from it.
     */
    private double azimut_ini = 0.0;
    private SensorManager sensorManager;
    private GPSmanager gps;
    private Bitmap myImg;
    private ImageView brujula;
    private Matrix matrix;
    private float head;
    private TextView latTxt, lonTxt;
    private Publicidad publi;
    /**
     * True while onResume's registration of broadcastReceiver is active, so onPause and onStop
     * unregister only then; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receptorRegistrado;

    public static void verifyLocationPermissions(Activity activity) {
        // The prompt appears only when neither permission is granted; holding either one alone
        // skips the request. The request is asynchronous and its result is not read here.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, Permisos, REQUEST_PERMISOS);
        }
    }

    /**
     * Loads the font from assets on every call and applies it with the given style constant, such
     * as Typeface.BOLD; the same view is returned so calls can be chained.
     */
    public TextView asignaFuente(TextView txt, int fuente) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/alhambra.ttf");
        txt.setTypeface(font, fuente);
        return txt;
    }

    /**
     * Formats latitud and longitud in the default locale with exactly four decimals, so 40.41678
     * becomes "40,4168" under a Spanish locale. For the ar and in language codes the number goes
     * before the label; for es, en and fr it follows it. Any other language sets both labels to
     * empty text.
     */
    private void escribeGPS() {

        String lang = getResources().getConfiguration().locale.getLanguage();
        String latitud1 = "", longitud1 = "";
        NumberFormat num = NumberFormat.getInstance();
        num.setMinimumFractionDigits(4);
        num.setMaximumFractionDigits(4);
        // contains, not equals, is used, so any language string holding these letters matches this
        // branch.
        if (lang.contains("es")) {
            latitud1 = getResources().getString(R.string.lat) + " " + num.format(latitud);
            longitud1 = getResources().getString(R.string.lon) + " " + num.format(longitud);
        } else if (lang.contains("en")) {
            latitud1 = getResources().getString(R.string.lat) + " " + num.format(latitud);
            longitud1 = getResources().getString(R.string.lon) + " " + num.format(longitud);
        } else if (lang.contains("fr")) {
            latitud1 = getResources().getString(R.string.lat) + " " + num.format(latitud);
            longitud1 = getResources().getString(R.string.lon) + " " + num.format(longitud);
        } else if (lang.contains("ar")) {
            latitud1 = num.format(latitud) + " " + getResources().getString(R.string.lat) + " ";
            longitud1 = num.format(longitud) + " " + getResources().getString(R.string.lon) + " ";
        } else if (lang.contains("in")) {
            latitud1 = num.format(latitud) + " " + getResources().getString(R.string.lat) + " ";
            longitud1 = num.format(longitud) + " " + getResources().getString(R.string.lon) + " ";
        }
        latTxt.setText(latitud1);
        lonTxt.setText(longitud1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        brujula = findViewById(R.id.brujula);
        latTxt = findViewById(R.id.latitud);
        lonTxt = findViewById(R.id.longitud);
        // Decoded once; drawMatrix puts this unrotated bitmap back into the view.
        myImg = BitmapFactory.decodeResource(getResources(), R.drawable.brujula);
        bmpWidth = myImg.getWidth();
        bmpHeight = myImg.getHeight();
        bmpWidth2 = bmpWidth / 2;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        verifyLocationPermissions(Main.this);
        gps = new GPSmanager(Main.this);
        intent = new Intent(Main.this, GPSmanager.class);
        registerReceiver(broadcastReceiver, new IntentFilter("es.cyvelio.android.GPSService"));
        lameca = new Location("");
        lameca.setLatitude(Lameca_latitude);
        lameca.setLongitude(Lameca_longitude);
        // If no location can be obtained, miposicion stays null, and onSensorChanged returns early
        // until a broadcast supplies a position.
        if (gps.canGetLocation()) //Si tiene activado el GPS
        {
            latitud = gps.getLatitud();
            longitud = gps.getLongitud();
            miposicion = gps.getLocation();
            // If no Location object is returned, a provider-less one is built from the two
            // coordinates so that bearingTo can still be called.
            if (miposicion == null) {
                miposicion = new Location("");
                miposicion.setLatitude(latitud);
                miposicion.setLongitude(longitud);
            }
            // bearingTo gives degrees east of true north in the range -180 to 180; the step below
            // shifts negatives, so -45 becomes 315.
            azimut_ini = miposicion.bearingTo(lameca);
            if (azimut_ini < 0)     //Corrijo el resultado para evitar los resultados negativos
                azimut_ini += 360;
            escribeGPS();
        }
        publi=new Publicidad(this);
        insertaPubli();
    }
    /**
     * The view with id publi must be a LinearLayout, because that is the parameter type of
     * Publicidad.insertaPubli.
     */
    public void insertaPubli(){
        Log.d("publi","insertamos publicidad");
        publi.insertaPubli(findViewById(R.id.publi));
    }

    @Override
    protected void onResume() { // Al resumir
        super.onResume();
        // TYPE_ORIENTATION puts the heading in values[0]; the listener stays active only between
        // onResume and onPause.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
        registerReceiver(broadcastReceiver, new IntentFilter("es.cyvelio.android.GPSService"));
        receptorRegistrado = true;
        publi.resume();
    }

    @Override
    protected void onPause() {  //Al pausar
        super.onPause();
        sensorManager.unregisterListener(this);
        publi.pause();
        // Clearing the flag after unregistering keeps onStop from unregistering the same receiver
        // a second time; onResume registers the receiver again.
        if (receptorRegistrado) {
            unregisterReceiver(broadcastReceiver); //No leo mas datos del GPS
            receptorRegistrado = false;
        }
    }

    @Override
    public void onStop() { //Al parar
        super.onStop();
        // Si el receiver sigue en pie liberarlo
        if (receptorRegistrado) {
            unregisterReceiver(broadcastReceiver); //No leo mas datos del GPS
        }
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        publi.destroy();
        super.onDestroy();
    }

    @Override
	public void onSensorChanged(SensorEvent event) {
        //Sin posicion no se puede calcular la declinacion
        if (miposicion == null) {
            return;
        }
        // Rounding to whole degrees means changes of less than half a degree do not change the
        // angle.
        float azimuth_angle = Math.round(event.values[0]);
        //Variacion entre norte verdadero y magnetico
        GeomagneticField geomagneticField = new GeomagneticField(
                Double.valueOf(miposicion.getLatitude()).floatValue(),
                Double.valueOf(miposicion.getLongitude()).floatValue(),
                Double.valueOf(miposicion.getAltitude()).floatValue(),
                System.currentTimeMillis());
        azimuth_angle = azimuth_angle - geomagneticField.getDeclination();
        // The dial angle is the bearing to the target minus the heading, giving the target's
        // direction relative to the top of the device. For example, a bearing of 110 and a heading
        // of 30 give 80; a bearing of 10 and a heading of 350 give -340, which becomes 20.
        float apunta = (float) (azimut_ini - azimuth_angle);
        float az_final;
        if (apunta < 0) //Solucionar azimuth negativo
        {
            apunta += 360;
        }
        // The modulo maps an angle of exactly 360 to 0.
        az_final = apunta % 360;
        // The rotation pivots on the view's centre, and fill-after holds the dial at az_final once
        // the 210 ms animation ends.
        RotateAnimation ra = new RotateAnimation(myAzimuth, az_final, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(210);
        ra.setFillAfter(true);
        // The animation is started through runOnUiThread, so the view is always touched on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                brujula.startAnimation(ra);
            }
        });
        // Saved as the start angle for the next reading's animation.
        myAzimuth = az_final;
    }

    /**
     * Replaces the dial with the original bitmap, unrotated: the view's fill-after animation already
     * turns it to the last angle, and a rotated copy would be turned twice.
     */
    private void drawMatrix() {
        brujula.setImageBitmap(myImg);
    }
    /**
     * Each GPS service broadcast reloads the position from GPSmanager and recomputes the bearing,
     * so later sensor readings aim at the target from the new spot.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            miposicion = gps.getLocation();
            azimut_ini = miposicion.bearingTo(lameca);
            drawMatrix();
        }
    };

    /**
     * Accuracy changes are ignored, and every reading is used as it arrives.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
