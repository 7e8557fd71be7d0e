/*
 * Tests the job-board drawer entry. The shared page helper, also used by
 * ActividadesControllerTest, clicks an entry and waits for its WebView to get a URL. It checks the
 * encrypted data1 and data4 values and fetches the page to find the student's name. The test then
 * takes the first mailto link in the page and checks that the WebView client intercepts it and
 * starts a chooser for that address.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import campus.CampusKey;

@RunWith(RobolectricTestRunner.class)
public class BolsaControllerTest {

    /** Opens a drawer entry's web screen and gives the page that its WebView was asked to load. */
    static String page(MainActivity main, int entry, WebView[] web) {
        main.findViewById(entry).performClick();
        // The one-element array hands this WebView back to the caller alongside the page text.
        web[0] = ContactoControllerTest.screen(main).getView().findViewById(R.id.webView);
        CampusTest.await(() -> shadowOf(web[0]).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(web[0]).getLastLoadedUrl());
        assertEquals("100200CALBEVAN", CampusKey.decrypt(url.getQueryParameter("data1")));
        assertEquals("android", CampusKey.decrypt(url.getQueryParameter("data4")));
        String page = ContactoControllerTest.fetch(url.toString());
        assertTrue(page.contains("Ana Sofía López Ruiz"));
        return page;
    }

    @Test
    public void loadsTheJobBoardForTheStudentAndMailsAnOffer() {
        MainActivity main = ContactoControllerTest.signIn("100200", "calbevan2024");
        WebView[] web = new WebView[1];
        String page = page(main, R.id.bolsaView, web);
        assertTrue(shadowOf(web[0]).getLastLoadedUrl().startsWith("https://apps.campus.example/miredalumnos/webservicenew/universal1.php?"));

        Matcher mailto = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(page);
        assertTrue(mailto.find());
        // A true result means the WebView does not navigate itself; the next started activity is
        // the chooser, which wraps the mail intent as its extra.
        assertTrue(shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], mailto.group(1)));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse(mailto.group(1)), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }
}
