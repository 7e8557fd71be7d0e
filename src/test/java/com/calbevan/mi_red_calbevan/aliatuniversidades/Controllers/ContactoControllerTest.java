/*
 * Helpers and Robolectric tests for the main screen's contact page. signIn goes through
 * LoginControllerTest's sign-in and starts MainActivity with the intent it yields, and screen()
 * reads the fragment in the nav host after idling the main looper. The tests tap each contact
 * control and check the intent it starts; click() unwraps chooser intents so the inner intent can
 * be compared. fetch, visits and awaitVisit read live server answers, and other test classes also
 * call them.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Menu.TerminosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import campus.CampusKey;

@RunWith(RobolectricTestRunner.class)
public class ContactoControllerTest {

    /** Signs in through the sign-in screen and opens the main screen that it starts. */
    public static MainActivity signIn(String user, String password) {
        CampusTest.start();
        // LoginControllerTest.signIn returns the intent that the sign-in screen starts, and
        // setup() drives MainActivity up to resumed.
        return Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn(user, password)).setup().get();
    }

    /** The screen shown in the main screen's content. */
    public static Fragment screen(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * Reads the whole body as UTF-8. Any I/O failure becomes an AssertionError, so callers need no
     * checked exceptions.
     */
    public static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the student's own request to an analytics service, whose answer counts the student's requests so far. */
    public static int visits(String url, String student) {
        try {
            // The student is encrypted with CampusKey and URL-encoded into data1. The count is
            // read from "visitas".
            return new JSONObject(fetch(url + "?data1=" + URLEncoder.encode(CampusKey.encrypt(student), "UTF-8"))).getInt("visitas");
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app's request has reached the service: each own request adds one to the count. */
    public static void awaitVisit(String url, String student, int before) {
        // Each poll is itself a request and adds one. With before = 5, a first poll that counts
        // only itself returns 6, and 6 - 5 > 1 is false. If the app's request has also arrived it
        // returns 7, and 2 > 1 ends the wait. own rises by one on each poll to keep pace with the
        // polls.
        int[] own = {0};
        CampusTest.await(() -> visits(url, student) - before > ++own[0]);
    }

    private static Intent click(MainActivity main, View view) {
        view.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Share-style actions are wrapped in a chooser, so the intent the app built is taken from
        // EXTRA_INTENT.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void showsTheCampusContactAndStartsItsActions() {
        MainActivity main = signIn("100200", "calbevan2024");
        // Registers an activity for ACTION_DIAL with tel: URIs, so a dial intent has an activity
        // to resolve to.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        ComponentName dialer = new ComponentName("dialer.example", "dialer.example.Dial");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(dialer, dial);

        main.findViewById(R.id.contactanosView).performClick();
        View view = screen(main).getView();
        // The contact data loads asynchronously. The name field is empty until the answer has been
        // shown.
        CampusTest.await(() -> ((TextView) view.findViewById(R.id.textView48)).getText().length() > 0);
        assertEquals("Calbevan Universidad", ((TextView) view.findViewById(R.id.textView48)).getText().toString());

        assertEquals(Uri.parse("tel:5551112233"), click(main, view.findViewById(R.id.telefono)).getData());
        assertEquals(Uri.parse("tel:5550001100"), click(main, view.findViewById(R.id.oficina)).getData());
        Intent mail = click(main, view.findViewById(R.id.correo));
        assertEquals(Uri.parse("mailto:contacto@campus.example"), mail.getData());
        assertEquals("100200 CALBEVAN Ayuda", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("mailto:mentoria@campus.example"), click(main, view.findViewById(R.id.mentoria)).getData());
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=5215512345678&text=Tengo un percance: "),
                click(main, view.findViewById(R.id.whatsapp)).getData());
        assertEquals(Uri.parse("https://www.instagram.com/calbevan.universidad/"), click(main, view.findViewById(R.id.imageView15)).getData());
        assertEquals(Uri.parse("https://twitter.com/calbevan_univ"), click(main, view.findViewById(R.id.btnTwitter)).getData());
        assertEquals(Uri.parse("https://www.facebook.com/calbevan.universidad"), click(main, view.findViewById(R.id.calbevanUniversidad)).getData());
        assertEquals(Uri.parse("https://www.facebook.com/calbevan.centro"), click(main, view.findViewById(R.id.miCampus)).getData());

        view.findViewById(R.id.aTerminosC).performClick();
        assertTrue(screen(main) instanceof TerminosController);
        // Goes back to the contact screen so its credits button can be tapped.
        main.getSupportFragmentManager().popBackStack();
        screen(main).getView().findViewById(R.id.credits).performClick();
        Fragment credits = screen(main);
        assertTrue(credits instanceof CreditosController);
        String url = shadowOf((WebView) credits.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        // The page the WebView loaded is fetched directly, since Robolectric's WebView does not
        // render it.
        assertTrue(fetch(url).contains("Equipo de Aplicaciones Móviles"));
    }

    @Test
    public void hidesTheCampusPageAndLeavesNoAddressWhereTheDataHasNone() {
        MainActivity main = signIn("300400", "etac2024");
        main.findViewById(R.id.contactanosView).performClick();
        View view = screen(main).getView();
        CampusTest.await(() -> ((TextView) view.findViewById(R.id.textView48)).getText().length() > 0);
        assertEquals("ETAC Universidad", ((TextView) view.findViewById(R.id.textView48)).getText().toString());
        // When the campus data has no campus page, the button for it is hidden, and the mentoring
        // mail has an empty address.
        assertEquals(View.GONE, view.findViewById(R.id.miCampus).getVisibility());
        assertEquals(Uri.parse("mailto:"), click(main, view.findViewById(R.id.mentoria)).getData());
    }

    @Test
    public void refusedContactDataIsToldAndLeavesTheScreen() {
        CampusTest.start();
        // A session that the campus does not know (any more).
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("", "CALBEVAN", "CALBV", "", "",
                "999999", "", "", false, ""), null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.contactanosView).performClick();
        assertTrue(screen(main) instanceof ContactoController);
        CampusTest.await(() -> ShadowDialog.getLatestDialog() != null);
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "desconocidos", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // findViewsWithText adds to the same list, so index 0 keeps the message view found first
        // and index 1 is the "Aceptar" button.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Aceptar", View.FIND_VIEWS_WITH_TEXT);
        found.get(1).performClick();
        // Accepting the refusal leaves the contact screen.
        assertFalse(screen(main) instanceof ContactoController);
    }
}
