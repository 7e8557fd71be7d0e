/*
 * Campus stand-in: the app's published version (data/versiones.json, per platform, with the
 * builds that an institution has ahead of the others, "*" for the rest). webserviceversiones.php
 * answers its code encrypted, as MainActivity.checkVersion decodes it; redirect.php, the update
 * link, leads to its download page.
 */
package campus;

import org.json.JSONObject;

public final class VersionServices {

    private VersionServices() {
    }

    public static void register(CampusServer server) {
        server.route("webserviceversiones.php", ex -> {
            JSONObject version = version(ex.decrypted("data4"), ex.decrypted("data1"));
            if (version == null) {
                ex.text(404, "plataforma desconocida");
                return;
            }
            ex.json(200, new JSONObject()
                    .put("version_codigo", CampusKey.encrypt(String.valueOf(version.getInt("version_codigo"))))
                    .put("titulo", version.optString("titulo"))
                    .put("mensaje", version.optString("mensaje")));
        });
        server.route("redirect.php", ex -> {
            JSONObject version = version(ex.decrypted("urldirecto"), ex.decrypted("data1"));
            if (version == null) {
                ex.text(404, "plataforma desconocida");
                return;
            }
            String url = version.optString("url");
            ex.html(200, "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + url + "\"></head>"
                    + "<body><a href=\"" + url + "\">Descargar la versión " + version.optInt("version_codigo") + "</a></body></html>");
        });
    }

    /** The version published for the platform, and for the institution that ends data1 (emplid + institution). */
    private static JSONObject version(String platform, String data1) {
        JSONObject builds = platform == null ? null : Data.area("versiones").optJSONObject(platform);
        if (builds == null || data1 == null) {
            return null;
        }
        JSONObject own = builds.optJSONObject(data1.replaceFirst("^\\d+", ""));
        return own != null ? own : builds.optJSONObject("*");
    }
}
