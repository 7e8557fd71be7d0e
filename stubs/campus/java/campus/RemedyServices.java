/*
 * Campus stand-in: the service desk ("Mesa de servicios") from data/remedy.json: the catalogue
 * of each filter (catalogo.php), new tickets (upload.php, answered "code|message"), a student's
 * tickets (remedy_consulta.php), one ticket's service data (remedy_consulta_unica.php), its
 * history page (remedy_consulta_historial.php) and the notes and files added to it
 * (reupload.php). Tickets are kept per emplid, with every note and the names and sizes of its files.
 * Each catalogue starts with a prompt row without an id, which no request may name.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Iterator;

public final class RemedyServices {

    static final String PERFIL = "Actualización y/o Corrección de Datos de Perfil del Estudiante";
    private static final String[] SLOTS = {"", "2", "3"};

    private RemedyServices() {
    }

    public static void register(CampusServer server) {
        server.route("catalogo.php", ex -> {
            JSONArray services = catalogue().optJSONArray(String.valueOf(ex.param("filtro")));
            ex.json(200, new JSONObject().put("result", services != null ? services : new JSONArray()));
        });
        server.route("upload.php", RemedyServices::create);
        server.route("remedy_consulta.php", RemedyServices::list);
        server.route("remedy_consulta_unica.php", RemedyServices::service);
        server.route("remedy_consulta_historial.php", RemedyServices::history);
        server.route("reupload.php", RemedyServices::addNote);
    }

    private static JSONObject area() {
        return Data.area("remedy");
    }

    private static JSONObject catalogue() throws JSONException {
        return area().getJSONObject("catalogo");
    }

    /** A new ticket from one of the three forms; the profile service sends its data instead of a note. */
    private static void create(Exchange ex) throws Exception {
        String emplid = emplid(ex.param("emplid"));
        JSONObject entry = catalogueEntry(ex.param("idservicio"));
        String text;
        if (entry != null && PERFIL.equals(entry.getString("Nombre_del_servicio"))) {
            text = profileData(ex);
        } else {
            text = ex.param("nota") == null ? "" : ex.param("nota").trim();
        }
        if (StudentServices.byEmplid(emplid) == null) {
            ex.text(200, "0|No encontramos tu registro de alumno, inicia sesión de nuevo.");
        } else if (entry == null) {
            ex.text(200, "0|Elige del catálogo el servicio que necesitas.");
        } else if (text.isEmpty()) {
            ex.text(200, "0|Describe tu solicitud para que podamos atenderla.");
        } else {
            JSONArray files = files(ex);
            if (files == null) {
                ex.text(200, "0|Un archivo no llegó completo; adjúntalo de nuevo.");
                return;
            }
            int folio;
            synchronized (RemedyServices.class) {
                folio = area().getInt("ultimo_folio") + 1;
                area().put("ultimo_folio", folio);
            }
            String ticket = String.format("INC%09d", folio);
            JSONObject created = new JSONObject().put("ticket", ticket)
                    .put("id_requerimiento_calbevan", String.format("REQ%09d", folio))
                    .put("id_servicio", entry.getString("ID_del_servicio"))
                    .put("servicio", entry.getString("Nombre_del_servicio"))
                    .put("estado", "Asignado").put("fecha", LocalDate.now().toString())
                    .put("notas", new JSONArray().put(note(text, files)));
            tickets(emplid).put(created);
            ex.text(200, "1|Registramos tu solicitud con el folio " + ticket + ". ¿Quieres ver tus tickets?");
        }
    }

    /** The student's tickets, newest first, for the student that data1 names; "" fields when there are none. */
    private static void list(Exchange ex) throws Exception {
        JSONObject student = StudentServices.find(twiceEncoded(ex.param("data1")));
        if (student == null || !student.getString("numero_emplid").equals(emplid(ex.param("id")))) {
            ex.json(403, new JSONObject().put("error", "alumno desconocido"));
            return;
        }
        JSONArray tickets = tickets(student.getString("numero_emplid"));
        JSONArray rows = new JSONArray();
        for (int i = tickets.length() - 1; i >= 0; i--) {
            JSONObject t = tickets.getJSONObject(i);
            rows.put(new JSONObject().put("ticket", t.getString("ticket")).put("servicio", t.getString("servicio"))
                    .put("estado", t.getString("estado")).put("fecha", t.getString("fecha")));
        }
        if (rows.length() == 0) {
            rows.put(new JSONObject().put("ticket", "").put("servicio", "").put("estado", "").put("fecha", ""));
        }
        ex.json(200, new JSONObject().put("contenido", rows));
    }

    /** What adding a note to the ticket needs: its service and its request id. */
    private static void service(Exchange ex) throws Exception {
        JSONObject t = ticket(emplid(ex.param("id")), ex.param("req"));
        if (t == null) {
            ex.json(200, new JSONObject().put("error", "ticket desconocido"));
            return;
        }
        ex.json(200, new JSONObject().put("contenido", new JSONArray().put(new JSONObject()
                .put("descripcion_servicio", t.getString("servicio")).put("id_servicio", t.getString("id_servicio"))
                .put("id_requerimiento_calbevan", t.getString("id_requerimiento_calbevan")))));
    }

    /** The ticket's conversation as a page; id is the encrypted "E" + emplid, valor the student's name. */
    private static void history(Exchange ex) throws Exception {
        JSONObject t = ticket(emplid(ex.decrypted("id")), ex.param("req"));
        if (t == null) {
            ex.html(404, page("Ticket no encontrado", "<p>No encontramos este ticket entre los tuyos.</p>"));
            return;
        }
        String name = ex.param("valor") == null || ex.param("valor").isEmpty() ? "Alumno" : ex.param("valor");
        StringBuilder body = new StringBuilder("<p>" + esc(t.getString("servicio")) + " · " + esc(t.getString("estado"))
                + " · " + esc(t.getString("fecha")) + "</p>");
        JSONArray notes = t.getJSONArray("notas");
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.getJSONObject(i);
            body.append("<div class=\"").append(n.getString("autor")).append("\"><b>")
                    .append(esc(n.getString("autor").equals("alumno") ? name : "Mesa de servicios")).append("</b> <small>")
                    .append(esc(n.getString("fecha"))).append("</small><p>").append(esc(n.getString("nota")).replace("\n", "<br>"))
                    .append("</p>");
            JSONArray files = n.getJSONArray("archivos");
            for (int j = 0; j < files.length(); j++) {
                body.append("<p>&#128206; ").append(esc(files.getJSONObject(j).getString("nombre"))).append(" (")
                        .append(files.getJSONObject(j).getInt("bytes")).append(" bytes)</p>");
            }
            body.append("</div>");
        }
        ex.html(200, page("Ticket " + esc(t.getString("ticket")), body.toString()));
    }

    /** A note, with its files, added by the student to one of their tickets. */
    private static void addNote(Exchange ex) throws Exception {
        JSONObject t = ticket(emplid(ex.param("emplid")), ex.param("ticket"));
        String text = ex.param("nota") == null ? "" : ex.param("nota").trim();
        if (t == null || !t.getString("id_requerimiento_calbevan").equals(ex.param("id_requerimiento_calbevan"))) {
            ex.text(200, "0|No encontramos este ticket entre los tuyos.");
        } else if (text.isEmpty()) {
            ex.text(200, "0|Escribe la nota que quieres agregar al ticket.");
        } else {
            JSONArray files = files(ex);
            if (files == null) {
                ex.text(200, "0|Un archivo no llegó completo; adjúntalo de nuevo.");
                return;
            }
            t.getJSONArray("notas").put(note(text, files));
            ex.text(200, "1|Agregamos tu nota al ticket " + t.getString("ticket") + ". ¿Quieres volver a su historial?");
        }
    }

    /** The profile service's data to correct, one line each; "" when none was given. */
    private static String profileData(Exchange ex) throws JSONException {
        String[][] fields = {{"mail", "Correo"}, {"address", "Dirección"}, {"phone", "Teléfono"}, {"cellphone", "Celular"}};
        StringBuilder text = new StringBuilder();
        for (String[] f : fields) {
            String value = ex.param(f[0]) == null ? "" : ex.param(f[0]).trim();
            if (!value.isEmpty()) {
                text.append(text.length() == 0 ? "" : "\n").append(f[1]).append(": ").append(value);
            }
        }
        return text.toString();
    }

    /** The attached files (name and size), or null when one's Base64 does not give the size that came with it. */
    private static JSONArray files(Exchange ex) throws JSONException {
        JSONArray files = new JSONArray();
        for (String slot : SLOTS) {
            String name = ex.param("nombrearchivo" + slot);
            if (name == null || name.equals("none")) {
                continue;
            }
            try {
                byte[] content = Base64.getMimeDecoder().decode(String.valueOf(ex.param("binarioarchivo" + slot)).replaceAll("\\s", ""));
                if (content.length != Integer.parseInt(String.valueOf(ex.param("bitsarchivo" + slot)))) {
                    return null;
                }
                files.put(new JSONObject().put("nombre", name).put("bytes", content.length));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return files;
    }

    private static JSONObject note(String text, JSONArray files) throws JSONException {
        return new JSONObject().put("autor", "alumno").put("fecha", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                .put("nota", text).put("archivos", files);
    }

    private static JSONObject catalogueEntry(String id) throws JSONException {
        for (Iterator<String> filters = catalogue().keys(); filters.hasNext(); ) {
            JSONArray services = catalogue().getJSONArray(filters.next());
            for (int i = 0; id != null && !id.isEmpty() && i < services.length(); i++) {
                if (id.equals(services.getJSONObject(i).getString("ID_del_servicio"))) {
                    return services.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The tickets of a student, created empty on first use. */
    private static synchronized JSONArray tickets(String emplid) throws JSONException {
        JSONObject all = area().getJSONObject("tickets");
        if (!all.has(emplid)) {
            all.put(emplid, new JSONArray());
        }
        return all.getJSONArray(emplid);
    }

    private static JSONObject ticket(String emplid, String folio) throws JSONException {
        JSONArray tickets = area().getJSONObject("tickets").optJSONArray(String.valueOf(emplid));
        for (int i = 0; tickets != null && i < tickets.length(); i++) {
            if (tickets.getJSONObject(i).getString("ticket").equals(folio)) {
                return tickets.getJSONObject(i);
            }
        }
        return null;
    }


    /** The emplid without the "E" that some requests put in front of it. */
    private static String emplid(String id) {
        return id != null && id.startsWith("E") ? id.substring(1) : id;
    }

    /**
     * The plain text of a value that the app URL-encodes before its form does: after the form's
     * decoding it is still URL-encoded, so Base64's '+', '/' and '=' can't stand bare in it.
     */
    private static String twiceEncoded(String once) {
        if (once == null || once.matches(".*[+/=].*")) {
            return null;
        }
        return CampusKey.decrypt(URLDecoder.decode(once, StandardCharsets.UTF_8));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
