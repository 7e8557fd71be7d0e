/*
 * Campus stand-in: the printed-credential requests (Retrofit's POST <base>/request, with the
 * FolioRequestModel as JSON or as form fields). A request for a known student gets a folio and
 * the status "solicitada", and is kept with that student; the answer is the request so filled,
 * and a later request for the same career answers the one kept.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CredencialServices {

    private CredencialServices() {
    }

    public static void register(CampusServer server) {
        server.route("/credencial/api/request", ex -> {
            String emplid = ex.param("employeId");
            JSONArray students = StudentServices.all();
            for (int i = 0; emplid != null && i < students.length(); i++) {
                JSONObject s = students.getJSONObject(i);
                if (emplid.equals(s.optString("numero_emplid"))) {
                    JSONArray requests = s.optJSONArray("credenciales");
                    if (requests == null) {
                        requests = new JSONArray();
                        s.put("credenciales", requests);
                    }
                    String career = ex.param("career") == null ? "" : ex.param("career");
                    for (int r = 0; r < requests.length(); r++) {
                        if (requests.getJSONObject(r).getString("career").equals(career)) {
                            ex.json(200, requests.getJSONObject(r));
                            return;
                        }
                    }
                    JSONObject request = new JSONObject()
                            .put("folio", "CR-" + emplid + "-" + (requests.length() + 1))
                            .put("employeId", emplid)
                            .put("career", career)
                            .put("status", "solicitada");
                    requests.put(request);
                    ex.json(200, request);
                    return;
                }
            }
            ex.json(404, new JSONObject().put("status", "alumno no encontrado"));
        });
    }
}
