/*
 * Robolectric tests of class evaluation: listing a date's classes in the two tabs of a ViewPager,
 * rating one through EvaluateClassController, and viewing a rated one in EvaluatedClassController.
 * Each test starts from a fresh MainActivity for a signed-in student, and tearDown drops the
 * shared Volley queue. Helpers open the list, pick a date, read the shown fragment after idling
 * the looper, and bind an adapter's rows outside a real layout to find a row by tab title and
 * subject. Other tests drive the adapters and form directly. They hold and release the two list
 * requests through AbsenceControllerTest.Network to check the alerts, and recreate hosts to check
 * restored screens.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ClassEvaluation.ClassToEvaluateAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.ClassEvaluation.EvaluatedClassAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Schedule;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.ClassEvaluation;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Views;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.leo.simplearcloader.SimpleArcDialog;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The classes of a date, rating one, and the rated one with its grade.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassEvaluationListControllerTest {

    /**
     * Path pieces by which the held network picks out the two list requests.
     */
    private static final String TO_EVALUATE = "/HorariosAlumnoEval";
    private static final String EVALUATED = "/Evaluacion/";
    /**
     * The exact alert text expected whenever a list request is lost.
     */
    private static final String NO_CONNECTION = "No se puede completar su petición. Por favor revise su conexión a Internet.";

    private MainActivity activity;

    @Before
    public void setUp() {
        CampusTest.start();
        // The sign-in helper returns an intent, and MainActivity is built with it.
        activity = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("100200", "calbevan2024")).setup().get();
    }

    @After
    public void tearDown() {
        // Back to the app's own network, dropping this test's requests still in flight.
        CampusTest.start();
        // start first cancels whatever is still queued; nulling the static field then leaves no
        // queue shared with the next test.
        ReflectionHelpers.setStaticField(ReSTClient.class, "queue", null);
    }

    /** Opens the class evaluation and lists today's classes, or Friday's on a weekend (a weekday has a class besides the tutoring). */
    private Fragment list() {
        // The drawer entry opens the list screen; top idles the looper so the transaction has run
        // before the fragment is read.
        activity.findViewById(R.id.class_evaluation_View).performClick();
        Fragment list = top();
        pick(list);
        return list;
    }

    private void pick(Fragment list) {
        // The calendar button opens a DatePickerDialog, which is read back below as the latest
        // dialog.
        list.getView().findViewById(R.id.calendar_button).performClick();
        Calendar day = Calendar.getInstance();
        // Weekend dates step back to Friday: Sunday steps back two days, Saturday one, and a
        // weekday is kept.
        while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar's month is zero-based, as updateDate expects; the positive button then delivers
        // the date as a user's choice would.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Fragment top() {
        // Idling first lets pending fragment transactions and posted callbacks finish.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** The rows of a list, bound as the list binds them. */
    private List<View> rows(RecyclerView.Adapter adapter) {
        List<View> rows = new ArrayList<>();
        // A throwaway RecyclerView with a layout manager serves as the parent, so the holders
        // inflate with proper layout params; the real list is never scrolled.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The row of the tab with this title whose subject is given, or null. */
    private View row(ViewPager pager, String tab, String subject) {
        PagerAdapter pages = pager.getAdapter();
        // The null check covers a pager whose adapter is not set yet, which the await conditions
        // can hit.
        for (int i = 0; pages != null && i < pages.getCount(); i++) {
            if (pages.getPageTitle(i).equals(tab)) {
                // instantiateItem gives the page's fragment; its view is null until that fragment
                // is created, and then no row is reported.
                View page = ((Fragment) pages.instantiateItem(pager, i)).getView();
                if (page == null) return null;
                for (View row : rows(((RecyclerView) page.findViewById(R.id.rv_class_evaluation_list)).getAdapter())) {
                    if (Views.text(row, R.id.class_evaluation_subject).equals(subject)) return row;
                }
            }
        }
        return null;
    }

    private static ViewPager pager(Fragment list) {
        return list.getView().findViewById(R.id.pager);
    }

    @Test
    public void ratingAClassMovesItToTheEvaluatedTabWithItsGrade() {
        activity.findViewById(R.id.class_evaluation_View).performClick();
        Fragment list = top();
        list.getView().findViewById(R.id.calendar_button).performClick();
        // The picker opens on today, when the online tutoring has already started.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the pager has at least one tab, that is, until an answer has been shown.
        CampusTest.await(() -> pager(list).getAdapter() != null && pager(list).getAdapter().getCount() > 0);
        View row = row(pager(list), "POR EVALUAR", "Tutoría en línea");
        assertEquals("Profesor/a: Ricardo Núñez Vega", Views.text(row, R.id.class_evaluation_teacher));
        // The tutoring spans the whole day, so its Evaluar button is offered at any hour the test
        // runs.
        assertEquals("00:00 - 23:59", Views.text(row, R.id.class_evaluation_schedule));

        row.findViewById(R.id.btn_evaluar).performClick();
        Fragment form = top();
        assertTrue(form instanceof EvaluateClassController);
        // Tapping the good icon picks that grade; the confirmation dialog shows its label before
        // anything is sent.
        form.getView().findViewById(R.id.evaluation_ico_good).performClick();
        form.getView().findViewById(R.id.btn_send).performClick();
        // The confirmation is a dialog with a custom layout, so its text is read from the window's
        // decor view.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Muy buen cumplimiento", Views.text(confirm.getWindow().getDecorView(), R.id.evaluation_dialog_text));
        confirm.findViewById(R.id.btn_accept).performClick();
        // The success dialog appears only once the post is answered, hence the wait.
        CampusTest.await(() -> Views.texts(ShadowDialog.getLatestDialog()).contains("Su evaluación ha sido enviada"));
        Views.click(ShadowDialog.getLatestDialog(), "Aceptar");

        // Back on the list, the same date is listed again: the class is now among the evaluated.
        assertTrue(top() == list);
        // The evaluated tab changes only after the list is fetched again, so this waits too; the
        // row must then be gone from the other tab.
        CampusTest.await(() -> row(pager(list), "EVALUADAS", "Tutoría en línea") != null);
        assertNull(row(pager(list), "POR EVALUAR", "Tutoría en línea"));
        View rated = row(pager(list), "EVALUADAS", "Tutoría en línea");
        // getCreatedFromResId tells which drawable resource the icon was set from, here the lit
        // good face.
        assertEquals(R.drawable.ic_mrad_exp_buena_on, shadowOf(((ImageView) rated.findViewById(R.id.class_evaluation_icon)).getDrawable()).getCreatedFromResId());
        rated.findViewById(R.id.btn_ver).performClick();
        Fragment shown = top();
        assertTrue(shown instanceof EvaluatedClassController);
        // The model field is private, so it is read by reflection to check the student attached to
        // the evaluation.
        assertEquals("Ana Sofía López Ruiz", ((ClassEvaluation) ReflectionHelpers.getField(shown, "model")).getStudent().getName());
        assertEquals("Tutoría en línea", Views.text(shown.getView(), R.id.evaluation_header_subject));
        assertEquals("Muy buen cumplimiento", Views.text(shown.getView(), R.id.tv_evaluated));
    }

    /** A schedule as the services send it, starting at the given time. */
    private static JSONObject schedule(String id, DateTime start) throws Exception {
        // Each schedule lasts two hours from its start; both times are sent as ISO text from
        // DateTime.toString().
        String end = start.plusHours(2).toString();
        return new JSONObject().put("id", id).put("dateStart", start.toString()).put("dateFinish", end)
                .put("empleyee", new JSONObject().put("name", "Laura Pérez Gómez"))
                .put("classModel", new JSONObject().put("id", "LADM-301").put("subject", new JSONObject().put("id", 301).put("name", "Contabilidad de Costos"))
                        .put("datestart", start.toString()).put("dateFinish", end).put("days", "Lunes y Miércoles").put("iniHour", "07.00").put("endHour", "09.00"));
    }

    @Test
    public void evaluarIsOfferedOnlyOnceTheClassHasStarted() throws Exception {
        // Both rows share one id, so only the start differs. The row that started a minute ago
        // shows Evaluar; the one starting in an hour hides it.
        List<View> rows = rows(new ClassToEvaluateAdapter(activity, new ArrayList<>(Arrays.asList(
                new Schedule(schedule("4101", DateTime.now().minusMinutes(1))).parse(),
                new Schedule(schedule("4101", DateTime.now().plusHours(1))).parse()))));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.btn_evaluar).getVisibility());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.btn_evaluar).getVisibility());
    }

    @Test
    public void eachGradeHasItsIconAndOnlyTheChosenOneIsLit() throws Exception {
        ArrayList<ClassEvaluation> evaluated = new ArrayList<>();
        // Grades 1 to 4 map in order to the icons below: excellent, good, bad, terrible.
        for (int grade = 1; grade <= 4; grade++) {
            evaluated.add(new ClassEvaluation(new JSONObject().put("schedule", schedule("4101", DateTime.now()))
                    .put("evaluationGrade", new JSONObject().put("id", grade)).put("FechaEvaluacion", DateTime.now().toString())));
        }
        int[] icons = {R.drawable.ic_mrad_exp_excelente_on, R.drawable.ic_mrad_exp_buena_on, R.drawable.ic_mrad_exp_mala_on, R.drawable.ic_mrad_exp_pesima_on};
        List<View> rows = rows(new EvaluatedClassAdapter(activity, evaluated));
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) rows.get(i).findViewById(R.id.class_evaluation_icon)).getDrawable()).getCreatedFromResId());
        }

        // Shows the form directly with a schedule starting now, bypassing the list.
        FragmentChanger.changeFragment("TOEVALUATE", new EvaluateClassController(new Schedule(schedule("4101", DateTime.now())).parse()), activity.getSupportFragmentManager());
        View form = top().getView();
        int[] ids = {R.id.evaluation_ico_excellent, R.id.evaluation_ico_good, R.id.evaluation_ico_bad, R.id.evaluation_ico_terrible};
        int[] grey = {R.drawable.ic_mrad_exp_excelente_gris, R.drawable.ic_mrad_exp_buena_gris, R.drawable.ic_mrad_exp_mala_gris, R.drawable.ic_mrad_exp_pesima_gris};
        // Excellent is tapped, then bad, to check that a later choice turns the earlier one off:
        // only index 2 stays lit.
        form.findViewById(ids[0]).performClick();
        form.findViewById(ids[2]).performClick();
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2 ? icons[i] : grey[i], shadowOf(((ImageView) form.findViewById(ids[i])).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void sendingWithoutAGradeIsRefusedAndLeavesTheForm() throws Exception {
        FragmentChanger.changeFragment("TOEVALUATE", new EvaluateClassController(new Schedule(schedule("4101", DateTime.now())).parse()), activity.getSupportFragmentManager());
        // No icon was tapped, so the send is attempted with no grade.
        top().getView().findViewById(R.id.btn_send).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        CampusTest.await(() -> Views.texts(ShadowDialog.getLatestDialog()).contains("Algo salió mal"));
        assertTrue(Views.texts(ShadowDialog.getLatestDialog()).contains("Selecciona una calificación para tu clase"));
        // Refused on the spot: no loader waits for a post.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SimpleArcDialog && d.isShowing()));
        Views.click(ShadowDialog.getLatestDialog(), "Aceptar");
        assertTrue(!(top() instanceof EvaluateClassController));
    }

    @Test
    public void theClassesOfADateAreAskedForWithTheDevicesLocation() {
        AbsenceControllerTest.Network network = new AbsenceControllerTest.Network();
        // Sets the device location; both list requests must carry it, with an empty address.
        AbsenceControllerTest.locate(19.5, -99.25);
        Fragment list = list();
        CampusTest.await(() -> pager(list).getAdapter() != null && pager(list).getAdapter().getCount() > 0);
        for (String service : List.of(TO_EVALUATE, EVALUATED)) {
            // sent gives the URI of the recorded request whose path matches the service.
            Uri sent = network.sent(service);
            assertEquals(List.of("19.5", "-99.25", ""), List.of(sent.getQueryParameter("latitud"), sent.getQueryParameter("longitud"),
                    sent.getQueryParameter("direccion")));
        }
    }

    @Test
    public void failuresOfTheTwoListsGiveOneAlertAndShowWhatArrived() {
        AbsenceControllerTest.Network network = new AbsenceControllerTest.Network();
        activity.findViewById(R.id.class_evaluation_View).performClick();
        Fragment list = top();
        // Both lost, in either order.
        for (String[] order : new String[][] {{EVALUATED, TO_EVALUATE}, {TO_EVALUATE, EVALUATED}}) {
            // Each round holds both requests, picks the date so that both are sent, then releases
            // them in the given order; either order must yield exactly one no-connection alert.
            network.hold(order[0], true).hold(order[1], true);
            pick(list);
            network.release(order[0]);
            network.release(order[1]);
            // Exactly one entry shows that the second failure does not stack another dialog on the
            // first.
            assertEquals(List.of(NO_CONNECTION), AbsenceControllerTest.alerts());
            Views.click(ShadowDialog.getLatestDialog(), "Aceptar");
        }
        // The classes to evaluate arrive, then the evaluated ones are lost.
        network.hold(TO_EVALUATE, false).hold(EVALUATED, true);
        pick(list);
        network.release(TO_EVALUATE);
        network.release(EVALUATED);
        // With only the to-evaluate answer in, the pager has one tab and no evaluated tab.
        assertEquals(1, pager(list).getAdapter().getCount());
        assertEquals("POR EVALUAR", pager(list).getAdapter().getPageTitle(0));

        // The classes to evaluate are lost, and the evaluated ones arrive once the screen is left.
        network.hold(TO_EVALUATE, true).hold(EVALUATED, false);
        pick(list);
        network.release(TO_EVALUATE);
        Views.click(ShadowDialog.getLatestDialog(), "Aceptar");
        list.getView().findViewById(R.id.backButton).performClick();
        // A second of looper time after leaving lets the back navigation settle before the late
        // answer is released; that answer must not bring the list back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        network.release(EVALUATED);
        assertTrue(!(top() instanceof ClassEvaluationListController));
    }

    @Test
    public void aListLostAfterTheOtherWasRefusedSaysSo() {
        // A student whom the services don't know: both lists are refused, unless lost first.
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("Luis García Torres", "CALBEVAN", "CALBV",
                "Campus Centro", "Licenciatura en Derecho", "100300", "", "luis.garcia@alumnos.campus.example", false,
                "https://apps.campus.example/miredalumnos/fotos/100300.png"), null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The evaluated list's refusal arrives first and the to-evaluate request is lost
        // afterwards; the lost one must still raise the no-connection alert.
        AbsenceControllerTest.Network network = new AbsenceControllerTest.Network().hold(EVALUATED, false).hold(TO_EVALUATE, true);
        list();
        network.release(EVALUATED);
        network.release(TO_EVALUATE);
        assertTrue(AbsenceControllerTest.alerts().contains(NO_CONNECTION));
    }

    @Test
    public void recreatedScreensShowNoClassAndSendNothing() throws Exception {
        // Restored in a plain host: MainActivity itself is not restored with a screen over its NavHostFragment.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ClassEvaluation rated = new ClassEvaluation(new JSONObject().put("schedule", schedule("4101", DateTime.now()))
                .put("evaluationGrade", new JSONObject().put("id", 2)).put("FechaEvaluacion", DateTime.now().toString()));
        // show places the fragment in the plain host's content view; recreate destroys the host
        // and rebuilds it from saved state.
        AbsenceControllerTest.show(host.get(), new EvaluatedClassController(rated));
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View shown = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // The restored screen has no evaluation to show, so the subject header stays empty.
        assertEquals("", Views.text(shown, R.id.evaluation_header_subject));

        AbsenceControllerTest.show(host.get(), new EvaluateClassController(new Schedule(schedule("4101", DateTime.now())).parse()));
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View form = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        form.findViewById(R.id.evaluation_ico_good).performClick();
        form.findViewById(R.id.btn_send).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        // The restored form, lacking its class, answers the send with the generic error dialog;
        // its three texts are compared in order.
        assertEquals(List.of("Algo salió mal", "Intentalo de nuevo", "Aceptar"), Views.texts(ShadowDialog.getLatestDialog()));
    }
}
