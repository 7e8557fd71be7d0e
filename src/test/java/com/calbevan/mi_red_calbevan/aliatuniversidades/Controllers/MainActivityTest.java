/*
 * Covers MainActivity's drawer: sign-out, the group labels, the row heights and where each entry
 * leads, for two institutions. open builds a MainActivity from a signed-in intent and applies one
 * tap. It then idles the main looper and returns either what started reports, a class name or a
 * data URI as a String, or the class of the fragment in nav_host_fragment. openChildren repeats
 * open with tapChild for each child of a group, so every child gets its own activity. The sign-out
 * tests check the screen started, the student number and the accounts left in the public client.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ClassEvaluation.ClassEvaluationListController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Menu.TerminosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ConsultaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosEscolaresController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosFinancierosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa.ServiciosTiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.EstadoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.FacturaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.FechasController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.PagoController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments.ReferenciaController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.HistorialController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.HorarioController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.MiCredencialController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi.AccessoWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Wifi.RegistraWifiController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365.AuthenticationManager;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.HomeModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Signing out from the drawer, and the drawer's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /**
     * Drains the started intents. It returns the first intent that names a component outside
     * Robolectric's packages, or else the first one that carries data, and null when none
     * qualifies. A MiCredencialController start with goToPrint set to true yields its class name
     * followed by " goToPrint".
     */
    private static String started(MainActivity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A Robolectric-package component falls through to the data check, and an intent with
            // neither a component nor data is skipped.
            if (next.getComponent() != null && !next.getComponent().getPackageName().startsWith("org.robolectric"))
                return next.getComponent().getClassName() + (next.getBooleanExtra("goToPrint", false) ? " goToPrint" : "");
            if (next.getData() != null)
                return next.getData().toString();
        }
        return null;
    }

    /**
     * Does the tap on a main screen of its own, which stays open for the answers of the screen it
     * opens, and returns that screen: the fragment shown, else the activity or page started.
     */
    private static Object open(Intent main, Consumer<MainActivity> tap) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        tap.accept(activity);
        // Idles the looper so the navigation the tap queued runs before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        String started = started(activity);
        // A started intent takes priority, so a tap that both starts an activity and changes the
        // fragment reports the start.
        return started != null ? started : activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getClass();
    }

    private static void tapChild(MainActivity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.expandableListMenu);
        // Expanding the group first gives its children flat positions. The flat index counts every
        // visible row above, so group 1's child 0 is flat 2 when group 0 is collapsed.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, child);
    }

    private static List<Object> openChildren(Intent main, int group, int count) {
        List<Object> opened = new ArrayList<>();
        for (int child = 0; child < count; child++) {
            // A final copy of the loop variable, because the lambda cannot capture the changing
            // child.
            final int c = child;
            opened.add(open(main, a -> tapChild(a, group, c)));
        }
        return opened;
    }

    private static List<String> groups(MainActivity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandableListMenu)).getExpandableListAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            labels.add(((HomeModel) adapter.getGroup(i)).getTextLabel());
        return labels;
    }

    /** The height the drawer's list was given holds all its rows as they are laid out. */
    private static void assertRowsFit(ExpandableListView list, int rows) {
        // Idles first so the list has laid out its rows after any expansion.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildCount counts only the row views that were created, so every row must exist and
        // the last row's bottom must lie within the list's height.
        assertEquals(rows, list.getChildCount());
        assertTrue(list.getChildAt(rows - 1).getBottom() <= list.getHeight());
    }

    @Test
    public void signingOutReturnsToTheSignInScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("100200", "calbevan2024")).setup().get();
        activity.findViewById(R.id.btn_signOut).performClick();
        assertEquals(LoginController.class.getName(), started(activity));
        // Sign-out leaves the student number as the empty string.
        assertEquals("", Login.getInstance(null).getLogin().getNumero_emplid());
        // Back from the sign-in screen must not lead into the closed session.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherInstitutionSignsOutOfOffice365Too() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("300400", "etac2024")).setup().get();
        activity.findViewById(R.id.btn_signOut).performClick();
        assertEquals(LoginController.class.getName(), started(activity));
        assertEquals("", Login.getInstance(null).getLogin().getNumero_emplid());
        // No account remains in the public client, down from the one that LoginControllerTest
        // counts after this sign-in.
        assertEquals(0, AuthenticationManager.getInstance(RuntimeEnvironment.getApplication()).getPublicClient().getUsers().size());
    }

    @Test
    public void withoutAConnectionSigningOutOnlyTellsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("100200", "calbevan2024")).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both network types cleared, sign-out only shows the error toast and the saved
        // student number stays.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.findViewById(R.id.btn_signOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error al cerrar sesión", ShadowToast.getTextOfLatestToast());
        assertEquals("100200", Login.getInstance(null).getLogin().getNumero_emplid());
    }

    @Test
    public void theCalbevanDrawerOpensEachScreen() {
        Intent main = LoginControllerTest.signIn("100200", "calbevan2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(Arrays.asList("Servicios escolares", "Pagos", "Mi aula"), groups(activity));
        assertEquals("Version 8.5.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());

        // Opening a group turns its arrow down and makes room for its children.
        ExpandableListView list = activity.findViewById(R.id.expandableListMenu);
        // While collapsed, the list holds only its three group rows.
        assertRowsFit(list, 3);
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        list.performItemClick(group, 0, 0);
        // The arrow is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.ic_btn_down, shadowOf(((ImageView) group.findViewById(R.id.itemArrow)).getDrawable()).getCreatedFromResId());
        // Three group rows plus group 0's five children.
        assertRowsFit(list, 3 + 5);

        // The last two children both start the credential screen, the second with goToPrint set,
        // so they are reported as names; the first three only change the fragment, so they are
        // reported as classes.
        assertEquals(Arrays.asList(CalificacionesController.class, HistorialController.class, HorarioController.class,
                MiCredencialController.class.getName(), MiCredencialController.class.getName() + " goToPrint"), openChildren(main, 0, 5));
        assertEquals(Arrays.asList(PagoController.class, ReferenciaController.class, EstadoController.class,
                FacturaController.class, FechasController.class), openChildren(main, 1, 5));
        List<Object> entries = new ArrayList<>();
        // Single drawer entries outside the groups, each clicked on its own activity; each pass of
        // the enhanced for has a new id, so the lambda can capture it.
        for (int id : new int[]{R.id.contactanosView, R.id.miPerfil, R.id.bolsaView, R.id.actividadesView, R.id.class_evaluation_View, R.id.aTerminos})
            entries.add(open(main, a -> a.findViewById(id).performClick()));
        assertEquals(Arrays.asList(ContactoController.class, MiPerfilController.class, BolsaController.class,
                ActividadesController.class, ClassEvaluationListController.class, TerminosController.class), entries);
    }

    @Test
    public void anotherInstitutionsDrawerAlsoHasTheServiceDeskAndWifi() {
        Intent main = LoginControllerTest.signIn("300400", "etac2024");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Two more groups than for the first institution: the service desk and Wi-Fi.
        assertEquals(Arrays.asList("Servicios escolares", "Pagos", "Mi aula", "Mesa de servicios", "Wi-Fi Calbevan"), groups(activity));
        ExpandableListView list = activity.findViewById(R.id.expandableListMenu);
        assertRowsFit(list, 5);
        list.performItemClick(list.getExpandableListAdapter().getGroupView(0, false, null, list), 0, 0);
        // Group 0 has five children here as well.
        assertRowsFit(list, 5 + 5);
        // Group 2 has two children here; MainActivityAulaTest shows that the first institution
        // also has the vocational test between them.
        assertEquals(Arrays.asList("market://details?id=com.d2l.brightspace.student.android", AbsenceController.class), openChildren(main, 2, 2));
        assertEquals(Arrays.asList(ConsultaController.class, ServiciosFinancierosController.class,
                ServiciosEscolaresController.class, ServiciosTiController.class), openChildren(main, 3, 4));
        assertEquals(Arrays.asList(RegistraWifiController.class, AccessoWifiController.class), openChildren(main, 4, 2));
    }
}
