/*
 * Checks the home screen that MainActivity shows after a sign-in: the greeting, the institution
 * fields, and which fragment each cell of the rv_home grid puts into nav_host_fragment. Each test
 * signs in once through LoginControllerTest.signIn and reuses the returned intent to build fresh
 * MainActivity instances. openEachOption taps one cell per new activity, so no earlier tap's
 * navigation is still on screen. The tests compare student 100200's eight-cell grid with student
 * 300400's, which inserts two more cells after the third.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.ClassEvaluationListController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.MesaModalController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen shows the signed-in student, and each option of its grid opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Runs before every test, so each sign-in below happens after CampusTest.start.
     */
    @Before
    public void setUp() {
        CampusTest.start();
    }

    /**
     * Reads the view's current text as a String; this throws ClassCastException if the id names a
     * view that is not a TextView, and NullPointerException if the layout lacks it.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps each option of the grid, each on a home of its own that stays open for the screen's
     * answers, and returns the screen that each one opened.
     */
    private static List<Class<?>> openEachOption(Intent main) {
        List<Class<?>> opened = new ArrayList<>();
        // The loop has no bound of its own: it returns when i reaches the item count, read from a
        // new activity on each pass, so an empty grid returns an empty list at once. For eight
        // cells it builds nine activities, and the last one only reads the count.
        for (int i = 0; ; i++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            RecyclerView grid = activity.findViewById(R.id.rv_home);
            RecyclerView.Adapter adapter = grid.getAdapter();
            if (i == adapter.getItemCount())
                return opened;
            // Creates and binds the holder for position i directly, without relying on the grid
            // having laid out that row, and then clicks its item view.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            holder.itemView.performClick();
            // Runs the queued main-looper tasks, so any fragment change the click caused is
            // applied before the nav host is read.
            shadowOf(Looper.getMainLooper()).idle();
            opened.add(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getClass());
        }
    }

    @Test
    public void aCalbevanStudentSeesTheirDataAndEightOptions() {
        Intent main = LoginControllerTest.signIn("100200", "calbevan2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("¡Hola Ana Sofía López Ruiz!", text(activity, R.id.txtName));
        assertEquals("Matrícula: 100200", text(activity, R.id.txtId));
        assertEquals("CALBEVAN", text(activity, R.id.institucion));
        assertEquals("Campus Centro", text(activity, R.id.campus));
        assertEquals("Licenciatura en Administración", text(activity, R.id.programa));
        // The lists are compared position by position, so the grid's order is part of what is
        // checked.
        assertEquals(Arrays.asList(ServicesController.class, PagosController.class, MiAulaController.class,
                ContactoController.class, BolsaController.class, ActividadesController.class,
                ClassEvaluationListController.class, ApoyosController.class), openEachOption(main));
    }

    @Test
    public void anotherInstitutionsStudentAlsoHasTheServiceDeskAndWifi() {
        Intent main = LoginControllerTest.signIn("300400", "etac2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("¡Hola Carlos Méndez Ortega!", text(activity, R.id.txtName));
        assertEquals("ETAC", text(activity, R.id.institucion));
        // These are the same eight screens, with the service desk and Wi-Fi screens inserted as
        // the fourth and fifth cells.
        assertEquals(Arrays.asList(ServicesController.class, PagosController.class, MiAulaController.class,
                MesaModalController.class, CalbevanWifiController.class,
                ContactoController.class, BolsaController.class, ActividadesController.class,
                ClassEvaluationListController.class, ApoyosController.class), openEachOption(main));
    }
}
