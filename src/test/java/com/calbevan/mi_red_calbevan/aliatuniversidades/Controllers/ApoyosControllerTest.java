/*
 * Tests the help-options module that the home list's last row opens: it must list two options, and
 * each option starts a WebViewController. For each one the test checks the title, the analytics
 * visit and the loaded URL. tap lays the list out by hand inside await until the row's holder
 * exists, since no real layout pass runs. open reads the visit count before tapping and waits for
 * it to grow afterwards.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import campus.CampusKey;

@RunWith(RobolectricTestRunner.class)
public class ApoyosControllerTest {

    /**
     * Base of the analytics services; open appends each option's script name to it.
     */
    private static final String ANALYTICS = "https://apps.example/portalalumnos/webservicenew/";

    /** Taps a row of a list as the student does, once the list has laid it out. */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        CampusTest.await(() -> {
            // Measuring and laying out with fixed bounds (1080 by 4000) creates holders for the
            // visible positions. This repeats each poll because the scroll and the adapter data
            // may land on later looper turns.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens the help page that a row starts, and gives the URL that its WebView was asked to load. */
    private static String open(MainActivity main, RecyclerView options, int position, String analytics, String title) {
        int before = ContactoControllerTest.visits(ANALYTICS + analytics, "100200CALBEVAN");
        tap(options, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the help activity is built from that
        // intent by hand.
        WebViewController help = Robolectric.buildActivity(WebViewController.class, intent).setup().get();
        assertEquals(title, ((TextView) help.findViewById(R.id.tvTitle)).getText().toString());
        ContactoControllerTest.awaitVisit(ANALYTICS + analytics, "100200CALBEVAN", before);
        return shadowOf((WebView) help.findViewById(R.id.webViewApp)).getLastLoadedUrl();
    }

    @Test
    public void listsTheOptionsAndOpensEachHelpPageWithItsRequest() {
        MainActivity main = ContactoControllerTest.signIn("100200", "calbevan2024");
        RecyclerView home = main.findViewById(R.id.rv_home);
        tap(home, home.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView options = ContactoControllerTest.screen(main).getView().findViewById(R.id.rv_module);
        CampusTest.await(() -> options.getAdapter() != null);
        assertEquals(2, options.getAdapter().getItemCount());

        assertEquals("http://cae.calbevan.edu.mx/apoyos/", open(main, options, 0, "universal3.php", "Apoyos económicos"));
        String becas = open(main, options, 1, "universal4.php", "Becas y descuentos");
        String prefix = "https://www.cae.calbevan.edu.mx/becas/acceso_miredaliat/";
        assertTrue(becas.startsWith(prefix));
        // After the prefix the URL carries the id, encrypted and then Base64-encoded; the test
        // undoes both layers in reverse order.
        assertEquals("100200", CampusKey.decrypt(new String(Base64.getDecoder().decode(becas.substring(prefix.length())))));
    }
}
