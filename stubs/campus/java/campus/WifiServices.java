/*
 * Campus stand-in: campus Wi-Fi (data/wifi.json), one script that dispatches on "accion": checar
 * (is the id registered), registra (keeps the student's e-mail and password, valid for the file's
 * "vigencia_meses" from today; a second registration is refused) and consulta (the access data).
 * The app sends these as a form whose encrypted values are URL-encoded twice.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

public final class WifiServices {

    private WifiServices() {
    }

    public static void register(CampusServer server) {
        server.route("wifi.php", ex -> {
            String accion = String.valueOf(ex.param("accion"));
            if (accion.equals("checar")) {
                check(ex);
            } else if (accion.equals("registra")) {
                register(ex);
            } else if (accion.equals("consulta")) {
                access(ex);
            } else {
                ex.json(400, new JSONObject().put("mensaje", "Acción no válida"));
            }
        });
    }

    private static JSONObject registros() throws JSONException {
        return Data.area("wifi").getJSONObject("registros");
    }

    /** The emplid of the "id" sent ("E" and the number). */
    private static String emplid(Exchange ex) {
        return String.valueOf(ex.param("id")).replaceFirst("^E", "");
    }

    /** The student that data1 names, when it is the one the id names; data1 comes URL-encoded once more. */
    private static JSONObject student(Exchange ex) throws JSONException {
        String data1 = ex.param("data1");
        JSONObject student = data1 == null ? null : StudentServices.find(CampusKey.decrypt(URLDecoder.decode(data1, StandardCharsets.UTF_8)));
        return student != null && student.getString("numero_emplid").equals(emplid(ex)) ? student : null;
    }

    private static void answer(Exchange ex, JSONObject row) throws Exception {
        ex.json(200, new JSONObject().put("contenido", new JSONArray().put(row)));
    }

    private static void check(Exchange ex) throws Exception {
        boolean active = registros().has(emplid(ex));
        answer(ex, new JSONObject().put("status", active ? "1" : "0").put("message", active ? "Registro activo" : ""));
    }

    private static void register(Exchange ex) throws Exception {
        String correo = ex.param("correo");
        String contra = ex.param("contra");
        String message;
        boolean ok = false;
        if (student(ex) == null) {
            message = "No se pudo validar tu identidad, intenta de nuevo";
        } else if (registros().has(emplid(ex))) {
            message = "Ya cuentas con un registro activo en Campus Wifi";
        } else if (correo == null || correo.isEmpty() || contra == null || contra.isEmpty()) {
            message = "Faltan datos para tu registro";
        } else {
            LocalDate today = LocalDate.now();
            LocalDate end = today.plusMonths(Data.area("wifi").getInt("vigencia_meses"));
            String data5 = ex.param("data5");
            registros().put(emplid(ex), new JSONObject().put("usuario", "E" + emplid(ex)).put("contra", contra)
                    .put("correo", correo).put("fecha_registro", today.toString()).put("fecha_final", end.toString())
                    .put("ubicacion", data5 == null ? "" : String.valueOf(CampusKey.decrypt(URLDecoder.decode(data5, StandardCharsets.UTF_8)))));
            message = "Registro exitoso, tu acceso a Campus Wifi está activo hasta el " + end;
            ok = true;
        }
        answer(ex, new JSONObject().put("status", ok ? "1" : "0").put("message", message));
    }

    private static void access(Exchange ex) throws Exception {
        if (student(ex) == null) {
            ex.json(403, new JSONObject().put("mensaje", "No se pudo validar tu identidad"));
            return;
        }
        JSONObject r = registros().optJSONObject(emplid(ex));
        answer(ex, new JSONObject().put("status", r == null ? "0" : "1").put("usuario1", "E" + emplid(ex))
                .put("contra1", r == null ? "" : r.getString("contra")).put("correo1", r == null ? "" : r.getString("correo"))
                .put("fecha_final1", r == null ? "" : r.getString("fecha_final")));
    }
}
