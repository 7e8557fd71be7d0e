/*
 * Robolectric tests open the profile from the drawer, wait for its photo and check the student's
 * fields. In the second test the wait for the photo is the only check; there the session is
 * written straight into Login with a raw sign-in answer that carries the photo URL.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile shows the signed-in student's data and the photo that the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class MiPerfilControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the profile from the drawer and waits for its photo: Glide keeps the photo's request on the view, complete once shown. */
    private static void profile(MainActivity activity) {
        activity.findViewById(R.id.miPerfil).performClick();
        // The profile fragment appears after navigation, so the photo view is checked for first;
        // Glide stores its request under glide_custom_view_target_tag on the target view, and
        // isComplete turns true once the image has loaded.
        CampusTest.await(() -> activity.findViewById(R.id.photo) != null
                && ((Request) activity.findViewById(R.id.photo).getTag(R.id.glide_custom_view_target_tag)).isComplete());
    }

    @Test
    public void theProfileShowsTheStudentAndThePhoto() {
        MainActivity activity = NotificacionesControllerTest.start("300400", "etac2024");
        profile(activity);
        assertEquals("Carlos Méndez Ortega", text(activity, R.id.name));
        assertEquals("300400", text(activity, R.id.idStudent));
        assertEquals("ETAC", text(activity, R.id.txtInstitucion));
        assertEquals("Ingeniería en Sistemas Computacionales", text(activity, R.id.carrer));
    }

    @Test
    public void withoutAPhotoUrlTheSessionKeepsThePhotoFromTheSignInsAnswer() {
        // No sign-in request is made: the session is saved directly, with a raw answer that holds
        // just a foto field.
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("Ana Sofía López Ruiz", "CALBEVAN", "CALBV", "Campus Centro",
                "Licenciatura en Administración", "100200", "", "ana.lopez@alumnos.campus.example", false, ""),
                "{\"foto\":\"https://apps.campus.example/miredalumnos/fotos/100200.png\"}");
        // Built without an intent, the activity starts from the saved session; the wait inside
        // profile is the test's check.
        profile(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
