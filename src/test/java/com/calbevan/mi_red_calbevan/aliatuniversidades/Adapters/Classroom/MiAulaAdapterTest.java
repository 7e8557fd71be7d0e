/*
 * Robolectric tests of the module list that the home grid's third row opens. Each test writes a
 * session as sign-in does, builds MainActivity, taps the home row and then one module row, and
 * checks what follows. The first test checks that the store page opens when the external app is
 * absent, that the app reports a visit to the server, and that the installed app is launched once
 * a launcher activity is registered. The other tests check the test page's WebView URL and
 * content, and that the absences row opens AbsenceController for both students.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.AbsenceController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom.TestController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import campus.CampusKey;

/**
 * The options of Mi Aula, opened from the home's grid.
 */
@RunWith(RobolectricTestRunner.class)
public class MiAulaAdapterTest {

    /**
     * Package name of the external app; both the store URI and the launcher component in the first
     * test are built from it.
     */
    private static final String BRIGHTSPACE = "com.d2l.brightspace.student.android";

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /**
     * Creates and binds a fresh holder for the row outside any layout, so the row needs no
     * scrolling into view. It then clicks the row and idles the main looper, so posted work such
     * as fragment transactions has run before the caller looks.
     */
    static void tapRow(RecyclerView list, int row) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(row));
        list.getAdapter().bindViewHolder(holder, row);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a stand-in student's session (stubs/campus/data/students.json) as sign-in does. */
    public static void signIn(String emplid) {
        // Only "100200" selects the first session; any other id gets the second session, so every
        // id other than "100200" signs in as that second student.
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(emplid.equals("100200")
                ? new LoginModel("Ana Sofía López Ruiz", "CALBEVAN", "CALBV", "Campus Centro", "Licenciatura en Administración",
                        "100200", "", "ana.lopez@alumnos.campus.example", false, "https://apps.campus.example/miredalumnos/fotos/100200.png")
                : new LoginModel("Carlos Méndez Ortega", "ETAC", "ETCOA", "Campus Coacalco", "Ingeniería en Sistemas Computacionales",
                        "300400", "", "carlos.mendez@alumnos.campus.example", false, "https://apps.campus.example/miredalumnos/fotos/300400.png"), null);
    }

    /** Opens Mi Aula (the home's third option) of a student and taps one of its rows. */
    public static MainActivity tapOption(String emplid, int row) {
        signIn(emplid);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapRow(activity.findViewById(R.id.rv_home), 2);
        // rv_module exists only after the first tap's looper idle has shown the module screen.
        tapRow(activity.findViewById(R.id.rv_module), row);
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The Brightspace visits that the stand-in counts for Ana, this one included. */
    private static int brightspaceVisits() throws Exception {
        // Both query values are encrypted and then URL-encoded, so the cipher text survives as a
        // query parameter.
        return new JSONObject(get("https://apps.campus.example/studentsapp/webservicenew/webservicebright.php?data1="
                + URLEncoder.encode(CampusKey.encrypt("100200CALBEVAN"), "UTF-8") + "&data4="
                + URLEncoder.encode(CampusKey.encrypt("android"), "UTF-8"))).getInt("visitas");
    }

    @Test
    public void brightspaceOpensItsStorePageOrItsInstalledAppAfterThePing() throws Exception {
        // Held in a one-element array so that the lambda below can store the last count it saw.
        int[] visits = {brightspaceVisits()};
        MainActivity activity = tapOption("100200", 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + BRIGHTSPACE), store.getData());
        // Each look at the count is a visit too: the app's ping makes the count jump by two.
        CampusTest.await(() -> {
            try {
                int now = brightspaceVisits();
                // Each poll adds one visit and the app's ping adds one more. Starting at 5, a poll
                // with no ping reads 6 and stores it; once the ping lands the next poll reads 8,
                // which exceeds 6 + 1.
                boolean pinged = now > visits[0] + 1;
                visits[0] = now;
                return pinged;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Registering a MAIN/LAUNCHER filter for the package makes it appear installed, so the
        // second tap starts this activity instead of the store page.
        ComponentName app = new ComponentName(BRIGHTSPACE, BRIGHTSPACE + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
        activity = tapOption("100200", 0);
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void theVocationalTestShowsTheStudentsPage() throws Exception {
        MainActivity activity = tapOption("100200", 1);
        assertTrue(shown(activity) instanceof TestController);
        WebView web = activity.findViewById(R.id.webTest);
        // The page URL is set only after the app's request is answered, hence the wait.
        CampusTest.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("100200CALBEVAN", page.getQueryParameter("data1"));
        assertEquals("0|0|", CampusKey.decrypt(page.getQueryParameter("data5")));
        // Fetches the loaded page from the server itself to check that it renders the signed-in
        // student's full name.
        String html = get(page.toString());
        assertTrue(html.contains("Test de orientación vocacional") && html.contains("Ana Sofía López Ruiz"));
    }

    @Test
    public void absencesOpenTheClassesForEitherInstitution() {
        // The absences row sits at index 2 for the first student but at index 1 for the second,
        // because the module list differs by institution.
        assertTrue(shown(tapOption("100200", 2)) instanceof AbsenceController);
        MainActivity etac = tapOption("300400", 1);
        assertTrue(shown(etac) instanceof AbsenceController);
    }
}
