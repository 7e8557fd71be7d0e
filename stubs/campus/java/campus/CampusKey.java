/*
 * Campus stand-in: the key that key_autentication.php issues (one random key per server, shared
 * by every class loader of the JVM through a system property) and the app's AES/CBC/PKCS5 cipher
 * with a zero IV and Base64 text, as Core/Crypto uses it.
 */
package campus;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CampusKey {

    private static final String PROPERTY = "campus.key";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private CampusKey() {
    }

    public static synchronized String key() {
        String key = System.getProperty(PROPERTY);
        if (key == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
            key = sb.toString();
            System.setProperty(PROPERTY, key);
        }
        return key;
    }

    /** Takes the key of a stand-in that another process runs. */
    static void adopt() {
        try (InputStream in = new URL("https://apps.campus.example/miredalumnos/webservicenew/key_autentication.php").openStream()) {
            System.setProperty(PROPERTY, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("key_data"));
        } catch (Exception e) {
            throw new IllegalStateException("port 443 is taken, but not by the campus stand-in", e);
        }
    }

    public static String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the value is not encrypted with this key. */
    public static String decrypt(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.trim().replace(' ', '+'));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key().getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
