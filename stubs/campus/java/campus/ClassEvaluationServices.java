/*
 * Campus stand-in: class evaluation (data/class_evaluation.json). A student's classes on a date
 * (the schedules that meet on that weekday, each dated at that day's session) split into those to
 * evaluate and those evaluated, both in the {"Exito","Dato","Mensaje"} envelope; an evaluation
 * rates the latest session of a schedule that has started and is kept; the clima ping is counted.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

/**
 * list finds the record from the fourth of five path segments and parses "fecha" as an ISO date.
 * For each schedule that meets on that weekday, it looks up an evaluation by schedule id and that
 * date: evaluated lists pair a found evaluation with its grade and the student, and to-evaluate
 * lists keep the schedules with none. evaluate needs a known grade id. It walks back from now, at
 * most seven days, to a day the schedule meets whose start has passed. It then refuses a second
 * evaluation for that date, or appends one to the record's evaluations array. clima raises a
 * counter keyed by emplid plus institution.
 */
public final class ClassEvaluationServices {

    private ClassEvaluationServices() {
    }

    public static void register(CampusServer server) {
        server.route("/back/api/Horario", ex -> list(ex, false));
        server.route("/back/api/Evaluacion", ex -> {
            if ("POST".equals(ex.method())) {
                evaluate(ex);
            } else {
                list(ex, true);
            }
        });
        server.route("webserviceclima.php", ClassEvaluationServices::clima);
    }

    private static JSONObject area() throws JSONException {
        return Data.area("class_evaluation");
    }

    private static void answer(Exchange ex, boolean ok, Object dato, String mensaje) throws Exception {
        ex.json(200, new JSONObject().put("Exito", ok).put("Dato", dato == null ? JSONObject.NULL : dato).put("Mensaje", mensaje));
    }

    /** The evaluation record of an emplid ("E" in front or not), or null. */
    private static JSONObject record(String emplid) throws JSONException {
        return area().getJSONObject("students").optJSONObject(emplid.replaceFirst("^E", ""));
    }

    private static JSONObject schedule(JSONObject record, String id) throws JSONException {
        JSONArray schedules = record.getJSONArray("schedules");
        for (int i = 0; i < schedules.length(); i++) {
            if (schedules.getJSONObject(i).getString("id").equals(id)) {
                return schedules.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject grade(int id) throws JSONException {
        JSONArray grades = area().getJSONArray("grades");
        for (int i = 0; i < grades.length(); i++) {
            if (grades.getJSONObject(i).getInt("id") == id) {
                return grades.getJSONObject(i);
            }
        }
        return null;
    }


    private static boolean meets(JSONObject schedule, LocalDate date) throws JSONException {
        String day = date.getDayOfWeek().name().toLowerCase(Locale.ROOT);
        JSONArray days = schedule.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) {
            if (days.getString(i).equals(day)) {
                return true;
            }
        }
        return false;
    }

    /** The session's start or end on a date, e.g. "2024-03-04T07:00:00" from "07.00". */
    private static String at(LocalDate date, String hour) {
        return date + "T" + hour.replace('.', ':') + ":00";
    }

    /** A schedule as the app reads it, dated at its session on the given date. */
    private static JSONObject toJson(JSONObject s, LocalDate date) throws JSONException {
        JSONObject json = new JSONObject().put("id", s.getString("id")).put("classroom", s.getString("classroom"))
                .put("start", s.getString("start")).put("finish", s.getString("finish"))
                .put("dateStart", at(date, s.getString("start"))).put("dateFinish", at(date, s.getString("finish")))
                .put("hasAbsences", false).put("hasJustifications", false).put("empleyee", s.getJSONObject("teacher"));
        for (int i = 0; i < 7; i++) {
            LocalDate day = date.plusDays(i);
            json.put(day.getDayOfWeek().name().toLowerCase(Locale.ROOT), meets(s, day)
                    ? (s.getString("start") + " - " + s.getString("finish")).replace('.', ':') : "");
        }
        json.put("classModel", new JSONObject().put("id", s.getString("class")).put("subject", s.getJSONObject("subject"))
                .put("datestart", json.getString("dateStart")).put("dateFinish", json.getString("dateFinish"))
                .put("days", s.getString("dias")).put("iniHour", s.getString("start")).put("endHour", s.getString("finish")));
        return json;
    }

    private static JSONObject evaluation(JSONObject record, String scheduleId, LocalDate date) throws JSONException {
        JSONArray evaluations = record.getJSONArray("evaluations");
        for (int i = 0; i < evaluations.length(); i++) {
            JSONObject e = evaluations.getJSONObject(i);
            if (e.getString("schedule").equals(scheduleId) && e.getString("date").equals(date.toString())) {
                return e;
            }
        }
        return null;
    }

    /** The student's classes on the date "fecha", to evaluate or evaluated. */
    private static void list(Exchange ex, boolean evaluated) throws Exception {
        List<String> seg = ex.segments();
        JSONObject record = seg.size() == 5 ? record(seg.get(3)) : null;
        if (record == null) {
            answer(ex, false, null, "No se encontró información del alumno");
            return;
        }
        LocalDate date;
        try {
            date = LocalDate.parse(String.valueOf(ex.param("fecha")));
        } catch (DateTimeParseException e) {
            answer(ex, false, null, "La fecha no es válida");
            return;
        }
        JSONArray dato = new JSONArray();
        JSONArray schedules = record.getJSONArray("schedules");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject s = schedules.getJSONObject(i);
            JSONObject e = meets(s, date) ? evaluation(record, s.getString("id"), date) : null;
            if (evaluated && e != null) {
                JSONObject grade = grade(e.getInt("grade"));
                JSONObject student = StudentServices.byEmplid(seg.get(3).replaceFirst("^E", ""));
                dato.put(new JSONObject().put("schedule", toJson(s, date)).put("evaluationGrade", grade)
                        .put("student", new JSONObject().put("id", student.getString("numero_emplid"))
                                .put("name", student.getString("nombre")).put("email", student.getString("mail")))
                        .put("FechaEvaluacion", e.getString("FechaEvaluacion")));
            } else if (!evaluated && meets(s, date) && e == null) {
                dato.put(toJson(s, date));
            }
        }
        answer(ex, true, dato, dato.length() > 0 ? "" : evaluated
                ? "No tienes clases evaluadas en la fecha seleccionada"
                : "No tienes clases por evaluar en la fecha seleccionada");
    }

    /** Rates the latest session of the schedule that has started, once. */
    private static void evaluate(Exchange ex) throws Exception {
        JSONObject body = new JSONObject(ex.body());
        JSONObject record = record(body.getJSONObject("student").optString("id"));
        JSONObject s = record == null ? null : schedule(record, body.getJSONObject("schedule").optString("id"));
        int grade = body.getJSONObject("evaluationGrade").optInt("id");
        if (s == null) {
            answer(ex, false, null, "La clase no pertenece al alumno");
            return;
        }
        if (grade(grade) == null) {
            answer(ex, false, null, "Selecciona una calificación para tu clase");
            return;
        }
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        LocalDate date = now.toLocalDate();
        for (int back = 0; back < 7 && (!meets(s, date) || LocalDateTime.parse(at(date, s.getString("start"))).isAfter(now)); back++) {
            date = date.minusDays(1);
        }
        if (evaluation(record, s.getString("id"), date) != null) {
            answer(ex, false, null, "Esta clase ya fue evaluada");
            return;
        }
        record.getJSONArray("evaluations").put(new JSONObject().put("schedule", s.getString("id"))
                .put("date", date.toString()).put("grade", grade).put("FechaEvaluacion", now.toString()));
        answer(ex, true, null, "Evaluación registrada");
    }

    /** Counts the visits of the student that data1 names, with the last location sent. */
    private static void clima(Exchange ex) throws Exception {
        JSONObject student = ex.student();
        if (student != null) {
            JSONObject visits = area().getJSONObject("clima");
            String key = student.getString("numero_emplid") + student.getString("institucion");
            JSONObject v = visits.optJSONObject(key);
            if (v == null) {
                v = new JSONObject().put("count", 0);
                visits.put(key, v);
            }
            v.put("count", v.getInt("count") + 1).put("last", LocalDateTime.now().toString())
                    .put("location", String.valueOf(ex.decrypted("data5")));
        }
        ex.json(200, new JSONObject().put("ok", student != null));
    }
}
