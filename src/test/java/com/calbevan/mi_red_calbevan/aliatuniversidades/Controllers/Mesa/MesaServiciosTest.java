/*
 * Robolectric tests drive the main activity of a signed-in student through the service-desk
 * screens: the notice, the menu, three request forms with attachments, the ticket list, a ticket's
 * history and the note form. The helpers idle the main looper and read the fragment on top of the
 * navigation host, click views, bind list rows straight from their adapters, tap drawer children
 * and wait for dialogs by title. Results are checked on screen and also by fetching a ticket's
 * history from the server directly. A replaced default ProxySelector makes requests to one named
 * script fail to connect, optionally held behind a latch until the test opens it. tearDown
 * restores the selector and opens the latch so that no request stays blocked after a test.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Mesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MesaServiciosController;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.HomeModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.leo.simplearcloader.SimpleArcDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import campus.CampusKey;

/**
 * The service desk of a student of another institution than CALBEVAN: the notice, the
 * three request forms with attachments, the ticket list, a ticket's history and adding a note.
 */
@RunWith(RobolectricTestRunner.class)
public class MesaServiciosTest {

    /**
     * The exact catalogue text that the notice's link must leave selected in the school-services
     * form; the equality check against the spinner's selected item fails on any difference in
     * accents or spacing.
     */
    private static final String PERFIL = "Actualización y/o Corrección de Datos de Perfil del Estudiante";

    /** The document picker's provider: a document's name is the last part of its Uri. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * Documents are only read through this provider: the remaining operations return null or 0
         * and store nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Captured once, when the class loads, so that failing can hand every other script's URI to
     * the usual selector and tearDown can put it back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Opened by a test, and at its end, to let the requests that {@link #failing} holds fail. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /** When a request that {@link #failing} names last failed to connect. */
    private volatile long failedAt;

    /**
     * Registers the provider under the authority "documents" before the activity exists, so every
     * Uri that attach builds resolves to it; setup() then takes the activity built from the
     * sign-in intent through create, start and resume.
     */
    @Before
    public void setUp() {
        CampusTest.start();
        Robolectric.setupContentProvider(Documents.class, "documents");
        controller = Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn("300400", "etac2024")).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Opening the gate releases any request thread still waiting in a held selector; restoring
        // the selector matters because the default ProxySelector is process-wide and would
        // otherwise keep failing requests in later tests.
        gate.countDown();
        ProxySelector.setDefault(DIRECT);
    }

    /**
     * From now on the requests to the named script fail to connect, as without a network; held
     * ones only once the gate is open.
     */
    private void failing(String script, boolean held) {
        // Replaces the process-wide default, which java.net consults for each connection opened
        // without an explicit proxy; a later call replaces this selector in turn, so only the
        // script named last fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Matching the path's end with a leading slash keeps scripts apart: failing
                // "remedy_consulta.php" leaves /remedy_consulta_unica.php untouched, since that
                // path does not end in "/remedy_consulta.php".
                if (!uri.getPath().endsWith("/" + script))
                    return DIRECT.select(uri);
                try {
                    // A held request blocks its own thread here, not the main looper; once the
                    // gate is counted down, every later await returns at once.
                    if (held)
                        gate.await();
                } catch (InterruptedException e) {
                    // select cannot throw checked exceptions, so an interrupted wait surfaces as
                    // an unchecked one on the request thread.
                    throw new IllegalStateException(e);
                }
                // Sending the request through an HTTP proxy at loopback port 1 makes the
                // connection attempt fail, and the failure is reported to connectFailed below.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
                // Runs on the request's thread; failedAt is volatile so that the test thread
                // polling in awaitFailure sees the stamp.
                failedAt = System.currentTimeMillis();
            }
        });
    }

    /** Waits until the last failed request's answer has had a second to reach the main looper. */
    private void awaitFailure() {
        // failedAt is above 0 only after some failure in this test, since JUnit makes a new
        // instance for each test; the one-second margin is a delay, not a signal, for the error to
        // be posted and handled.
        CampusTest.await(() -> failedAt > 0 && System.currentTimeMillis() - failedAt > 1000);
    }

    private static boolean dialogShowing() {
        // Scans every dialog shown during the test, not only the latest, so a loader left open
        // behind an error dialog still counts as showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                return true;
        return false;
    }

    private Fragment top() {
        // Idling first runs queued fragment transactions, so the fragment returned is the one that
        // a just-made click navigated to.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private <T extends View> T view(int id) {
        // Ids are looked up only in the top fragment's view, so a view belonging to a screen that
        // was left is not found.
        return top().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of a list, as its adapter binds it. */
    private static View row(RecyclerView list, int position) {
        // Creates and binds a fresh holder straight from the adapter, so any position can be read
        // or clicked without the list being laid out; the view is not attached to the list, but
        // clicks on it reach whatever listeners the adapter set while binding.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private void homeOption(int id) {
        RecyclerView grid = activity.findViewById(R.id.rv_home);
        // Each tile whose label equals the string resource is clicked; the loop does not stop at
        // the first match.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View option = row(grid, i);
            if (((TextView) option.findViewById(R.id.homeText)).getText().toString().equals(activity.getString(id)))
                option.performClick();
        }
    }

    /** Taps a child of the drawer's service-desk group (HomeModel id 4). */
    private void drawerChild(int child) {
        ExpandableListView list = activity.findViewById(R.id.expandableListMenu);
        int group = 0;
        // Finds the drawer group by its model id rather than its position; as the tests use them,
        // child 0 opens the ticket list and children 1 to 3 the three forms, child 3 opening
        // ServiciosTiController.
        while (((HomeModel) list.getExpandableListAdapter().getGroup(group)).getId() != 4)
            group++;
        // Expanding first puts the group's children into the flat list, so the packed child
        // position maps to a real flat index.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // performItemClick at that flat index is dispatched as a click on this child of the group,
        // with the child view made fresh by the adapter.
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, child);
    }

    /**
     * Collects texts depth-first, a view's own text before its children's, so the order follows
     * the view tree.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Waits for a dialog with the given title and returns its texts and buttons. */
    private Dialog dialog(String title) {
        // Requires the latest dialog to be showing as well as to hold the title, so after press
        // dismisses one "Mesa de ayuda" dialog the next call waits for a new one instead of
        // returning the old one.
        CampusTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title));
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // The dialog's first text is taken as its title and the second as its message, in the tree
        // order that texts produces; a layout with another text before the message would change
        // what this returns.
        return texts(dialog.getWindow().getDecorView()).get(1);
    }

    private void press(Dialog dialog, String button) {
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given words, ignoring case,
        // and the first match is clicked; idling afterwards runs what the button starts.
        dialog.getWindow().getDecorView().findViewsWithText(buttons, button, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a document of the given size through the document picker the form starts. */
    private void attach(String name, int size) {
        click(R.id.btnAdjuntar);
        // The form must have started the picker for a result; the next started activity is that
        // request, and its action must be ACTION_OPEN_DOCUMENT.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://documents/" + name);
        // The stream holds size zero bytes, so the document's length is exactly size:
        // attach("captura.png", 2048) later shows as "captura.png (2048 bytes)" in the history.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size]));
        // Returning RESULT_OK with the Uri as data answers the picker as if that document had been
        // chosen; its name comes from the provider's query.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the form's catalogue, chooses a service and writes the note. */
    private void fill(int service, String note) {
        Spinner services = view(R.id.spServicio);
        // The spinner gets its adapter only when the catalogue arrives, so selecting before then
        // would pick nothing.
        CampusTest.await(() -> services.getAdapter() != null);
        // The form treats position 0 as no service chosen, as the refusal test shows; the other
        // tests pass 1 or 3 for a real service.
        services.setSelection(service);
        // Idling delivers the selection to the spinner's listener, which in the school form
        // empties the document grid.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) view(R.id.txtaProblema)).setText(note);
    }

    /** Sends the form; returns the folio its success dialog names, after pressing the given button. */
    private String create(String button) {
        click(R.id.btnCrear);
        Dialog dialog = dialog("Mesa de ayuda");
        // The folio is the first "INC" followed by digits in the dialog's message; the assertion
        // prints the whole message when none is found.
        Matcher folio = Pattern.compile("INC\\d+").matcher(message(dialog));
        assertTrue(message(dialog), folio.find());
        // The caller chooses the button because the tests go on differently after each answer:
        // after "Sí, Vamos" on the last form they read the ticket list.
        press(dialog, button);
        return folio.group();
    }

    private static String fetch(String url) throws Exception {
        // Spaces become %20 first because java.net.URI rejects a raw space, and toASCIIString
        // percent-encodes any non-ASCII characters before URL opens the stream; the body is read
        // whole as UTF-8.
        return new String(new URL(new URI(url.replace(" ", "%20")).toASCIIString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String history(String folio) throws Exception {
        // The id value is encrypted and then URL-encoded so that reserved characters in the
        // encrypted text survive the query string; req is the folio taken from the success dialog.
        return fetch("https://apps.university.example/portal/webservicenew/remedy/remedy_consulta_historial.php?id="
                + URLEncoder.encode(CampusKey.encrypt("E300400"), "utf-8") + "&req=" + folio + "&valor=Carlos");
    }

    @Test
    public void acceptingTheNoticeOpensTheServiceDeskMenuWhoseOptionsOpenTheirScreens() {
        // With the switch off, accepting opens the menu and the notice comes back next time.
        homeOption(R.string.mesaServicios);
        // With the switch never turned on, the service-desk tile opens the notice screen first
        // rather than the menu.
        assertEquals(MesaModalController.class, top().getClass());
        click(R.id.btnAceptar);
        assertEquals(MesaServiciosController.class, top().getClass());
        // Accepting without the switch leaves the session's isRemedy flag false, which is why the
        // notice appears again below.
        assertFalse(Login.getInstance(activity).getLogin().isRemedy());
        // Back on the notice, it closes itself and the home shows.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Idling after the pop settles the back stack before the tile is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        homeOption(R.string.mesaServicios);
        assertEquals(MesaModalController.class, top().getClass());
        ((Switch) view(R.id.showAgain)).setChecked(true);
        click(R.id.btnAceptar);
        // Turning the switch on before accepting sets isRemedy, the flag that the last step shows
        // skipping the notice.
        assertTrue(Login.getInstance(activity).getLogin().isRemedy());
        List<Class<?>> opened = new ArrayList<>();
        // Each pass starts from the menu, taps row i, records the screen it opened and pops back,
        // so the list below pairs rows 0 to 3 with their screens in order.
        for (int i = 0; i < 4; i++) {
            assertEquals(MesaServiciosController.class, top().getClass());
            row(view(R.id.rv_module), i).performClick();
            opened.add(top().getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        assertEquals(Arrays.asList(ConsultaController.class, ServiciosFinancierosController.class,
                ServiciosEscolaresController.class, ServiciosTiController.class), opened);
        // Once seen, the notice is not shown again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // With isRemedy now true, the tile goes straight to the menu.
        homeOption(R.string.mesaServicios);
        assertEquals(MesaServiciosController.class, top().getClass());
    }

    @Test
    public void theNoticesTextOpensTheProfileCorrectionWhichSendsTheDataToCorrect() throws Exception {
        homeOption(R.string.mesaServicios);
        // The notice's text, rather than its accept button, opens the school-services form.
        click(R.id.infoText);
        assertEquals(ServiciosEscolaresController.class, top().getClass());
        Spinner services = view(R.id.spServicio);
        CampusTest.await(() -> services.getAdapter() != null);
        // An idle after the adapter appears lets the form apply its preselection before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PERFIL, services.getSelectedItem());
        // For this service the form shows the extra profile fields and hides attaching.
        assertEquals(View.VISIBLE, view(R.id.extraFields).getVisibility());
        assertEquals(View.GONE, view(R.id.btnAdjuntar).getVisibility());
        ((EditText) view(R.id.txtCelular)).setText("5512345678");
        String folio = create("No, regresar");
        // The mobile number typed into the extra field appears in the ticket's history as
        // "Celular: 5512345678", so it was sent with the ticket.
        assertTrue(history(folio).contains("Celular: 5512345678"));
    }

    @Test
    public void eachFormCreatesATicketThatTheStudentsListShows() {
        List<String> folios = new ArrayList<>();
        // Children 1 to 3 are the three forms; each gets service 1, its own note and an attachment
        // of 1000, 2000 or 3000 bytes, and only the last answers "Sí, Vamos", which leaves the
        // ticket list on top.
        for (int child = 1; child <= 3; child++) {
            drawerChild(child);
            fill(1, "Solicitud de prueba " + child);
            attach("evidencia" + child + ".pdf", 1000 * child);
            folios.add(create(child < 3 ? "No, regresar" : "Sí, Vamos"));
        }
        // The list is asked with data1 URL-encoded twice, which the stand-in decodes twice.
        RecyclerView list = view(R.id.rv_consulta);
        CampusTest.await(() -> list.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            shown.add(((TextView) row(list, i).findViewById(R.id.txtTicket)).getText().toString());
        // The list may also hold older tickets, so the check is only that it includes the three
        // new folios.
        assertTrue(shown.toString(), shown.containsAll(folios));
    }

    @Test
    public void aNoteAndAFileAddedToATicketShowInItsHistory() throws Exception {
        drawerChild(0);
        RecyclerView list = view(R.id.rv_consulta);
        CampusTest.await(() -> list.getAdapter() != null);
        // Opens the details of the last row, the ticket expected to carry folio INC000001041.
        row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.btnDetalles).performClick();
        assertEquals("INC000001041", ((TextView) view(R.id.reqTitle)).getText().toString());
        WebView page = view(R.id.webRemedy);
        // The "Listo" toast marks the ticket's data as loaded, by which time the history page's
        // URL has been given to the WebView.
        CampusTest.await(() -> "Listo".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric's WebView only records the URL it was asked to load, so the page is fetched
        // directly, here and again after the note.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(fetch(url).contains("No puedo entrar a mi correo institucional."));

        click(R.id.btnEnviar);
        assertEquals("Restablecer contraseña", ((TextView) view(R.id.txtTema)).getText().toString());
        // nanoTime makes the note unique, so a note left by an earlier run cannot satisfy the
        // check.
        String note = "Ya pude entrar, gracias " + System.nanoTime();
        ((EditText) view(R.id.txtaProblema)).setText(note);
        attach("captura.png", 2048);
        click(R.id.btnCrear);
        press(dialog("Mesa de ayuda"), "Sí, Vamos");
        // After "Sí, Vamos" the app is back on the ticket's screen.
        assertEquals(ConsultaRequerimientoController.class, top().getClass());
        String shown = fetch(url);
        assertTrue(shown.contains(note));
        // The history lists the attachment by name with its byte count, which attach set to 2048.
        assertTrue(shown.contains("captura.png (2048 bytes)"));
    }

    @Test
    public void withoutAServiceOrANoteTheRequestIsRefusedAndTheFormStays() {
        drawerChild(3);
        // Position 0 with a written note is refused for lacking a service.
        fill(0, "No puedo entrar a la plataforma");
        click(R.id.btnCrear);
        Dialog refused = dialog("Mesa de ayuda");
        assertEquals("Elige del catálogo el servicio que necesitas.", message(refused));
        press(refused, "Entendido");
        // A note of only spaces counts as empty, so a real service alone is not enough.
        fill(1, "   ");
        click(R.id.btnCrear);
        refused = dialog("Mesa de ayuda");
        assertEquals("Describe tu solicitud para que podamos atenderla.", message(refused));
        press(refused, "Entendido");
        // Both refusals leave the form on top.
        assertEquals(ServiciosTiController.class, top().getClass());
    }

    @Test
    public void aDocumentsDeleteTappedTwiceRemovesItOnce() {
        drawerChild(3);
        attach("captura1.png", 1000);
        attach("captura2.png", 1000);
        RecyclerView documents = view(R.id.rv_documentos);
        // Both taps land on the same delete view of the first row before the main looper runs, so
        // the second tap must not remove captura2.png.
        View delete = documents.getChildAt(0).findViewById(R.id.deleteDoc);
        delete.performClick();
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, documents.getAdapter().getItemCount());
        assertEquals("captura2.png", ((TextView) documents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtDocName)).getText().toString());
        // With one document left, below the three that disable it, attaching is possible again.
        assertTrue(view(R.id.btnAdjuntar).isEnabled());
    }

    @Test
    public void attachingStopsAtThreeAndFilesOverTheSizeLimitAreNotSent() throws Exception {
        drawerChild(1);
        fill(1, "Pago duplicado");
        // Three files of 1,800,000 bytes each; after the third, the attach button is disabled.
        for (int i = 1; i <= 3; i++)
            attach("recibo" + i + ".pdf", 1800000);
        assertFalse(view(R.id.btnAdjuntar).isEnabled());
        String page = history(create("No, regresar"));
        assertTrue(page.contains("Pago duplicado"));
        // The ticket's note is in the history but no "recibo" file is, so none of the three files
        // went with the ticket.
        assertFalse(page.contains("recibo"));
    }

    @Test
    public void withoutAConnectionEachServiceDeskScreenSaysSoAndTheHomeStays() {
        // The screen on top before any navigation; each offline step must end back on it.
        Class<?> home = top().getClass();
        drawerChild(0);
        RecyclerView list = view(R.id.rv_consulta);
        CampusTest.await(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.btnDetalles).performClick();
        // The ticket must be fully loaded before going offline, so that only the send step meets
        // the lost connection.
        CampusTest.await(() -> "Listo".equals(ShadowToast.getTextOfLatestToast()));
        CampusTest.offline();
        // The note form goes back to the ticket, which, offline too, goes back to the list, and so home.
        click(R.id.btnEnviar);
        assertEquals(home, top().getClass());
        assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        for (int child = 1; child <= 3; child++) {
            // Reset so that the toast checked in each pass comes from that pass's form.
            ShadowToast.reset();
            drawerChild(child);
            assertEquals(home, top().getClass());
            assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void whenTheTicketsCannotBeFetchedTheScreensSaySo() {
        // Not held: the ticket-list request fails as soon as it is made.
        failing("remedy_consulta.php", false);
        Class<?> home = top().getClass();
        drawerChild(0);
        Dialog error = dialog("Error");
        assertEquals("Error de conexión.", message(error));
        press(error, "Aceptar");
        // No dialog at all is left showing, so the loader was closed along with the error.
        assertFalse(dialogShowing());
        assertEquals(home, top().getClass());

        // The ticket's service data, for adding a note, fails: that is said, not "ready".
        failing("remedy_consulta_unica.php", false);
        // The second failing call replaced the first selector, so the list now loads and only the
        // ticket's single query fails.
        drawerChild(0);
        RecyclerView list = view(R.id.rv_consulta);
        CampusTest.await(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.btnDetalles).performClick();
        // Waits for any toast, then checks that it is the load error and not "Listo".
        CampusTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se puede cargar tus datos, intenta de nuevo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenACatalogueCannotBeFetchedTheFormSaysSoAndLeavesNoLoader() {
        // Every form loads the same catalogue script, so each of the three fails the same way.
        failing("catalogo.php", false);
        Class<?> home = top().getClass();
        for (int child = 1; child <= 3; child++) {
            drawerChild(child);
            press(dialog("Error"), "Aceptar");
            // After Aceptar no loader remains, and the home screen is back on top.
            assertFalse(dialogShowing());
            assertEquals(home, top().getClass());
        }
    }

    @Test
    public void aTicketLeftBeforeItsDataArrivesLetsTheAppGoOn() {
        drawerChild(0);
        RecyclerView list = view(R.id.rv_consulta);
        CampusTest.await(() -> list.getAdapter() != null);
        row(list, 0).findViewById(R.id.btnDetalles).performClick();
        // Leaves the ticket at once, before its data can arrive.
        click(R.id.backButton);
        // Requests of this kind are answered in turn, so the first one's answer comes first.
        CampusTest.await(() -> ((RecyclerView) view(R.id.rv_consulta)).getAdapter() != null);
        // A second ticket screen opened afterwards still reaches "Listo", so the first screen's
        // late answer did not stop the app.
        row(view(R.id.rv_consulta), 0).findViewById(R.id.btnDetalles).performClick();
        CampusTest.await(() -> "Listo".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ConsultaRequerimientoController.class, top().getClass());
    }

    @Test
    public void aCatalogueAnswerAfterTheSystemClosedTheAppIsDropped() {
        // Held: the catalogue request waits in the selector until the gate opens, so its failure
        // arrives only after the activity is destroyed.
        failing("catalogo.php", true);
        drawerChild(1);
        // The activity goes through pause, stop and destroy, as when the system closes it, while
        // the request is still pending.
        controller.pause().stop().destroy();
        gate.countDown();
        awaitFailure();
        // The latest dialog is still the loader, so the late failure showed no error dialog on the
        // destroyed activity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SimpleArcDialog);
    }

    @Test
    public void aNoteAnswerAfterTheSystemClosedTheAppIsDropped() {
        drawerChild(0);
        RecyclerView list = view(R.id.rv_consulta);
        CampusTest.await(() -> list.getAdapter() != null);
        row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.btnDetalles).performClick();
        CampusTest.await(() -> "Listo".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.btnEnviar);
        ((EditText) view(R.id.txtaProblema)).setText("Ya pude entrar");
        // Set only now, so the list and the ticket's own loads above went through and only the
        // note's upload is held.
        failing("reupload.php", true);
        click(R.id.btnCrear);
        controller.pause().stop().destroy();
        gate.countDown();
        awaitFailure();
        // As with the catalogue, the late failure adds no dialog after the loader.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SimpleArcDialog);
    }

    @Test
    public void changingTheSchoolServiceEmptiesTheDocumentGrid() {
        drawerChild(2);
        fill(1, "Constancia para mi trabajo");
        // School-services form with service 1 and two documents in the grid.
        attach("ine.pdf", 1000);
        attach("comprobante.pdf", 2000);
        RecyclerView grid = view(R.id.rv_documentos);
        assertEquals(2, grid.getChildCount());
        // Choosing service 3 resets the attachments, leaving no rows in the grid.
        fill(3, "Revisión de mi calificación");
        assertEquals(0, grid.getChildCount());
    }
}
