/*
 * Robolectric tests that walk the student absence screens: they open the classes list through the
 * classroom menu, open one class's absences and requests tabs, fill and send a justification form,
 * and check the dialogs that follow. Each test starts from CampusTest.start() in setUp. Tests that
 * need control over timing first create a Network. It replaces ReSTClient's static request queue,
 * records every URL and can hold each request whose URL holds a given part, to answer it or fail
 * it later. That lets a test fix the order in which the two lists of a class arrive. The static
 * helpers read what is on screen by walking the visible view tree, and they wait with
 * CampusTest.await before acting.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.AbsencePageAdapter;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Adapters.Classroom.MiAulaAdapterTest;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.ContactoControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FragmentChanger;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.Assistance;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.Absence.ClassModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Views;
import com.leo.simplearcloader.SimpleArcDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import campus.Data;

/**
 * A student's classes, one class's absences and requests in tabs, and a justification request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AbsenceControllerTest {

    /**
     * URL parts that Network matches with contains(), so one part covers the absences or the
     * requests call of any class.
     */
    private static final String ABSENCES = "/Inasistencias";
    private static final String REQUESTS = "/SolicitudesXClaseAlumno";
    /**
     * Alert text expected when a held request is failed as a lost connection.
     */
    private static final String NO_CONNECTION = "No se puede completar su petición. Por favor revise su conexión a Internet.";

    /**
     * Set by each test when it opens the main screen, and read by screen() to find the current
     * fragment.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        CampusTest.start();
    }

    @After
    public void tearDown() {
        // Back to the app's own network, dropping this test's requests still in flight.
        CampusTest.start();
        ReflectionHelpers.setStaticField(ReSTClient.class, "queue", null);
    }

    /**
     * The network of the app's ReSTClient requests from now on: it keeps every URL sent, and holds a request
     * whose URL has a held part until release() names it; then the request reaches the stand-in, or fails as a
     * lost connection when the part was held failing.
     */
    public static final class Network implements com.android.volley.Network {
        /**
         * Every URL sent, kept in order, so sent(part) can return the latest one.
         */
        private final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * One latch per held part. It stays in the map at zero after release, so later matching
         * requests go straight through, but they still fail if the part is in failing.
         */
        private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
        private final Set<String> failing = ConcurrentHashMap.newKeySet();
        /**
         * URLs whose request has finished, whether answered or failed, filled by the queue's
         * finished listener.
         */
        private final Set<String> answered = ConcurrentHashMap.newKeySet();

        public Network() {
            // NoCache makes every request reach performRequest, so each one is recorded and can be
            // held.
            RequestQueue queue = new RequestQueue(new NoCache(), this);
            // Fires on success and on error alike, which is what release() waits for.
            queue.addRequestFinishedListener(request -> answered.add(request.getUrl()));
            queue.start();
            // From here on, the app's ReSTClient requests run on this queue until tearDown clears
            // the field.
            ReflectionHelpers.setStaticField(ReSTClient.class, "queue", queue);
        }

        /**
         * Calling this again for the same part gives it a fresh latch, which lets one test hold
         * the same list more than once. It also resets whether the part fails.
         */
        public Network hold(String part, boolean fails) {
            held.put(part, new CountDownLatch(1));
            failing.remove(part);
            if (fails) {
                failing.add(part);
            }
            // Forgets earlier answers for this part, so release() waits for the next answer and
            // not an old one.
            answered.removeIf(url -> url.contains(part));
            return this;
        }

        /** Lets the held request go, and waits until the app has had its answer. */
        public void release(String part) {
            // The part must have been passed to hold() first, or get() returns null.
            held.get(part).countDown();
            CampusTest.await(() -> answered.stream().anyMatch(url -> url.contains(part)));
        }

        /** The last URL sent that has this part. */
        public Uri sent(String part) {
            // reduce keeps the last match. get() throws if no URL sent so far contains the part.
            return Uri.parse(sent.stream().filter(url -> url.contains(part)).reduce((a, b) -> b).get());
        }

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            sent.add(request.getUrl());
            // A URL that contains two held parts waits on both latches in turn.
            for (Map.Entry<String, CountDownLatch> part : held.entrySet()) {
                if (request.getUrl().contains(part.getKey())) {
                    try {
                        // The result of await is ignored, so after 30 seconds without a release
                        // the request goes on as if released.
                        part.getValue().await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupted wait reaches the app as a Volley error.
                        throw new VolleyError(e);
                    }
                    if (failing.contains(part.getKey())) {
                        throw new NoConnectionError();
                    }
                }
            }
            // Requests that are not held, or that have been released without failing, go out over
            // real HTTP through a new BasicNetwork.
            return new BasicNetwork(new HurlStack()).performRequest(request);
        }
    }

    /** The device's last fix, with the location permission granted. */
    public static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the fix is simulated, so the app can read the fix when
        // it asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamps the fix with the current time so it reads as a recent location.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The texts of the alerts showing (the loader aside). */
    public static List<String> alerts() {
        // Running the main looper first lets dialogs queued by callbacks appear before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first text of each dialog is returned. For the app's alerts this is the message
        // or the title.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && !(d instanceof SimpleArcDialog))
                .map(d -> Views.texts(d).get(0)).collect(Collectors.toList());
    }

    /**
     * Depth-first walk that skips whole subtrees that are GONE or INVISIBLE and keeps only
     * non-empty TextViews. Buttons are TextViews too, so labels such as "Aceptar" appear in the
     * results.
     */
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

    /**
     * Waits until the text is visible, then returns the first match in tree order. The
     * AssertionError covers the text disappearing between the wait and the search.
     */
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
        // Waits for both the fragment type and its created view, since a replaced fragment can be
        // current before its view exists.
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
        // Waits until the newest dialog is showing and has an "Aceptar" button. The texts are read
        // before the click, so the returned list ends with "Aceptar".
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
        // The pager holds both tabs only once its adapter is set with two pages, which is 0 for
        // absences and 1 for requests.
        CampusTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the page's view from the fragment the adapter returns for that position.
        return ((AbsencePageAdapter) pager.getAdapter()).getItem(page).getView();
    }

    /** Opens a class's absence form for one date and fills it in. */
    private View fill(String subject, String date, String comment) {
        tap(screen(AbsenceController.class), subject, R.id.absence_button);
        tap(tab(0), date, R.id.justify);
        View form = screen(JustificationRequestController.class);
        Spinner reasons = form.findViewById(R.id.sp_motive);
        CampusTest.await(() -> reasons.getAdapter() != null);
        // Picks the third reason. The first test later sees this reason on the request's detail.
        reasons.setSelection(2);
        ((EditText) form.findViewById(R.id.txta_justify)).setText(comment);
        // The form is sent without idling the looper, so the caller's accept() waits for the
        // result dialog.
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

        // Requests are grouped under month headings, and each row shows its date and status.
        View requests = tab(1);
        withText(requests, "Lunes 04, Marzo 2024");
        assertEquals(List.of("Febrero 2024", "Lunes 12, Febrero 2024", "Aprobada", "Marzo 2024", "Lunes 04, Marzo 2024", "Pendiente"),
                shown(requests));
        tap(requests, "Lunes 04, Marzo 2024", R.id.status);
        View detail = screen(JustificationRequestController.class);
        EditText comments = detail.findViewById(R.id.txta_justify);
        assertEquals("Trámite en el registro civil.", comments.getText().toString());
        // A request that has already been sent opens read-only.
        assertFalse(comments.isEnabled());
        assertTrue(shown(detail).containsAll(List.of("Administración Estratégica", "Lunes 04, Marzo 2024", "Trámite oficial",
                "ESTATUS: PENDIENTE")));
    }

    @Test
    public void theFormNeedsACommentAndOneRequestPerAbsence() {
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        // An empty comment is refused first. The same form is then sent with a comment for an
        // absence that already has a request, and the server refuses the duplicate.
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
        // A class with no absences tells the user so, and accepting the message leaves the class.
        // screen() then waits for the classes list to come back.
        assertTrue(accept().get(0).startsWith("No hay "));
        screen(AbsenceController.class);
    }

    @Test
    public void theClassesAreAskedForWithTheDevicesLocation() {
        Network network = new Network();
        // The fix is set before the screen opens, so the classes request carries it in the latitud
        // and longitud query parameters, with an empty direccion.
        locate(19.5, -99.25);
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        withText(screen(AbsenceController.class), "Derecho Mercantil");
        Uri sent = network.sent("/Clase/");
        assertEquals(List.of("19.5", "-99.25", ""), List.of(sent.getQueryParameter("latitud"), sent.getQueryParameter("longitud"),
                sent.getQueryParameter("direccion")));
    }

    @Test
    public void aLostConnectionShowsOneAlertThatLeavesOnlyTheClass() throws Exception {
        Network network = new Network();
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        withText(screen(AbsenceController.class), "Derecho Mercantil");
        // The absences are lost; the requests arrive once the class is left.
        network.hold(ABSENCES, true).hold(REQUESTS, false);
        tap(screen(AbsenceController.class), "Administración Estratégica", R.id.absence_button);
        network.release(ABSENCES);
        assertEquals(List.of(NO_CONNECTION, "Aceptar"), accept());
        network.release(REQUESTS);
        // Once the alert is accepted the class closes, and the late requests answer does not bring
        // it back.
        withText(screen(AbsenceController.class), "Derecho Mercantil");

        // A class that the server doesn't give this student: one list is refused, and the other is lost after it or
        // before it.
        ClassModel other = new ClassModel(Data.area("classroom").getJSONObject("students").getJSONObject("300400")
                .getJSONArray("classes").getJSONObject(0)).parse();
        // First pass: the absences come back refused and the requests are then lost. Second pass:
        // the absences are lost first. In both passes alerts() must show exactly one alert.
        for (boolean absencesLost : new boolean[] {false, true}) {
            network.hold(ABSENCES, absencesLost).hold(REQUESTS, !absencesLost);
            // Opens the other student's class directly, because the classes list does not offer
            // it.
            FragmentChanger.changeFragment("ABSENCEHISTORY", new AbsenceClassController(other), activity.getSupportFragmentManager());
            network.release(ABSENCES);
            network.release(REQUESTS);
            assertEquals(List.of(NO_CONNECTION), alerts());
            accept();
            withText(screen(AbsenceController.class), "Derecho Mercantil");
        }
    }

    /** Shows a screen over the host's current one, as FragmentChanger does. */
    public static void show(FragmentActivity host, Fragment screen) {
        // Replaces the host's whole content and adds the change to the back stack, so the previous
        // screen can come back.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(FragmentActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        return host.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void recreatedScreensOfAClassGoBackToTheClasses() throws Exception {
        // Restored in a plain host: MainActivity itself is not restored with a screen over its NavHostFragment.
        MiAulaAdapterTest.signIn("100200");
        // A bare FragmentActivity stands in for the host, and recreate() then restores the
        // fragments from saved state.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        show(host.get(), new AbsenceController());
        withText(shown(host.get()).getView(), "Derecho Mercantil");
        // A class whose lists are still on their way.
        Network network = new Network().hold(ABSENCES, false).hold(REQUESTS, false);
        show(host.get(), new AbsenceClassController(new ClassModel(Data.area("classroom").getJSONObject("students").getJSONObject("100200")
                .getJSONArray("classes").getJSONObject(0)).parse()));
        // Recreated while both lists are still held. The restored screen is the classes list, not
        // the class.
        host.recreate();
        assertTrue(shown(host.get()) instanceof AbsenceController);
        // Releasing the held lists keeps them from blocking the queue's threads for up to 30
        // seconds after the test.
        network.release(ABSENCES);
        network.release(REQUESTS);

        // The form of one of its absences.
        JSONObject absence = new JSONObject(ContactoControllerTest.fetch("https://teachers-app.example/back/api/Asistencia/100200/C-LADM-201/Inasistencias"))
                .getJSONArray("Dato").getJSONObject(0).getJSONArray("assistances").getJSONObject(0);
        show(host.get(), new JustificationRequestController(new Assistance(absence).parse()));
        Spinner reasons = shown(host.get()).getView().findViewById(R.id.sp_motive);
        CampusTest.await(() -> reasons.getAdapter() != null);
        host.recreate();
        assertTrue(shown(host.get()) instanceof AbsenceController);
    }

    @Test
    public void withoutTheReasonsTheFormSaysItCannotBeSent() {
        // The reasons request is held before the app starts and will fail, so the form opens
        // without reasons.
        Network network = new Network().hold("/Motivo", true);
        activity = MiAulaAdapterTest.tapOption("100200", 2);
        tap(screen(AbsenceController.class), "Administración Estratégica", R.id.absence_button);
        tap(tab(0), "Lunes 12, Febrero 2024", R.id.justify);
        View form = screen(JustificationRequestController.class);
        network.release("/Motivo");
        // Failing to load the reasons gives an error alert.
        assertEquals(List.of("Algo salió mal", "Intentalo de nuevo", "Aceptar"), accept());
        ((EditText) form.findViewById(R.id.txta_justify)).setText("Trámite en el registro civil.");
        form.findViewById(R.id.btnCrear).performClick();
        // Sending without reasons gives the same alert, and the loader dialog is closed, not left
        // showing.
        assertEquals(List.of("Algo salió mal", "Intentalo de nuevo", "Aceptar"), accept());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof SimpleArcDialog && d.isShowing()));
    }
}
