package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.AbsencePageAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.MiAulaAdapterTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * J22: a student's classes, one class's absences and requests in tabs, and a justification request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AbsenceControllerTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        CampusTest.start();
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> shown(View root) {
        List<String> shown = new ArrayList<>();
        for (TextView t : texts(root, new ArrayList<>())) {
            shown.add(t.getText().toString());
        }
        return shown;
    }

    private static TextView withText(View root, String text) {
        CampusTest.await(() -> shown(root).contains(text));
        for (TextView t : texts(root, new ArrayList<>())) {
            if (t.getText().toString().equals(text)) {
                return t;
            }
        }
        throw new AssertionError(text);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** The visible screen, once it is the given one. */
    private View screen(Class<?> type) {
        CampusTest.await(() -> type.isInstance(screen()) && screen().getView() != null);
        return screen().getView();
    }

    /** Taps the button beside a row's text. */
    private void tap(View root, String rowText, int button) {
        ((View) withText(root, rowText).getParent()).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the dialog shown, after tapping its "Aceptar". */
    private static List<String> accept() {
        CampusTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Aceptar"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = shown(dialog.getWindow().getDecorView());
        withText(dialog.getWindow().getDecorView(), "Aceptar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** One tab of a class's screen. */
    private View tab(int page) {
        ViewPager pager = screen(AbsenceClassController.class).findViewById(R.id.pager);
        CampusTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return ((AbsencePageAdapter) pager.getAdapter()).getItem(page).getView();
    }

    /** Opens a class's absence form for one date and fills it in. */
    private View fill(String subject, String date, String comment) {
        tap(screen(AbsenceController.class), subject, R.id.absence_button);
        tap(tab(0), date, R.id.justify);
        View form = screen(JustificationRequestController.class);
        Spinner reasons = form.findViewById(R.id.sp_motive);
        CampusTest.await(() -> reasons.getAdapter() != null);
        reasons.setSelection(2);
        ((EditText) form.findViewById(R.id.txta_justify)).setText(comment);
        form.findViewById(R.id.btnCrear).performClick();
        return form;
    }

    @Test
    public void aStudentJustifiesAnAbsenceAndFollowsTheRequest() {
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        View classes = screen(AbsenceController.class);
        withText(classes, "Derecho Mercantil");
        assertTrue(shown(classes).containsAll(List.of("Administración Estratégica", "Profesor/a: Marta Gutiérrez Salas",
                "Existen inasistencias", "Derecho Mercantil", "Sin inasistencias")));

        fill("Administración Estratégica", "Lunes 04, Marzo 2024", "Trámite en el registro civil.");
        assertEquals(List.of("Su solicitud de justificación de inasistencia fue enviada exitosamente.", "Aceptar"), accept());

        View requests = tab(1);
        withText(requests, "Lunes 04, Marzo 2024");
        assertEquals(List.of("Febrero 2024", "Lunes 12, Febrero 2024", "Aprobada", "Marzo 2024", "Lunes 04, Marzo 2024", "Pendiente"),
                shown(requests));
        tap(requests, "Lunes 04, Marzo 2024", R.id.status);
        View detail = screen(JustificationRequestController.class);
        EditText comments = detail.findViewById(R.id.txta_justify);
        assertEquals("Trámite en el registro civil.", comments.getText().toString());
        assertFalse(comments.isEnabled());
        assertTrue(shown(detail).containsAll(List.of("Administración Estratégica", "Lunes 04, Marzo 2024", "Trámite oficial",
                "ESTATUS: PENDIENTE")));
    }

    @Test
    public void theFormNeedsACommentAndOneRequestPerAbsence() {
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        View form = fill("Administración Estratégica", "Lunes 12, Febrero 2024", "");
        assertEquals(List.of("Datos faltantes", "Se debe agregar una justificación", "Aceptar"), accept());
        ((EditText) form.findViewById(R.id.txta_justify)).setText("Otra vez.");
        form.findViewById(R.id.btnCrear).performClick();
        assertEquals(List.of("Algo salió mal", "Ya existe una solicitud de justificación para esta inasistencia.", "Aceptar"), accept());
    }

    @Test
    public void anotherStudentSeesTheirClassAndTheTeachersAnswer() {
        activity = MiAulaAdapterTest.tapOption("300400", 1);
        View classes = screen(AbsenceController.class);
        tap(classes, "Bases de Datos", R.id.absence_button);
        assertEquals(List.of("Marzo 2024", "Jueves 21, Marzo 2024", "Justificar", "Abril 2024", "Jueves 11, Abril 2024", "Justificar"),
                shown(tab(0)));
        tap(tab(1), "Jueves 11, Abril 2024", R.id.status);
        assertTrue(shown(screen(JustificationRequestController.class)).containsAll(List.of("Bases de Datos",
                "Profesor/a: Luis Herrera Cano", "Asunto familiar", "Viaje familiar.", "ESTATUS: RECHAZADA", "Sin comprobante.")));
    }

    @Test
    public void aClassWithNothingToShowSaysSoAndCloses() {
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        tap(screen(AbsenceController.class), "Derecho Mercantil", R.id.absence_button);
        assertTrue(accept().get(0).startsWith("No hay "));
        screen(AbsenceController.class);
    }
}
