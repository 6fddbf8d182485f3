/*
 * Wraps an AdMob banner. insertaPubli builds an AdView with the unit id and the smart banner size,
 * adds it to the given layout and requests an ad. pause, resume and destroy forward to that view,
 * so insertaPubli must run before any of them, or adView is still null.
 */
package es.cyvelio.android.brujulameca;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Publicidad {
    /**
     * Ad unit id applied to every banner built by this class.
     */
    private static final String key_ADMOB = "ca-app-pub-0000000000000000/0000000000";
    private Context contexto;
    private AdView adView;

    public Publicidad(Context contexto) {
        this.contexto = contexto;
    }

    /**
     * Uses the context given to the constructor and logs whether the current device is one of the
     * listed test devices.
     */
    public void insertaPubli(LinearLayout linea){
        adView=new AdView(contexto);
        adView.setAdUnitId(key_ADMOB);
        adView.setAdSize(AdSize.SMART_BANNER);
        linea.addView(adView);
        // Devices whose ids are listed here are served test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("C7E49EF9419E66AF8F9990BE4974FE0E").addTestDevice("A98FF20122104ED7709C9071BC0B97AB").addTestDevice("A09EC71046FC9193B6073586ECDBE08C").addTestDevice("150EDD37C9B1F28E93A4F3C6B96F6CAF").build();
        Log.d("test", "soy testdevice " + adRequest.isTestDevice(contexto));
        adView.loadAd(adRequest);
    }

    /**
     * Replaces the stored context before building, so this banner and any later one use the new
     * context.
     */
    public void insertaPubli(LinearLayout linea, Context contexto) {
        this.contexto = contexto;
        adView = new AdView(this.contexto);
        adView.setAdUnitId(key_ADMOB);
        adView.setAdSize(AdSize.SMART_BANNER);
        linea.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("C7E49EF9419E66AF8F9990BE4974FE0E").addTestDevice("A98FF20122104ED7709C9071BC0B97AB").addTestDevice("A09EC71046FC9193B6073586ECDBE08C").addTestDevice("150EDD37C9B1F28E93A4F3C6B96F6CAF").build();
        adView.loadAd(adRequest);
        Log.d("publi", "todo ok");
    }

    /**
     * Forwards the host activity's lifecycle to the banner; onPause, onResume and onDestroy in
     * Main call these.
     */
    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }
}
