/*
 * Checks that the activities drawer entry loads a page for the signed-in student that contains the
 * expected event, reusing the sign-in and page helpers of two other test classes.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActividadesControllerTest {

    @Test
    public void loadsTheActivitiesOfTheStudentsCampus() {
        MainActivity main = ContactoControllerTest.signIn("100200", "calbevan2024");
        String page = BolsaControllerTest.page(main, R.id.actividadesView, new WebView[1]);
        assertTrue(page.contains("Torneo de ajedrez"));
    }
}
