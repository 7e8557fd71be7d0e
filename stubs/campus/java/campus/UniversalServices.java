/*
 * Campus stand-in: the pages that the job board (universal1.php) and campus activities
 * (universal2.php) screens open for the student that data1 names, and the analytics requests of
 * the help pages (universal3.php, universal4.php). data/universal.json holds the offers per
 * institution, the activities per campus and what each student's requests recorded.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public final class UniversalServices {

    private UniversalServices() {
    }

    public static void register(CampusServer server) {
        server.route("universal1.php", ex -> page(ex, "Empléate", "bolsa", "institucion"));
        server.route("universal2.php", ex -> page(ex, "Actividades de campus", "actividades", "campus"));
        server.route("universal3.php", ex -> ping(ex, Data.area("universal")));
        server.route("universal4.php", ex -> ping(ex, Data.area("universal")));
    }

    /** The list that the student's institution or campus has; an e-mail becomes a mailto link. */
    private static void page(Exchange ex, String title, String list, String key) throws Exception {
        JSONObject student = ex.student();
        if (student == null) {
            ex.html(403, html(title, "<p>Acceso no válido</p>"));
            return;
        }
        visit(ex, Data.area("universal"), student);
        JSONArray entries = Data.area("universal").getJSONObject(list).optJSONArray(student.optString(key));
        StringBuilder items = new StringBuilder();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            StringBuilder item = new StringBuilder();
            for (Iterator<String> names = entry.keys(); names.hasNext(); ) {
                String name = names.next();
                String value = esc(entry.getString(name));
                item.append(item.length() == 0 ? "" : " · ")
                        .append(name.equals("correo") ? "<a href=\"mailto:" + value + "\">" + value + "</a>" : value);
            }
            items.append("<li>").append(item).append("</li>");
        }
        ex.html(200, html(title, "<p>" + esc(student.optString("nombre")) + " · " + esc(student.optString("numero_emplid"))
                + " · " + esc(student.optString("descr_campus")) + "</p>"
                + (items.length() == 0 ? "<p>Sin publicaciones por ahora.</p>" : "<ul>" + items + "</ul>")));
    }

    /** An analytics request: kept for the student; the answer tells how many they have sent. */
    static void ping(Exchange ex, JSONObject area) throws Exception {
        JSONObject student = ex.student();
        if (student == null) {
            ex.json(403, new JSONObject().put("ok", false).put("error", "alumno desconocido"));
            return;
        }
        ex.json(200, new JSONObject().put("ok", true).put("visitas", visit(ex, area, student)));
    }

    /** Records the request under the student and the script: how many, platform and location. */
    private static int visit(Exchange ex, JSONObject area, JSONObject student) throws Exception {
        String id = student.optString("numero_emplid") + student.optString("institucion");
        JSONObject mine = area.getJSONObject("visitas").optJSONObject(id);
        if (mine == null) {
            mine = new JSONObject();
            area.getJSONObject("visitas").put(id, mine);
        }
        String script = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        int count = mine.has(script) ? mine.getJSONObject(script).getInt("veces") + 1 : 1;
        mine.put(script, new JSONObject().put("veces", count)
                .put("plataforma", ex.decrypted("data4")).put("ubicacion", ex.decrypted("data5")));
        return count;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
