/*
 * Drives MainActivity under Robolectric through the school services module's grades screen:
 * sign-in, opening the option, the teacher evaluation dialog, switching careers, the
 * overdue-payment alert, offline handling, and screens closed or rebuilt before their answers
 * arrive. One test checks GradesAssinature.parse directly. Students sign in through
 * LoginControllerTest.signIn, whose intent opens the main screen. RecyclerView options are clicked
 * after a forced measure and layout, and list rows are rebuilt from the adapter to read their
 * texts. The package-visible static helpers also serve the other school-service tests.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.GradesAssinature;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.ralrotro.multilineradiogroup.MultiLineRadioGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;

/**
 * The school services module and the grades with the teacher evaluation, against the
 * campus stand-in. The static helpers also serve the other school-service tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CalificacionesControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /** Signs the stand-in's student in through the sign-in screen and opens the main screen. */
    static MainActivity signIn(String emplid) {
        // Student 100200 has her own password; every other id signs in with the same shared one.
        Intent main = LoginControllerTest.signIn(emplid, emplid.equals("100200") ? "calbevan2024" : "etac2024");
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Signs the stand-in's student 100200 in, opens the module's option at the given position and
     * closes the main screen before any answer has arrived; then awaits every answer.
     */
    static void openServiceAndClose(int position) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("100200", "calbevan2024")).setup();
        click(screen.get(), R.id.rv_home, 0);
        RecyclerView rv = screen.get().findViewById(R.id.rv_module);
        // Measuring and laying out the list at 1080 by 1920 makes its view holders, since
        // findViewHolderForAdapterPosition returns one only for laid-out positions.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The option's screen is made now, before destroy, so its requests are out but still
        // unanswered.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        screen.pause().stop().destroy();
        // The test passes if those late answers raise nothing.
        CampusTest.awaitAnswers();
    }

    /** The drawer's terms open over the screen, then back: the screen is made again from the back stack. */
    static void visitTheTermsAndComeBack(MainActivity main) {
        main.findViewById(R.id.aTerminos).performClick();
        // Idles a simulated second so that delayed work from the transaction runs before popping
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CampusTest.awaitAnswers();
    }

    /** Home's "Servicios escolares", then the module's option at the given position. */
    static void openService(MainActivity main, int position) {
        // Position 0 of the home list is "Servicios escolares".
        click(main, R.id.rv_home, 0);
        click(main, R.id.rv_module, position);
    }

    static void click(MainActivity main, int list, int position) {
        // Idles before the click so the list is filled, and after it so the click's transaction
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog that has a view with this text, or null. */
    static Dialog dialog(String text) {
        // Only dialogs still showing count; the first whose window holds an exact match is
        // returned.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    static TextView find(View view, String text) {
        // Matches the whole text exactly; the search is depth first in child order and returns the
        // first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.rv_calificaciones);
        // A fresh row built from the adapter, not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String subject(MainActivity main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.name)).getText().toString();
    }

    private static ListAdapter grades(MainActivity main) {
        ListView list = main.findViewById(R.id.rv_calificaciones);
        // Null when the grades list is not on screen, as in the alert case; the adapter itself may
        // still be null before the answer.
        return list == null ? null : list.getAdapter();
    }

    @Test
    public void theTeacherEvaluationIsAnsweredAndTheGradesThenShowComplete() {
        MainActivity main = signIn("100200");
        openService(main, 0);
        CampusTest.await(() -> grades(main) != null);
        // Title, three subjects, separator; the first one's teacher still waits for the evaluation.
        assertEquals(5, grades(main).getCount());
        View first = row(main, 1);
        assertEquals("Contabilidad Financiera", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("Docente: Laura Gómez Salas", ((TextView) first.findViewById(R.id.grades_evaluation_teacher)).getText().toString());
        // The second subject has no evaluation button, so findViewById gives null.
        assertNull(row(main, 2).findViewById(R.id.grades_evaluation_button));
        assertEquals("Las calificaciones parciales pueden cambiar hasta el cierre del periodo 2025-1.", ((TextView) main.findViewById(R.id.txtDisclaimer)).getText().toString());

        Button evaluate = first.findViewById(R.id.grades_evaluation_button);
        // The button names the teacher by her first name.
        assertEquals("Evaluar a Laura", evaluate.getText().toString());
        evaluate.performClick();
        Dialog modal = ShadowDialog.getLatestDialog();
        // Three questions: each pass checks the page counter, picks the q-th option and clicks the
        // dialog's view with id 2.
        for (int q = 1; q <= 3; q++) {
            assertEquals("Pregunta " + q + " de 3", ((TextView) modal.findViewById(R.id.subject_questions_number)).getText().toString());
            ((MultiLineRadioGroup) modal.findViewById(R.id.subject_questions_view)).getRadioButtonAt(q - 1).setChecked(true);
            modal.findViewById(2).performClick();
        }
        // The dialog closes after the third answer, and the button then stays disabled.
        CampusTest.await(() -> !modal.isShowing());
        assertFalse(evaluate.isEnabled());

        // Opened again, the answers are kept: no teacher waits for an evaluation any more.
        main.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        // Option 0 again, from the module that the pop returned to.
        click(main, R.id.rv_module, 0);
        CampusTest.await(() -> grades(main) != null);
        for (int i = 1; i <= 3; i++) {
            assertNull(row(main, i).findViewById(R.id.grades_evaluation_button));
        }
    }

    @Test
    public void theCareerChooserReloadsTheOtherCareer() {
        MainActivity main = signIn("100200");
        openService(main, 0);
        CampusTest.await(() -> grades(main) != null);
        Spinner careers = main.findViewById(R.id.spCalificaciones);
        // Position 1 is the second career.
        assertEquals("Licenciatura en Derecho", careers.getAdapter().getItem(1));
        careers.setSelection(1);
        // Here setSelection alone triggers the reload; the test waits for the first subject row to
        // change.
        CampusTest.await(() -> subject(main, 1).equals("Derecho Romano"));
        assertEquals("8.7", ((TextView) row(main, 1).findViewById(R.id.cf)).getText().toString());
        // Four rows are the title, two subjects and the separator, against the first career's five
        // with three subjects.
        assertEquals(4, grades(main).getCount());
    }

    @Test
    public void anAlertWithoutTheEvaluationShowsNoGradesAndOffersToPay() {
        // Student 300400 signs in with the shared password and gets the overdue-debt alert.
        MainActivity main = signIn("300400");
        openService(main, 0);
        CampusTest.await(() -> dialog("Tienes un adeudo vencido. Regulariza tu pago para consultar tus calificaciones.") != null);
        // The grades list never appears.
        assertNull(grades(main));
        Dialog alert = dialog("Importante");
        assertNotNull(find(alert.getWindow().getDecorView(), "Aceptar"));
        // Pagar opens the online payment screen, tagged PAGOLINEA.
        find(alert.getWindow().getDecorView(), "Pagar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PAGOLINEA").isAdded());
    }

    @Test
    public void gradesWithoutSubjectsHaveNoSubjectRows() throws Exception {
        // A table whose materia object is empty.
        ArrayList<GradesAssinature> rows = GradesAssinature.parse(new JSONObject().put("table", new JSONObject().put("materia", new JSONObject())));
        // Still two rows, the second being the separator, and no subject rows.
        assertEquals(2, rows.size());
        assertEquals(GradesAssinature.GradesItemType.separator, rows.get(1).getType());
    }

    @Test
    public void theGradesArrivingAfterTheScreenIsClosedAreLeftAlone() {
        openServiceAndClose(0);
    }

    @Test
    public void withoutAConnectionTheGradesTellItAndTheModuleStays() {
        MainActivity main = signIn("100200");
        click(main, R.id.rv_home, 0);
        // The connection drops after the module has opened, so the module stays the single
        // back-stack entry.
        CampusTest.offline();
        click(main, R.id.rv_module, 0);
        assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void comingBackToTheGradesShowsTheCareerThatTheirChooserShows() {
        MainActivity main = signIn("100200");
        openService(main, 0);
        CampusTest.await(() -> grades(main) != null);
        ((Spinner) main.findViewById(R.id.spCalificaciones)).setSelection(1);
        // Waits until the second career's first subject is shown.
        CampusTest.await(() -> subject(main, 1).equals("Derecho Romano"));
        visitTheTermsAndComeBack(main);
        // After the rebuild, the chooser shows the first career and the rows match it, not the
        // second career chosen before.
        assertEquals("Licenciatura en Administración", ((Spinner) main.findViewById(R.id.spCalificaciones)).getSelectedItem());
        assertEquals("Contabilidad Financiera", subject(main, 1));
    }
}
