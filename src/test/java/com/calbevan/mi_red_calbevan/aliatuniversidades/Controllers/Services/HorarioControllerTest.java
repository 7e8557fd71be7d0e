/*
 * Robolectric tests of the weekly schedule service: the tabs of the ViewPager, the rows of each
 * day's list, the virtual-week layout, the download link and the offline case. The tests reach the
 * screen through the static helpers of CalificacionesControllerTest and poll tabs() with
 * CampusTest.await until the answer has filled the pager. day() turns a tab's list into plain text
 * so one assertion covers a whole day. setUp calls CampusTest.start() before every test.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.click;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.openService;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.openServiceAndClose;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.signIn;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.visitTheTermsAndComeBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The week's schedule against the campus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HorarioControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.pager);
    }

    private static int tabs(MainActivity main) {
        // Returns 0 while the pager or its adapter is missing, so await can poll this safely
        // before the answer arrives.
        return pager(main) == null || pager(main).getAdapter() == null ? 0 : pager(main).getAdapter().getCount();
    }

    private static String title(MainActivity main, int tab) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(pager(main).getAdapter().getPageTitle(tab));
    }

    /** The tab's rows as "name|classroom|start|end". */
    private static String day(MainActivity main, int tab) {
        pager(main).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = ((FragmentStatePagerAdapter) pager(main).getAdapter()).getItem(tab);
        ListView list = fragment.getView().findViewById(R.id.lv_schedule);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for every position.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.subject_name, R.id.subject_classroom, R.id.subject_start, R.id.subject_end}) {
                // Fields are joined with "|" and each row ends with a newline, so an empty start
                // and end give "||", as in "Derecho Romano|Salón En línea||".
                rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.subject_end ? "\n" : "|");
            }
        }
        return rows.toString();
    }

    @Test
    public void theWeekShowsOneTabPerDayAndTheImageLinkOpens() throws Exception {
        MainActivity main = signIn("100200");
        openService(main, 2);
        CampusTest.await(() -> tabs(main) > 0);
        // Five day tabs; titles are short day names, tab 0 "Lun" and tab 2 "Mié".
        assertEquals(5, tabs(main));
        assertEquals("Lun", title(main, 0));
        assertEquals("Mié", title(main, 2));
        // A subject without a time is repeated on every day tab with "Sin" and "Horario" in the
        // start and end columns, seen here on both the first and the last tab.
        assertEquals("Contabilidad Financiera|Salón A-12|07:00|09:00\nSeminario de Titulación|Salón Sin salón|Sin|Horario\n", day(main, 0));
        assertEquals("Estadística Aplicada|Salón Lab 2|08:00|10:00\nSeminario de Titulación|Salón Sin salón|Sin|Horario\n", day(main, 4));
        // The virtual-schedule notice stays hidden for a week with classrooms.
        assertEquals(View.GONE, pager(main).findViewById(R.id.schedule_virtual).getVisibility());

        // The download button starts an ACTION_VIEW intent; the test opens the URL it carries and
        // checks that the HTML page lists a class with its day, hours and room.
        main.findViewById(R.id.btnDownload).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // try-with-resources closes the stream even when the assertion fails.
        try (InputStream page = new URL(view.getDataString()).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Mercadotecnia</td><td>Martes 09:00 - 11:00 B-3"));
        }
    }

    @Test
    public void aVirtualWeekIsOneMondayToSundayTab() {
        MainActivity main = signIn("100200");
        openService(main, 2);
        CampusTest.await(() -> tabs(main) == 5);
        ((Spinner) main.findViewById(R.id.spCarreras)).setSelection(1);
        CampusTest.await(() -> tabs(main) == 1);
        assertEquals("Lunes-Domingo", title(main, 0));
        assertEquals("Derecho Romano|Salón En línea||\nTeoría del Estado|Salón En línea||\n", day(main, 0));
        assertEquals(View.VISIBLE, pager(main).findViewById(R.id.schedule_virtual).getVisibility());
    }

    @Test
    public void theScheduleArrivingAfterTheScreenIsClosedIsLeftAlone() {
        // Passes only if the schedule that arrives after the screen is closed throws nothing.
        openServiceAndClose(2);
    }

    @Test
    public void withoutAConnectionTheScheduleTellsItAndTheModuleStays() {
        MainActivity main = signIn("100200");
        click(main, R.id.rv_home, 0);
        CampusTest.offline();
        // Position 2 of the services list is the schedule; the connection was dropped after the
        // module opened.
        click(main, R.id.rv_module, 2);
        assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void comingBackToTheScheduleShowsTheCareerThatItsChooserShows() {
        MainActivity main = signIn("100200");
        openService(main, 2);
        CampusTest.await(() -> tabs(main) == 5);
        ((Spinner) main.findViewById(R.id.spCarreras)).setSelection(1);
        CampusTest.await(() -> tabs(main) == 1);
        visitTheTermsAndComeBack(main);
        assertEquals("Licenciatura en Administración", ((Spinner) main.findViewById(R.id.spCarreras)).getSelectedItem());
        // After coming back, the chooser shows the first career and the pager has its five day
        // tabs again.
        assertEquals(5, tabs(main));
    }
}
