/*
 * Campus stand-in: the school services (data/school.json) — grades with the teacher evaluation
 * and its answers, academic history, the week's schedule and its printable page, per student and
 * career (data3, else the student's first career).
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public final class SchoolServices {

    private static final String[] DAYS = {"", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo", "Lunes-Domingo"};

    private SchoolServices() {
    }

    public static void register(CampusServer server) {
        server.route("webservicecalificacion.php", SchoolServices::grades);
        server.route("apps.example/webservicenew/webservicecalificacion.php", SchoolServices::evaluate);
        server.route("webservicematerias.php", SchoolServices::history);
        server.route("webservicehorario.php", SchoolServices::schedule);
        server.route("/alumnos/horarios", SchoolServices::schedulePage);
    }

    private static JSONObject area() {
        return Data.area("school");
    }

    /** The student's school record, or null. */
    private static JSONObject record(JSONObject student) throws Exception {
        return student == null ? null : area().getJSONObject("alumnos").optJSONObject(student.getString("numero_emplid") + student.getString("institucion"));
    }

    /** The career that data3 names among the student's, else the first one. */
    private static String career(JSONObject student, String data3) throws Exception {
        JSONArray careers = student.getJSONArray("careers");
        for (int i = 0; i < careers.length(); i++) {
            if (careers.getJSONObject(i).getString("value").equals(data3)) {
                return data3;
            }
        }
        return careers.getJSONObject(0).getString("value");
    }


    /** Puts a map only when it has entries: the app cannot walk an empty one. */
    private static void putMap(JSONObject into, String name, JSONObject map) throws Exception {
        if (map.length() > 0) {
            into.put(name, map);
        }
    }

    private static String key(int index) {
        return String.format("%03d", index + 1);
    }

    private static boolean pending(JSONObject subject) {
        return subject.optBoolean("evaluar") && !subject.has("respuestas");
    }

    /** Answers for a student the data does not know: the app shows it and leaves the screen. */
    private static boolean unknown(Exchange ex, JSONObject student, JSONObject record) throws Exception {
        if (record != null && "android".equals(ex.decrypted("data4"))) {
            return false;
        }
        ex.json(200, new JSONObject().put("alert", new JSONObject().put("title", "Error de conexión").put("message", "No encontramos tus datos escolares."))
                .put("table", new JSONObject().put("footer", "")));
        return true;
    }

    private static void grades(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        JSONObject record = record(student);
        if (unknown(ex, student, record)) {
            return;
        }
        String career = career(student, ex.param("data3"));
        JSONObject data = record.getJSONObject("carreras").getJSONObject(career);
        JSONObject grades = data.getJSONObject("calificaciones");
        JSONObject evaluation = grades.optJSONObject("evaluacion");
        JSONArray subjects = grades.getJSONArray("materias");

        JSONObject table = new JSONObject();
        String[] columns = {"materia", "p1", "p2", "p3", "cf"};
        String[] teacher = {"nombre", "apellido1", "apellido2"};
        JSONObject[] maps = new JSONObject[columns.length + teacher.length];
        for (int c = 0; c < maps.length; c++) {
            maps[c] = new JSONObject();
        }
        JSONObject resultado = new JSONObject();
        JSONObject popup = new JSONObject();
        JSONObject preview = new JSONObject();
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject s = subjects.getJSONObject(i);
            String k = key(i);
            for (int c = 0; c < columns.length; c++) {
                maps[c].put(k, s.opt(columns[c]) == null ? JSONObject.NULL : s.get(columns[c]));
            }
            for (int t = 0; t < teacher.length; t++) {
                maps[columns.length + t].put(k, s.getJSONObject("profesor").getString(teacher[t]));
            }
            resultado.put(k, pending(s) ? "" : "X");
            if (evaluation != null && pending(s)) {
                preview.put(k, "Evaluar a " + s.getJSONObject("profesor").getString("nombre"));
                popup.put(k, questions(student, career, data, evaluation, s));
            }
        }
        for (int c = 0; c < columns.length; c++) {
            putMap(table, columns[c], maps[c]);
        }
        for (int t = 0; t < teacher.length; t++) {
            putMap(table, teacher[t] + "_profesor", maps[columns.length + t]);
        }
        JSONObject answer = new JSONObject().put("alert", record.getJSONObject("alert")).put("select", StudentServices.select(student));
        if (popup.length() > 0) {
            // The evaluation is open for this student: the status "ed" and one questionnaire per teacher.
            table.put("th", new JSONObject().put("006", "ed"));
            table.put("popup", popup.put("preview", preview));
        }
        if (evaluation != null) {
            putMap(answer, "resultado", resultado);
        }
        answer.put("table", table.put("footer", grades.getString("footer")));
        ex.json(200, answer);
    }

    /** The questionnaire of one subject's teacher: the submission's data, then one entry per question. */
    private static JSONObject questions(JSONObject student, String career, JSONObject data, JSONObject evaluation, JSONObject s) throws Exception {
        JSONArray questions = area().getJSONArray("preguntas");
        JSONObject teacher = s.getJSONObject("profesor");
        JSONObject popup = new JSONObject().put("data", new JSONObject()
                .put("institution", student.getString("institucion"))
                .put("emplid_profesor", teacher.getString("emplid"))
                .put("acad_career", career)
                .put("strm", data.getString("strm"))
                .put("emplid_author", student.getString("numero_emplid"))
                .put("sequence", evaluation.getString("sequence"))
                .put("effdt", evaluation.getString("effdt"))
                .put("totalpreguntas", String.valueOf(questions.length())));
        for (int q = 0; q < questions.length(); q++) {
            JSONObject question = questions.getJSONObject(q);
            JSONObject texts = new JSONObject();
            JSONObject values = new JSONObject();
            JSONArray answers = question.getJSONArray("respuestas");
            for (int a = 0; a < answers.length(); a++) {
                texts.put(String.valueOf(a + 1), answers.getJSONArray(a).getString(0));
                values.put(String.valueOf(a + 1), answers.getJSONArray(a).getString(1));
            }
            popup.put(key(q), new JSONObject()
                    .put("numeropregunta", String.valueOf(q + 1))
                    .put("materia", s.getString("materia"))
                    .put("nombre_profesor", teacher.getString("nombre"))
                    .put("apellido1_profesor", teacher.getString("apellido1"))
                    .put("apellido2_profesor", teacher.getString("apellido2"))
                    .put("crse_id", s.getString("crse_id"))
                    .put("catalog_nbr", s.getString("catalog_nbr"))
                    .put("class_nbr", s.getString("class_nbr"))
                    .put("pregunta", new JSONObject().put("text", question.getString("text"))
                            .put("respuesta", new JSONObject().put("text", texts).put("value", values))));
        }
        return popup;
    }

    /** Records a teacher evaluation: the class is found by its career and class number. */
    private static void evaluate(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        JSONObject record = record(student);
        JSONObject subject = null;
        if (record != null && student.getString("numero_emplid").equals(ex.param("emplid_author"))) {
            JSONObject career = record.getJSONObject("carreras").optJSONObject(String.valueOf(ex.param("acad_career")));
            JSONArray subjects = career == null ? new JSONArray() : career.getJSONObject("calificaciones").getJSONArray("materias");
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject s = subjects.getJSONObject(i);
                if (s.getString("class_nbr").equals(ex.param("class_nbr")) && s.getJSONObject("profesor").getString("emplid").equals(ex.param("emplid_profesor"))) {
                    subject = s;
                }
            }
        }
        JSONArray questions = area().getJSONArray("preguntas");
        JSONArray options = new JSONArray();
        for (int q = 0; q < questions.length(); q++) {
            String value = ex.param("options_" + (q + 1));
            JSONArray answers = questions.getJSONObject(q).getJSONArray("respuestas");
            for (int a = 0; a < answers.length(); a++) {
                if (answers.getJSONArray(a).getString(1).equals(value)) {
                    options.put(value);
                }
            }
        }
        JSONObject answer = new JSONObject();
        if (subject == null || !subject.optBoolean("evaluar")) {
            answer.put("deshabilitar", false).put("message", "No encontramos la materia a evaluar.");
        } else if (!pending(subject)) {
            answer.put("deshabilitar", true).put("message", "Ya evaluaste a este docente.");
        } else if (options.length() != questions.length()) {
            answer.put("deshabilitar", false).put("message", "Responde todas las preguntas.");
        } else {
            subject.put("respuestas", options);
            answer.put("deshabilitar", true).put("message", "Gracias, tu evaluación quedó registrada.");
        }
        ex.json(200, answer);
    }

    private static void history(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        JSONObject record = record(student);
        if (unknown(ex, student, record)) {
            return;
        }
        JSONObject history = record.getJSONObject("carreras").getJSONObject(career(student, ex.param("data3"))).getJSONObject("historial");
        JSONArray subjects = history.getJSONArray("materias");
        JSONObject materia = new JSONObject();
        JSONObject rating = new JSONObject();
        JSONObject subject = new JSONObject();
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject s = subjects.getJSONObject(i);
            materia.put(key(i), s.getString("materia"));
            rating.put(key(i), s.getString("calificacion"));
            subject.put(key(i), s.getString("clave") + " / " + s.getString("periodo"));
        }
        JSONObject table = new JSONObject();
        putMap(table, "materia", materia);
        putMap(table, "rating", rating);
        putMap(table, "subject", subject);
        ex.json(200, new JSONObject().put("alert", record.getJSONObject("alert")).put("select", StudentServices.select(student))
                .put("table", table.put("footer", history.getString("footer"))));
    }

    private static void schedule(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        JSONObject record = record(student);
        if (unknown(ex, student, record)) {
            return;
        }
        String career = career(student, ex.param("data3"));
        JSONObject schedule = record.getJSONObject("carreras").getJSONObject(career).getJSONObject("horario");
        JSONArray subjects = schedule.getJSONArray("materias");
        JSONObject materia = new JSONObject();
        JSONObject dia = new JSONObject();
        JSONObject horario = new JSONObject();
        JSONObject salon = new JSONObject();
        JSONObject days = new JSONObject();
        // Subjects with classes are numbered first, so that "001" is always a scheduled one.
        int n = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject s = subjects.getJSONObject(i);
                JSONArray classes = s.getJSONArray("clases");
                if ((classes.length() > 0) != (pass == 0)) {
                    continue;
                }
                String k = key(n++);
                materia.put(k, s.getString("materia"));
                for (int c = 0; c < classes.length(); c++) {
                    JSONObject cl = classes.getJSONObject(c);
                    String d = cl.getString("dia");
                    put(dia, k, d, DAYS[Integer.parseInt(d)]);
                    put(horario, k, d, cl.getString("horario"));
                    put(salon, k, d, cl.getString("salon"));
                    days.put(d, true);
                }
            }
        }
        JSONObject answer = new JSONObject().put("select", StudentServices.select(student));
        if (materia.length() > 0) {
            JSONObject table = new JSONObject().put("caption", schedule.getString("caption")).put("footer", schedule.getString("footer"))
                    .put("imagen", "https://api.campus.example/alumnos/horarios/" + student.getString("numero_emplid") + student.getString("institucion") + "/" + career + ".html")
                    .put("columnas", new JSONObject().put("001", String.valueOf(days.length())));
            table.put("materia", materia);
            putMap(table, "dia", dia);
            putMap(table, "horario", horario);
            putMap(table, "salon", salon);
            answer.put("table", table);
        }
        ex.json(200, answer);
    }

    private static void put(JSONObject map, String subject, String day, String value) throws Exception {
        if (!map.has(subject)) {
            map.put(subject, new JSONObject());
        }
        map.getJSONObject(subject).put(day, value);
    }

    /** The schedule as a printable page: /alumnos/horarios/{emplid+institution}/{career}.html */
    private static void schedulePage(Exchange ex) throws Exception {
        List<String> parts = ex.segments();
        JSONObject student = parts.size() == 4 ? StudentServices.find(parts.get(2)) : null;
        JSONObject record = record(student);
        String career = parts.size() == 4 ? parts.get(3).replaceFirst("\\.html$", "") : "";
        JSONObject data = record == null ? null : record.getJSONObject("carreras").optJSONObject(career);
        if (data == null) {
            ex.text(404, "no schedule");
            return;
        }
        JSONObject schedule = data.getJSONObject("horario");
        StringBuilder html = new StringBuilder("<html><body><h1>" + schedule.getString("caption") + "</h1><h2>" + student.getString("nombre") + "</h2><table border=\"1\">");
        JSONArray subjects = schedule.getJSONArray("materias");
        for (int i = 0; i < subjects.length(); i++) {
            JSONArray classes = subjects.getJSONObject(i).getJSONArray("clases");
            html.append("<tr><td>").append(subjects.getJSONObject(i).getString("materia")).append("</td><td>");
            for (int c = 0; c < classes.length(); c++) {
                JSONObject cl = classes.getJSONObject(c);
                html.append(DAYS[Integer.parseInt(cl.getString("dia"))]).append(' ').append(cl.getString("horario")).append(' ').append(cl.getString("salon")).append("<br>");
            }
            html.append(classes.length() == 0 ? "Sin horario" : "").append("</td></tr>");
        }
        ex.html(200, html.append("</table><p>").append(schedule.getString("footer")).append("</p></body></html>").toString());
    }
}
