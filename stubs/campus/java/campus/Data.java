/*
 * Campus stand-in: the data files, one JSON object per area in stubs/campus/data/<area>.json,
 * read at start and then kept in memory; services change these objects in place, so later
 * answers show what a request wrote (until the server stops; the files are not rewritten).
 */
package campus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class Data {

    private static final Map<String, JSONObject> areas = new HashMap<>();

    private Data() {
    }

    static File dir() {
        return new File(System.getProperty("campus.data", "stubs/campus/data"));
    }

    static synchronized void loadAll() {
        File[] files = dir().listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                area(f.getName().substring(0, f.getName().length() - 5));
            }
        }
    }

    /** The in-memory object of an area, e.g. area("students"). */
    public static synchronized JSONObject area(String name) {
        JSONObject area = areas.get(name);
        if (area == null) {
            try {
                area = new JSONObject(new String(Files.readAllBytes(new File(dir(), name + ".json").toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("no data file for " + name, e);
            }
            areas.put(name, area);
        }
        return area;
    }
}
