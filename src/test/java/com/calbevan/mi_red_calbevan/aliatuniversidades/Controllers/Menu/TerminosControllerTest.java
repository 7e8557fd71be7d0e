/*
 * Checks that the terms entry in MainActivity's drawer, for student 100200 signed in through
 * ContactoControllerTest.signIn, shows TerminosController and makes one more visit to the policy
 * service for that student.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Menu;

import static org.junit.Assert.assertTrue;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ContactoControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminosControllerTest {

    @Test
    public void showsTheTermsAndSendsItsRequestForTheStudent() {
        MainActivity main = ContactoControllerTest.signIn("100200", "calbevan2024");
        String url = "https://apps.universidad.example/miredalumnos/webservicenew/webservicepolitica.php";
        // The visit count from before the click is handed to awaitVisit as the baseline for the
        // visit the click should cause.
        int before = ContactoControllerTest.visits(url, "100200CALBEVAN");
        main.findViewById(R.id.aTerminos).performClick();
        assertTrue(ContactoControllerTest.screen(main) instanceof TerminosController);
        ContactoControllerTest.awaitVisit(url, "100200CALBEVAN", before);
    }
}
