/*
 * Robolectric tests of the campus Wi-Fi screens hosted in MainActivity: the menu, the access data
 * screen, the registration form, and what happens offline or after the activity is destroyed.
 * setUp signs in student "300400", and the helpers move through the UI: choose() clicks a list row
 * by its label, top() returns the fragment in nav_host_fragment after pending work runs, and
 * fill() submits the form. Requests run on the AsyncTask pool and answer on the main looper, so
 * tests either poll with CampusTest.await or, in awaitAnswer(), wait for the pool to drain and
 * then idle the looper.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.CalbevanWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Views;

import com.leo.simplearcloader.SimpleArcDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Registering for the campus Wi-Fi and seeing the access data.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistraWifiControllerTest {

    /**
     * Set fresh in every setUp, so each test starts from its own signed-in activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        CampusTest.start();
        // LoginControllerTest.signIn supplies the intent that MainActivity is built with, here for
        // student "300400".
        activity = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("300400", "etac2024")).setup().get();
    }

    private Fragment top() {
        // Idling first runs the fragment transaction that a click committed, so nav_host_fragment
        // holds the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Clicks the row of a list that shows this label. */
    private void choose(RecyclerView list, String label) {
        // The raw adapter type lets createViewHolder and bindViewHolder take any holder.
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Views.texts gathers the row's texts; the first row containing the label is clicked
            // and the search stops.
            if (Views.texts(holder.itemView).contains(label)) {
                holder.itemView.performClick();
                return;
            }
        }
        // Failing here names the missing label instead of passing silently.
        throw new AssertionError("no row " + label);
    }

    /** Waits for the screen's loader to close. */
    private static void awaitLoaded() {
        // Done when no SimpleArcDialog among the dialogs ever shown is still showing.
        CampusTest.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SimpleArcDialog && d.isShowing()));
    }

    /** Waits until the screen has its key and its request has been answered on the main thread. */
    private static void awaitAnswer(Fragment screen) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waiting for the token first matters: before it exists the request has not been queued,
        // and the pool would look idle too early.
        CampusTest.await(() -> ReflectionHelpers.getField(screen, "token") != null);
        // Both conditions are needed: no task running and none waiting in the queue.
        CampusTest.await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Idling runs the results that finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(View form, String mail, String password) {
        ((TextView) form.findViewById(R.id.txtMail)).setText(mail);
        ((TextView) form.findViewById(R.id.txtPassW)).setText(password);
        form.findViewById(R.id.btnAcceso).performClick();
    }

    @Test
    public void registeringShowsTheAccessDataAndASecondRegistrationIsRefused() {
        // Home entry "Wi-Fi Calbevan" opens the menu; "Ver registro" then finds no registration
        // and shows "Falta registro", whose "Aceptar" replaces the screen with the form.
        choose(activity.findViewById(R.id.rv_home), "Wi-Fi Calbevan");
        Fragment menu = top();
        assertTrue(menu instanceof CalbevanWifiController);
        choose(menu.getView().findViewById(R.id.rv_module), "Ver registro");
        Fragment access = top();
        CampusTest.await(() -> Views.texts(ShadowDialog.getLatestDialog()).contains("Falta registro"));
        Views.click(ShadowDialog.getLatestDialog(), "Aceptar");

        Fragment form = top();
        assertTrue(form instanceof RegistraWifiController);
        awaitLoaded();
        // The user field is filled from the student id, "E" followed by "300400".
        assertEquals("E300400", Views.text(form.getView(), R.id.txtUser));
        // Characters that URL encoding changes: the password is sent encoded once, the
        // encrypted student data twice, and both must arrive as they were.
        fill(form.getView(), "carlos.mendez@alumnos.etac.edu.mx", "Red+Wifi%20&24");
        // This toast appears only once the form has passed its checks and the request is about to
        // go out.
        assertEquals("Iniciando registro...", ShadowToast.getTextOfLatestToast());
        CampusTest.await(() -> Views.text(form.getView(), R.id.txtError).startsWith("Registro exitoso"));

        activity.getSupportFragmentManager().popBackStack();
        // Popping returns to the same access fragment instance, which then loads the new
        // registration.
        assertTrue(top() == access);
        CampusTest.await(() -> Views.text(access.getView(), R.id.pass).length() > 0);
        assertEquals("E300400", Views.text(access.getView(), R.id.user));
        // The password must come back exactly as typed, proving each encoding was undone once.
        assertEquals("Red+Wifi%20&24", Views.text(access.getView(), R.id.pass));
        assertEquals("carlos.mendez@alumnos.etac.edu.mx", Views.text(access.getView(), R.id.mail));
        // The validity date is expected as four, two and two digits joined by dashes.
        assertTrue(Views.text(access.getView(), R.id.vigencia).matches("\\d{4}-\\d{2}-\\d{2}"));

        // Opening the registration again finds the active one and offers it; sending is refused.
        activity.getSupportFragmentManager().popBackStack();
        choose(top().getView().findViewById(R.id.rv_module), "Registrarme");
        Fragment again = top();
        // With a registration already active, the form opens with an offer dialog; the form is
        // still sent to check the refusal text.
        CampusTest.await(() -> Views.texts(ShadowDialog.getLatestDialog()).contains("Verificación Campus Wifi"));
        Dialog offer = ShadowDialog.getLatestDialog();
        fill(again.getView(), "otro@mail-2.etac.mx", "OtraClave2024");
        CampusTest.await(() -> Views.text(again.getView(), R.id.txtError).equals("Ya cuentas con un registro activo en Campus Wifi"));
        // Accepting the offer leads to AccessoWifiController.
        Views.click(offer, "Sí, Vamos");
        assertTrue(top() instanceof AccessoWifiController);
    }

    @Test
    public void withoutAConnectionEachWifiScreenTellsItAndTheModuleStays() {
        choose(activity.findViewById(R.id.rv_home), "Wi-Fi Calbevan");
        Fragment menu = top();
        // The connection is dropped after the menu is shown, so only each option's own request
        // meets it.
        CampusTest.offline();
        for (String option : new String[]{"Ver registro", "Registrarme"}) {
            choose(menu.getView().findViewById(R.id.rv_module), option);
            // The menu is still on top, so neither option navigated away.
            assertTrue(option, top() == menu);
            assertEquals(option, "Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
            // Reset so each option's toast is checked on its own.
            ShadowToast.reset();
        }
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent() {
        // Opens the form directly, without going through the menu.
        FragmentChanger.changeFragment("REGISTRARMEW", new RegistraWifiController(), activity.getSupportFragmentManager());
        View form = top().getView();
        awaitLoaded();
        // Reset so the final assertNull proves no invalid entry reached the "Iniciando
        // registro..." toast.
        ShadowToast.reset();
        // A password of five characters is refused even with a valid e-mail; eight or more pass,
        // as "OchoCaracteres" does below.
        fill(form, "carlos.mendez@gmail.com", "corta");
        assertTrue(Views.text(form, R.id.txtError).startsWith("La contraseña no es válida"));
        fill(form, "", "OchoCaracteres");
        assertTrue(Views.text(form, R.id.txtError).startsWith("El campo de e-mail esta vacío"));
        // The domain needs a dot.
        fill(form, "carlos@uni", "OchoCaracteres");
        assertTrue(Views.text(form, R.id.txtError).startsWith("El e-mail no es válido"));
        // No toast at all: every refusal stopped before a request was sent.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersThatArriveAfterTheScreenIsGoneAreDropped() {
        // Another student, so that the other case still finds no registration.
        activity.findViewById(R.id.btn_signOut).performClick();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("100200", "calbevan2024")).setup();
        FragmentManager fm = main.get().getSupportFragmentManager();
        FragmentChanger.changeFragment("ACCESSOW", new AccessoWifiController(), fm);
        fm.executePendingTransactions();
        Fragment access = fm.findFragmentById(R.id.nav_host_fragment);
        // The student leaves the app and the system ends its screen before the access data arrive.
        main.pause().stop().destroy();
        // Passes only if the access data that arrive after destroy are handled without throwing.
        awaitAnswer(access);

        // Built with no intent, after the earlier sign-in.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        fm = main.get().getSupportFragmentManager();
        FragmentChanger.changeFragment("REGISTRARMEW", new RegistraWifiController(), fm);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = fm.findFragmentById(R.id.nav_host_fragment);
        // The ended screen's loader is still counted as shown here, so only this one is awaited.
        SimpleArcDialog loader = ReflectionHelpers.getField(form, "loader");
        CampusTest.await(() -> !loader.isShowing());
        fill(form.getView(), "ana.lopez@alumnos.campus.example", "OchoCaracteres");
        // Likewise before the registration's answer.
        main.pause().stop().destroy();
        // Passes only if the registration answer that arrives after destroy is handled without
        // throwing.
        awaitAnswer(form);
    }
}
