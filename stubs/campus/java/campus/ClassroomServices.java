/*
 * Campus stand-in: the classroom area (data/classroom.json). The teachers' /back/api services
 * (a student's classes, one class's absences and justification requests by month, the reasons,
 * a new request and its document) answer in the {"Exito","Dato","Mensaje"} envelope; the
 * Brightspace and absences pings count each student's visits; the vocational test is an HTML page.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * justification dispatches on the last path segment. byClass sorts absences or requests by the
 * instant of dateClass, keeps those of the class's schedules, and starts a new month group
 * whenever the UTC month and year change. create needs an absence at the same instant and no
 * earlier request for it. It gives the new request status 1 and an id one above the highest id
 * across every student. saveDocument keeps the first uploaded file, Base64-encoded, in the
 * request, and DescargarDocumento sends it back. The pings count visits per emplid plus
 * institution only when data4 decrypts to "android". create, saveDocument and ping are
 * synchronized.
 */
public final class ClassroomServices {

    private static final String[] MONTHS = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    private ClassroomServices() {
    }

    public static void register(CampusServer server) {
        server.route("/back/api/Clase", ClassroomServices::classes);
        server.route("/back/api/Asistencia", ex -> byClass(ex, false));
        server.route("/back/api/Justificacion", ClassroomServices::justification);
        server.route("/back/api/Motivo", ex -> answer(ex, true, area().getJSONArray("reasons"), ""));
        server.route("webservicebright.php", ex -> ping(ex, "brightspace"));
        server.route("webservicejustificacion.php", ex -> ping(ex, "justificacion"));
        server.route("testorientacionview.php", ClassroomServices::test);
    }

    private static JSONObject area() {
        return Data.area("classroom");
    }

    private static void answer(Exchange ex, boolean ok, Object dato, String mensaje) throws Exception {
        ex.json(200, new JSONObject().put("Exito", ok).put("Dato", dato == null ? JSONObject.NULL : dato).put("Mensaje", mensaje));
    }

    /** The classroom record of an emplid as the path gives it (an "E" in front or not), or null. */
    private static JSONObject record(String emplid) throws Exception {
        return area().getJSONObject("students").optJSONObject(emplid.replaceFirst("^E", ""));
    }

    private static JSONObject findById(JSONArray list, String key, Object id) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (String.valueOf(id).equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The class of a record that holds the schedule, or null. */
    private static JSONObject classOf(JSONObject record, String scheduleId) throws Exception {
        JSONArray classes = record.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            if (findById(classes.getJSONObject(i).getJSONArray("schedules"), "id", scheduleId) != null) {
                return classes.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean any(JSONArray list, String scheduleId) throws Exception {
        return findById(list, "schedule", scheduleId) != null;
    }

    /** The student's classes, each schedule flagged with its absences and requests. */
    private static void classes(Exchange ex) throws Exception {
        List<String> seg = ex.segments();
        JSONObject record = seg.size() == 5 ? record(seg.get(3)) : null;
        if (record == null) {
            answer(ex, false, null, "No se encontraron clases del alumno.");
            return;
        }
        JSONArray list = new JSONArray();
        JSONArray classes = record.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONObject c = new JSONObject(classes.getJSONObject(i).toString());
            JSONArray schedules = c.getJSONArray("schedules");
            for (int j = 0; j < schedules.length(); j++) {
                String id = schedules.getJSONObject(j).getString("id");
                schedules.getJSONObject(j).put("hasAbsences", any(record.getJSONArray("absences"), id))
                        .put("hasJustifications", any(record.getJSONArray("justifications"), id));
            }
            list.put(c);
        }
        answer(ex, true, list, list.length() == 0 ? "No tienes clases registradas." : "");
    }

    /** The absences or the requests of one class, grouped by the month of the class date. */
    private static void byClass(Exchange ex, boolean requests) throws Exception {
        List<String> seg = ex.segments();
        JSONObject record = seg.size() == 6 ? record(seg.get(3)) : null;
        JSONObject c = record == null ? null : findById(record.getJSONArray("classes"), "id", seg.get(4));
        if (c == null) {
            answer(ex, false, null, "La clase no pertenece al alumno.");
            return;
        }
        JSONArray source = record.getJSONArray(requests ? "justifications" : "absences");
        JSONArray months = new JSONArray();
        JSONObject current = null;
        for (JSONObject item : sortedByDate(source)) {
            if (findById(c.getJSONArray("schedules"), "id", item.getString("schedule")) == null) {
                continue;
            }
            OffsetDateTime date = OffsetDateTime.parse(item.getString("dateClass")).withOffsetSameInstant(ZoneOffset.UTC);
            String month = MONTHS[date.getMonthValue() - 1] + " " + date.getYear();
            if (current == null || !current.getString("month").equals(month)) {
                current = new JSONObject().put("month", month).put(requests ? "justifications" : "assistances", new JSONArray());
                months.put(current);
            }
            JSONObject assistance = assistance(seg.get(3), record, c, item);
            current.getJSONArray(requests ? "justifications" : "assistances").put(requests ? request(item, assistance) : assistance);
        }
        answer(ex, true, months, months.length() > 0 ? "" : requests
                ? "No hay solicitudes de justificación para esta clase." : "No hay inasistencias registradas en esta clase.");
    }

    private static List<JSONObject> sortedByDate(JSONArray list) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            items.add(list.getJSONObject(i));
        }
        items.sort((a, b) -> Instant.from(OffsetDateTime.parse(a.optString("dateClass")))
                .compareTo(Instant.from(OffsetDateTime.parse(b.optString("dateClass")))));
        return items;
    }

    /** An absence (or the absence a request is about) as the app's Assistance. */
    private static JSONObject assistance(String emplid, JSONObject record, JSONObject c, JSONObject item) throws Exception {
        String scheduleId = item.getString("schedule");
        JSONObject classModel = new JSONObject(c.toString());
        classModel.remove("schedules");
        JSONObject schedule = new JSONObject(findById(c.getJSONArray("schedules"), "id", scheduleId).toString())
                .put("classModel", classModel);
        String date = item.getString("dateClass");
        JSONObject request = null;
        for (JSONObject j : sortedByDate(record.getJSONArray("justifications"))) {
            if (j.getString("schedule").equals(scheduleId) && sameInstant(j.getString("dateClass"), date)) {
                request = j;
            }
        }
        return new JSONObject().put("schedule", schedule).put("student", student(emplid.replaceFirst("^E", "")))
                .put("dateClass", date).put("dateAssistance", date).put("isAssist", false).put("comments", "")
                .put("dateChange", request == null ? date : request.getString("dateJustification"))
                .put("status", request != null && request.getInt("status") == 2 ? "Justificada" : "Falta");
    }

    private static JSONObject student(String emplid) throws Exception {
        JSONObject s = StudentServices.byEmplid(emplid);
        return s == null ? new JSONObject().put("id", emplid)
                : new JSONObject().put("id", emplid).put("name", s.optString("nombre")).put("email", s.optString("mail"));
    }

    /** A stored request as the app's AbsenceModel. */
    private static JSONObject request(JSONObject j, JSONObject assistance) throws Exception {
        return new JSONObject().put("id", j.getInt("id"))
                .put("reason", findById(area().getJSONArray("reasons"), "id", j.getInt("reason")))
                .put("teacher_comments", j.has("teacher_comments") ? j.get("teacher_comments") : JSONObject.NULL)
                .put("comments", j.getString("comments"))
                .put("absenceStatus", findById(area().getJSONArray("statuses"), "id", j.getInt("status")))
                .put("mimeType", j.optString("mimeType"))
                .put("originalName", j.has("originalName") ? j.get("originalName") : JSONObject.NULL)
                .put("physicalName", j.optString("physicalName", "null"))
                .put("dateJustification", j.getString("dateJustification"))
                .put("dateClass", j.getString("dateClass"))
                .put("assistance", assistance);
    }

    private static boolean sameInstant(String a, String b) {
        try {
            return Instant.from(OffsetDateTime.parse(a)).equals(Instant.from(OffsetDateTime.parse(b)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** /back/api/Justificacion: a class's requests (GET), a new request (POST), its document, and the document back. */
    private static void justification(Exchange ex) throws Exception {
        List<String> seg = ex.segments();
        String last = seg.get(seg.size() - 1);
        if (seg.size() == 6 && last.equals("SolicitudesXClaseAlumno")) {
            byClass(ex, true);
        } else if (last.equals("GuardarDocumento")) {
            saveDocument(ex);
        } else if (last.equals("DescargarDocumento")) {
            JSONObject j = requestById(ex.param("id"));
            if (j == null || !j.has("document")) {
                ex.text(404, "no document");
            } else {
                ex.bytes(200, j.optString("mimeType", "application/octet-stream"), Base64.getDecoder().decode(j.getString("document")));
            }
        } else if (seg.size() == 3 && ex.method().equals("POST")) {
            create(ex);
        } else {
            ex.text(404, "no service for " + ex.path());
        }
    }

    /** Checks the request against the student's absences, then keeps it as pending. */
    private static synchronized void create(Exchange ex) throws Exception {
        JSONObject body = new JSONObject(ex.body());
        JSONObject j = body.optJSONObject("justification");
        JSONObject a = j == null ? null : j.optJSONObject("assistance");
        if (a == null || a.optJSONObject("schedule") == null || a.optJSONObject("student") == null) {
            answer(ex, false, null, "La solicitud está incompleta.");
            return;
        }
        String scheduleId = a.getJSONObject("schedule").optString("id");
        JSONObject record = record(a.getJSONObject("student").optString("id"));
        JSONObject c = record == null ? null : classOf(record, scheduleId);
        JSONObject classModel = a.getJSONObject("schedule").optJSONObject("classModel");
        JSONObject reason = j.optJSONObject("reason");
        String date = a.optString("dateClass");
        if (c == null || classModel == null || !c.getString("id").equals(classModel.optString("id"))) {
            answer(ex, false, null, "La clase no pertenece al alumno.");
            return;
        }
        if (reason == null || findById(area().getJSONArray("reasons"), "id", reason.optInt("id")) == null) {
            answer(ex, false, null, "Selecciona un motivo válido.");
            return;
        }
        if (j.optString("comments").trim().isEmpty()) {
            answer(ex, false, null, "Se debe agregar una justificación.");
            return;
        }
        JSONObject absence = null;
        for (JSONObject item : sortedByDate(record.getJSONArray("absences"))) {
            if (item.getString("schedule").equals(scheduleId) && sameInstant(item.getString("dateClass"), date)) {
                absence = item;
            }
        }
        if (absence == null) {
            answer(ex, false, null, "No hay una inasistencia registrada en esa fecha.");
            return;
        }
        for (JSONObject item : sortedByDate(record.getJSONArray("justifications"))) {
            if (item.getString("schedule").equals(scheduleId) && sameInstant(item.getString("dateClass"), date)) {
                answer(ex, false, null, "Ya existe una solicitud de justificación para esta inasistencia.");
                return;
            }
        }
        int id = 0;
        for (Iterator<String> it = area().getJSONObject("students").keys(); it.hasNext(); ) {
            for (JSONObject item : sortedByDate(record(it.next()).getJSONArray("justifications"))) {
                id = Math.max(id, item.getInt("id"));
            }
        }
        JSONObject stored = new JSONObject().put("id", id + 1).put("schedule", scheduleId)
                .put("dateClass", absence.getString("dateClass")).put("reason", reason.getInt("id")).put("status", 1)
                .put("comments", j.getString("comments")).put("teacher_comments", JSONObject.NULL)
                .put("dateJustification", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString());
        if (j.has("originalName")) {
            stored.put("mimeType", j.optString("mimeType")).put("originalName", j.getString("originalName"));
        }
        record.getJSONArray("justifications").put(stored);
        answer(ex, true, id + 1, "Solicitud registrada.");
    }

    private static JSONObject requestById(String id) throws Exception {
        for (Iterator<String> it = area().getJSONObject("students").keys(); it.hasNext(); ) {
            JSONObject j = findById(record(it.next()).getJSONArray("justifications"), "id", id);
            if (j != null) {
                return j;
            }
        }
        return null;
    }

    /** The document of a request, kept with it. */
    private static synchronized void saveDocument(Exchange ex) throws Exception {
        JSONObject j = requestById(ex.param("id"));
        if (j == null || ex.files().isEmpty()) {
            answer(ex, false, null, j == null ? "La solicitud no existe." : "No se recibió el documento.");
            return;
        }
        Map.Entry<String, byte[]> file = ex.files().entrySet().iterator().next();
        j.put("originalName", j.optString("originalName", file.getKey()))
                .put("physicalName", j.getInt("id") + "-" + file.getKey())
                .put("document", Base64.getEncoder().encodeToString(file.getValue()));
        answer(ex, true, j.getInt("id"), "Documento guardado.");
    }

    /** The Brightspace and absences pings: one more visit of the student that data1 names. */
    private static synchronized void ping(Exchange ex, String service) throws Exception {
        JSONObject s = ex.student();
        if (s == null || !"android".equals(ex.decrypted("data4"))) {
            ex.json(403, new JSONObject().put("ok", false));
            return;
        }
        JSONObject visits = area().getJSONObject("visits");
        String key = s.getString("numero_emplid") + s.getString("institucion");
        if (!visits.has(key)) {
            visits.put(key, new JSONObject());
        }
        int n = visits.getJSONObject(key).optInt(service) + 1;
        visits.getJSONObject(key).put(service, n);
        ex.json(200, new JSONObject().put("ok", true).put("visitas", n));
    }

    /** The vocational test page of a CALBEVAN student (data1 in plain text, data5 encrypted). */
    private static void test(Exchange ex) throws Exception {
        JSONObject s = StudentServices.find(ex.param("data1"));
        if (s == null || ex.decrypted("data5") == null) {
            ex.html(403, "<html><body><h1>Acceso no válido</h1></body></html>");
            return;
        }
        if (!s.getString("institucion").equals("CALBEVAN")) {
            ex.html(403, "<html><body><h1>El test no está disponible para tu institución</h1></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Test de orientación vocacional</title></head><body>")
                .append("<h1>Test de orientación vocacional</h1><p>").append(escape(s.getString("nombre"))).append(" · ")
                .append(escape(s.getString("numero_emplid"))).append(" · ").append(escape(s.getString("carrera_mostrar")))
                .append("</p><form><ol>");
        JSONArray questions = area().getJSONArray("testQuestions");
        for (int i = 0; i < questions.length(); i++) {
            html.append("<li>").append(escape(questions.getString(i))).append(" <label><input type=\"radio\" name=\"q").append(i)
                    .append("\" value=\"1\">Sí</label> <label><input type=\"radio\" name=\"q").append(i).append("\" value=\"0\">No</label></li>");
        }
        ex.html(200, html.append("</ol></form></body></html>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
