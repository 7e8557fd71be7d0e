/*
 * Campus stand-in: one request as the services see it (host, path, the parameters merged from
 * the query string and a form, multipart or JSON body, files, the student named by data1) and
 * the ways to answer it.
 */
package campus;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class Exchange {

    private final HttpExchange http;
    private final String host;
    private final byte[] body;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        String h = http.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "" : h.replaceFirst(":\\d+$", "");
        this.body = http.getRequestBody().readAllBytes();
        readForm(http.getRequestURI().getRawQuery());
        readBody();
    }

    void answer(CampusServer server) throws IOException {
        try {
            CampusServer.Service service = server.find(host, path());
            if (service == null) {
                text(404, "no service for " + host + path());
            } else {
                service.handle(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(500, String.valueOf(e));
        } finally {
            http.close();
        }
    }

    public String host() {
        return host;
    }

    public String path() {
        return http.getRequestURI().getPath();
    }

    /** The parts of the path, e.g. ["back", "api", "Clase", "100200", "ClasesAlumno"]. */
    public List<String> segments() {
        List<String> parts = new ArrayList<>(Arrays.asList(path().split("/")));
        parts.removeIf(String::isEmpty);
        return parts;
    }

    public String method() {
        return http.getRequestMethod();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public String body() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** A parameter as sent, or null when it is missing. */
    public String param(String name) {
        return params.get(name);
    }

    public Map<String, String> params() {
        return params;
    }

    /** A parameter decrypted with the server's key, or null when missing or not decryptable. */
    public String decrypted(String name) {
        return CampusKey.decrypt(params.get(name));
    }

    public byte[] file(String name) {
        return files.get(name);
    }

    public Map<String, byte[]> files() {
        return files;
    }

    /** The student that data1 (encrypted emplid + institution) names, or null. */
    public JSONObject student() {
        return StudentServices.find(decrypted("data1"));
    }

    public void json(int status, Object json) throws IOException {
        bytes(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void html(int status, String html) throws IOException {
        bytes(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String text) throws IOException {
        bytes(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void bytes(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    /** Answers a plain PNG image of one colour (photos, logos, pictures the data names). */
    public void png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        bytes(200, "image/png", png.toByteArray());
    }

    private void readForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The body's kind is told by its content, whatever its Content-Type says. */
    private void readBody() {
        String text = body().trim();
        if (text.isEmpty()) {
            return;
        }
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (text.startsWith("--")) {
            readMultipart(text.substring(0, text.indexOf("\r\n")));
        } else {
            readForm(text);
        }
    }

    private void readMultipart(String delimiter) {
        byte[] marker = ("\r\n" + delimiter).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter.getBytes(StandardCharsets.ISO_8859_1), 0) + delimiter.length() + 2;
        while (start > 0 && start < body.length) {
            int end = indexOf(body, marker, start);
            if (end < 0) {
                break;
            }
            int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, split + 4, end);
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end + marker.length + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
