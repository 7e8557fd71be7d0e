/*
 * Campus stand-in: the sign-in service (webservicelogin.php). data1 is the user (student number
 * or e-mail) and data2 the password, both encrypted; the answer is the student's session data
 * with the photo under "foto", or an "error" text.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginServices {

    private static final String[] FIELDS = {"nombre", "institucion", "campus", "descr_campus", "carrera_mostrar", "numero_emplid", "mail", "urlfoto"};

    private LoginServices() {
    }

    public static void register(CampusServer server) {
        server.route("webservicelogin.php", ex -> {
            String user = ex.decrypted("data1");
            String password = ex.decrypted("data2");
            JSONArray students = StudentServices.all();
            for (int i = 0; user != null && i < students.length(); i++) {
                JSONObject s = students.getJSONObject(i);
                boolean named = user.equals(s.optString("numero_emplid")) || user.equalsIgnoreCase(s.optString("mail"));
                if (named && s.optString("password").equals(password)) {
                    JSONObject answer = new JSONObject();
                    for (String field : FIELDS) {
                        answer.put(field, s.optString(field));
                    }
                    answer.put("key_data", CampusKey.key());
                    answer.put("foto", s.optString("urlfoto"));
                    ex.json(200, answer);
                    return;
                }
            }
            ex.json(200, new JSONObject().put("error", "Usuario o contraseña incorrectos"));
        });
    }
}
