/*
 * Campus stand-in: the contact screen's data (webservicecontactanos.php: the institution's values
 * that data6 names, overridden by those of the campus that data7 names, "" where neither has
 * one), the terms screen's analytics request (webservicepolitica.php) and the credits page
 * (webservicecreditos.php), from data/contact.json.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;


public final class ContactServices {

    private static final String[] KEYS = {"marca", "facebook1", "facebook2", "twitter", "instagram", "whatsapp",
            "campus", "mail", "mentoria", "empleabilidad"};

    private ContactServices() {
    }

    public static void register(CampusServer server) {
        server.route("webservicecontactanos.php", ContactServices::contact);
        server.route("webservicepolitica.php", ex -> UniversalServices.ping(ex, Data.area("contact")));
        server.route("webservicecreditos.php", ContactServices::credits);
    }

    private static void contact(Exchange ex) throws Exception {
        JSONObject area = Data.area("contact");
        JSONObject institution = area.getJSONObject("instituciones").optJSONObject(String.valueOf(ex.decrypted("data6")));
        if (ex.student() == null || institution == null) {
            ex.json(403, new JSONObject().put("error", "alumno o institución desconocidos"));
            return;
        }
        JSONObject campus = area.getJSONObject("campus").optJSONObject(String.valueOf(ex.decrypted("data7")));
        JSONObject answer = new JSONObject();
        for (String key : KEYS) {
            answer.put(key, campus != null && campus.has(key) ? campus.getString(key) : institution.optString(key));
        }
        ex.json(200, answer);
    }

    private static void credits(Exchange ex) throws Exception {
        JSONArray credits = Data.area("contact").getJSONArray("creditos");
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < credits.length(); i++) {
            JSONObject credit = credits.getJSONObject(i);
            items.append("<li><b>").append(UniversalServices.esc(credit.getString("rol"))).append("</b><br>")
                    .append(UniversalServices.esc(credit.getString("nombre"))).append("</li>");
        }
        ex.html(200, UniversalServices.html("Créditos", "<ul>" + items + "</ul>"));
    }
}
