/*
 * Campus stand-in: the key service that every request of the app starts with (Core/Dynamics).
 */
package campus;

import org.json.JSONObject;

public final class KeyServices {

    private KeyServices() {
    }

    public static void register(CampusServer server) {
        server.route("key_autentication.php", ex -> ex.json(200, new JSONObject().put("key_data", CampusKey.key())));
    }
}
