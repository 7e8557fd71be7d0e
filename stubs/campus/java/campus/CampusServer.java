/*
 * Stand-in for the campus web services (see the README): an HTTPS server on port 443 of the address the hosts file gives (127.0.0.1) that
 * answers the app's own placeholder URLs (stubs/campus/hosts points them here; campus.p12 is
 * their certificate). Each area's services are in their own class and register below.
 */
package campus;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CampusServer {

    /** Handles one request to a route. */
    public interface Service {
        void handle(Exchange exchange) throws Exception;
    }

    private static CampusServer running;
    private static boolean elsewhere;

    private final Map<String, Service> routes = new HashMap<>();

    private CampusServer() {
        // The service table: one line per area.
        KeyServices.register(this);
        StudentServices.register(this);
        NotificationServices.register(this);
        VersionServices.register(this);
        PhoneServices.register(this);
        ContactServices.register(this);
        UniversalServices.register(this);
        LoginServices.register(this);
        CredencialServices.register(this);
        SchoolServices.register(this);
        RemedyServices.register(this);
        ClassEvaluationServices.register(this);
        WifiServices.register(this);
        PaymentServices.register(this);
        ClassroomServices.register(this);
    }

    /**
     * Adds a route. The name is a script name ("key_autentication.php", matched against the
     * path's last part) or a path ("/back/api/Clase", matched by the path or its leading parts),
     * written after a host ("api.school.example/back/api/Clase") where two hosts share a name.
     */
    public void route(String name, Service service) {
        if (routes.put(name, service) != null) {
            throw new IllegalStateException("route registered twice: " + name);
        }
    }

    /** The most specific route: host and path, then path, then script name. */
    Service find(String host, String path) {
        for (String prefix = path; prefix.length() > 1; prefix = prefix.substring(0, Math.max(prefix.lastIndexOf('/'), 1))) {
            Service s = routes.containsKey(host + prefix) ? routes.get(host + prefix) : routes.get(prefix);
            if (s != null) {
                return s;
            }
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return routes.containsKey(host + "/" + name) ? routes.get(host + "/" + name) : routes.get(name);
    }

    /**
     * Starts the server once per JVM. A port that is already bound means that it is running
     * (in another class loader, e.g. a second Robolectric sandbox, or standalone: then its key
     * is the one that CampusKey uses).
     */
    public static synchronized void ensureStarted() {
        if (running != null || elsewhere) {
            return;
        }
        try {
            CampusServer server = new CampusServer();
            Data.loadAll();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", exchange -> new Exchange(exchange).answer(server));
            https.start();
            running = server;
            System.setProperty("campus.started", "true");
        } catch (BindException e) {
            elsewhere = true;
            if (System.getProperty("campus.started") == null) {
                CampusKey.adopt();
            }
        } catch (Exception e) {
            throw new IllegalStateException("campus stand-in did not start", e);
        }
    }

    /** Where the hosts file (-Djdk.net.hosts.file) points the app's hosts; else this machine's loopback. */
    private static InetAddress address() {
        try {
            return InetAddress.getByName("apps.campus.example");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "campus".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("campus.keystore", "stubs/campus/campus.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("campus stand-in listening on https://" + address().getHostAddress() + ":443 (hosts: stubs/campus/hosts)");
        Thread.currentThread().join();
    }
}
