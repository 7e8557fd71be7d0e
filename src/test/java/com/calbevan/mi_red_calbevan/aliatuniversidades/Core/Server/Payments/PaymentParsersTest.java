/*
 * Fetches JSON answers over HTTP from three payment endpoints for one encrypted student and campus
 * and feeds them to the RefferenceDebt, AccountStatus and ComingPayment parsers. The tests check
 * row types, amounts and their order. A second fetch with career LADM checks that each parser
 * returns no rows for a refusal. Hand-built JSON checks sections that hold only captions or empty
 * maps.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import campus.CampusKey;

/**
 * The payment parsers on the campus stand-in's answers for student 300400 (ETAC, career ISC:
 * enrolment paid, February's tuition owed), on its refusal of a career that is not hers, and on
 * answers whose sections are empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentParsersTest {

    /**
     * Builds the query the endpoints read. data1 is the student id and campus encrypted with
     * CampusKey, data4 the encrypted platform name and data3 the career in plain text. The
     * encrypted values are URL-encoded so any reserved characters in them survive the query.
     * CampusTest.start runs before each fetch, so any test may call this first.
     */
    private static JSONObject answer(String url, String career) throws Exception {
        CampusTest.start();
        String query = "?data1=" + URLEncoder.encode(CampusKey.encrypt("300400ETAC"), "UTF-8")
                + "&data4=" + URLEncoder.encode(CampusKey.encrypt("android"), "UTF-8") + "&data3=" + career;
        // Reads the whole body as UTF-8 and parses it as one JSON object, so an answer that isn't
        // an object makes the test throw.
        return new JSONObject(new String(new URL(url + query).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aTuitionSectionsLastRowIsTheBarcodeOfItsDebtsAndTheLinkEndsTheSheet() throws Exception {
        String url = "https://apps.campus.example/portalalumnos/webservicenew/webserviceficha_referencia.php";
        // Expected order: the section's caption row, one debt row for the tuition, and the sheet's
        // link as a button row last.
        ArrayList<RefferenceDebt> sheet = RefferenceDebt.parse(answer(url, "ISC"));
        assertEquals(3, sheet.size());
        assertEquals("Colegiaturas", sheet.get(0).getConcept());
        RefferenceDebt tuition = sheet.get(1);
        assertEquals(RefferenceDebt.RefferenceDebtType.debt, tuition.getType());
        assertEquals("3300.00", tuition.getAmmount());
        assertEquals("COL3004003002", tuition.getCodeReffernce());
        assertEquals("0874512300400COL", tuition.getBarcodeRefference());
        // The barcode comes back as a bitmap, and the test pins its pixel width.
        assertEquals(268, tuition.getBarcodeImage().getWidth());
        assertTrue(tuition.getBrandImageUrl().startsWith("https://"));
        assertEquals(RefferenceDebt.RefferenceDebtType.button, sheet.get(2).getType());
        // On the button row, getBrandImageUrl carries the sheet's PDF link, named after the id,
        // campus and career.
        assertTrue(sheet.get(2).getBrandImageUrl().endsWith("/300400ETAC_ISC.pdf"));

        // LADM isn't the student's career, so the answer is a refusal and parse must give an empty
        // list rather than throw.
        assertTrue(RefferenceDebt.parse(answer(url, "LADM")).isEmpty());
    }

    @Test
    public void theBalanceComesFromTheStatementsTotals() throws Exception {
        String url = "https://apps.campus.example/studentsapp/webservicenew/webserviceestadodecuenta.php";
        // The statement parsers take the inner table object, not the whole answer.
        JSONObject table = answer(url, "ISC").getJSONObject("table");
        // Charge rows come first, the balance row sits at index 3 and the footer at 4.
        ArrayList<AccountStatus> rows = AccountStatus.parse(table);
        assertEquals(AccountStatus.AccountStatusType.charge, rows.get(0).getType());
        assertEquals(AccountStatus.AccountStatusType.balance, rows.get(3).getType());
        assertEquals(AccountStatus.AccountStatusType.footer, rows.get(4).getType());
        // Totals come from the same table: 7500.00 charged less 4200.00 paid leaves 3300.00, the
        // amount the reference sheet shows as owed.
        AccountStatusBalance balance = AccountStatus.parseBalance(table);
        assertEquals("7500.00", balance.getCharges());
        assertEquals("4200.00", balance.getPayments());
        assertEquals("3300.00", balance.getBalance());

        // Whatever optJSONObject finds in the refusal, possibly null, parse is expected to return
        // no rows.
        assertTrue(AccountStatus.parse(answer(url, "LADM").optJSONObject("table")).isEmpty());
        // A null table still yields a balance object, with empty strings for its fields.
        assertEquals("", AccountStatus.parseBalance(null).getBalance());
    }

    @Test
    public void aComingPaymentKeepsItsDueTimeAndCanBeRemindedWhileNotDue() throws Exception {
        String url = "https://apps.university.example/portal/webservicenew/webservicepagosporvencer.php";
        ArrayList<ComingPayment> payments = ComingPayment.parse(answer(url, "ISC"));
        assertEquals(1, payments.size());
        assertEquals("Colegiatura febrero", payments.get(0).getConcept());
        assertEquals("12/02/2030", payments.get(0).getDate());
        // The due time is epoch seconds: 1897106400 is 06:00 UTC on the day getDate shows, which
        // is midnight at UTC-6.
        assertEquals(1897106400, (int) payments.get(0).getSrttotime());
        assertEquals("2030-1", payments.get(0).getCiclocol());
        // The test expects the payment to be active because its due time has not passed.
        assertTrue(payments.get(0).isActive());

        assertTrue(ComingPayment.parse(answer(url, "LADM")).isEmpty());
    }

    @Test
    public void anEmptySectionParsesAsNoRows() throws Exception {
        // Sections with only a caption still give one caption row each: ins and pag make two rows,
        // and the link a third.
        JSONObject captionsOnly = new JSONObject().put("ins", new JSONObject().put("caption", "Inscripción"))
                .put("pag", new JSONObject().put("caption", "Pagarés"));
        ArrayList<RefferenceDebt> sheet = RefferenceDebt.parse(new JSONObject().put("status", true).put("table", captionsOnly).put("link", "https://apps.campus.example/ficha.pdf"));
        assertEquals(3, sheet.size());
        assertEquals("Pagarés", sheet.get(1).getConcept());
        assertEquals(RefferenceDebt.RefferenceDebtType.button, sheet.get(2).getType());
        // With no sections at all, only the link's button row remains.
        assertEquals(1, RefferenceDebt.parse(new JSONObject().put("status", true).put("table", new JSONObject()).put("link", "https://apps.campus.example/ficha.pdf")).size());

        JSONObject noMovements = new JSONObject().put("concepto", new JSONObject()).put("fecha", new JSONObject()).put("movimiento", new JSONObject());
        // With empty concepto, fecha and movimiento maps there are no charge rows, so the first
        // row is already the balance.
        assertEquals(AccountStatus.AccountStatusType.balance, AccountStatus.parse(noMovements).get(0).getType());

        JSONObject noPayments = new JSONObject();
        // Every map the coming-payments parser reads is present but empty, so it must find no rows
        // instead of failing on a missing key.
        for (String map : new String[]{"con", "fe", "strtotime", "feB", "ciclocol"}) {
            noPayments.put(map, new JSONObject());
        }
        assertTrue(ComingPayment.parse(new JSONObject().put("table", noPayments)).isEmpty());
    }
}
