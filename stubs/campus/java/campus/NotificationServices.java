/*
 * Campus stand-in: the students' notifications (data/notificaciones.json, a list per emplid +
 * institution). webservicenotificaciones.php answers the list as Notifications.parseNotifications
 * reads it, with the unread ("N") count; webservicenotificacionesaccion.php keeps a read ("<id>L")
 * or a dismissal ("<id>C", no longer listed) in the notification's "bandera"; the images that the
 * notifications name are served as small solid pictures.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;


public final class NotificationServices {

    private static final String[] MAPS = {"id_notifications", "titulo_notifications", "mensaje_notifications",
            "mensaje_notifications_corto", "bandera", "imagen", "imagentitle", "link"};
    private static final String[] FIELDS = {"id", "titulo", "mensaje", "corto", "bandera", "imagen", "imagentitle", "link"};

    private NotificationServices() {
    }

    public static void register(CampusServer server) {
        server.route("webservicenotificaciones.php", ex -> {
            if (ex.student() == null) {
                ex.text(404, "alumno desconocido");
                return;
            }
            JSONArray list = Data.area("notificaciones").optJSONArray(ex.decrypted("data1"));
            JSONObject answer = new JSONObject();
            for (String map : MAPS) {
                answer.put(map, new JSONObject());
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject n = list.getJSONObject(i);
                if (!n.optString("bandera").equals("C")) {
                    for (int f = 0; f < MAPS.length; f++) {
                        answer.getJSONObject(MAPS[f]).put(n.optString("id"), n.opt(FIELDS[f]));
                    }
                }
            }
            // The app iterates the ids' names(), which an empty object has none of: no notification
            // is one entry with an empty title, which the app leaves out.
            if (answer.getJSONObject("id_notifications").length() == 0) {
                for (String map : MAPS) {
                    answer.getJSONObject(map).put("0", map.equals(MAPS[0]) ? (Object) 0 : "");
                }
            }
            ex.json(200, answer.put("contadordeN", unread(list)));
        });
        server.route("webservicenotificacionesaccion.php", ex -> {
            JSONArray list = Data.area("notificaciones").optJSONArray(String.valueOf(ex.decrypted("data1")));
            String action = ex.decrypted("data12");
            JSONObject n = null;
            for (int i = 0; list != null && action != null && action.matches("\\d+[LC]") && i < list.length(); i++) {
                if (list.getJSONObject(i).optString("id").equals(action.substring(0, action.length() - 1))) {
                    n = list.getJSONObject(i);
                }
            }
            if (n == null) {
                ex.text(404, "notificación desconocida");
                return;
            }
            if (!n.optString("bandera").equals("C")) {
                n.put("bandera", action.substring(action.length() - 1));
            }
            ex.json(200, new JSONObject().put("id", n.opt("id")).put("bandera", n.optString("bandera")).put("contadordeN", unread(list)));
        });
        server.route("/portal/imagenes/notificaciones", ex -> {
            String url = "https://" + ex.host() + ex.path();
            JSONObject all = Data.area("notificaciones");
            for (Iterator<String> students = all.keys(); students.hasNext(); ) {
                JSONArray list = all.getJSONArray(students.next());
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).optString("imagen").equals(url)) {
                        ex.png(160, 80, 0xff9c00);
                        return;
                    }
                }
            }
            ex.text(404, "no hay imagen en " + url);
        });
    }

    private static int unread(JSONArray list) {
        int unread = 0;
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString("bandera").equals("N")) {
                unread++;
            }
        }
        return unread;
    }
}
