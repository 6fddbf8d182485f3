/*
 * Checks the banner helper Publicidad. It inserts a banner into two layouts, one through each form
 * of insertaPubli. It then checks that each banner has its unit id and size and has been loaded.
 * Finally it runs pause, resume and destroy.
 */
package es.cyvelio.android.brujulameca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicidadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void insertaElBannerYLoControla() {
        LinearLayout linea = new LinearLayout(app), otra = new LinearLayout(app);
        Publicidad publi = new Publicidad(app);
        publi.insertaPubli(linea);
        publi.insertaPubli(otra, app);
        for (LinearLayout layout : new LinearLayout[] {linea, otra}) {
            AdView ad = (AdView) layout.getChildAt(0);
            assertEquals("ca-app-pub-0000000000000000/0000000000", ad.getAdUnitId());
            assertEquals(AdSize.SMART_BANNER, ad.getAdSize());
            // A background is present only after loadAd, so this shows that each banner was
            // loaded.
            assertNotNull(ad.getBackground());
        }
        publi.pause();
        publi.resume();
        publi.destroy();
        // After destroy, the banner in otra has lost its background while the banner in linea
        // keeps its own, so destroy is expected to reach only the banner inserted through the
        // two-argument form.
        assertNull(otra.getChildAt(0).getBackground());
        assertNotNull(linea.getChildAt(0).getBackground());
    }
}
