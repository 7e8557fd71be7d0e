/*
 * Campus stand-in: the payment services (data/payments.json). Each student's careers hold their
 * charges; a charge without "pagado" is owed. From them come the reference sheet (and its PDF),
 * the account statement, the coming payments and the payment portal page. The reference sheets
 * issued ("fichas") and the portal pings ("accesos") are kept in the same file's object.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;


public final class PaymentServices {

    private static final ZoneId ZONE = ZoneId.of("America/Mexico_City");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String FICHAS = "https://apps.campus.example/portalalumnos/webservicenew/fichas/";

    private PaymentServices() {
    }

    public static void register(CampusServer server) {
        server.route("webservicepagoenlinea.php", ex -> ping(ex, "pagoenlinea"));
        server.route("webserviceportalfactura.php", ex -> ping(ex, "portalfactura"));
        server.route("payments.university.example/user/viewProfileforAccess", PaymentServices::portal);
        server.route("webserviceficha_referencia.php", PaymentServices::reference);
        server.route("webserviceficha_referenciadelete.php", PaymentServices::deleteReference);
        server.route("/portalalumnos/webservicenew/fichas", PaymentServices::referencePdf);
        server.route("/portalalumnos/bancos", ex -> {
            ex.png(96, 32, 0x004b8d);
        });
        server.route("webserviceestadodecuenta.php", PaymentServices::statement);
        server.route("webservicepagosporvencer.php", PaymentServices::comingPayments);
    }

    private static JSONObject data() {
        return Data.area("payments");
    }

    /** A fire-and-forget ping: counted per student; the answer tells the count. */
    private static void ping(Exchange ex, String service) throws Exception {
        JSONObject student = ex.student();
        if (student == null || !"android".equals(ex.decrypted("data4"))) {
            ex.json(200, new JSONObject().put("status", false));
            return;
        }
        String key = key(student);
        synchronized (PaymentServices.class) {
            JSONObject counts = data().getJSONObject("accesos").optJSONObject(service);
            if (counts == null) {
                counts = new JSONObject();
                data().getJSONObject("accesos").put(service, counts);
            }
            counts.put(key, counts.optInt(key) + 1);
            ex.json(200, new JSONObject().put("status", true).put("accesos", counts.getInt(key)));
        }
    }

    /** The online-payment portal: the student that data0 (the emplid alone) names, and what is owed. */
    private static void portal(Exchange ex) throws Exception {
        String emplid = ex.decrypted("data0");
        JSONObject student = StudentServices.byEmplid(emplid);
        if (student == null || !"android".equals(ex.decrypted("data1"))) {
            ex.html(403, "<html><body><p>Acceso no válido</p></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Pago en línea</h1><p>")
                .append(student.optString("nombre")).append(" · Matrícula ").append(emplid).append("</p><table>");
        JSONArray careers = student.getJSONArray("careers");
        for (int i = 0; i < careers.length(); i++) {
            BigDecimal owed = BigDecimal.ZERO;
            for (JSONObject c : charges(student, careers.getJSONObject(i).getString("value"))) {
                if (!c.has("pagado")) {
                    owed = owed.add(new BigDecimal(c.getString("monto")));
                }
            }
            html.append("<tr><td>").append(careers.getJSONObject(i).getString("label"))
                    .append("</td><td>$").append(money(owed)).append("</td></tr>");
        }
        ex.html(200, html.append("</table></body></html>").toString());
    }

    /** The reference sheet of the career data3 names (else the first): what is owed, by section. */
    private static void reference(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        String career = career(student, ex.param("data3"));
        if (career == null) {
            ex.json(200, new JSONObject().put("status", false));
            return;
        }
        JSONObject bank = data().getJSONObject("banco");
        String[][] sections = {{"ins", "Inscripción"}, {"col", "Colegiaturas"}, {"der", "Otros conceptos"}, {"pag", "Pagarés"}};
        JSONObject table = new JSONObject();
        for (String[] section : sections) {
            JSONObject rows = new JSONObject().put("caption", section[1]);
            int n = 0;
            for (JSONObject c : owed(student, career)) {
                if (!c.getString("tipo").equals(section[0])) {
                    continue;
                }
                JSONObject value = new JSONObject();
                JSONObject row = new JSONObject().put("label", new JSONObject()).put("value", value);
                switch (section[0]) {
                    case "ins":
                        value.put("001", date(c)).put("002", c.optString("ciclo", "--")).put("003", c.getString("monto")).put("004", c.getString("referencia"));
                        break;
                    case "col":
                        value.put("001", date(c)).put("002", c.getString("monto")).put("003", c.getString("referencia"));
                        break;
                    case "der":
                        value.put("001", c.getString("concepto")).put("005", c.getString("monto")).put("006", c.getString("referencia"));
                        row.put("code", bank.getString("convenio") + c.getString("referencia")).put("logo", bank.getString("logo"));
                        break;
                    default:
                        value.put("001", date(c)).put("002", c.getString("concepto")).put("003", c.getString("monto")).put("004", c.getString("referencia"));
                        row.put("code", bank.getString("convenio") + c.getString("referencia")).put("logo", bank.getString("logo"));
                }
                rows.put(String.format("%03d", ++n), row);
            }
            if (n > 0 && (section[0].equals("ins") || section[0].equals("col"))) {
                // The section's last row is its barcode: the bank agreement, the student and the section.
                rows.put("999", new JSONObject().put("code", bank.getString("convenio") + student.getString("numero_emplid") + section[0].toUpperCase())
                        .put("logo", bank.getString("logo")));
            }
            if (n > 0) {
                table.put(section[0], rows);
            }
        }
        JSONObject answer = new JSONObject().put("status", table.length() > 0).put("select", StudentServices.select(student));
        if (table.length() > 0) {
            String sheet = key(student) + "_" + career;
            synchronized (PaymentServices.class) {
                JSONArray issued = data().getJSONObject("fichas").optJSONArray(key(student));
                if (issued == null) {
                    issued = new JSONArray();
                    data().getJSONObject("fichas").put(key(student), issued);
                }
                if (!contains(issued, sheet)) {
                    issued.put(sheet);
                }
            }
            answer.put("link", FICHAS + sheet + ".pdf").put("table", table.put("footer", data().getString("footer")));
        }
        ex.json(200, answer);
    }

    /** Leaving the sheet: the student's issued sheets are withdrawn, and their PDFs with them. */
    private static void deleteReference(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        synchronized (PaymentServices.class) {
            Object removed = student == null ? null : data().getJSONObject("fichas").remove(key(student));
            ex.json(200, new JSONObject().put("status", removed != null));
        }
    }

    /** An issued sheet's PDF: one page per debt. */
    private static void referencePdf(Exchange ex) throws Exception {
        String name = ex.segments().get(ex.segments().size() - 1).replaceFirst("\\.pdf$", "");
        int cut = name.lastIndexOf('_');
        JSONObject student = cut < 0 ? null : StudentServices.find(name.substring(0, cut));
        JSONArray issued = student == null ? null : data().getJSONObject("fichas").optJSONArray(key(student));
        if (issued == null || !contains(issued, name)) {
            ex.text(404, "no hay ficha " + name);
            return;
        }
        String career = name.substring(cut + 1);
        List<List<String>> pages = new ArrayList<>();
        for (JSONObject c : owed(student, career)) {
            List<String> lines = new ArrayList<>();
            lines.add("Ficha de referencia - " + student.getString("nombre") + " (" + student.getString("numero_emplid") + ")");
            lines.add("Carrera: " + career);
            lines.add("Concepto: " + c.getString("concepto"));
            lines.add("Importe: $" + c.getString("monto"));
            lines.add("Vence: " + (c.has("vence") ? date(c) : "--"));
            lines.add("Referencia: " + c.getString("referencia"));
            lines.add("Convenio: " + data().getJSONObject("banco").getString("convenio"));
            pages.add(lines);
        }
        ex.bytes(200, "application/pdf", pdf(pages));
    }

    /** The statement of the career data3 names (else the first): each charge, each payment, and the totals. */
    private static void statement(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        String career = career(student, ex.param("data3"));
        if (career == null) {
            ex.json(200, new JSONObject().put("status", false));
            return;
        }
        List<String[]> rows = new ArrayList<>();
        BigDecimal charged = BigDecimal.ZERO;
        BigDecimal paid = BigDecimal.ZERO;
        for (JSONObject c : charges(student, career)) {
            BigDecimal amount = new BigDecimal(c.getString("monto"));
            String due = c.has("vence") ? c.getString("vence") : c.getString("fecha");
            rows.add(new String[]{due, c.getString("concepto"), money(amount)});
            charged = charged.add(amount);
            if (c.has("pagado")) {
                rows.add(new String[]{c.getString("pagado"), "Pago " + c.getString("concepto"), "-" + money(amount)});
                paid = paid.add(amount);
            }
        }
        rows.sort(Comparator.comparing(r -> r[0]));
        JSONObject concepto = new JSONObject();
        JSONObject fecha = new JSONObject();
        JSONObject movimiento = new JSONObject();
        for (int i = 0; i < rows.size(); i++) {
            String k = String.format("%03d", i + 1);
            concepto.put(k, rows.get(i)[1]);
            fecha.put(k, LocalDate.parse(rows.get(i)[0]).format(DATE));
            movimiento.put(k, rows.get(i)[2]);
        }
        JSONObject table = new JSONObject().put("footer", data().getString("footer"))
                .put("fth", new JSONObject().put("001", "Cargos").put("002", "Abonos").put("003", "Saldo"))
                .put("ftd", new JSONObject().put("001", money(charged)).put("002", money(paid)).put("003", money(charged.subtract(paid))));
        if (!rows.isEmpty()) {
            table.put("concepto", concepto).put("fecha", fecha).put("movimiento", movimiento);
        }
        ex.json(200, new JSONObject().put("status", !rows.isEmpty()).put("select", StudentServices.select(student)).put("table", table));
    }

    /** What is owed with a due date in the career data3 names (else the first), by date; only what is not yet due can be reminded. */
    private static void comingPayments(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        String career = career(student, ex.param("data3"));
        if (career == null) {
            ex.json(200, new JSONObject().put("status", false));
            return;
        }
        List<JSONObject> due = new ArrayList<>();
        for (JSONObject c : owed(student, career)) {
            if (c.has("vence")) {
                due.add(c);
            }
        }
        due.sort(Comparator.comparing(c -> c.optString("vence")));
        JSONObject answer = new JSONObject().put("status", !due.isEmpty()).put("select", StudentServices.select(student));
        if (!due.isEmpty()) {
            JSONObject con = new JSONObject();
            JSONObject fe = new JSONObject();
            JSONObject time = new JSONObject();
            JSONObject feB = new JSONObject();
            JSONObject ciclo = new JSONObject();
            for (int i = 0; i < due.size(); i++) {
                String k = String.format("%03d", i + 1);
                LocalDate day = LocalDate.parse(due.get(i).getString("vence"));
                con.put(k, due.get(i).getString("concepto"));
                fe.put(k, day.format(DATE));
                time.put(k, day.atStartOfDay(ZONE).toEpochSecond());
                feB.put(k, day.isBefore(LocalDate.now(ZONE)) ? "V" : "E");
                ciclo.put(k, due.get(i).optString("ciclo"));
            }
            boolean cycles = data().getJSONObject("cuentas").getJSONObject(key(student)).getJSONObject(career).optBoolean("ciclos");
            answer.put("table", new JSONObject().put("con", con).put("fe", fe).put("strtotime", time).put("feB", feB)
                    .put("ciclocol", ciclo).put("ciclocolB", cycles ? "Y" : "N").put("footer", data().getString("footer")));
        }
        ex.json(200, answer);
    }

    private static String key(JSONObject student) throws Exception {
        return student.getString("numero_emplid") + student.getString("institucion");
    }

    /** The career asked for, else the student's first; null for no student or a career not theirs. */
    private static String career(JSONObject student, String asked) throws Exception {
        if (student == null) {
            return null;
        }
        JSONArray careers = student.getJSONArray("careers");
        for (int i = 0; i < careers.length(); i++) {
            String value = careers.getJSONObject(i).getString("value");
            if (asked == null ? i == 0 : asked.equals(value)) {
                return data().getJSONObject("cuentas").optJSONObject(key(student)) == null ? null : value;
            }
        }
        return null;
    }


    private static List<JSONObject> charges(JSONObject student, String career) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject account = data().getJSONObject("cuentas").optJSONObject(key(student));
        JSONArray charges = account == null || account.optJSONObject(career) == null ? new JSONArray() : account.getJSONObject(career).getJSONArray("cargos");
        for (int i = 0; i < charges.length(); i++) {
            list.add(charges.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONObject> owed(JSONObject student, String career) throws Exception {
        List<JSONObject> list = charges(student, career);
        list.removeIf(c -> c.has("pagado"));
        return list;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String date(JSONObject charge) throws Exception {
        return LocalDate.parse(charge.getString("vence")).format(DATE);
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2).toPlainString();
    }

    /** A PDF 1.4 file: one letter-size page of text lines per entry, in Helvetica. */
    static byte[] pdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 56 730 Td");
            for (String line : pages.get(i)) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
            }
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
