/*
 * Campus stand-in: the students (data/students.json), found from data1's emplid + institution,
 * and their photos, served as a small solid image at the photo URL each student has.
 */
package campus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public final class StudentServices {

    private StudentServices() {
    }

    public static void register(CampusServer server) {
        server.route("/miredalumnos/fotos", ex -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, new Color(0x2a, 0x7a, 0xb8).getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            ex.bytes(200, "image/png", png.toByteArray());
        });
    }

    public static JSONArray all() {
        return Data.area("students").optJSONArray("students");
    }

    /** The student whose emplid + institution is the given text, or null. */
    public static JSONObject find(String data1) {
        JSONArray students = all();
        for (int i = 0; data1 != null && i < students.length(); i++) {
            JSONObject s = students.optJSONObject(i);
            if (data1.equals(s.optString("numero_emplid") + s.optString("institucion"))) {
                return s;
            }
        }
        return null;
    }
}
