/*
 * Campus stand-in: the phone and e-mail confirmation chain of MainActivity (webservicephone.php to
 * webservicephone3.php) over data/telefonos.json, a record per emplid + institution. A phone that
 * is not 10 digits is asked for ("t"), then an e-mail not yet confirmed ("c"). webservicephone1a.php
 * checks the value typed and sends it a 5-digit code; webservicephone3.php checks the code and
 * keeps the phone or the confirmed e-mail. The SMS and mail gateway is not rebuilt: what is sent
 * stays in the record's "enviados", and /campus/enviados?destino=... shows it, as the phone or
 * mailbox that receives it would.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;

public final class PhoneServices {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneServices() {
    }

    public static void register(CampusServer server) {
        server.route("webservicephone.php", ex -> {
            JSONObject record = Data.area("telefonos").optJSONObject(String.valueOf(ex.decrypted("data1")));
            if (record == null) {
                ex.text(404, "alumno desconocido");
                return;
            }
            String actualiza = actualiza(record);
            ex.json(200, new JSONObject()
                    .put("telefono", CampusKey.encrypt(record.optString("telefono")))
                    .put("id_registro_telefono", CampusKey.encrypt(record.optString("id_registro")))
                    .put("actualiza", CampusKey.encrypt(actualiza))
                    .put("correo_confirmado", record.optString("correo_confirmado"))
                    .put("titulo", actualiza.equals("t") ? "Actualiza tu número celular" : "Confirma tu correo")
                    .put("mensaje", actualiza.equals("t") ? "Registra tu número celular para recibir los avisos de tu campus."
                            : "Confirma tu correo electrónico para recibir los avisos de tu campus.")
                    .put("boton", "Continuar"));
        });
        // data1: emplid|institution|actualiza|record
        server.route("webservicephone1.php", ex -> {
            String[] p = parts(ex, 4);
            JSONObject record = p == null ? null : record(p, 3);
            if (record == null) {
                ex.text(404, "registro desconocido");
                return;
            }
            boolean phone = p[2].equals("t");
            ex.json(200, new JSONObject()
                    .put("titulo", phone ? "Tu número celular" : "Tu correo electrónico")
                    .put("mensaje", phone ? "Escribe tu número celular a 10 dígitos; te enviaremos un código por SMS."
                            : "Escribe tu correo electrónico; te enviaremos un código.")
                    .put("boton", "Enviar código")
                    .put("id_registro_telefono", CampusKey.encrypt(record.optString("id_registro")))
                    .put("correo", CampusKey.encrypt(record.optString("correo"))));
        });
        // data1: emplid|institution|actualiza|record|value
        server.route("webservicephone1a.php", ex -> {
            String[] p = parts(ex, 5);
            JSONObject record = p == null ? null : record(p, 3);
            if (record == null) {
                ex.text(404, "registro desconocido");
                return;
            }
            boolean phone = p[2].equals("t");
            boolean valid = phone ? p[4].replaceAll("[ -]", "").matches("\\d{10}") : p[4].trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
            JSONObject answer = new JSONObject().put("id_registro_telefono", CampusKey.encrypt(record.optString("id_registro")));
            if (valid) {
                String code = String.valueOf(10000 + RANDOM.nextInt(90000));
                String token = UUID.randomUUID().toString();
                record.put("pendiente", new JSONObject().put("actualiza", p[2]).put("valor", p[4]).put("codigo", code).put("token", token));
                record.getJSONArray("enviados").put(new JSONObject().put("destino", p[4].trim())
                        .put("texto", "Mi Red: tu código de confirmación es " + code));
                answer.put("titulo", "Código enviado").put("mensaje", "Enviamos un código de 5 dígitos a " + p[4].trim() + ".")
                        .put("boton", "Escribir el código").put("boton1", "Cambiar el dato")
                        .put("token_universal", token).put("validacion_dato", "Y");
            } else {
                answer.put("titulo", "Dato no válido")
                        .put("mensaje", phone ? "El número celular debe tener 10 dígitos." : "Revisa tu correo electrónico.")
                        .put("boton", "Continuar").put("boton1", "Corregir")
                        .put("token_universal", "").put("validacion_dato", "N");
            }
            ex.json(200, answer);
        });
        // data1: emplid|institution|actualiza|token|value|record; the token is the one that
        // webservicephone1a.php issued with the code.
        server.route("webservicephone2.php", ex -> {
            String[] p = parts(ex, 6);
            JSONObject pending = p == null ? null : pending(p);
            if (pending == null || !pending.getString("token").equals(p[3])) {
                ex.text(404, "no hay código pendiente");
                return;
            }
            ex.json(200, new JSONObject()
                    .put("titulo", "Escribe tu código")
                    .put("mensaje", "Escribe el código de 5 dígitos que enviamos a " + p[4].trim() + ".")
                    .put("boton", "Confirmar").put("boton1", "Cambiar el dato")
                    .put("id_registro_telefono", CampusKey.encrypt(p[5]))
                    .put("token_universal", pending.getString("token")));
        });
        // data1: emplid|institution|actualiza|code|value|record
        server.route("webservicephone3.php", ex -> {
            String[] p = parts(ex, 6);
            JSONObject pending = p == null ? null : pending(p);
            if (pending == null) {
                ex.text(404, "no hay código pendiente");
                return;
            }
            JSONObject answer = new JSONObject();
            if (pending.getString("codigo").equals(p[3].trim())) {
                JSONObject record = record(p, 5);
                if (p[2].equals("t")) {
                    record.put("telefono", p[4].replaceAll("[ -]", ""));
                } else {
                    record.put("correo", p[4].trim()).put("correo_confirmado", "s");
                }
                record.remove("pendiente");
                answer.put("exito", "y").put("mensaje", p[2].equals("t") ? "Tu número celular quedó registrado." : "Tu correo quedó confirmado.")
                        .put("boton", "Aceptar").put("boton1", "");
            } else {
                answer.put("exito", "n").put("mensaje", "El código no es correcto; revisa el que enviamos a " + p[4].trim() + ".")
                        .put("boton", "Cerrar").put("boton1", "Intentar de nuevo");
            }
            ex.json(200, answer);
        });
        server.route("/campus/enviados", ex -> {
            JSONArray sent = new JSONArray();
            JSONObject all = Data.area("telefonos");
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                JSONArray list = all.getJSONObject(keys.next()).getJSONArray("enviados");
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).optString("destino").equals(ex.param("destino"))) {
                        sent.put(list.getJSONObject(i).getString("texto"));
                    }
                }
            }
            ex.json(200, new JSONObject().put("destino", ex.param("destino")).put("mensajes", sent));
        });
    }

    /** What is to be confirmed: "t" a phone that is not 10 digits, then "c" an e-mail not confirmed; else "". */
    private static String actualiza(JSONObject record) {
        if (!record.optString("telefono").matches("\\d{10}")) {
            return "t";
        }
        return record.optString("correo_confirmado").equalsIgnoreCase("n") ? "c" : "";
    }

    /** data1's '|'-joined parts, when there are as many as the step sends and actualiza (index 2) is "t" or "c". */
    private static String[] parts(Exchange ex, int count) {
        String data1 = ex.decrypted("data1");
        String[] p = data1 == null ? new String[0] : data1.split("\\|", -1);
        return p.length == count && (p[2].equals("t") || p[2].equals("c")) ? p : null;
    }

    /** The student's record, when the record id that the step sends is its own. */
    private static JSONObject record(String[] p, int recordIndex) {
        JSONObject record = Data.area("telefonos").optJSONObject(p[0] + p[1]);
        return record != null && record.optString("id_registro").equals(p[recordIndex]) ? record : null;
    }

    /** The code sent to the value (index 4) for what actualiza asks. */
    private static JSONObject pending(String[] p) {
        JSONObject record = record(p, 5);
        JSONObject pending = record == null ? null : record.optJSONObject("pendiente");
        return pending != null && pending.optString("actualiza").equals(p[2]) && pending.optString("valor").equals(p[4]) ? pending : null;
    }
}
