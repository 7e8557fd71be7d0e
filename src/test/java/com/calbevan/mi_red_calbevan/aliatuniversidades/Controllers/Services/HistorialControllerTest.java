/*
 * Robolectric tests that sign a student in, open the academic history service and read its list
 * rows through the RecyclerView adapter, plus one direct check of
 * AcademicHistoricalAssinature.parseAsinatures. Sign-in, service opening, dialog lookup and screen
 * changes come from the static helpers of CalificacionesControllerTest. history() is the readiness
 * probe that CampusTest.await polls until the service's answer has filled the list, and only then
 * do the tests read rows. setUp calls CampusTest.start() so every test begins from the same campus
 * state.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.click;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.dialog;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.find;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.openService;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.openServiceAndClose;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.signIn;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.visitTheTermsAndComeBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Services.AcademicHistoricalAssinature;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The academic history against the campus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorialControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /**
     * Returns null both while rv_historial is not inflated and while it has no adapter, so await
     * can poll this until the answer arrives without a NullPointerException.
     */
    private static RecyclerView.Adapter<?> history(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_historial);
        return list == null ? null : list.getAdapter();
    }

    @SuppressWarnings("unchecked")
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.rv_historial);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Asking the view type by position picks the layout of a title, subject or separator row,
        // so each row is inflated with its own views.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Expects the id to exist in the row and be a TextView; a row without it throws, which is why
     * the tests tell row kinds apart with findViewById and assertNull instead.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theHistoryShowsEachSubjectWithItsGradeAndPeriod() {
        MainActivity main = signIn("100200");
        // Position 1 of the services list is the academic history.
        openService(main, 1);
        CampusTest.await(() -> history(main) != null);
        // A title row, the three subjects of the first career, a separator.
        assertEquals(5, history(main).getItemCount());
        // The title row has no rating view, which marks it as a header and not a subject.
        assertNull(row(main, 0).findViewById(R.id.historial_rating));
        View subject = row(main, 1);
        assertEquals("Introducción a la Administración", text(subject, R.id.historial_name));
        assertEquals("9.5", text(subject, R.id.historial_rating));
        // The subject line joins the subject code and the period with " / ".
        assertEquals("ADM101 / 2024-1", text(subject, R.id.historial_subject));
        assertEquals("Derecho Mercantil", text(row(main, 3), R.id.historial_name));
        // The last position, 4, is the separator, which has no name view.
        assertNull(row(main, 4).findViewById(R.id.historial_name));
        assertEquals("Este historial es informativo y no sustituye al certificado oficial.", text(main.getWindow().getDecorView(), R.id.txtDisclaimer));
    }

    @Test
    public void anImportantAlertOffersToPayAndStillShowsTheHistory() {
        MainActivity main = signIn("300400");
        openService(main, 1);
        CampusTest.await(() -> history(main) != null);
        // The alert is found by its message; both buttons must be offered and the list is still
        // filled behind it, here with 4 rows: title, two subjects and a separator.
        Dialog alert = dialog("Tienes un adeudo vencido. Regulariza tu pago para consultar tus calificaciones.");
        assertNotNull(find(alert.getWindow().getDecorView(), "Pagar"));
        assertNotNull(find(alert.getWindow().getDecorView(), "Aceptar"));
        assertEquals(4, history(main).getItemCount());
        assertEquals("Cálculo Diferencial", text(row(main, 2), R.id.historial_name));
    }

    @Test
    public void aHistoryWithoutSubjectsHasNoSubjectRows() throws Exception {
        // Each of the three columns is an empty object, so there are no subjects to read.
        JSONObject table = new JSONObject().put("materia", new JSONObject()).put("rating", new JSONObject()).put("subject", new JSONObject());
        ArrayList<AcademicHistoricalAssinature> rows = AcademicHistoricalAssinature.parseAsinatures(new JSONObject().put("table", table));
        // Even with no subjects the parse yields 2 rows, the second a separator, so nothing sits
        // between the first row and it.
        assertEquals(2, rows.size());
        assertEquals(AcademicHistoricalAssinature.AcademicHistoricalAsinatureType.separator, rows.get(1).getType());
    }

    @Test
    public void theHistoryArrivingAfterTheScreenIsClosedIsLeftAlone() {
        // Passes only if the answer that arrives after the history screen is closed throws
        // nothing.
        openServiceAndClose(1);
    }

    @Test
    public void withoutAConnectionTheHistoryTellsItAndTheModuleStays() {
        MainActivity main = signIn("100200");
        click(main, R.id.rv_home, 0);
        // The connection is dropped after the module list is open, so only the history request
        // meets it.
        CampusTest.offline();
        click(main, R.id.rv_module, 1);
        assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        // A back stack count of 1 means the module is the only screen pushed; the history was
        // never added.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void comingBackToTheHistoryShowsTheCareerThatItsChooserShows() {
        MainActivity main = signIn("100200");
        openService(main, 1);
        CampusTest.await(() -> history(main) != null);
        ((Spinner) main.findViewById(R.id.carrerChoser)).setSelection(1);
        // Waits until row 1 shows the first subject of the second career, proving the list
        // reloaded for the new selection.
        CampusTest.await(() -> text(row(main, 1), R.id.historial_name).equals("Introducción al Estudio del Derecho"));
        visitTheTermsAndComeBack(main);
        assertEquals("Licenciatura en Administración", ((Spinner) main.findViewById(R.id.carrerChoser)).getSelectedItem());
        // After coming back, the chooser and the list must agree: both are on the first career
        // again.
        assertEquals("Introducción a la Administración", text(row(main, 1), R.id.historial_name));
    }
}
