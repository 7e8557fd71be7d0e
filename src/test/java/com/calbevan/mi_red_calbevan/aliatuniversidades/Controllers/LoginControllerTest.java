/*
 * Drives LoginController under Robolectric: it types a user and password into the form, clicks
 * btnLogin, and inspects the intents the launcher starts and the toasts it shows. signIn is public
 * and static because HomeFragmentTest and MainActivityTest reuse it to get the MainActivity intent
 * for a signed-in student. The tests cover a successful sign-in, a stored session that skips the
 * form, the account added for student 300400, and three refusals after which no student number is
 * stored.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in on the launcher against the campus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /**
     * Signs in through the form and returns the intent that opens the main screen, or null when
     * the sign-in was refused (the launcher then stays open).
     */
    public static Intent signIn(String user, String password) {
        // Each call builds a new launcher; setup() takes it through creation and resume before the
        // fields are filled.
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUser)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Blocks until the launcher either finishes or shows a toast, the two outcomes of an
        // attempt. Callers must reset ShadowToast between attempts, or an earlier toast ends this
        // wait at once.
        CampusTest.await(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        // The location lookup may ask for its permission first.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            // Started intents are drained in order. Only an explicit MainActivity component is
            // returned, so the permission request and any other intent are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()))
                return next;
        }
        // Reached when no MainActivity was started; the refusal test asserts exactly this null.
        return null;
    }

    @Test
    public void signingInOpensTheHomeWithTheStudentsData() throws Exception {
        Intent main = signIn("100200", "calbevan2024");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("¡Hola Ana Sofía López Ruiz!", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        // The raw sign-in response is kept in the pref_credential preferences under jsonresponse,
        // and its foto field is checked against the address expected for student 100200.
        String raw = activity.getSharedPreferences("pref_credential", Context.MODE_PRIVATE).getString("jsonresponse", "");
        assertEquals("https://apps.campus.example/miredalumnos/fotos/100200.png", new JSONObject(raw).getString("foto"));
    }

    @Test
    public void anotherInstitutionAlsoSignsInToOffice365() throws Exception {
        Intent main = signIn("300400", "etac2024");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Reads the login that the sign-in above saved, through the Login singleton.
        assertEquals("ETAC", Login.getInstance(null).getLogin().getMiInstitucion());
        // Exactly one account is in the AuthenticationManager's public client after this
        // institution's sign-in; MainActivityTest checks that sign-out brings it to zero.
        assertEquals(1, com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365.AuthenticationManager
                .getInstance(RuntimeEnvironment.getApplication()).getPublicClient().getUsers().size());
    }

    @Test
    public void aStoredSessionOpensTheMainScreenAtOnce() {
        // The first sign-in stores the session, so the second launcher finishes during setup and
        // starts MainActivity without using the form.
        signIn("100200", "calbevan2024");
        LoginController again = Robolectric.buildActivity(LoginController.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldAWrongPasswordOrNoConnectionIsToldAndNobodySignsIn() {
        // An empty password gives the empty-field toast and no MainActivity intent.
        assertNull(signIn("100200", ""));
        assertEquals("Ingresa tu usuario y tu contraseña", ShadowToast.getTextOfLatestToast());

        // Without this reset, the previous toast would satisfy signIn's wait before this attempt
        // had answered.
        ShadowToast.reset();
        assertNull(signIn("100200", "wrong"));
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both network types makes even the valid credentials below fail, with the
        // connection toast.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertNull(signIn("100200", "calbevan2024"));
        assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        // None of the three attempts left a student number saved.
        assertFalse(Login.getInstance(null).getLogin().getNumero_emplid().length() > 0);
    }
}
