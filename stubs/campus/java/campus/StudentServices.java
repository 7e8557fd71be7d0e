/*
 * Campus stand-in: the students (data/students.json), found from data1's emplid + institution,
 * and their photos, served as a small solid image at the photo URL each student has.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



public final class StudentServices {

    private StudentServices() {
    }

    public static void register(CampusServer server) {
        server.route("/miredalumnos/fotos", ex -> {
            ex.png(64, 64, 0x2a7ab8);
        });
    }

    public static JSONArray all() {
        return Data.area("students").optJSONArray("students");
    }

    /** The student with this emplid, or null. */
    public static JSONObject byEmplid(String emplid) {
        JSONArray students = all();
        for (int i = 0; emplid != null && i < students.length(); i++) {
            if (emplid.equals(students.optJSONObject(i).optString("numero_emplid"))) {
                return students.optJSONObject(i);
            }
        }
        return null;
    }

    /** The student's careers as the app's career chooser reads them ("select"): value to label, in order. */
    public static JSONObject select(JSONObject student) throws JSONException {
        JSONObject select = new JSONObject();
        JSONArray careers = student.getJSONArray("careers");
        for (int i = 0; i < careers.length(); i++) {
            select.put(careers.getJSONObject(i).getString("value"), careers.getJSONObject(i).getString("label"));
        }
        return select;
    }

    /** The student whose emplid + institution is the given text, or null. */
    public static JSONObject find(String data1) {
        JSONArray students = all();
        for (int i = 0; data1 != null && i < students.length(); i++) {
            JSONObject s = students.optJSONObject(i);
            if (data1.equals(s.optString("numero_emplid") + s.optString("institucion"))) {
                return s;
            }
        }
        return null;
    }
}
