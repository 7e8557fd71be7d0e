/*
 * Drives MainActivity under Robolectric through the payments module: the module list, the online
 * payment portal, the reference sheet and its PDF download, the account statement, the invoice
 * portal, and the payment dates with their calendar reminders. Each screen is checked against the
 * answers of the campus services at the example hosts for student 100200. Each test starts from
 * the login saved in setUp and a freshly built main screen, reaches a screen with open or
 * openWithoutAnswers, and waits with CampusTest.await before reading rows rebuilt from the
 * adapters. Pinged services are checked by reading their access counter through ping and then
 * awaitAppPing. The device calendar is the Calendario provider registered under the calendar
 * authority.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments.RefferenceDebt;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.ShadowPdfRenderer;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Views;
import com.leo.simplearcloader.SimpleArcDialog;
import com.nabinbhandari.android.permissions.PermissionsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import campus.CampusKey;

/**
 * The payment screens against the campus stand-in, for student 100200, who owes in
 * both of her careers (stubs/campus/data/payments.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class PaymentsTest {

    /**
     * Controller of the current main screen; tests that build a new screen reassign both fields,
     * so that openAndClose pauses, stops and destroys the screen now in use.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() {
        CampusTest.start();
        // Location is granted on the application up front, so the main screen built below already
        // holds those permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The saved login identifies the student to the payment screens: her id 100200 and the
        // code CALBEVAN are the pair that ping and the withdrawal request encrypt together as
        // data1.
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("Ana Sofía López Ruiz", "CALBEVAN", "CALBV", "Campus Centro",
                "Licenciatura en Administración", "100200", "", "ana.lopez@alumnos.campus.example", false, ""), null);
        // setup() takes the activity through create, start, resume and visible, so the home list
        // is ready for click.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
    }

    @Test
    public void theModuleListsItsOptionsAndTheInvoiceOneOpensTheBrowserAfterItsPing() {
        String service = "https://apps.campus.example/alumnos/webservicenew/webserviceportalfactura.php";
        // The service's access count before the app pings it; awaitAppPing then waits for a rise
        // beyond our own polling.
        int before = ping(service);
        click(main.findViewById(R.id.rv_home), "Pagos");
        // texts ends each visible text with '|', so the five options read in list order.
        assertEquals("Pago en línea|Ficha de referencia|Estado de cuenta|Facturación|Fechas de pago|", texts(main.findViewById(R.id.rv_module)));
        click(main.findViewById(R.id.rv_module), "Facturación");
        // The invoice option leaves the app: it starts an outside activity whose data is the
        // invoice address.
        assertEquals("https://facturas.example/universidades", shadowOf(main).getNextStartedActivity().getDataString());
        awaitAppPing(service, before);
    }

    @Test
    public void theCredentialExtraOpensTheOnlinePaymentPortalWithTheEncryptedIdentity() throws Exception {
        String service = "https://apps.university.example/portal/webservicenew/webservicepagoenlinea.php";
        int before = ping(service);
        // The "credential" extra makes this new main screen open the online payment portal
        // directly, with no taps through the home.
        MainActivity paying = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("credential", "1")).setup().get();
        WebView portal = paying.findViewById(R.id.webPagos);
        // The portal loads asynchronously, so its URL is read only once the WebView has loaded
        // one.
        CampusTest.await(() -> shadowOf(portal).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(portal).getLastLoadedUrl());
        // data0 carries the student id encrypted with CampusKey; decrypting it must give back
        // 100200.
        assertEquals("100200", CampusKey.decrypt(url.getQueryParameter("data0")));
        // The page is fetched again outside the WebView to read the debts it lists for both
        // careers; the amounts match the balances of the statement test.
        String page = get(url.toString());
        assertTrue(page, page.contains("Ana Sofía López Ruiz") && page.contains("Licenciatura en Administración</td><td>$10150.00")
                && page.contains("Licenciatura en Derecho</td><td>$3100.00"));
        awaitAppPing(service, before);
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void theReferenceSheetShowsEachCareersDebtsAndOnceStorageIsGrantedDownloadsAndShowsItsPdf() throws Exception {
        open("Ficha de referencia");
        ListView table = main.findViewById(R.id.table);
        CampusTest.await(() -> table.getAdapter() != null);
        // Ten rows for the first career; the second career has three (checked below).
        assertEquals(10, table.getAdapter().getCount());
        // Enrolment and tuition debts show their section's barcode with its number under it, then
        // their own reference.
        assertEquals("Ciclo 2030-1|$3500.00|0874512100200INS|INS1002003001|15/01/2030|", texts(row(table, 1)));
        // Row 8 is an instalment: date, amount and its own reference, with no section number.
        assertEquals("Pagaré 1|15/03/2030|$900.00|PAG1002003003|", texts(row(table, 8)));
        chooseCareer(1);
        CampusTest.await(() -> table.getAdapter().getCount() == 3);
        assertEquals("Pago colegiatura|$3100.00|0874512100200COL|COL1002003103|10/03/2030|", texts(row(table, 1)));
        chooseCareer(0);
        // Back on the first career before the storage answer, so row 9 below is again its last
        // row.
        CampusTest.await(() -> table.getAdapter().getCount() == 10);

        // The sheet asked for storage when it opened; the answer is fed to the activity directly,
        // first denied and then granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // row rebuilds the view from the adapter, so the hidden download button reflects the
        // denied answer.
        assertEquals(View.GONE, row(table, 9).findViewById(R.id.refference_download_pdf_button).getVisibility());
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The PDF's address is kept, so the end of the test can check that it was withdrawn once
        // the screen is gone.
        String link = ((RefferenceDebt) table.getAdapter().getItem(9)).getBrandImageUrl();
        row(table, 9).findViewById(R.id.refference_download_pdf_button).performClick();
        idle();
        // Only files with the sheet's name prefix count, and exactly one download is expected.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("Mi_Referencia_Calbevan_"));
        assertEquals(1, saved.length);
        // ISO-8859-1 maps each byte to one char, so the file's first bytes compare directly with
        // the PDF header.
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        Fragment viewer = main.getSupportFragmentManager().findFragmentByTag("PDF");
        // The viewer fragment tagged PDF shows the downloaded file as five pages under the shadow
        // renderer configured on this test.
        assertEquals(5, ((RecyclerView) viewer.getView().findViewById(R.id.rv_pages)).getAdapter().getItemCount());
        // The sheet has left the screen: its clean-up withdrew it, and its PDF with it.
        CampusTest.await(() -> status(link) == 404);
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void aSheetWithdrawnBeforeItsDownloadLeavesNoEmptyPdfBehind() throws Exception {
        open("Ficha de referencia");
        ListView table = main.findViewById(R.id.table);
        CampusTest.await(() -> table.getAdapter() != null);
        // Storage is granted at once, so the withdrawal below is the only thing standing in the
        // download's way.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The student's sheets are withdrawn, as leaving the sheet does, before she downloads it.
        get("https://apps.campus.example/portalalumnos/webservicenew/webserviceficha_referenciadelete.php?data1="
                + URLEncoder.encode(CampusKey.encrypt("100200CALBEVAN"), "UTF-8"));
        // The sheet's PDF address now answers 404, while the table still lists the withdrawn row.
        assertEquals(404, status(((RefferenceDebt) table.getAdapter().getItem(9)).getBrandImageUrl()));

        row(table, 9).findViewById(R.id.refference_download_pdf_button).performClick();
        idle();
        // A download whose address answers 404 saves nothing and opens no viewer.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("Mi_Referencia_Calbevan_")).length);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PDF"));
    }

    @Test
    public void storageGrantedBeforeTheFirstSheetArrivesLeavesTheSheetToShowItsDownloads() {
        // A new process: no sheet has been loaded yet.
        ReflectionHelpers.setStaticField(ReferenciaController.class, "debts", null);
        // The option is opened without idling, so the storage answer below reaches the screen
        // before its sheet does.
        openWithoutAnswers("Ficha de referencia");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Also granted on the application, so a later permission check made when the sheet arrives
        // finds storage held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView table = main.findViewById(R.id.table);
        CampusTest.await(() -> table.getAdapter() != null);
        assertEquals(10, table.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(table, 9).findViewById(R.id.refference_download_pdf_button).getVisibility());
    }

    @Test
    public void theStatementShowsEachCareersChargesPaymentsAndBalance() {
        open("Estado de cuenta");
        ListView statement = main.findViewById(R.id.lv_estado);
        CampusTest.await(() -> statement.getAdapter() != null);
        // Eleven rows for the first career; row 9 holds its totals.
        assertEquals(11, statement.getAdapter().getCount());
        View payment = row(statement, 0);
        // A payment shows as a negative amount, in red.
        assertEquals("Pago Inscripción 2024-2|01/08/2024|-3500.00|", texts(payment));
        assertEquals(main.getColor(R.color.red), ((TextView) payment.findViewById(R.id.status_account)).getCurrentTextColor());
        // The balance is charges less payments: 16450.00 − 6300.00 = 10150.00.
        assertEquals("Cargos|16450.00|Abonos|6300.00|Saldo|10150.00|", texts(row(statement, 9)));
        chooseCareer(1);
        CampusTest.await(() -> statement.getAdapter().getCount() == 3);
        assertEquals("Colegiatura marzo|10/03/2030|3100.00|", texts(row(statement, 0)));
        // For the second career, 3100.00 charged and nothing paid leaves a balance of 3100.00.
        assertEquals("Cargos|3100.00|Abonos|0.00|Saldo|3100.00|", texts(row(statement, 1)));
    }

    @Test
    public void aStatementWithoutChargesIsToldAndItsLoaderLeavesWithTheNotice() {
        // Another student, 100300, replaces the saved login before the screen opens; her statement
        // answers with the no-information notice.
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("Luis García Torres", "CALBEVAN", "CALBV", "Campus Centro",
                "Licenciatura en Derecho", "100300", "", "luis.garcia@alumnos.campus.example", false, ""), null);
        open("Estado de cuenta");
        CampusTest.await(() -> Views.texts(ShadowDialog.getLatestDialog()).contains("No hay información que mostrar"));
        Views.click(ShadowDialog.getLatestDialog(), "Aceptar");
        // Once Aceptar is clicked, no SimpleArcDialog loader may still be showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SimpleArcDialog && d.isShowing()));
    }

    @Test
    public void theDrawersInvoiceEntryShowsTheInvoicePortalAndPingsItsService() {
        String service = "https://apps.campus.example/studentsapp/webservicenew/webserviceportalfactura.php";
        int before = ping(service);
        ExpandableListView menu = main.findViewById(R.id.expandableListMenu);
        // Group 1 is expanded so that its children take flat positions in the list.
        menu.expandGroup(1);
        // Flat position 5: one row before group 1, then group 1's header, then its child at index
        // 3.
        menu.performItemClick(menu, 1 + 1 + 3, 0);
        idle();
        Fragment invoices = main.getSupportFragmentManager().findFragmentByTag("FACTURA");
        // The drawer's entry opens the invoices inside the app as the FACTURA fragment, whose
        // WebView loads the invoice portal.
        assertEquals("https://face-suite.com/university-portal", shadowOf((WebView) invoices.getView().findViewById(R.id.webFactura)).getLastLoadedUrl());
        awaitAppPing(service, before);
    }

    @Test
    public void thePaymentDatesShowEachCareersComingPaymentsAndRemindersGoInAndOutOfTheCalendar() {
        // Registers Calendario under the calendar authority, so the app's calendar queries,
        // inserts and deletes reach it.
        Calendario calendar = Robolectric.setupContentProvider(Calendario.class, CalendarContract.AUTHORITY);
        RecyclerView dates = openDates();
        // Four coming dates; the first belongs to cycle 2024-2.
        assertEquals(4, dates.getAdapter().getItemCount());
        // The last empty entry ("||") comes from a visible TextView with no text; the switch is a
        // TextView too.
        assertEquals("2024-2|Colegiatura octubre|10/10/2024|Recordatorio inactivo||", texts(dates.getChildAt(0)));
        // The 2024 date's reminder switch is disabled.
        assertFalse(dates.getChildAt(0).findViewById(R.id.payment_switch).isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cicloHead).getVisibility());

        Switch february = dates.getChildAt(2).findViewById(R.id.payment_switch);
        // Turning the switch on first asks for the calendar permission through the permissions
        // library's activity.
        february.performClick();
        answerCalendarPermission(PackageManager.PERMISSION_GRANTED);
        // Picks the first item of the alert shown after the grant; Calendario lists a single
        // calendar.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // LinkedHashMap keeps insertion order, so the first value is the one event inserted.
        ContentValues event = calendar.events.values().iterator().next();
        assertEquals("Colegiatura febrero", event.getAsString(CalendarContract.Events.TITLE));
        // Due on 10/02/2030 (strtotime 1896933600): the reminder starts ten hours later and lasts five.
        assertEquals((1896933600L + 10 * 3600) * 1000, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals((1896933600L + 15 * 3600) * 1000, (long) event.getAsLong(CalendarContract.Events.DTEND));
        assertEquals("2030-1|Colegiatura febrero|10/02/2030|Recordatorio activo||", texts(dates.getChildAt(2)));
        // Turning the switch off deletes the event by its id from Calendario.
        february.performClick();
        assertTrue(calendar.events.isEmpty());
        assertEquals("2030-1|Colegiatura febrero|10/02/2030|Recordatorio inactivo||", texts(dates.getChildAt(2)));

        chooseCareer(1);
        CampusTest.await(() -> dates.getAdapter().getItemCount() == 1);
        // Idled after the count changes so that the RecyclerView lays out the new row.
        idle();
        assertEquals("Colegiatura marzo|10/03/2030|Recordatorio inactivo||", texts(dates.getChildAt(0)));
        // The second career's single date has no cycle label, and the cycle header is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.cicloHead).getVisibility());
    }

    @Test
    public void aDeniedCalendarPermissionLeavesTheReminderOff() {
        Calendario calendar = Robolectric.setupContentProvider(Calendario.class, CalendarContract.AUTHORITY);
        RecyclerView dates = openDates();
        Switch february = dates.getChildAt(2).findViewById(R.id.payment_switch);
        february.performClick();
        answerCalendarPermission(PackageManager.PERMISSION_DENIED);
        // A denied answer turns the switch back off, and nothing is inserted.
        assertFalse(february.isChecked());
        assertEquals("2030-1|Colegiatura febrero|10/02/2030|Recordatorio inactivo||", texts(dates.getChildAt(2)));
        assertTrue(calendar.events.isEmpty());
    }

    @Test
    public void withoutAConnectionEachPaymentScreenTellsItAndTheModuleStays() {
        click(main.findViewById(R.id.rv_home), "Pagos");
        // The connection drops only after the module has opened, so the module stays the single
        // back-stack entry.
        CampusTest.offline();
        for (String option : new String[]{"Pago en línea", "Ficha de referencia", "Estado de cuenta", "Fechas de pago"}) {
            click(main.findViewById(R.id.rv_module), option);
            // The option is passed as the message, so a failure names the screen that broke.
            assertEquals(option, "Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
            assertEquals(option, 1, main.getSupportFragmentManager().getBackStackEntryCount());
            // Clears the toast record so each pass reads its own toast.
            ShadowToast.reset();
        }
        // The drawer's invoice entry likewise.
        ExpandableListView menu = main.findViewById(R.id.expandableListMenu);
        menu.expandGroup(1);
        // The same flat position 5 as in the drawer invoice test.
        menu.performItemClick(menu, 1 + 1 + 3, 0);
        idle();
        assertEquals("Se requiere conexión a internet para continuar", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void comingBackToTheStatementOrTheReferenceSheetShowsTheCareerThatTheirChooserShows() {
        open("Estado de cuenta");
        ListView statement = main.findViewById(R.id.lv_estado);
        CampusTest.await(() -> statement.getAdapter() != null);
        chooseCareer(1);
        CampusTest.await(() -> statement.getAdapter().getCount() == 3);
        visitTheTermsAndComeBack();
        // The rebuilt screen's chooser is back on its first career, and the list matches it: 11
        // statement rows, not the second career's 3.
        assertEquals("Licenciatura en Administración", ((Spinner) main.findViewById(R.id.carrerChoser)).getSelectedItem());
        assertEquals(11, ((ListView) main.findViewById(R.id.lv_estado)).getAdapter().getCount());

        // Back to the module, to repeat the check on the reference sheet.
        main.getSupportFragmentManager().popBackStack();
        idle();
        click(main.findViewById(R.id.rv_module), "Ficha de referencia");
        ListView table = main.findViewById(R.id.table);
        CampusTest.await(() -> table.getAdapter() != null);
        chooseCareer(1);
        CampusTest.await(() -> table.getAdapter().getCount() == 3);
        visitTheTermsAndComeBack();
        assertEquals("Licenciatura en Administración", ((Spinner) main.findViewById(R.id.carrerChoser)).getSelectedItem());
        // The sheet likewise shows the first career's 10 rows, not the 3 chosen before.
        assertEquals(10, ((ListView) main.findViewById(R.id.table)).getAdapter().getCount());
    }

    /** The drawer's terms open over the screen, then back: the screen is made again from the back stack. */
    private void visitTheTermsAndComeBack() {
        main.findViewById(R.id.aTerminos).performClick();
        // Idles a simulated second, so that delayed work posted by the transaction runs before
        // going back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for the answers that the rebuilt screen asked for.
        CampusTest.awaitAnswers();
    }

    @Test
    public void theStatementAndTheReferenceSheetArrivingAfterTheScreenIsClosedAreLeftAlone() {
        openAndClose("Estado de cuenta");
        // A new screen, since the first one was destroyed.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        openAndClose("Ficha de referencia");
        // The test passes if answers arriving for the destroyed screens raise nothing.
        CampusTest.awaitAnswers();
    }

    /** The home's "Pagos", then one of its options; the main screen closes before any answer has arrived. */
    private void openAndClose(String option) {
        openWithoutAnswers(option);
        screen.pause().stop().destroy();
    }

    /** The home's "Pagos", then one of its options, whose screen is made before any answer has arrived. */
    private void openWithoutAnswers(String option) {
        click(main.findViewById(R.id.rv_home), "Pagos");
        ViewGroup module = main.findViewById(R.id.rv_module);
        // Every matching child is clicked, and the main looper is not idled afterwards.
        for (int i = 0; i < module.getChildCount(); i++) {
            if (texts(module.getChildAt(i)).contains(option)) {
                module.getChildAt(i).performClick();
            }
        }
        // Makes the option's screen now, so it exists before any answer has arrived.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** The user answers the calendar permission that the Permissions stand-in asks for. */
    private void answerCalendarPermission(int answer) {
        // getNextStartedActivity hands over the intent that the library started, and the activity
        // is built from it.
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        // The library asks for two permissions, the second being calendar write; both get the same
        // answer.
        assertEquals(Manifest.permission.WRITE_CALENDAR, asked.requestedPermissions[1]);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer, answer});
    }

    /** The device calendar: one calendar, and the events inserted into it. */
    public static class Calendario extends ContentProvider {
        /**
         * Package-visible so the tests can read the inserted events; keyed by the id that insert
         * returns.
         */
        final Map<Long, ContentValues> events = new LinkedHashMap<>();
        /**
         * The next id rises on every insert, even for paths other than /events, so ids are never
         * reused.
         */
        private long next = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the requested columns, and only a /calendars query gets a row.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/calendars")) {
                // The row's two values fill the requested columns, so the projection must name
                // exactly two; MatrixCursor rejects a row of any other length.
                cursor.addRow(new Object[]{1, "Personal"});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().equals("/events")) {
                events.put(next, values);
            }
            return ContentUris.withAppendedId(uri, next++);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The id is the URI's last segment; deleting an unknown id reports 0 rows.
            return events.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private RecyclerView openDates() {
        open("Fechas de pago");
        RecyclerView dates = main.findViewById(R.id.rv_fechas);
        CampusTest.await(() -> dates.getAdapter() != null);
        // Idles once the adapter is set, so its rows are laid out for getChildAt.
        idle();
        return dates;
    }

    /** The home's "Pagos", then one of its options. */
    private void open(String option) {
        click(main.findViewById(R.id.rv_home), "Pagos");
        click(main.findViewById(R.id.rv_module), option);
    }

    /** The user picks another career in the screen's spinner. */
    private void chooseCareer(int position) {
        Spinner careers = main.findViewById(R.id.carrerChoser);
        careers.setSelection(position);
        // The listener is called directly, so the reload starts without waiting for the spinner to
        // notify it on a later layout pass.
        careers.getOnItemSelectedListener().onItemSelected(careers, null, position, position);
    }

    private void click(ViewGroup list, String text) {
        // Idles first so that a screen opened by the previous click has its list filled.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // The failure lists the texts found, to show what the list held.
        fail("no " + text + " in " + texts(list));
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so it reflects the adapter's
        // current data even for a row off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts a view shows, each followed by '|'. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // Hidden or gone TextViews add nothing.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
        }
        StringBuilder texts = new StringBuilder();
        // Depth first, children in order; a view that is neither a TextView nor a ViewGroup adds
        // nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pings a service for the student as the app does; the answer counts her pings. */
    private static int ping(String service) {
        try {
            // data1 is the encrypted id-and-code pair and data4 the encrypted platform name, both
            // URL-encoded.
            String query = "?data1=" + URLEncoder.encode(CampusKey.encrypt("100200CALBEVAN"), "UTF-8") + "&data4=" + URLEncoder.encode(CampusKey.encrypt("android"), "UTF-8");
            // accesos is the service's access count for the student.
            return new JSONObject(get(service + query)).getInt("accesos");
        } catch (Exception e) {
            // Wrapped as an unchecked error so that ping can run inside the await lambdas.
            throw new AssertionError(e);
        }
    }

    /** Waits until the app's ping is counted, on top of each of ours. */
    private static void awaitAppPing(String service, int before) {
        int[] ours = {0};
        // ours counts our own polls, and each poll is counted too, so the count must exceed before
        // plus our polls, which needs one more ping from the app. With before 4, a first poll
        // reading 5 is ours alone, while 6 means the app pinged.
        CampusTest.await(() -> ping(service) > before + ++ours[0]);
    }

    private static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int status(String url) {
        try {
            // getResponseCode returns error codes such as 404 instead of throwing, so a withdrawn
            // file can be detected.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
